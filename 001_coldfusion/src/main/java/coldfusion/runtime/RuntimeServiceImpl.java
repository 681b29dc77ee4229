package coldfusion.runtime;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import coldfusion.server.RuntimeService;

/**
 * The runtime service. The server's root folder is the system property coldfusion.rootdir
 * (default: the working folder); its settings files are in {@code <root>/lib}, its web root is
 * coldfusion.webroot (default {@code <root>/wwwroot}).
 */
public class RuntimeServiceImpl extends RuntimeService {
    /**
     * The component files resolved so far (TemplateProxyFactory), by the name and folder they were
     * asked from; a cached file is not looked for again until the cache is cleared.
     */
    private final Map<String, File> componentCache = new ConcurrentHashMap<String, File>();

    public Map<String, File> getComponentCache() {
        return componentCache;
    }

    public String getRootDir() {
        return System.getProperty("coldfusion.rootdir", ".");
    }

    public String getWebRoot() {
        return System.getProperty("coldfusion.webroot", getRootDir() + File.separator + "wwwroot");
    }

    public String getLibDir() {
        return getRootDir() + File.separator + "lib";
    }

    /**
     * The datasource of the JCS cluster tables: the one CacheTagHelper.setJCSClusterDsnName set.
     */
    public String getJCSClusterDsnName() {
        return coldfusion.tagext.io.cache.CacheTagHelper.JCSDSNNAME;
    }

    /**
     * The URL folder of the form and Ajax tags' scripts: system property coldfusion.cfformscriptsrc
     * (null when unset: the tags use the application's /cf_scripts/scripts).
     */
    public String getCFFormScriptSrc() {
        return System.getProperty("coldfusion.cfformscriptsrc");
    }

    /**
     * The codebase URL of the form tags' applets: system property coldfusion.cfformcodebase
     * (null when unset).
     */
    public String getCFFormCodeBaseUrl() {
        return System.getProperty("coldfusion.cfformcodebase");
    }

    public void clearComponentCache(boolean all) {
        componentCache.clear();
    }

    /**
     * Drops the cached files of {@code folder} (with {@code recurse}, those of its subfolders too).
     */
    public void clearTemplateFolderFromCache(String folder, boolean recurse) {
        if (folder == null)
            return;
        String dir = new File(folder).getAbsolutePath();
        componentCache.values().removeIf(file -> {
            File parent = file.getAbsoluteFile().getParentFile();
            String p = parent == null ? "" : parent.getPath();
            return p.equals(dir) || (recurse && p.startsWith(dir + File.separator));
        });
    }

    public void clearTrustedCache(boolean all) {
        componentCache.clear();
    }
}
