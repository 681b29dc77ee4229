package coldfusion.runtime;

import java.io.File;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import coldfusion.server.ServiceFactory;

/**
 * Finds the files of components.
 */
public class TemplateProxyFactory
{
    private TemplateProxyFactory()
    {
    }

    /**
     * The file of the component with the dotted name {@code name} (a.b.c is a/b/c.cfc): first
     * beside the page being run, then under the web root.
     */
    public static File getResolvedFile(String name, NeoPageContext pageContext)
    {
        String relative = name.replace('.', File.separatorChar) + ".cfc";
        String webRoot = ServiceFactory.getRuntimeService().getWebRoot();
        ServletRequest request = pageContext == null ? null : pageContext.getRequest();
        if (request instanceof HttpServletRequest) {
            String page = ((HttpServletRequest) request).getServletPath();
            File pageDir = page == null ? null : new File(webRoot, page).getParentFile();
            if (pageDir != null && new File(pageDir, relative).isFile())
                return new File(pageDir, relative);
        }
        File file = new File(webRoot, relative);
        if (!file.isFile())
            throw new ApplicationException("Could not find the component " + name + ".");
        return file;
    }
}
