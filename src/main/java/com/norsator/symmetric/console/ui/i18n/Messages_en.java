package com.norsator.symmetric.console.ui.i18n;

/**
 * The English messages: the texts of Messages as they stand. Messages itself is abstract, so this is the bundle that
 * ResourceBundle.getBundle(Messages.class.getName(), locale) finds for English, and through the fallback to
 * Locale.ENGLISH for every other locale.
 */
public class Messages_en extends Messages {

    private static final long serialVersionUID = 1L;

}
