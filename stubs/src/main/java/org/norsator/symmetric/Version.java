// Stand-in for the host engine's version information: the version of this build, read from its manifest or
// from the "symmetric.version" system property, and version-string comparison.
package org.norsator.symmetric;

import java.util.Calendar;

public class Version {

    private static final String DEFAULT_VERSION = "3.16.0";

    private Version() {
    }

    public static String version() {
        String version = System.getProperty("symmetric.version");
        if (version == null) {
            version = Version.class.getPackage() != null ? Version.class.getPackage().getImplementationVersion() : null;
        }
        return version != null ? version : DEFAULT_VERSION;
    }

    public static String getMajorVersion() {
        return String.valueOf(parseVersion(version())[0]);
    }

    public static String getMinorVersion() {
        return String.valueOf(parseVersion(version())[1]);
    }

    public static long getBuildTime() {
        String time = System.getProperty("symmetric.build.time");
        if (time != null) {
            try {
                return Long.parseLong(time);
            } catch (NumberFormatException e) {
            }
        }
        try {
            java.net.URL location = Version.class.getProtectionDomain().getCodeSource().getLocation();
            return new java.io.File(location.toURI()).lastModified();
        } catch (Exception e) {
            return 0;
        }
    }

    public static String getBuildYear() {
        Calendar cal = Calendar.getInstance();
        long time = getBuildTime();
        if (time > 0) {
            cal.setTimeInMillis(time);
        }
        return String.valueOf(cal.get(Calendar.YEAR));
    }

    /** Major, minor and patch numbers; missing or non-numeric parts are 0. */
    public static int[] parseVersion(String version) {
        int[] parts = new int[3];
        if (version != null) {
            String[] split = version.trim().split("[.\\-]");
            for (int i = 0; i < split.length && i < 3; i++) {
                try {
                    parts[i] = Integer.parseInt(split[i].replaceAll("[^0-9].*$", ""));
                } catch (NumberFormatException e) {
                    parts[i] = 0;
                }
            }
        }
        return parts;
    }

    public static boolean isOlderThanVersion(String checkVersion, String targetVersion) {
        int[] check = parseVersion(checkVersion);
        int[] target = parseVersion(targetVersion);
        for (int i = 0; i < 3; i++) {
            if (check[i] != target[i]) {
                return check[i] < target[i];
            }
        }
        return false;
    }

    public static boolean isOlderMinorVersion(String checkVersion, String targetVersion) {
        int[] check = parseVersion(checkVersion);
        int[] target = parseVersion(targetVersion);
        return check[0] < target[0] || (check[0] == target[0] && check[1] < target[1]);
    }
}
