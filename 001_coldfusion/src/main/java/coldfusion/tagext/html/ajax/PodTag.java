package coldfusion.tagext.html.ajax;

import coldfusion.compiler.validation.TagValidationException;
import coldfusion.tagext.GenericTag;
import coldfusion.tagext.OutputException;
import coldfusion.tagext.html.form.FormTag;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.Tag;

/**
 * This class implements the CFPOD tag.
 * This tag defines a container area (similar to a frame) that can be used to 
 * host bound content or additional ColdFusion controls
 */
public class PodTag extends GenericTag implements BodyTag, AjaxContainer, AjaxImport {

    /** 
     * Name of the pod. 
     */
    private String name;

    /** 
     * Height of the pod body, in pixels. 
     */
    private int height = DEFAULT_HEIGHT;

    /** 
     * Width of the pod, in pixels. 
     */
    private int width = DEFAULT_WIDTH;

    /** 
     * Bind expression that pulls data into the Pod 
     */
    private String source;

    /** 
     * Title of the pod 
     */
    private String title;

    /** 
     * Style applied to the body area of the Pod 
     */
    private String bodystyle;

    /** 
     * Style applied to the header area of the Pod 
     */
    private String headerstyle;

    /** 
     * The name of a ColdFusion function or a JavaScript function to call if an error occurs in the binding process. 
     */
    private String onBindError;

    /** 
     * This attribute decides about overflow of data for tag body.
     * Valid values: auto, hidden, scroll, visible.
     * Default: auto.
     */
    private String overflow = "auto";

    HtmlAssembler htmlAssembler;
    private String bodyName;

    //prefix for pod id
    private static final String PODNAME_PREFIX = "cf_pod";
    private static final String BODY_SUFFIX = "_body";
    private static final String TITLE_SUFFIX = "_title";
    private static final String POD = "pod";
    private static final String WIDTH = "width";
    private static final String HEIGHT = "height";
    private static final String PIXEL = "px";
    private static final String BACKGROUND_COLOR = "background-color";
    //"<B "
    private static final String OPEN_BTAG = "<B ";
    //"</B>"
    private static final String CLOSE_BTAG = "</B>";
    //"document.getElementById("
    private static final String SET_INNERHTML_INIT = "document.getElementById(";
    //").innerHTML = \"\";"
    private static final String SET_INNERHTML_END = ").innerHTML = \"\";";
    //"ColdFusion.Pod.init("
    private static final String INIT_PODFUNCTION = "ColdFusion.Pod.init(";
    
    private static final int DEFAULT_HEIGHT = 100;
    private static final int DEFAULT_WIDTH = 500;

    /**
     *tag attribute setter
     *@param name tag attribute
     */
    public void setName(
            final String name) {
        this.name = name;
    }

    /**
     *tag attribute setter
     *@param height tag attribute
     */

    public void setHeight(
            final int height) {
        this.height = height;
    }

    /**
     *tag attribute setter
     *@param source tag attribute
     */
    public void setSource(
            final String source) {
        this.source = source;
    }

    /**
     *tag attribute setter
     *@param title tag attribute
     */
    public void setTitle(
            final String title) {
        this.title = title;
    }

    /**
     *tag attribute setter
     *@param width tag attribute
     */
    public void setWidth(
            final int width) {
        this.width = width;
    }

    /**
     *tag attribute setter
     *@param bodystyle tag attribute
     */
    public void setBodystyle(
            final String bodystyle) {
        this.bodystyle = bodystyle;
    }

    /**
     *tag attribute setter
     *@param headerstyle tag attribute
     */
    public void setHeaderstyle(
            final String headerstyle) {
        this.headerstyle = headerstyle;
    }

    /**
     *tag attribute setter
     *@param overflow tag attribute
     */
    public void setOverflow(
            final String overflow) {
        this.overflow = overflow;
    }

    /**
     * A ColdFusion function or a JavaScript function to call if an error occurs 
     * in the binding process
     */
    public void setOnBindError(
            final String onBindError) {
        this.onBindError = onBindError;
    }

    private void checkIfChild() {
        //make sure this is not a child of CFFORM
        Tag t = getParent();

        while (t != null) {
            if (t instanceof FormTag) {
                throw new LayoutTag.InvalidParentTagException("CFPOD", "CFFORM");
            }
            t = t.getParent();
        }
    }

    private void validateAttributes() {
        if (name != null && name.trim().equals("")) {
            throw new PodTagAttributeEmptyException("NAME");
        }
        AjaxUtils.validateOverFlowValues(this.overflow, "cfpod");

    }

    /**
     * add imports required by this tag
     * 
     * @param tagName the name of the ajax tag
     * @param htmlAssembler HtmlAssembler instance
     */
    public void generateImports(
            final String tagName,
            final HtmlAssembler htmlAssembler) {
        htmlAssembler.setAjaxComponent(true);
        htmlAssembler.importStylesheet("/resources/cf/cf.css");
        htmlAssembler.importJS("/package/cfajax.js");
    }

