/*
 * Drives PodTag through TagPage. podPage renders two pods in one request, and podLifecycle checks
 * the result: the escaped title, the bind script and a single script import.
 * podRefusesBadAttributesAndNesting expects each bad attribute, source or parent to fail with its
 * own exception.
 */
package coldfusion.tagext.html.ajax;

import static coldfusion.tagext.html.TagPage.run;
import static coldfusion.tagext.html.TagPage.tag;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import coldfusion.compiler.validation.TagValidationException;
import coldfusion.tagext.html.form.FormTag;

public class PodTagTest
{
    /** A page with a named, styled pod bound to a URL and an unnamed one bound to a component call. */
    public static String podPage() throws Exception
    {
        // An empty query and no X-Requested-With header, so the first pod also writes the context
        // path, stylesheet and cfajax.js imports.
        return run("", false, pc -> {
            tag(pc, null, new PodTag(), p -> {
                p.setName("news");
                // Markup characters and quotes in the title come out as entities in the header
                // div.
                p.setTitle("<Top> & 'news'");
                p.setWidth(300);
                p.setHeight(120);
                p.setHeaderstyle("font-weight:bold");
                p.setBodystyle("color:navy");
                // The {f:id} bind becomes the url array passed to ColdFusion.Bind.register, with
                // 'change' as its event.
                p.setSource("podbody.cfm?id={f:id}");
                p.setOnBindError("showError");
            }, body -> body.getOut().write("<p>loading</p>"));
            tag(pc, null, new PodTag(), p -> {
                p.setHeaderstyle("Background-Color:#eee");
                // A cfc: source becomes a URL to /app/news/feed.cfc with method=items. Here @none
                // leaves the bind event null, the quoted second argument becomes 2=a%2Cb, and
                // max=5 keeps its name.
                p.setSource("cfc:news.feed.items({f:id@none}, 'a,b', max=5)");
            }, body -> { });
        });
    }

    @Test
    void podLifecycle() throws Exception
    {
        String html = podPage();
        assertTrue(html.startsWith("<div id=\"news\" class=\"ypod\" style=\"width: 300px;overflow: visible\">\n"
                + "<div class=\"ypod-hd-left\"><div class=\"ypod-hd-right\"><div id=\"news_title\" class=\"ypod-hd\" style=\"font-weight:bold\">"
                + "&lt;Top&gt; &amp; &#39;news&#39;</div></div></div>\n"
                + "<div id=\"news_body\" class=\"ypod-dlg-body\" style=\"height: 120px;overflow:auto;color:navy\">\n"
                + "<p>loading</p><script type=\"text/javascript\">var _cf_contextpath='/app', _cf_ajaxscriptsrc='/app/cf_scripts/scripts/ajax';</script>\n"
                + "<link rel=\"stylesheet\" type=\"text/css\" href=\"/app/cf_scripts/scripts/ajax/resources/cf/cf.css\"/>\n"
                + "<script type=\"text/javascript\" src=\"/app/cf_scripts/scripts/ajax/package/cfajax.js\"></script>\n"
                + "<script type=\"text/javascript\">\nvar _cf_pod_init_1=function()\n{\nColdFusion.Pod.init('news');\n"
                + "document.getElementById('news_body').innerHTML = \"\";ColdFusion.Bind.register({container:'news_body',type:3,"
                + "url:['podbody.cfm?id=',['id','f','value','change']],onError:showError,onSuccess:null,load:true});\n};\n"
                + "window.addEventListener('load', _cf_pod_init_1);\n</script>\n</div></div>"), html);
        // the second pod gets a generated name, the header of a coloured style and no second import
        assertTrue(html.contains("<div id=\"cf_pod2\" class=\"ypod\""), html);
        // A style with a background colour adds the corner markup and the ypod-bgcolor-hd header
        // class.
        assertTrue(html.contains("<B   class=\"corner\"><B   class=\"filler1\" style=\"Background-Color:#eee\"></B>"), html);
        assertTrue(html.contains("<div id=\"cf_pod2_title\" class=\"ypod-bgcolor-hd\" style=\"Background-Color:#eee\">&nbsp;</div>\n"), html);
        assertTrue(html.contains("url:['/app/news/feed.cfc?method=items\\u0026returnformat=plain\\u0026id=',['id','f','value',null],'\\u00262=a%2Cb\\u0026max=5']"), html);
        // The number of split pieces minus one counts the occurrences, so both pods together carry
        // exactly one import.
        assertEquals(1, html.split("cfajax.js").length - 1);
    }

    @Test
    void podRefusesBadAttributesAndNesting() throws Exception
    {
        run("", false, pc -> {
            // A blank name counts as empty, and the exception names the NAME attribute.
            assertEquals("NAME", assertThrows(PodTag.PodTagAttributeEmptyException.class,
                    () -> tag(pc, null, new PodTag(), p -> p.setName(" "), b -> { })).attribute);
            assertEquals("cfpod", assertThrows(AjaxUtils.AjaxOverflowInvalidUsageException.class,
                    () -> tag(pc, null, new PodTag(), p -> p.setOverflow("wrap"), b -> { })).ajaxtagname);
            FormTag form = new FormTag();
            // A pod inside CFFORM is refused, and the exception names that parent.
            assertEquals("CFFORM", assertThrows(LayoutTag.InvalidParentTagException.class,
                    () -> tag(pc, null, form, f -> { }, b -> tag(pc, form, new PodTag(), p -> { }, pb -> { }))).parent);
            // A javascript: URL, an unclosed bind and a cfc: source without a method are each
            // rejected.
            for (String bad : new String[] { "javascript:f()", "page.cfm?x={f:", "cfc:noMethod" })
                assertThrows(TagValidationException.class, () -> tag(pc, null, new PodTag(), p -> p.setSource(bad), b -> { }), bad);
            // onBindError takes a function name, so a call expression is rejected.
            assertThrows(TagValidationException.class,
                    () -> tag(pc, null, new PodTag(), p -> { p.setSource("x.cfm"); p.setOnBindError("alert(1)"); }, b -> { }));
        });
    }
}
