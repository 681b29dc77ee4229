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
public class RuntimeServiceImpl extends RuntimeService
{
    /** Components loaded so far, by name. */
    private final Map<String, Object> componentCache = new ConcurrentHashMap<String, Object>();
    /** Templates loaded so far, by file path; under trusted cache they are not checked again. */
    private final Map<String, Object> templateCache = new ConcurrentHashMap<String, Object>();

    public Map<String, Object> getComponentCache()
    {
        return componentCache;
    }

    public Map<String, Object> getTemplateCache()
    {
        return templateCache;
    }

    public String getRootDir()
    {
        return System.getProperty("coldfusion.rootdir", ".");
    }

    public String getWebRoot()
    {
        return System.getProperty("coldfusion.webroot", getRootDir() + File.separator + "wwwroot");
    }

    public String getLibDir()
    {
        return getRootDir() + File.separator + "lib";
    }

    /**
     * The datasource of the JCS cluster tables: the one CacheTagHelper.setJCSClusterDsnName set.
     */
    public String getJCSClusterDsnName()
    {
        return coldfusion.tagext.io.cache.CacheTagHelper.JCSDSNNAME;
    }

    /**
     * The URL folder of the form and Ajax tags' scripts: system property coldfusion.cfformscriptsrc
     * (null when unset: the tags use the application's /cf_scripts/scripts).
     */
    public String getCFFormScriptSrc()
    {
        return System.getProperty("coldfusion.cfformscriptsrc");
    }

    /**
     * The codebase URL of the form tags' applets: system property coldfusion.cfformcodebase
     * (null when unset).
     */
    public String getCFFormCodeBaseUrl()
    {
        return System.getProperty("coldfusion.cfformcodebase");
    }

    public void clearComponentCache(boolean all)
    {
        componentCache.clear();
    }

    /**
     * Drops the templates of {@code folder} from the template cache (with {@code recurse}, those
     * of its subfolders too).
     */
    public void clearTemplateFolderFromCache(String folder, boolean recurse)
    {
        if (folder == null)
            return;
        String dir = new File(folder).getAbsolutePath();
        templateCache.keySet().removeIf(path -> {
            File parent = new File(path).getAbsoluteFile().getParentFile();
            String p = parent == null ? "" : parent.getPath();
            return p.equals(dir) || (recurse && p.startsWith(dir + File.separator));
        });
    }

    public void clearTrustedCache(boolean all)
    {
        templateCache.clear();
    }
}
