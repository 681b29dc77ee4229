package coldfusion.tagext.html.ajax;

import coldfusion.tagext.GenericTag;
import coldfusion.tagext.html.form.FormTag;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * The CFAJAXIMPORT tag: the imports of the page's Ajax tags.
 */
public class AjaxImportTag extends GenericTag {

    private static final Map<String, Supplier<AjaxImport>> importers = new HashMap<String, Supplier<AjaxImport>>();

    static {
        importers.put(PodTag.IMPORT_TAGNAME, PodTag::new);
        importers.put(FormTag.IMPORT_TAGNAME, FormTag::new);
    }

    /**
     * Adds the imports of the tag {@code tagName} (CFPOD, CFFORM; any case) to the page's
     * assembler; a tag without imports adds none.
     */
    public static void generateImports(String tagName, HtmlAssembler htmlAssembler) {
        Supplier<AjaxImport> importer = importers.get(tagName.toUpperCase());
        if (importer != null) {
            importer.get().generateImports(tagName, htmlAssembler);
        }
    }
}
