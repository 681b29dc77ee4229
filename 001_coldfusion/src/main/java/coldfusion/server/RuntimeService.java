package coldfusion.server;

/**
 * The runtime settings and caches of the server.
 */
public abstract class RuntimeService extends ServiceBase {
    public abstract String getWebRoot();

    public abstract String getLibDir();

    public abstract void clearComponentCache(boolean all);

    public abstract void clearTemplateFolderFromCache(String folder, boolean recurse);

    public abstract void clearTrustedCache(boolean all);
}
