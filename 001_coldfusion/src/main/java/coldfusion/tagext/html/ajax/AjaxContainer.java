package coldfusion.tagext.html.ajax;

/**
 * A tag whose body is a container that bound content can be loaded into.
 */
public interface AjaxContainer {
}
