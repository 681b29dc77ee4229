package coldfusion.runtime;

import java.io.File;

import coldfusion.server.RuntimeService;

/**
 * The runtime service. The server's root folder is the system property coldfusion.rootdir
 * (default: the working folder); its settings files are in {@code <root>/lib}, its web root is
 * coldfusion.webroot (default {@code <root>/wwwroot}).
 */
public class RuntimeServiceImpl extends RuntimeService
{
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

    public void clearComponentCache(boolean all)
    {
    }

    public void clearTemplateFolderFromCache(String folder, boolean recurse)
    {
    }

    public void clearTrustedCache(boolean all)
    {
    }
}
