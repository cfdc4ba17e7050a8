// Stand-in for the host engine's SQL explorer settings kept per user in a properties file of a folder.
package org.norsator.vaadin.ui.sqlexplorer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;

public class DefaultSettingsProvider implements ISettingsProvider {

    private static final long serialVersionUID = 1L;

    private final String dir;

    private final String user;

    private Settings settings;

    public DefaultSettingsProvider(String dir, String user) {
        this.dir = dir;
        this.user = user;
    }

    protected File getSettingsFile() {
        return new File(dir, "sqlexplorer-settings-" + user + ".properties");
    }

    @Override
    public synchronized Settings get() {
        if (settings == null) {
            settings = load();
        }
        return settings;
    }

    /** The settings of the file, over the defaults; the defaults alone when there is no file yet. */
    @Override
    public Settings load() {
        Settings loaded = new Settings();
        File file = getSettingsFile();
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                loaded.getProperties().load(in);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return loaded;
    }

    @Override
    public synchronized void save(Settings settings) {
        File file = getSettingsFile();
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            settings.getProperties().store(out, "SQL explorer settings of " + user);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        this.settings = settings;
    }
}
