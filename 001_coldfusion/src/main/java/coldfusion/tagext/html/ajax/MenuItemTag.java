package coldfusion.tagext.html.ajax;

import coldfusion.tagext.GenericTag;

/**
 * The CFMENUITEM tag, an item of a menu; the tags nested in it test for it.
 */
public class MenuItemTag extends GenericTag {
}
