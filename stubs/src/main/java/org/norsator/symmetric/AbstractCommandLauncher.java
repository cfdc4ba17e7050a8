// Stand-in for the host engine's command-line base: parses --properties, --engine, --help and the subclass's
// options (Apache Commons CLI), finds the engine properties file and creates the engine on first use.
package org.norsator.symmetric;

import java.io.File;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.norsator.symmetric.util.PropertiesUtil;

public abstract class AbstractCommandLauncher {

    protected static final String OPTION_PROPERTIES_FILE = "properties";

    protected static final String OPTION_ENGINE = "engine";

    protected static final String OPTION_HELP = "help";

    protected String app;

    protected String argSyntax;

    protected String messageKeyPrefix;

    protected File propertiesFile;

    protected ISymmetricEngine engine;

    private AbstractSymmetricEngine createdEngine;

    public AbstractCommandLauncher(String app, String argSyntax, String messageKeyPrefix) {
        this.app = app;
        this.argSyntax = argSyntax;
        this.messageKeyPrefix = messageKeyPrefix;
    }

    protected abstract boolean printHelpIfNoOptionsAreProvided();

    protected abstract boolean requiresPropertiesFile(CommandLine line);

    protected abstract boolean executeWithOptions(CommandLine line) throws Exception;

    protected void printHelp(CommandLine line, Options options) {
        new HelpFormatter().printHelp(app + " " + argSyntax, options);
    }

    protected void buildOptions(Options options) {
        addOption(options, "p", OPTION_PROPERTIES_FILE, true);
        addOption(options, "e", OPTION_ENGINE, true);
        addOption(options, "h", OPTION_HELP, false);
    }

    protected void addOption(Options options, String opt, String longOpt, boolean hasArg) {
        options.addOption(new Option(opt, longOpt, hasArg, Message.get(messageKeyPrefix + longOpt)));
    }

    /** Parses the arguments and runs the command (--help or a first argument "help" prints the help); exits with 1 when it fails. */
    public void execute(String[] args) {
        Options options = new Options();
        buildOptions(options);
        CommandLine line = null;
        try {
            line = new DefaultParser().parse(options, args);
            if (line.hasOption(OPTION_HELP) || (!line.getArgList().isEmpty() && line.getArgList().get(0).equals(OPTION_HELP))
                    || (printHelpIfNoOptionsAreProvided() && line.getArgList().isEmpty() && line.getOptions().length == 0)) {
                printHelp(line, options);
                return;
            }
            configurePropertiesFile(line);
            if (requiresPropertiesFile(line) && propertiesFile == null) {
                System.err.println("A properties file is needed: give --" + OPTION_PROPERTIES_FILE + " or --"
                        + OPTION_ENGINE);
                System.exit(1);
            }
            if (propertiesFile != null) {
                // The engine is made before the command runs, so a command that rewrites the properties file
                // (such as a new database user) still records its event through the engine it started with.
                getSymmetricEngine();
            }
            if (!executeWithOptions(line)) {
                printHelp(line, options);
            }
        } catch (ParseException e) {
            System.err.println(e.getMessage());
            if (line != null) {
                printHelp(line, options);
            } else {
                new HelpFormatter().printHelp(app + " " + argSyntax, options);
            }
            System.exit(1);
        } catch (Exception e) {
            System.err.println("-------------------------------------------------------------------------------");
            System.err.println("An exception occurred.  Please see the following for details:");
            System.err.println("-------------------------------------------------------------------------------");
            e.printStackTrace(System.err);
            System.exit(1);
        } finally {
            if (createdEngine != null) {
                createdEngine.destroy();
            }
        }
    }

    protected void configurePropertiesFile(CommandLine line) {
        if (line.hasOption(OPTION_PROPERTIES_FILE)) {
            propertiesFile = new File(line.getOptionValue(OPTION_PROPERTIES_FILE));
            if (!propertiesFile.exists()) {
                throw new SymmetricException("Could not find the properties file %s", propertiesFile);
            }
        } else if (line.hasOption(OPTION_ENGINE)) {
            propertiesFile = findPropertiesFileForEngineWithName(line.getOptionValue(OPTION_ENGINE));
            if (propertiesFile == null) {
                throw new SymmetricException("Could not find the properties file of engine %s",
                        line.getOptionValue(OPTION_ENGINE));
            }
        }
    }

    public static File findPropertiesFileForEngineWithName(String engineName) {
        return PropertiesUtil.findPropertiesFileForEngineWithName(engineName);
    }

    /** The engine of the properties file, made and set up (tables created, extension points loaded) on first use. */
    protected ISymmetricEngine getSymmetricEngine() {
        if (engine == null) {
            ClientSymmetricEngine client = new ClientSymmetricEngine(propertiesFile, false);
            client.setup();
            client.getExtensionServiceImpl().refresh();
            engine = client;
            createdEngine = client;
        }
        return engine;
    }
}
