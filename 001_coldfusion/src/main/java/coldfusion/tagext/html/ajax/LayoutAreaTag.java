package coldfusion.tagext.html.ajax;

import coldfusion.tagext.GenericTag;

/**
 * The CFLAYOUTAREA tag, an area of a layout; the tags nested in it test for it.
 */
public class LayoutAreaTag extends GenericTag {
}
