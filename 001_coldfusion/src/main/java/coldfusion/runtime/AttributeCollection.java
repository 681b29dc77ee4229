package coldfusion.runtime;

/**
 * The attributes of a tag or of a component's declaration, by name, matched without regard to
 * case.
 */
public class AttributeCollection extends Struct {
}
