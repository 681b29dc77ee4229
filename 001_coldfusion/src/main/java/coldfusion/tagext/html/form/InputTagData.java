package coldfusion.tagext.html.form;

/**
 * What a form keeps of one of its input fields.
 */
public class InputTagData extends FormFieldData {

    /** The input's element id. */
    public String id;

    /** The input's type: text, password, hidden, ... */
    String type;

    public String getType() {
        return type;
    }
}
