/*
 * Holds two integer height constants for dashboard code; the private constructor stops
 * instantiation.
 */
package com.norsator.symmetric.console.ui.screen.dashboard;

public final class DashboardConstants {
    
    protected static final int WINDOW_HEIGHT = 300;
    protected static final int TOPBAR_HEIGHT = 30;
    
    private DashboardConstants() {}
}
