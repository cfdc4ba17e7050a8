// Stand-in for the host engine's application helpers: host name, address, home folder, stack-trace formatting, sleeping.
package org.norsator.util;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

public class AppUtils {

    private static String hostName;

    private static String ipAddress;

    public static String getHostName() {
        if (hostName == null) {
            try {
                hostName = InetAddress.getLocalHost().getHostName();
            } catch (Exception e) {
                hostName = "localhost";
            }
        }
        return hostName;
    }

    /** The first non-loopback IPv4 address of this machine, else the local host's address. */
    public static String getIpAddress() {
        if (ipAddress == null) {
            try {
                Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
                while (ipAddress == null && interfaces != null && interfaces.hasMoreElements()) {
                    NetworkInterface ni = interfaces.nextElement();
                    Enumeration<InetAddress> addresses = ni.getInetAddresses();
                    while (addresses.hasMoreElements()) {
                        InetAddress address = addresses.nextElement();
                        if (!address.isLoopbackAddress() && address.getAddress().length == 4) {
                            ipAddress = address.getHostAddress();
                            break;
                        }
                    }
                }
                if (ipAddress == null) {
                    ipAddress = InetAddress.getLocalHost().getHostAddress();
                }
            } catch (Exception e) {
                ipAddress = "127.0.0.1";
            }
        }
        return ipAddress;
    }

    /** The home folder: system property "sym.home" or "symmetric.home", else environment SYM_HOME, else the working folder. */
    public static String getSymHome() {
        String home = System.getProperty("sym.home");
        if (home == null || home.isBlank()) {
            home = System.getProperty("symmetric.home", System.getenv("SYM_HOME"));
        }
        if (home == null || home.isBlank()) {
            home = new File(".").getAbsoluteFile().getParentFile().getAbsolutePath();
        }
        return home;
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static String formatStackTrace(StackTraceElement[] trace) {
        return formatStackTrace(trace, 0, true);
    }

    /** One "at ..." line per frame, each ended by "\r\n" and indented by the given number of spaces. */
    public static String formatStackTrace(StackTraceElement[] trace, int indentSpaces, boolean indentFirst) {
        StringBuilder sb = new StringBuilder();
        String indent = " ".repeat(Math.max(0, indentSpaces));
        if (trace != null) {
            for (int i = 0; i < trace.length; i++) {
                if (i > 0 || indentFirst) {
                    sb.append(indent);
                }
                sb.append(trace[i].toString()).append("\r\n");
            }
        }
        return sb.toString();
    }
}
