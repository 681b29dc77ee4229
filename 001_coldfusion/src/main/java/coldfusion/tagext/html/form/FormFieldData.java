package coldfusion.tagext.html.form;

/**
 * What a form keeps of one of its fields.
 */
public class FormFieldData {

    /** The field's name. */
    public String name;
}