    @Override
    public int doStartTag()
            throws JspException {
        this.onTagStart();
        htmlAssembler = HtmlAssembler.getInstance(pageContext, true);
        validateAttributes();

        //generate all imports required for this tag including .js and css files
        AjaxImportTag.generateImports(IMPORT_TAGNAME, htmlAssembler);

        //set up name if there is not one
        if (name == null) {
            name = PODNAME_PREFIX + htmlAssembler.getId();
        }
        htmlAssembler.setContainerId(name + this.BODY_SUFFIX);

        checkIfChild();
        StringBuffer style = new StringBuffer();
        style.append(WIDTH).append(':').append(" ").append(new Integer(width).toString()).append(PIXEL).append(';');
        style.append("overflow:").append(" ").append("visible");
        String classname = "ypod";

        //open div pod container
        htmlAssembler.openDivTag(name, classname, style.toString());
        htmlAssembler.newLine();

        boolean backgroundColorPresent = false;
        if (headerstyle != null) { //check if background-color is present in the headerstyle specified by the user
            String tempheaderstyle = headerstyle.toLowerCase();
            int indexofBgColor = tempheaderstyle.indexOf(BACKGROUND_COLOR);
            if (indexofBgColor >= 0) {
                backgroundColorPresent = true;
            }
        }

        if (backgroundColorPresent) {
            openBTag("corner", null);
            for (int i = 1; i <= 4; i++) {
                openBTag("filler" + i, headerstyle);
                closeBTag();
            }
            closeBTag();
            classname = "ypod-bgcolor-hd";
            htmlAssembler.openDivTag(name + this.TITLE_SUFFIX, classname, headerstyle);
        } else {
            classname = "ypod-hd-left";
            htmlAssembler.openDivTag(null, classname, null);//left rounded corner

            classname = "ypod-hd-right";
            htmlAssembler.openDivTag(null, classname, null);//right rounded corner

            classname = "ypod-hd";
            htmlAssembler.openDivTag(name + this.TITLE_SUFFIX, classname, headerstyle);
        }

        if (title != null) {
            htmlAssembler.appendContent(HtmlAssembler.htmlTextEncode(title));
        } else {
            htmlAssembler.appendContent("&nbsp;");
        }

        //close title pod div
        htmlAssembler.closeDivTag();
        if (!backgroundColorPresent) {
            //close pod-hd-right pod-hd-left divs
            htmlAssembler.closeDivTag();
            htmlAssembler.closeDivTag();
        }
        htmlAssembler.newLine();

        //open body div
        bodyName = name + this.BODY_SUFFIX;
        classname = "ypod-dlg-body";
        style = new StringBuffer();
        style.append(HEIGHT)
                .append(':')
                .append(" ")
                .append(new Integer(height).toString())
                .append(PIXEL)
                .append(';')
                .append("overflow:")
                .append(overflow)
                .append(';');
        if (bodystyle != null) {
            style.append(bodystyle);
        }
        htmlAssembler.openDivTag(bodyName, classname, style.toString());
        htmlAssembler.newLine();
        JspWriter out = pageContext.getOut();
        try {
            htmlAssembler.writeHtml(out);
        } catch (IOException e) {
            throw new OutputException(e);
        }

        return EVAL_BODY_INCLUDE;
    }

    private void openBTag(
            final String classname,
            final String style) {
        htmlAssembler.appendContent(OPEN_BTAG).appendContent(" ");
        if (classname != null) {
            htmlAssembler.appendContent(" class=\"")
                    .appendContent(HtmlAssembler.htmlAttributeEncode(classname)).appendContent("\"");
        }
        if (style != null) {
            htmlAssembler.appendContent(" style=\"").appendContent(HtmlAssembler.htmlAttributeEncode(style)).appendContent("\"");
        }
        htmlAssembler.appendContent('>');
    }

    private void closeBTag() {
        htmlAssembler.appendContent(CLOSE_BTAG);
    }

    @Override
    public int doAfterBody()
            throws JspException {
        return SKIP_BODY;
    }

    @Override
    public int doEndTag()
            throws JspException {

        //close body div
        htmlAssembler.closeDivTag();

        // close main container div
        htmlAssembler.closeDivTag();

        htmlAssembler.openScriptTag();

        htmlAssembler.appendContent("var ");
        String functionName = htmlAssembler.openFunction(POD, "init", true, true, null);
        htmlAssembler.newLine();

        htmlAssembler.appendContent(INIT_PODFUNCTION)
                .appendContent(HtmlAssembler.singleQuote(name))
                .appendContent(");");
        htmlAssembler.newLine();

        //handle CFPOD body content
        if (source != null) {
            htmlAssembler.appendContent(SET_INNERHTML_INIT)
                    .appendContent(HtmlAssembler.singleQuote(bodyName))
                    .appendContent(SET_INNERHTML_END);
            BindProcessor bp = new BindProcessor();
            bp.setErrorHandler(onBindError);
            bp.processBind(bodyName, null, null, source, true, htmlAssembler, 3, pageContext); //last arg represents the container type
        }
        htmlAssembler.newLine();

        htmlAssembler.closeFunction();

        if (functionName != null) {
            htmlAssembler.setEventOnLoad(functionName);
        }

        htmlAssembler.closeScriptTag();

        JspWriter out = pageContext.getOut();
        try {
            htmlAssembler.writeHead(out);
            htmlAssembler.writeHtml(out);
        } catch (IOException e) {
            throw new OutputException(e);
        } finally {
            htmlAssembler.resetContainerId();

            release();
        }
        onTagEnd();
        return EVAL_PAGE;
    }

    @Override
    public void release() {
        name = null;
        height = DEFAULT_HEIGHT;
        width = DEFAULT_WIDTH;
        source = null;
        title = null;
        bodystyle = null;
        headerstyle = null;
        onBindError = null;
        overflow = "auto";

        htmlAssembler = null;
        bodyName = null;
        super.release();
    }

    public String getBodyId() {
        return this.bodyName;
    }

    public static final String IMPORT_TAGNAME = "CFPOD";

    public class PodTagAttributeEmptyException extends TagValidationException {

        public String attribute = null;

        PodTagAttributeEmptyException(
                final String attribute) {
            this.attribute = attribute;
        }

    }
}
