/*
 * Non-instantiable holder of a single relative logo image path.
 */
package com.norsator.symmetric.console.ui.common;

public final class NotificationEditForm {

    private NotificationEditForm() {
    }

    public static final String LOGO_IMAGE = "../symmetric/images/logo.png";

}
