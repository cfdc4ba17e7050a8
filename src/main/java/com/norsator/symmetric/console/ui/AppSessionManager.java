package com.norsator.symmetric.console.ui;

import com.norsator.symmetric.console.model.AppSession;
import com.vaadin.flow.server.VaadinSession;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The one registry of the console's logged-in sessions, keyed by their Vaadin session. A login adds
 * its session; a logout, a timeout or an administrator's action removes it. The map may be changed
 * while it is being walked.
 */
public class AppSessionManager {

    private static final Map<VaadinSession, AppSession> appSessions = new ConcurrentHashMap<VaadinSession, AppSession>();

    private AppSessionManager() {
    }

    public static void addAppSession(VaadinSession vaadinSession, AppSession appSession) {
        if (vaadinSession != null && appSession != null) {
            appSessions.put(vaadinSession, appSession);
        }
    }

    public static Map<VaadinSession, AppSession> getAppSessions() {
        return appSessions;
    }

    public static void remove(VaadinSession vaadinSession) {
        if (vaadinSession != null) {
            appSessions.remove(vaadinSession);
        }
    }

}
