package coldfusion.tagext.html.ajax;

import coldfusion.compiler.validation.TagValidationException;
import coldfusion.tagext.GenericTag;
import coldfusion.util.RB;

/**
 * The CFLAYOUT tag; the tags nested in it test for it.
 */
public class LayoutTag extends GenericTag {

    /**
     * A tag is nested in a tag it may not be in.
     */
    public static class InvalidParentTagException extends TagValidationException {

        public final String tag;
        public final String parent;

        public InvalidParentTagException(String tag, String parent) {
            super(RB.getString(LayoutTag.class, "InvalidParentTag", tag, parent));
            this.tag = tag;
            this.parent = parent;
        }
    }
}
