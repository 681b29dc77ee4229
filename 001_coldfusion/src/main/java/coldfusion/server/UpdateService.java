package coldfusion.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import coldfusion.log.CFLogs;

/**
 * The server's update settings, kept in {@code <lib>/neo_updates.xml} (a properties XML file).
 */
public class UpdateService {
    private static final UpdateService instance = new UpdateService();

    private final Map<String, String> settings = new HashMap<String, String>();

    public static UpdateService getInstance() {
        return instance;
    }

    private static File file() {
        return new File(ServiceFactory.getRuntimeService().getLibDir(), "neo_updates.xml");
    }

    /**
     * The settings as the settings file holds them now.
     */
    public Map getSettings() {
        Properties p = new Properties();
        if (file().isFile()) {
            try (InputStream in = new FileInputStream(file())) {
                p.loadFromXML(in);
            } catch (IOException e) {
                CFLogs.SERVER_LOG.error("Could not read " + file(), e);
            }
        }
        return new HashMap<Object, Object>(p);
    }

    /**
     * Takes {@code newSettings} as the service's settings.
     */
    public synchronized void init(Map newSettings) {
        settings.clear();
        for (Object o : newSettings.entrySet()) {
            Map.Entry e = (Map.Entry) o;
            settings.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
        }
    }

    /**
     * Writes the service's settings to the settings file.
     */
    public synchronized void store(boolean notify) {
        Properties p = new Properties();
        p.putAll(settings);
        try (OutputStream out = new FileOutputStream(file())) {
            p.storeToXML(out, "update settings");
        } catch (IOException e) {
            CFLogs.SERVER_LOG.error("Could not store " + file(), e);
        }
    }
}
