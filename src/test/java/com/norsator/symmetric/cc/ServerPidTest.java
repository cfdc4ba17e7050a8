package com.norsator.symmetric.cc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.norsator.symmetric.wrapper.WrapperService;

/**
 * The desktop tool's status panel names, beside the launch command's process, the server's JVM: not a process the
 * server starts in turn (such as its frontend build's).
 */
class ServerPidTest {

    @TempDir
    Path home;

    @Test
    void theServerPidIsTheServersJvm() throws Exception {
        assumeTrue(System.getenv("SYM_HOME") == null, "the panel reads SYM_HOME first");
        assumeTrue(!System.getProperty("os.name").startsWith("Windows"), "the test server is a Unix command");
        // a server JVM, started by a script, that starts a process of its own, then writes its pid
        Files.writeString(home.resolve("Server.java"), "class Server { public static void main(String[] a) throws Exception {"
                + " Process child = new ProcessBuilder(\"sleep\", \"300\").start();"
                + " java.nio.file.Files.writeString(java.nio.file.Path.of(\"server.pid\"), \"\" + ProcessHandle.current().pid());"
                + " child.waitFor(); } }");
        Files.writeString(home.resolve("server.sh"), "'" + System.getProperty("java.home") + "/bin/java' Server.java\n");
        Files.createDirectories(home.resolve("conf"));
        Files.writeString(home.resolve("conf/symmetric-server.properties"), "http.enable=false\n");
        Files.writeString(home.resolve("conf/sym_service.conf"), "wrapper.name=cc-pid\nwrapper.launch.command=sh server.sh\n");
        System.setProperty("SYM_HOME", home.toString());
        try {
            SymmetricControlCenter panel = new SymmetricControlCenter();
            panel.runButton.doClick();
            Path pid = home.resolve("server.pid");
            for (int i = 0; i < 400 && !(Files.exists(pid) && Files.size(pid) > 0); i++) {
                Thread.sleep(50);
            }
            panel.refresh();
            assertEquals("Server is running as PID " + WrapperService.getInstance().getWrapperPid() + ", "
                    + Files.readString(pid), panel.serverTextLabel.getText());
        } finally {
            WrapperService.getInstance().stop();
            System.clearProperty("SYM_HOME");
        }
    }
}
