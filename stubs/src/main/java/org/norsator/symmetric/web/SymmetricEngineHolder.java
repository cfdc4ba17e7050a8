// Stand-in for the host server's holder of its engines: starts one engine per properties file of the engines
// folder, keeps those that failed with the reason, and installs or uninstalls engines the console sets up.
package org.norsator.symmetric.web;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.AbstractSymmetricEngine;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.SymmetricException;
import org.norsator.symmetric.common.ParameterConstants;
import org.norsator.symmetric.ext.IDatabaseInstallStatementListener;
import org.norsator.symmetric.util.PropertiesUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SymmetricEngineHolder {

    private static final Logger log = LoggerFactory.getLogger(SymmetricEngineHolder.class);

    private final Map<String, ServerSymmetricEngine> engines = Collections
            .synchronizedMap(new LinkedHashMap<String, ServerSymmetricEngine>());

    private final Map<String, FailedEngineInfo> enginesFailed = new ConcurrentHashMap<String, FailedEngineInfo>();

    private final Set<String> enginesStarting = ConcurrentHashMap.newKeySet();

    private boolean multiServerMode = true;

    /** Starts an engine for each properties file of the engines folder. */
    public void start() {
        File[] files = new File(PropertiesUtil.getEnginesDir()).listFiles((d, name) -> name.endsWith(".properties"));
        if (files == null) {
            log.warn("No engines folder at {}", PropertiesUtil.getEnginesDir());
            return;
        }
        Arrays.sort(files);
        for (File file : files) {
            startEngine(file);
        }
    }

    public ServerSymmetricEngine startEngine(File propertiesFile) {
        String name = propertiesFile.getName().replace(".properties", "");
        enginesStarting.add(name);
        try {
            ServerSymmetricEngine engine = new ServerSymmetricEngine(propertiesFile);
            name = engine.getEngineName();
            engines.put(name, engine);
            engine.start();
            enginesFailed.remove(name);
            return engine;
        } catch (RuntimeException e) {
            log.error("Could not start the engine of " + propertiesFile, e);
            engines.remove(name);
            enginesFailed.put(name, new FailedEngineInfo(name, propertiesFile.getAbsolutePath(),
                    e.getClass().getSimpleName() + ": " + e.getMessage()));
            return null;
        } finally {
            enginesStarting.remove(propertiesFile.getName().replace(".properties", ""));
            enginesStarting.remove(name);
        }
    }

    public void stop() {
        for (ServerSymmetricEngine engine : new ArrayList<ServerSymmetricEngine>(engines.values())) {
            engine.destroy();
        }
        engines.clear();
    }

    public Map<String, ServerSymmetricEngine> getEngines() {
        return engines;
    }

    public int getEngineCount() {
        return engines.size() + enginesFailed.size();
    }

    public Map<String, FailedEngineInfo> getEnginesFailed() {
        return enginesFailed;
    }

    public List<String> getEnginesFailedNames() {
        return new ArrayList<String>(enginesFailed.keySet());
    }

    public List<String> getEnginesStartingNames() {
        return new ArrayList<String>(enginesStarting);
    }

    public int getNumerOfEnginesStarting() {
        return enginesStarting.size();
    }

    public boolean areEnginesConfigured() {
        return getEngineCount() > 0 || !enginesStarting.isEmpty();
    }

    public boolean areEnginesInError() {
        return !enginesFailed.isEmpty();
    }

    public boolean areEnginesStarting() {
        return !enginesStarting.isEmpty();
    }

    public boolean hasAnyEngineInitialized() {
        for (ServerSymmetricEngine engine : engines.values()) {
            if (engine.isInitialized()) {
                return true;
            }
        }
        return false;
    }

    public boolean isMultiServerMode() {
        return multiServerMode;
    }

    /** The engine name the properties give, else one made from the node group and external id. */
    public String getEngineName(Properties properties) {
        String name = properties.getProperty(ParameterConstants.ENGINE_NAME);
        if (StringUtils.isBlank(name)) {
            name = properties.getProperty(ParameterConstants.NODE_GROUP_ID, "engine") + "-"
                    + properties.getProperty(ParameterConstants.EXTERNAL_ID, "000");
        }
        return name.replaceAll("[^A-Za-z0-9_\\-]", "_");
    }

    public ISymmetricEngine install(Properties properties) {
        return install(properties, null);
    }

    /** Writes the engine's properties file into the engines folder and starts the engine. */
    public ISymmetricEngine install(Properties properties, IDatabaseInstallStatementListener listener) {
        String name = getEngineName(properties);
        if (engines.containsKey(name)) {
            throw new SymmetricException("An engine named %s is already installed", name);
        }
        properties.setProperty(ParameterConstants.ENGINE_NAME, name);
        File dir = new File(PropertiesUtil.getEnginesDir());
        dir.mkdirs();
        File file = new File(dir, name + ".properties");
        try (Writer writer = new FileWriter(file)) {
            properties.store(writer, "Installed by the console");
        } catch (IOException e) {
            throw new SymmetricException("Could not write " + file, e);
        }
        ServerSymmetricEngine engine = startEngine(file);
        if (engine == null) {
            FailedEngineInfo info = enginesFailed.get(name);
            throw new SymmetricException("The engine %s did not start: %s", name,
                    info == null ? "" : info.getErrorMessage());
        }
        if (listener != null) {
            listener.sqlApplied(name, "engine tables", 1, 1);
        }
        return engine;
    }

    /** Stops the engine, drops its tables and renames its properties file so that it does not start again. */
    public void uninstallEngine(ISymmetricEngine engine) {
        String name = engine.getEngineName();
        engine.uninstall();
        if (engine instanceof AbstractSymmetricEngine) {
            AbstractSymmetricEngine abstractEngine = (AbstractSymmetricEngine) engine;
            abstractEngine.destroy();
            File file = abstractEngine.getPropertiesFile();
            if (file != null && file.exists()) {
                file.renameTo(new File(file.getParentFile(), file.getName() + ".uninstalled"));
            }
        }
        engines.remove(name);
    }
}
