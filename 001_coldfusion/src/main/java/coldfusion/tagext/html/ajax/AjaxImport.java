package coldfusion.tagext.html.ajax;

/**
 * A tag that needs script and style sheet imports on its page.
 */
public interface AjaxImport {

    /**
     * Adds the imports that the tag {@code tagName} needs to the page's assembler.
     */
    void generateImports(String tagName, HtmlAssembler htmlAssembler);
}
