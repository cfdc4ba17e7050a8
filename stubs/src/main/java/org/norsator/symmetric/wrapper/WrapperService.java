// Stand-in for the host's service wrapper, a plain stand-in for the operating system's service manager: start and
// stop run the server's launch command (from sym_service.conf) as a child process and keep its pid in a file under
// the home folder; install and uninstall record the service in a file there.
package org.norsator.symmetric.wrapper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Optional;

import org.norsator.symmetric.SymmetricException;

public class WrapperService {

    private static WrapperService instance;

    private WrapperConfig config;

    protected WrapperService() {
    }

    public static synchronized WrapperService getInstance() {
        if (instance == null) {
            instance = new WrapperService();
        }
        return instance;
    }

    public void loadConfig(String home, String configFile, String jarFile) throws IOException {
        config = new WrapperConfig(home, configFile, jarFile);
    }

    public WrapperConfig getConfig() {
        return config;
    }

    private File tmpDir() {
        File dir = new File(config.getHome(), "tmp");
        dir.mkdirs();
        return dir;
    }

    private File pidFile() {
        return new File(tmpDir(), config.getName() + ".pid");
    }

    private File serviceFile() {
        return new File(tmpDir(), config.getName() + ".service");
    }

    private long readPid() {
        try {
            File file = pidFile();
            return file.exists() ? Long.parseLong(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim()) : -1;
        } catch (IOException | NumberFormatException e) {
            return -1;
        }
    }

    public boolean isPrivileged() {
        return true;
    }

    public void relaunchAsPrivileged(String className) {
    }

    public boolean isInstalled() {
        return serviceFile().exists();
    }

    public void install() {
        try {
            Files.write(serviceFile().toPath(), String.join(" ", config.getLaunchCommand()).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new SymmetricException("Could not install the service", e);
        }
    }

    public void uninstall() {
        if (isRunning()) {
            stop();
        }
        serviceFile().delete();
    }

    public boolean isRunning() {
        long pid = readPid();
        return pid > 0 && ProcessHandle.of(pid).map(ProcessHandle::isAlive).orElse(false);
    }

    /** Runs the launch command in its working folder, its output into logs/wrapper.log under the home folder. */
    public void start() {
        if (isRunning()) {
            return;
        }
        List<String> command = config.getLaunchCommand();
        if (command.isEmpty()) {
            throw new SymmetricException("No wrapper.launch.command in %s", config.getConfigFile());
        }
        try {
            File logs = new File(config.getHome(), "logs");
            logs.mkdirs();
            ProcessBuilder builder = new ProcessBuilder(command).directory(config.getWorkingDir())
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(new File(logs, "wrapper.log")));
            builder.environment().put("SYM_HOME", new File(config.getHome()).getAbsolutePath());
            Process process = builder.start();
            Files.write(pidFile().toPath(), String.valueOf(process.pid()).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new SymmetricException("Could not start the server", e);
        }
    }

    /** Ends the server process and the processes it started. */
    public void stop() {
        long pid = readPid();
        Optional<ProcessHandle> handle = pid > 0 ? ProcessHandle.of(pid) : Optional.empty();
        handle.ifPresent(h -> {
            h.descendants().forEach(ProcessHandle::destroy);
            h.destroy();
        });
        pidFile().delete();
    }

    /** The pid of the process the launch command started (the wrapper of the server), -1 when none runs. */
    public long getWrapperPid() {
        return readPid();
    }

    /**
     * The pid of the server process: the deepest JVM the launch command started (its other children, such as a
     * frontend build's, aside), else the launch command's own process.
     */
    public long getServerPid() {
        long pid = readPid();
        if (pid <= 0) {
            return -1;
        }
        return ProcessHandle.of(pid).map(h -> h.descendants()
                .filter(d -> d.info().command().map(c -> new File(c).getName().startsWith("java")).orElse(false))
                .reduce((a, b) -> b).map(ProcessHandle::pid).orElse(pid)).orElse(pid);
    }
}
