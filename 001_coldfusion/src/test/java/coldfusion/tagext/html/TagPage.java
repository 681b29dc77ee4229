package coldfusion.tagext.html;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TryCatchFinally;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.ServletPageContext;

/**
 * Plays a page the way the server's compiled template does: one request to
 * http://127.0.0.1/app/page.cfm in Jetty, with the request's ServletPageContext and FusionContext,
 * driving the page's tags through their lifecycle. Run as a program it prints the HTML of a CFPOD
 * page, a CFFORM page and a page cached by the cache tag, twice: the second time it is served from
 * the cache (see PodTagTest.podPage, FormTagTest.formPage and CacheTagHelperTest.cachePage).
 */
public final class TagPage
{
    public interface Page { void play(ServletPageContext pc) throws Throwable; }

    /** Serves one request for page.cfm{@code query} (an Ajax call with {@code ajax}) and returns its HTML; what the page throws is thrown. */
    public static String run(String query, boolean ajax, Page page) throws Exception
    {
        Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/app");
        Throwable[] failure = new Throwable[1];
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException
            {
                res.setContentType("text/html;charset=UTF-8");
                FusionContext fc = new FusionContext();
                ServletPageContext pc = new ServletPageContext(this, req, res);
                pc.attach(fc);
                FusionContext.setCurrent(fc);
                try {
                    page.play(pc);
                } catch (Throwable t) {
                    failure[0] = t;
                } finally {
                    pc.release();
                    FusionContext.setCurrent(null);
                }
            }
        }), "/page.cfm");
        server.setHandler(context);
        server.start();
        try {
            int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/app/page.cfm" + query).openConnection();
            if (ajax)
                c.setRequestProperty("X-Requested-With", "XMLHttpRequest");
            String html = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (failure[0] instanceof Exception)
                throw (Exception) failure[0];
            if (failure[0] != null)
                throw new AssertionError(failure[0]);
            return html;
        } finally {
            server.stop();
        }
    }

    /**
     * One tag of the page: setPageContext, setParent, the attribute setters, doStartTag, the body
     * (buffered when the tag asks for it), doAfterBody, doEndTag (doCatch/doFinally for a
     * TryCatchFinally tag), release.
     */
    public static <T extends BodyTag> T tag(ServletPageContext pc, Tag parent, T tag, Consumer<T> attributes, Page body) throws Throwable
    {
        tag.setPageContext(pc);
        tag.setParent(parent);
        attributes.accept(tag);
        try {
            int start = tag.doStartTag();
            if (start != Tag.SKIP_BODY) {
                if (start == BodyTag.EVAL_BODY_BUFFERED) {
                    tag.setBodyContent(pc.pushBody());
                    tag.doInitBody();
                }
                try {
                    do {
                        body.play(pc);
                    } while (tag.doAfterBody() == BodyTag.EVAL_BODY_AGAIN);
                } finally {
                    if (start == BodyTag.EVAL_BODY_BUFFERED)
                        pc.popBody();
                }
            }
            tag.doEndTag();
        } catch (Throwable t) {
            if (!(tag instanceof TryCatchFinally))
                throw t;
            ((TryCatchFinally) tag).doCatch(t);
        } finally {
            if (tag instanceof TryCatchFinally)
                ((TryCatchFinally) tag).doFinally();
        }
        tag.release();
        return tag;
    }

    public static void main(String[] args) throws Exception
    {
        System.setProperty("org.eclipse.jetty.LEVEL", "WARN");
        System.out.println(coldfusion.tagext.html.ajax.PodTagTest.podPage());
        System.out.println(coldfusion.tagext.html.form.FormTagTest.formPage());
        int[] runs = {0};
        for (String action : new String[] { null, "cache" })
            System.out.println(coldfusion.tagext.io.cache.CacheTagHelperTest.cachePage(action, null, runs));
    }
}
