/*
 * Builds a Swing panel that shows whether a server process managed by WrapperService is installed
 * as a service and running, which HTTP, HTTPS and JMX endpoints it exposes, and offers buttons to
 * start, stop, install, uninstall and open it. main sets the look and feel and builds the window
 * on the event thread; the constructor locates SYM_HOME, loads the wrapper configuration, lays out
 * the panels and starts a RefreshWorker that calls refresh every ten seconds. A click dispatches
 * on the button's text: Open runs an OS command for the local URL, while service commands run in a
 * CommandThread beside a ProgressWorker that animates a progress dialog. The commandRunning flag
 * keeps buttons disabled until that thread finishes and calls refresh, which reads state from the
 * wrapper and ports from conf/symmetric-server.properties.
 */
package com.norsator.symmetric.cc;

import com.norsator.symmetric.console.ConsoleVersion;
import com.sun.jna.Platform;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.wrapper.WrapperService;

public class SymmetricControlCenter extends JPanel implements ActionListener {

    private static final long serialVersionUID = 1L;

    /**
     * These labels double as command identifiers: refresh sets them as button text, and
     * actionPerformed and CommandThread compare that text to them, so changing a label string
     * changes which command runs.
     */
    static final String INSTALL = "Install Service";

    static final String UNINSTALL = "Uninstall Service";

    static final String START = "Start Server";

    static final String STOP = "Stop Server";

    static final String STATUS = "Status";

    static final String OPEN = "Open Web Console";

    /**
     * Parent for every dialog; it stays null until displayGUI assigns it after the constructor
     * returns, so dialogs raised during construction have no parent.
     */
    static JFrame frame;

    String symHome;

    WrapperService wrapper;

    /**
     * Only the latest worker is kept; CommandThread cancels it when its command ends.
     */
    ProgressWorker progressWorker;

    /**
     * Written on the event thread and by CommandThread, read by refresh on the RefreshWorker
     * thread, hence volatile; while true, refresh leaves the action buttons disabled.
     */
    volatile boolean commandRunning;

    /**
     * Ports and enable flags are reloaded by each refresh and read by the Open branch of
     * actionPerformed.
     */
    String httpPort;

    String httpsPort;

    boolean isHttp;

    boolean isHttps;

    /**
     * False means install clicks only show a message instead of running a command.
     */
    boolean isPrivileged;

    JButton installButton = new JButton();

    JButton runButton = new JButton();

    JButton openButton = new JButton(OPEN);

    JLabel serverStopLabel = new JLabel();

    JLabel serverRunLabel = new JLabel();

    JLabel serverTextLabel = new JLabel();

    JLabel httpStopLabel = new JLabel();

    JLabel httpRunLabel = new JLabel();

    JLabel httpTextLabel = new JLabel();

    JLabel httpsStopLabel = new JLabel();

    JLabel httpsRunLabel = new JLabel();

    JLabel httpsTextLabel = new JLabel();

    JLabel jmxStopLabel = new JLabel();

    JLabel jmxRunLabel = new JLabel();

    JLabel jmxTextLabel = new JLabel();

    JLabel installLabel = new JLabel();

    /**
     * Loaded once in the constructor from classpath images and reused by refresh for each status
     * column.
     */
    ImageIcon statusOn;

    ImageIcon statusOff;

    ImageIcon statusDisabled;

    ImageIcon statusEnabled;

    static {
        // Set at class load, before any instance exists, falling back to the current directory
        // when the environment variable is absent.
        String symHome = System.getenv("SYM_HOME");
        if (symHome == null) {
            symHome = ".";
        }
        System.setProperty("log4j.sym.home", symHome);
    }

