/*
 * First step of node setup, offering three choices: start a new replication, join an existing one,
 * or install a demo. Each button writes server and demo flags into the shared setup state and asks
 * the wizard to advance. getNextStep resets that state and then checks the demo flag: for a demo
 * it logs the user out and returns no screen, otherwise it returns the database setup screen. The
 * demo choice first installs an engine for each bundled properties file and then loads sample
 * schema and data into those engines.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.io.data.DbImport;
import org.norsator.vaadin.ui.common.CommonUiUtils;

public class WelcomeScreen extends AbstractNodeWizardStep implements WizardScreen {
    private static final long serialVersionUID = 1L;

    /**
     * Classpath folder holding the demo properties files and the sample create and insert scripts.
     */
    private static final String DEMO_RESOURCE_PATH = "/com/norsator/symmetric/demo/retail/";

    /**
     * Filled lazily by getDemos and then reused, so the properties files are read at most once per
     * screen instance.
     */
    private List<DemoProperties> demos;

    public WelcomeScreen(NodeSetupDialog nodeSetupWizard, ConsoleController controller, SetupState properties) {

        super(controller,
                "Welcome to SymmetricDS Pro",
                "This will setup a new node to synchronize a database and/or file system with other nodes.<p/>",
                properties);

        setNodeSetupWizard(nodeSetupWizard);

        // Only this choice makes the wizard's previous button visible.
        Button serverButton = new Button("Setup New Replication");
        serverButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) e -> {
            properties.setServerInstall(true);
            properties.setDemoInstall(false);
            nodeSetupWizard.previousButton.setVisible(true);
            nodeSetupWizard.showNextScreen();
        });
        serverButton.setHeight("3pc");
        serverButton.setWidth("20pc");

        Button clientButton = new Button("Join Existing Replication");
        clientButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) e -> {
            properties.setServerInstall(false);
            properties.setDemoInstall(false);
            nodeSetupWizard.showNextScreen();
        });
        clientButton.setHeight("3pc");
        clientButton.setWidth("20pc");

        Button demoButton = new Button("Setup Demo");
        // The list returned by installDemos is not checked here; the flags are set and the wizard
        // advances after the call returns.
        demoButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) e -> {
            installDemos();
            properties.setDemoInstall(true);
            properties.setServerInstall(false);
            nodeSetupWizard.showNextScreen();
        });
        demoButton.setHeight("3pc");
        demoButton.setWidth("20pc");

        VerticalLayout layout = new VerticalLayout();
        layout.setWidth("625px");
        layout.setHeight("225px");
        layout.add(serverButton, clientButton, demoButton);
        layout.setHorizontalComponentAlignment(FlexComponent.Alignment.CENTER, serverButton, clientButton, demoButton);
        this.add(layout);
    }

    @Override
    public boolean isFinishEnabled() {
        return false;
    }

    @Override
    public boolean isBackEnabled() {
        return false;
    }

    @Override
    public boolean isSkippable() {
        return false;
    }

    /**
     * Reset runs before the demo check. The demo branch logs out and returns null instead of a
     * screen, and every other case goes on to database setup.
     */
    @Override
    public WizardScreen getNextStep() {
        properties.reset();
        if (properties.isDemoInstall()) {
            controller.logout();
            return null;
        } else {
            return new SetupDatabaseScreen(getNodeSetupWizard(), controller, properties);
        }
    }

    /**
     * Installs each demo in load order through the engine holder, collects the engines, and then
     * loads sample data into all of them. Returns null after showing a notice as soon as one
     * install yields no engine or anything throws; engines installed before that point are not
     * undone here. While a notice is open the wizard's shortcuts are off, and they come back on
     * when it closes.
     */
    protected List<ISymmetricEngine> installDemos() {
        List<ISymmetricEngine> demoEngines = new ArrayList<ISymmetricEngine>();
        ConsoleUser user = new ConsoleUser();
        try {
            List<DemoProperties> demos = getDemos();
            log.info("Preparing to install demos, " + demos.size() + " demos found");
            for (DemoProperties demo : demos) {
                log.info("Installing demo " + demo.getProperty("demo.name"));
                ISymmetricEngine engine = controller.getSymmetricEngineHolder().install(demo);
                if (engine != null) {
                    demoEngines.add(engine);
                } else {
                    CommonUiUtils.notify("The installation of the node failed."
                            + "  Please check the log files for details about the failure.",
                            (opened) -> {
                                getNodeSetupWizard().setShortcutsEnabled(!opened);
                            });
                    return null;
                }
            }
            createSampleData(demoEngines, user);
            return demoEngines;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            CommonUiUtils.notify(String.format("The installation of the node failed because: %s.  "
                    + "Please check the log files for additional details about the failure.", e.getMessage()),
                    "Unable to install demos.",
                    (opened) -> {
                        getNodeSetupWizard().setShortcutsEnabled(!opened);
                    });
        }
        return null;
    }

    /**
     * Every engine gets the schema from create_sample.xml. Only an engine whose node service
     * reports it as the registration server also gets the rows from insert_sample.sql, and it
     * syncs its triggers after those tables exist.
     */
    public void createSampleData(List<ISymmetricEngine> demoEngines, ConsoleUser user) throws Exception {
        for (ISymmetricEngine engine : demoEngines) {
            importDemoFile(engine, "create_sample.xml");
            if (engine.getNodeService().isRegistrationServer()) {
                importDemoFile(engine, "insert_sample.sql");
                engine.syncTriggers();
            }
        }
    }

    /**
     * The import is forced and may alter existing tables, with identifier case changed to the
     * database default. The format becomes XML only for names ending in .xml in any letter case:
     * create_sample.xml switches, while insert_sample.sql keeps the importer's default format.
     */
    protected void importDemoFile(ISymmetricEngine engine, String fileName) throws Exception {

        DbImport dbImport = new DbImport(engine.getSymmetricDialect().getPlatform());
        dbImport.setForceImport(true);
        dbImport.setAlterTables(true);
        dbImport.setAlterCaseToMatchDatabaseDefaultCase(true);
        if (fileName.toUpperCase().endsWith(".XML")) {
            dbImport.setFormat(DbImport.Format.XML);
        }

        // The leading slash makes the path absolute on the classpath. Closing the buffered stream
        // through try-with-resources also closes the underlying stream.
        InputStream is = this.getClass().getResourceAsStream(DEMO_RESOURCE_PATH + fileName);
        try (BufferedInputStream in = new BufferedInputStream(is)) {
            dbImport.importTables(in, null);
        }
    }

    /**
     * Loads the corp demo and then two store demos, in that fixed order. A file that fails with an
     * IOException is logged and left out, so the list can hold fewer than three entries.
     */
    protected List<DemoProperties> getDemos() {
        if (demos == null) {
            demos = new ArrayList<DemoProperties>();
            loadDemo(demos, DEMO_RESOURCE_PATH + "symmetric-demo-corp.properties");
            loadDemo(demos, DEMO_RESOURCE_PATH + "symmetric-demo-store-001.properties");
            loadDemo(demos, DEMO_RESOURCE_PATH + "symmetric-demo-store-002.properties");
        }
        return demos;
    }

    /**
     * The object is added to the list only when loading completes. On an IOException nothing is
     * added, and the return value is null if opening failed or a partly loaded object if reading
     * failed.
     */
    protected DemoProperties loadDemo(List<DemoProperties> demos, String resourceName) {
        DemoProperties demo = null;
        try {
            URL url = this.getClass().getResource(resourceName);
            InputStream is = url.openStream();
            demo = new DemoProperties();
            demo.load(is);
            is.close();
            demos.add(demo);
        } catch (IOException e) {
            log.error(e.getMessage(), e);
        }
        return demo;
    }

    /**
     * Properties with accessors for the demo.name and demo.desc keys; each returns null when its
     * key is absent.
     */
    static class DemoProperties extends Properties {

        private static final long serialVersionUID = 1L;

        public String getName() {
            return getProperty("demo.name");
        }

        public String getDescription() {
            return getProperty("demo.desc");
        }

        /**
         * Synchronized to match Hashtable.toString, which it overrides; it prints the demo name
         * instead of the entries.
         */
        @Override
        public synchronized String toString() {
            return getName();
        }

    }

}
