/*
 * Holds the logo image path as a constant; the private constructor prevents instances.
 */
package com.norsator.symmetric.console.ui.common;

public final class Images {

    
    public static final String LOGO_IMAGE = "../symmetric/images/logo.png";

    private Images() {
    }

}
