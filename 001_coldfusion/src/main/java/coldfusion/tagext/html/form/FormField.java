package coldfusion.tagext.html.form;

import java.util.ArrayList;

/**
 * A field of a form (the tag of an input, select, text area, ...) and the validations it asks for.
 */
public interface FormField {

    /** The field's tag name, such as CFINPUT or CFSLIDER. */
    String getType();

    String getName();

    /** Whether the field is validated on the server (else in the browser, on submit). */
    boolean getValidateAt_onServer();

    /** The validations, upper case: REQUIRED, INTEGER, RANGE, MAXLENGTH, REGEX, EMAIL, ... */
    ArrayList getValidate();

    /** The lower bound of a RANGE validation, or null. */
    Object getMin();

    /** The upper bound of a RANGE validation, or null. */
    Object getMax();

    int getMaxLength();

    /** The pattern of a REGEX validation. */
    String getPattern();

    /** The message shown when the value is not valid. */
    String getMessage();

    boolean getRequired();
}
