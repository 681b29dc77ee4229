package coldfusion.runtime;

import java.io.File;
import java.util.Map;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import coldfusion.server.ServiceFactory;

/**
 * Finds the files of components.
 */
public class TemplateProxyFactory {
    private TemplateProxyFactory() {
    }

    /**
     * The file of the component with the dotted name {@code name} (a.b.c is a/b/c.cfc): first
     * beside the page being run, then under the web root. Resolved files are kept in the runtime
     * service's component cache.
     */
    public static File getResolvedFile(String name, NeoPageContext pageContext) {
        String relative = name.replace('.', File.separatorChar) + ".cfc";
        String webRoot = ServiceFactory.getRuntimeService().getWebRoot();
        ServletRequest request = pageContext == null ? null : pageContext.getRequest();
        File pageDir = null;
        if (request instanceof HttpServletRequest) {
            String page = ((HttpServletRequest) request).getServletPath();
            pageDir = page == null ? null : new File(webRoot, page).getParentFile();
        }
        Map<String, File> cache = ((RuntimeServiceImpl) ServiceFactory.getRuntimeService()).getComponentCache();
        String key = (pageDir == null ? webRoot : pageDir.getPath()) + File.pathSeparator + name;
        File file = cache.get(key);
        if (file != null)
            return file;
        file = pageDir != null && new File(pageDir, relative).isFile() ? new File(pageDir, relative) : new File(webRoot, relative);
        if (!file.isFile())
            throw new ApplicationException("Could not find the component " + name + ".");
        cache.put(key, file);
        return file;
    }
}
