package coldfusion.tagext.html;

import coldfusion.runtime.ApplicationException;
import coldfusion.tagext.GenericTag;
import coldfusion.util.RB;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;

/**
 * The CFHTMLHEAD tag: text for the head section of the page.
 */
public class HtmlheadTag extends GenericTag {

    /**
     * Puts {@code text} into the head of the page that {@code out} writes: just before the
     * page's closing head tag, in the text that {@code out} (or a writer it encloses in) still
     * holds. When that text is already on its way to the client, or holds no head, the head
     * cannot be reached and this throws InvalidHtmlHeadException.
     */
    public static void writeToHead(String text, JspWriter out) throws IOException {
        for (JspWriter w = out; w instanceof BodyContent; w = ((BodyContent) w).getEnclosingWriter()) {
            BodyContent body = (BodyContent) w;
            String page = body.getString();
            int end = page.toLowerCase(Locale.ROOT).indexOf("</head>");
            if (end >= 0) {
                body.clearBody();
                body.write(page.substring(0, end));
                body.write(text);
                body.write(page.substring(end));
                return;
            }
        }
        throw new InvalidHtmlHeadException();
    }

    public static class InvalidHtmlHeadException extends ApplicationException {
        public InvalidHtmlHeadException() {
            super(RB.getString(HtmlheadTag.class, "InvalidHtmlHead"));
        }
    }
}
