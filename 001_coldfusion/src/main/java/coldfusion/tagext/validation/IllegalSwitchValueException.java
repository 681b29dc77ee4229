package coldfusion.tagext.validation;

import java.util.List;

import coldfusion.compiler.validation.TagValidationException;
import coldfusion.util.RB;

/**
 * A tag attribute that takes one of a fixed set of values was given another.
 */
public class IllegalSwitchValueException extends TagValidationException {
    public final String tag;
    public final String attribute;
    public final String value;
    public final List validValues;

    public IllegalSwitchValueException(String tag, String attribute, String value, List validValues) {
        super(RB.getString(IllegalSwitchValueException.class, "IllegalSwitchValue", tag, attribute, value, validValues));
        this.tag = tag;
        this.attribute = attribute;
        this.value = value;
        this.validValues = validValues;
    }
}