    /**
     * The environment variable wins over a system property of the same name; if neither is set,
     * construction fails before any UI is built.
     */
    public SymmetricControlCenter() throws IOException {
        symHome = System.getenv("SYM_HOME");
        if (symHome == null) {
            symHome = System.getProperty("SYM_HOME");
        }

        if (symHome == null) {
            throw new RuntimeException("Missing SYM_HOME environment variable");
        }

        // loadConfig needs symHome, so it must follow the lookup above, and the privilege check
        // follows the loaded configuration.
        wrapper = WrapperService.getInstance();
        loadConfig();

        isPrivileged = wrapper.isPrivileged();
        if (!isPrivileged) {
            wrapper.relaunchAsPrivileged(getClass().getName());
        }

        setOpaque(true);
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBorder(BorderFactory.createEmptyBorder(0, 10, 10, 10));

        statusOn = new ImageIcon(ImageIO.read(getClass().getResource("/status_on.png")));
        statusOff = new ImageIcon(ImageIO.read(getClass().getResource("/status_off.png")));
        statusEnabled = new ImageIcon(ImageIO.read(getClass().getResource("/status_enabled.png")));
        statusDisabled = new ImageIcon(ImageIO.read(getClass().getResource("/status_disabled.png")));

        Border border = BorderFactory.createEtchedBorder(EtchedBorder.LOWERED);
        // Shared grid settings: label columns are anchored at the line start, while button columns
        // get weightx 1.0 and LINE_END so extra width pushes them to the right edge.
        int fill = GridBagConstraints.NONE;
        int anchor = GridBagConstraints.LINE_START;
        int anchorEnd = GridBagConstraints.LINE_END;

        Insets insets = new Insets(0, 5, 5, 5);
        // The value column is indented 15 pixels instead of 5 to separate it from its caption.
        Insets indentInsets = new Insets(0, 15, 5, 5);
        Dimension buttonDim = new Dimension(170, 40);

        JPanel topPanel = new JPanel();
        BufferedImage image = ImageIO.read(getClass().getResource("/SymmetricDS_header.png"));
        topPanel.add(new JLabel(new ImageIcon(image)), BorderLayout.PAGE_START);
        add(topPanel);
        add(Box.createVerticalStrut(12));

        JPanel generalPanel = new JPanel();
        generalPanel.setLayout(new GridBagLayout());
        generalPanel.setBorder(BorderFactory.createTitledBorder(border));
        generalPanel.add(new JLabel("Version:"),
                new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, anchor, fill, insets, 0, 0));
        JLabel versionLabel = new JLabel(ConsoleVersion.getVersion().version());
        versionLabel.setFont(versionLabel.getFont().deriveFont(Font.BOLD));
        generalPanel.add(versionLabel,
                new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, anchor, fill, indentInsets, 0, 0));
        generalPanel.add(new JLabel("Base Directory:"),
                new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, anchor, fill, insets, 0, 0));
        final JLabel baseDirLabel = new JLabel();
        baseDirLabel.setFont(baseDirLabel.getFont().deriveFont(Font.BOLD));
        if (StringUtils.isEmpty(symHome)) {
            baseDirLabel.setText("Missing SYM_HOME environment variable");
            baseDirLabel.setForeground(Color.RED);
        } else {
            baseDirLabel.setText(symHome);
        }
        generalPanel.add(baseDirLabel,
                new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, anchor, fill, indentInsets, 0, 0));
        add(generalPanel);

        add(Box.createVerticalStrut(12));

        JPanel statusPanel = new JPanel();
        statusPanel.setLayout(new GridBagLayout());
        statusPanel.setBorder(BorderFactory.createTitledBorder(border, STATUS));
        // Each status row is stop icon, run icon, text; runButton spans rows 0 and 1 and
        // openButton rows 2 and 3 in column 3.
        statusPanel.add(serverStopLabel,
                new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, anchor, fill, insets, 0, 0));
        statusPanel.add(serverRunLabel,
                new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, anchor, fill, insets, 0, 0));
        statusPanel.add(serverTextLabel,
                new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, anchor, fill, indentInsets, 0, 0));
        statusPanel.add(runButton,
                new GridBagConstraints(3, 0, 1, 2, 1.0, 0.0, anchorEnd, fill, insets, 0, 0));
        statusPanel.add(httpStopLabel,
                new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, anchor, fill, insets, 0, 0));
        statusPanel.add(httpRunLabel,
                new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, anchor, fill, insets, 0, 0));
        statusPanel.add(httpTextLabel,
                new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, anchor, fill, indentInsets, 0, 0));
        statusPanel.add(httpsStopLabel,
                new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, anchor, fill, insets, 0, 0));
        statusPanel.add(httpsRunLabel,
                new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, anchor, fill, insets, 0, 0));
        statusPanel.add(httpsTextLabel,
                new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0, anchor, fill, indentInsets, 0, 0));
        statusPanel.add(openButton,
                new GridBagConstraints(3, 2, 1, 2, 1.0, 0.0, anchorEnd, fill, insets, 0, 0));
        statusPanel.add(jmxStopLabel,
                new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, anchor, fill, insets, 0, 0));
        statusPanel.add(jmxRunLabel,
                new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, anchor, fill, insets, 0, 0));
        statusPanel.add(jmxTextLabel,
                new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0, anchor, fill, indentInsets, 0, 0));
        runButton.addActionListener(this);
        runButton.setPreferredSize(buttonDim);
        openButton.addActionListener(this);
        openButton.setPreferredSize(buttonDim);
        add(statusPanel);

        add(Box.createVerticalStrut(18));

        JPanel optionPanel = new JPanel();
        optionPanel.setLayout(new GridBagLayout());
        optionPanel.setBorder(BorderFactory.createTitledBorder(border));
        optionPanel.add(new JLabel("Automatic startup:"),
                new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, anchor, fill, insets, 0, 0));
        installLabel.setFont(installLabel.getFont().deriveFont(Font.BOLD));
        installLabel.setPreferredSize(new Dimension(150, 20));
        optionPanel.add(installLabel,
                new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, anchor, fill, indentInsets, 0, 0));
        optionPanel.add(installButton,
                new GridBagConstraints(3, 0, 1, 2, 1.0, 0.0, anchorEnd, fill, insets, 0, 0));
        installButton.addActionListener(this);
        installButton.setPreferredSize(buttonDim);
        add(optionPanel);

        // Buttons and status labels are created empty; this worker's first refresh fills their
        // text and icons right away, then repeats every ten seconds.
        RefreshWorker refreshWorker = new RefreshWorker();
        refreshWorker.execute();
    }

    /**
     * With SYM_HOME /opt/sym the wrapper gets /opt/sym/conf/sym_service.conf and
     * /opt/sym/lib/symmetric-wrapper.jar; an IOException is rethrown unchecked.
     */
    protected void loadConfig() {
        try {
            wrapper.loadConfig(symHome, symHome + File.separator + "conf" + File.separator
                    + "sym_service.conf", symHome + File.separator + "lib" + File.separator
                    + "symmetric-wrapper.jar");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Dispatch depends on the clicked button's current text, which refresh keeps in step with
     * server and install state.
     */
    public void actionPerformed(ActionEvent event) {
        String text = ((JButton) event.getSource()).getText();
        if (text.equals(OPEN)) {
            String cmd = (isHttp ? "http" : "https") + "://localhost:"
                    + (isHttp ? httpPort : httpsPort);
            if (Platform.isWindows()) {
                cmd = "cmd /c start " + cmd;
            } else if (Platform.isMac()) {
                cmd = "open " + cmd;
            } else if (!Platform.isWindows()) {
                cmd = "xdg-open " + cmd;
            }
            try {
                Runtime.getRuntime().exec(cmd);
            } catch (IOException e) {
                JOptionPane.showMessageDialog(frame, e);
            }
        } else if (text.equals(INSTALL) && !isPrivileged) {
            String privUser = "root";
            if (System.getProperty("os.name").startsWith("Windows")) {
                privUser = "Administrator";
            }
            JOptionPane.showMessageDialog(frame, "You must be " + privUser
                    + " to install the service.");
        } else {
            // The flag is set and buttons disabled before the thread starts so the next refresh
            // does not re-enable them mid-command; the configuration is reloaded so the command
            // uses the current sym_service.conf.
            commandRunning = true;
            runButton.setEnabled(false);
            openButton.setEnabled(false);
            installButton.setEnabled(false);
            progressWorker = new ProgressWorker(this, text);
            progressWorker.execute();
            loadConfig();
            new CommandThread(text).start();
        }
    }

    /**
     * Synchronized because both RefreshWorker and CommandThread call it, so their updates cannot
     * interleave.
     */
    protected synchronized void refresh() {
        boolean isInstalled = wrapper.isInstalled();
        installLabel.setText(isInstalled ? "Yes" : "No");
        if (isInstalled) {
            installButton.setText(UNINSTALL);
        } else {
            installButton.setText(INSTALL);
        }

        boolean isRunning = wrapper.isRunning();
        serverStopLabel.setIcon(isRunning ? statusDisabled : statusOff);
        serverRunLabel.setIcon(isRunning ? statusOn : statusDisabled);
        if (isRunning) {
            serverTextLabel.setText("Server is running as PID " + wrapper.getWrapperPid() + ", "
                    + wrapper.getServerPid());
        } else {
            serverTextLabel.setText("Server is stopped");
        }
        // Install stays disabled while the server runs, and Open stays disabled while it is
        // stopped; both are also disabled while a command is running.
        runButton.setEnabled(!commandRunning);
        if (isRunning) {
            runButton.setText(STOP);
            openButton.setEnabled(!commandRunning);
            installButton.setEnabled(false);
        } else {
            runButton.setText(START);
            openButton.setEnabled(false);
            installButton.setEnabled(!commandRunning);
        }

        // The properties file is reread on every call, so edits show up within one refresh cycle.
        try {
            Properties prop = new Properties();
            try (FileReader reader = new FileReader(symHome + File.separator + "conf"
                    + File.separator + "symmetric-server.properties")) {
                prop.load(reader);
            }

            httpPort = prop.getProperty("http.port");
            // Boolean.parseBoolean returns false for a missing key, so an absent http.enable shows
            // HTTP as disabled.
            isHttp = Boolean.parseBoolean(prop.getProperty("http.enable"));
            // For an enabled protocol the stop column dims and the run column shows on or enabled
            // depending on isRunning; a disabled protocol reverses that.
            httpStopLabel.setIcon(isHttp ? statusDisabled : statusEnabled);
            httpRunLabel.setIcon(isHttp ? (isRunning ? statusOn : statusEnabled) : statusDisabled);
            httpTextLabel.setText(isHttp ? "HTTP on port " + httpPort : "HTTP is disabled");

            httpsPort = prop.getProperty("https.port");
            isHttps = Boolean.parseBoolean(prop.getProperty("https.enable"));
            httpsStopLabel.setIcon(isHttps ? statusDisabled : statusEnabled);
            httpsRunLabel.setIcon(isHttps ? (isRunning ? statusOn : statusEnabled)
                    : statusDisabled);
            httpsTextLabel.setText(isHttps ? "HTTPS on port " + httpsPort : "HTTPS is disabled");

            List<String> options = wrapper.getConfig().getOptions();
            boolean isJmx = false;
            int jmxPort = 0;
            for (String option : options) {
                // JMX counts as enabled only when an option ends with the bare jmxremote name; the
                // port comes from a separate option.
                if (option.endsWith("com.sun.management.jmxremote")) {
                    isJmx = true;
                }

                if (option.contains("com.sun.management.jmxremote.port")) {
                    try {
                        // For -Dcom.sun.management.jmxremote.port=9999 the text after the first
                        // '=' parses to 9999; an option with no '=' or a non-number is printed and
                        // leaves jmxPort at its prior value, 0 by default.
                        jmxPort = Integer.parseInt(option.split("=")[1]);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            jmxStopLabel.setIcon(isJmx ? statusDisabled : statusEnabled);
            jmxRunLabel.setIcon(isJmx ? (isRunning ? statusOn : statusEnabled) : statusDisabled);
            jmxTextLabel.setText(isJmx ? "JMX on port " + jmxPort : "JMX is disabled");
        } catch (IOException e) {
            JOptionPane.showMessageDialog(frame, e);
        }
    }

    /**
     * The panel is built before frame is assigned, so the constructor's failures propagate to
     * main's handler, where frame may still be null.
     */
    protected static void displayGUI() throws IOException {
        SymmetricControlCenter panel = new SymmetricControlCenter();
        URL iconUrl = SymmetricControlCenter.class.getResource("/SymmetricDS_icon.png");

        frame = new JFrame("SymmetricDS Pro Control Center");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setContentPane(panel);
        frame.setIconImage(new ImageIcon(iconUrl).getImage());
        // Keeps the window large enough for all three bordered panels and their 170 by 40 buttons.
        frame.setMinimumSize(new Dimension(580, 400));
        frame.pack();
        frame.setVisible(true);
    }

    public static void main(String[] args) {
        try {
            // Any failure to set the system look and feel is ignored, leaving the default one in
            // place.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
        }
        // Component creation runs on the event dispatch thread, where Swing expects it.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                try {
                    SymmetricControlCenter.displayGUI();
                } catch (Exception e) {
                    e.printStackTrace();
                    JOptionPane.showMessageDialog(frame, e);
                }
            }
        });
    }

    /** Runs a service command chosen by button text off the event thread. */
    class CommandThread extends Thread {

        private String command;

        CommandThread(String text) {
            command = text;
        }

        /**
         * Text matching none of the four commands runs nothing; either way the thread ends by
         * cancelling the progress, clearing the flag and refreshing so buttons come back.
         */
        public void run() {
            try {
                if (command.equals(START)) {
                    wrapper.start();
                } else if (command.equals(STOP)) {
                    wrapper.stop();
                } else if (command.equals(INSTALL)) {
                    wrapper.install();
                } else if (command.equals(UNINSTALL)) {
                    wrapper.uninstall();
                }
            } catch (Exception e) {
                progressWorker.cancel();
                JOptionPane.showMessageDialog(frame, e);
            } catch (Error e) {
                progressWorker.cancel();
                JOptionPane.showMessageDialog(frame, e);
            }
            progressWorker.cancel();
            commandRunning = false;
            refresh();
        }
    }

    /**
     * Shows time-based progress, not real command progress; it runs until cancelled or until its
     * steps run out.
     */
    class ProgressWorker extends SwingWorker {
        private ProgressMonitor progressMonitor;

        private boolean cancelled;

        public ProgressWorker(Component parent, String message) {
            // The monitor's range is 0 to 25, matching the loop bound in runProgress; the dialog
            // pops up once 100 ms have passed.
            progressMonitor = new ProgressMonitor(parent, message, null, 0, 25);
            progressMonitor.setMillisToDecideToPopup(100);
        }

        public void cancel() {
            cancelled = true;
        }

        /**
         * At most 26 steps of 240 ms, about 6.2 seconds; it stops early when cancel is called or
         * the sleep is interrupted, and always closes the monitor.
         */
        public Void runProgress() {
            for (int i = 0; i <= 25 && !cancelled; i++) {
                progressMonitor.setProgress(i);
                try {
                    Thread.sleep(240);
                } catch (Exception e) {
                    break;
                }
            }
            progressMonitor.close();
            return null;
        }

        public Object doInBackground() throws Exception {
            return runProgress();
        }
    }

    /** Refreshes the status display every ten seconds until interrupted. */
    class RefreshWorker extends SwingWorker {
        /**
         * The loop only ends when the sleep throws, for example on interruption.
         */
        public Void refreshLoop() {
            while (true) {
                refresh();
                try {
                    Thread.sleep(10000);
                } catch (Exception e) {
                    break;
                }
            }
            return null;
        }

        /**
         * Runs on a SwingWorker background thread, so refresh is called from there rather than
         * from the event thread.
         */
        public Object doInBackground() throws Exception {
            return refreshLoop();
        }

    }
}
