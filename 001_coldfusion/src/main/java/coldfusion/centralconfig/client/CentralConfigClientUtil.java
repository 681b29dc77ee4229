package coldfusion.centralconfig.client;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;

import coldfusion.log.CFLogs;
import coldfusion.server.ServiceFactory;

/**
 * This node's client state of the central config server (CCS): kept in
 * {@code <lib>/ccs-client.properties} (enabled, secretkey, server, port, protocol,
 * allowpeerbootstrap, environment, clustername, currentversion, loadversionfrom, modules,
 * excludedfiles). The CCS is reached over HTTP at the configured peer: {@code /ccs/ping}
 * answers while it is up, {@code /ccs/files} keeps the configuration files pushed to it.
 */
public class CentralConfigClientUtil {
    static final String SETTINGS_FILE = "ccs-client.properties";

    private static Properties settings;
    private static Boolean ccsAvailable;
    private static int hostport;
    private static String hostname;
    private static String context;

    private CentralConfigClientUtil() {
    }

    private static File settingsFile() {
        return new File(ServiceFactory.getRuntimeService().getLibDir(), SETTINGS_FILE);
    }

    private static synchronized Properties settings() {
        if (settings == null) {
            settings = new Properties();
            File f = settingsFile();
            if (f.isFile()) {
                try (InputStream in = new FileInputStream(f)) {
                    settings.load(in);
                } catch (IOException e) {
                    CFLogs.SERVER_LOG.error("Could not read " + f, e);
                }
            }
        }
        return settings;
    }

    /**
     * Forgets the settings read so far and the last known CCS status, so the settings file is read again.
     */
    static synchronized void reload() {
        settings = null;
        ccsAvailable = null;
    }

    private static String get(String key, String def) {
        return settings().getProperty(key, def);
    }

    private static synchronized void set(String key, String value) {
        if (value == null)
            settings().remove(key);
        else
            settings().setProperty(key, value);
        try (OutputStream out = new FileOutputStream(settingsFile())) {
            settings().store(out, "Central config client state of this node");
        } catch (IOException e) {
            CFLogs.SERVER_LOG.error("Could not store " + settingsFile(), e);
        }
    }

    private static boolean listed(String key, String value) {
        return Arrays.stream(get(key, "").split(",")).map(String::trim).anyMatch(value::equals);
    }

    public static boolean isEnabled() {
        return Boolean.parseBoolean(get("enabled", "false"));
    }

    public static void setEnabled(String enabled) {
        setEnabled(enabled, false);
    }

    /**
     * Enables or disables this node; with {@code reload} an enabled node then reloads all its modules.
     */
    public static void setEnabled(String enabled, boolean reload) {
        set("enabled", String.valueOf(Boolean.parseBoolean(enabled)));
        if (reload && isEnabled())
            CentralConfigRefreshServlet.reloadAllModules();
    }

    /**
     * The last known availability of the CCS; checked when none is known yet.
     */
    public static boolean isCCSAvailaible() {
        Boolean known = ccsAvailable;
        return known != null ? known : recheckCCSAvailability();
    }

    /**
     * Asks the CCS whether it is up and remembers the answer.
     */
    public static boolean recheckCCSAvailability() {
        boolean up = false;
        if (isPeerConfigured()) {
            try {
                HttpURLConnection c = open("/ccs/ping");
                up = c.getResponseCode() == HttpURLConnection.HTTP_OK;
                c.disconnect();
            } catch (IOException e) {
                CFLogs.SERVER_LOG.debug("Central Config Server not reachable: " + e.getMessage());
            }
        }
        ccsAvailable = up;
        return up;
    }

    public static void confirmCCSUp() {
        recheckCCSAvailability();
    }

    public static void setCCSServerStatus(boolean up) {
        ccsAvailable = up;
    }

    /**
     * Restarts this node's services.
     */
    public static void restartServer() {
        CFLogs.SERVER_LOG.info("Restarting the server's services on request of the Central Config Server.");
        CentralConfigRefreshServlet.reloadAllModules();
    }

    public static String getCurrentVersion() {
        return get("currentversion", "-1");
    }

    public static String getLoadVersionFrom() {
        return get("loadversionfrom", getCurrentVersion());
    }

    public static String getEnv() {
        return get("environment", "");
    }

    public static String getClusterName() {
        return get("clustername", "");
    }

    public static boolean isModuleAllowedInCCS(String module) {
        return listed("modules", module);
    }

    public static boolean excludeFile(String file) {
        return listed("excludedfiles", file);
    }

    public static void initHostport(int port) {
        hostport = port;
    }

    public static void initHostname(String name) {
        hostname = name;
    }

    public static void initContext(String ctx) {
        context = ctx;
    }

    public static boolean isPeerConfigured() {
        String server = getServer();
        return server != null && !server.trim().isEmpty();
    }

    public static boolean isPeerBootstrapAllowed() {
        return Boolean.parseBoolean(get("allowpeerbootstrap", "false"));
    }

    public static String getServer() {
        return get("server", null);
    }

    public static void setServer(String server) {
        set("server", server);
    }

    public static void setPort(String port) {
        set("port", port);
    }

    public static String getSecretKey() {
        return get("secretkey", null);
    }

    public static String getCcsServerProtocol() {
        return get("protocol", "http");
    }

    public static void setCcsServerProtocol(String protocol) {
        set("protocol", protocol);
    }

    private static HttpURLConnection open(String path) throws IOException {
        URL url = new URL(getCcsServerProtocol() + "://" + getServer() + ":" + get("port", "80") + path);
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setConnectTimeout(5000);
        c.setReadTimeout(10000);
        c.setRequestProperty("X-CCS-Node", hostname + ":" + hostport + "/" + context);
        return c;
    }

    private static String filePath(String name) throws IOException {
        return "/ccs/files?cluster=" + URLEncoder.encode(getClusterName(), "UTF-8")
            + "&name=" + URLEncoder.encode(name, "UTF-8");
    }

    /**
     * The CCS's copy of the configuration file {@code name}, in a temporary file, or null when
     * this node is not enabled, the CCS is not available or has none: the caller then reads its own.
     */
    public static File pullFromCCSFile(String name) throws Exception {
        if (!isEnabled() || !isPeerConfigured() || !isCCSAvailaible())
            return null;
        HttpURLConnection c = open(filePath(name));
        try {
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK)
                return null;
            File f = File.createTempFile("ccs", "-" + new File(name).getName());
            f.deleteOnExit();
            try (InputStream in = c.getInputStream()) {
                Files.write(f.toPath(), in.readAllBytes());
            }
            return f;
        } catch (IOException e) {
            CFLogs.SERVER_LOG.warn("Could not pull " + name + " from the Central Config Server: " + e.getMessage());
            return null;
        } finally {
            c.disconnect();
        }
    }

    /**
     * Notes that a configuration file was changed on this node.
     */
    public static void modifyFileMetadata(File file) {
        file.setLastModified(System.currentTimeMillis());
    }

    /**
     * Sends the configuration file {@code name} with the given content to the CCS when this node is enabled.
     */
    public static void pushToCCS(String name, Map properties) throws Exception {
        if (!isEnabled() || !isPeerConfigured())
            return;
        Properties p = new Properties();
        p.putAll(properties);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        p.store(body, null);
        HttpURLConnection c = open(filePath(name));
        try {
            c.setRequestMethod("PUT");
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toByteArray());
            }
            if (c.getResponseCode() / 100 != 2)
                throw new IOException("The Central Config Server refused " + name + ": HTTP " + c.getResponseCode());
        } finally {
            c.disconnect();
        }
    }
}
