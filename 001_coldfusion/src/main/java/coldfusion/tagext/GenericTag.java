package coldfusion.tagext;

import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.servlet.jsp.tagext.Tag;

/**
 * Base of the server's tags: a body tag that writes to the page's writer.
 */
public class GenericTag extends BodyTagSupport {
    /** The writer of the page while the tag runs. */
    protected JspWriter out;

    /**
     * Called as the tag starts: takes the page's current writer.
     */
    protected void onTagStart() {
        out = pageContext.getOut();
    }

    /**
     * Called as the tag ends.
     */
    protected void onTagEnd() {
    }

    /**
     * Whether an enclosing tag is of {@code tagClass}.
     */
    public boolean isChildOf(Class tagClass) {
        for (Tag t = getParent(); t != null; t = t.getParent())
            if (tagClass.isInstance(t))
                return true;
        return false;
    }

    @Override
    public void release() {
        super.release();
        out = null;
    }
}
