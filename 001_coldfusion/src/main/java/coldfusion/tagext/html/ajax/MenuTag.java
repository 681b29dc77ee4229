package coldfusion.tagext.html.ajax;

import coldfusion.tagext.GenericTag;

/**
 * The CFMENU tag, a menu; the tags nested in it test for it.
 */
public class MenuTag extends GenericTag {
}
