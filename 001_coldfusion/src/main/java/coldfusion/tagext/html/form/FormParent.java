package coldfusion.tagext.html.form;

import java.util.List;

/**
 * A tag that holds form fields: the form, or a group of fields in it.
 */
public interface FormParent {

    /**
     * The fields and field groups in the tag, in page order.
     */
    List getChildren();
}
