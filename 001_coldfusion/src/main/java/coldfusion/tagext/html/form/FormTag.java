/*
 * Renders a form tag as a JSP body tag, either as an HTML form element or, in XML format, as an
 * XFormObject. Attribute setters fill the instance fields first. doStartTag then picks a default
 * name, checks nesting, writes head imports and the opening form element with its onsubmit
 * handler. doAfterBody copies the buffered body out. doEndTag writes hidden server-validation
 * inputs by walking the child tree, closes the form, emits mask-focus and validation scripts, and
 * resets fields so the handler instance can be reused. Child fields register through addChild, and
 * the shared HtmlAssembler carries script source, head content and container state across these
 * calls.
 */
package coldfusion.tagext.html.form;

import coldfusion.compiler.validation.TagValidationException;
import coldfusion.filter.FusionContext;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.CFOutput;
import coldfusion.runtime.FormCache;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.RuntimeServiceImpl;
import coldfusion.runtime.Scope;
import coldfusion.security.ESAPIUtils;
import coldfusion.server.DocumentService;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.GenericTag;
import coldfusion.tagext.html.HtmlheadTag;
import coldfusion.tagext.html.ajax.AjaxImport;
import coldfusion.tagext.html.ajax.AjaxImportTag;
import coldfusion.tagext.html.ajax.HtmlAssembler;
import coldfusion.tagext.html.ajax.LayoutAreaTag;
import coldfusion.tagext.html.ajax.MenuItemTag;
import coldfusion.tagext.html.ajax.MenuTag;
import coldfusion.tagext.validation.IllegalSwitchValueException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.TryCatchFinally;

public class FormTag extends GenericTag implements FormParent, BodyTag, TryCatchFinally, AjaxImport {
    
    public static final String IMPORT_TAGNAME            = "CFFORM";
    
    /**
     * Relative script paths that generateImports hands to HtmlAssembler.importJS.
     */
    public static final String IMPORT_CFFORM_JS           = "/cfform.js";
    public static final String IMPORT_MASKS_JS            = "/masks.js";
    public static final String IMPORT_CFFORM_HISTORY      = "/cfformhistory.js";
    /**
     * System property read once in the static block below; it chooses how an empty action is
     * filled in doStartTag: populateActionWithEncoding when true, populateAction plus attribute
     * encoding when false.
     */
    private static final String ENCODE_FORMACTION         = "coldfusion.encodeformaction";
    /**
     * Defaults to true; Boolean.parseBoolean gives false for any value other than a
     * case-insensitive "true", so a property value of "yes" turns encoding off.
     */
    private static boolean encodeFormAction               = true;

    static {
        // An unset or empty property leaves the default in place.
        String prop = System.getProperty(ENCODE_FORMACTION);
        if(prop !=null && prop.length() >0){
        encodeFormAction = Boolean.parseBoolean(prop);
    }
    }
    /**
     * Context captured when the handler is created; it supplies the request context path and the
     * per-request formCounter used for generated form names.
     */
    FusionContext fsncntx = FusionContext.getCurrent();
    Object mxmlObject;
    XFormObject xformObject;
    PageContext pgcontxt;
    String name;
    String idAttribute;
    String nameForFunction;
    String action = "";
    String method = "post";
    String format = "HTML";
    /**
     * Starting script location from the runtime service; the constructor trims a trailing slash
     * and falls back to a context-relative path when it is blank.
     */
    String scriptSrc = ((RuntimeServiceImpl)ServiceFactory.getRuntimeService()).getCFFormScriptSrc();
    /**
     * Becomes true only when setScriptsrc gets a non-blank value; doStartTag then pushes scriptSrc
     * into the HtmlAssembler and doEndTag resets it afterwards.
     */
    boolean isScriptSrcSet = false;
    String codebase , archive , width , height , skin , style , onSubmit,
            onError, onSuccess;
    Boolean accessible = null;
    /**
     * Cache lifetime in milliseconds, passed to FormCache by populateFormCache.
     */
    Long timeout = new Long(0);
    boolean preserveData = false;
    boolean submitOnce = false;
    /**
     * Child tags registered by addChild; outputHiddenFormFields walks them and doEndTag counts
     * them for the layout-area case.
     */
    Vector children = new Vector();
    /**
     * Masked fields that the mask script focuses one by one; firstChild gets an extra focus when
     * it is a text field.
     */
    Vector childrenWithMask = new Vector();
    Object firstChild = null;
    /**
     * Passthrough attributes from attributecollection; doStartTag removes any "id" entry and
     * writes the remaining non-empty ones onto the form element.
     */
    Map props = new HashMap();
    String formCacheID = "0";
    Map formCache = new HashMap();

    /**
     * Reset to 1 at the start of every form.
     */
    int formItemCounter = 0;
    /**
     * Container id reported by the HtmlAssembler; a non-empty value switches onsubmit to the Ajax
     * form check and triggers the Ajax imports.
     */
    String containerId;

    /**
     * Maps each validate type that can be checked on the server to the suffix added to the field
     * name of its hidden input. REGEX and REGULAR_EXPRESSION share a suffix, as do SSN and
     * SOCIAL_SECURITY_NUMBER. Keys are upper-case and containsKey is case-sensitive, so only
     * upper-case type strings produce fields.
     */
    static HashMap serverValidationMap;

    /**
     * Field types that get an empty hidden input with their own name in outputHiddenFormFields.
     */
    private static ArrayList appletTags;
    /**
     * Allowed format values; setFormat compares them against the trimmed, upper-cased input.
     */
    private static ArrayList formatTypes;
    /**
     * Allowed skins, checked only when the format is FLASH.
     */
    private static ArrayList skinTypes;
    
    /**
     * Client function that onsubmit returns when the form sits inside an Ajax container.
     */
    private static final String CFAJAXCHECKFORM         = "ColdFusion.Ajax.checkForm";

    static {
        serverValidationMap = new HashMap();
        serverValidationMap.put("TIME", "_CFFORMTIME");
        serverValidationMap.put("RANGE", "_CFFORMRANGE");
        serverValidationMap.put("MAXLENGTH", "_CFFORMMAXLENGTH");
        serverValidationMap.put("REGEX", "_CFFORMREGEX");
        serverValidationMap.put("REGULAR_EXPRESSION", "_CFFORMREGEX");
        serverValidationMap.put("DATE", "_CFFORMDATE");
        serverValidationMap.put("USDATE", "_CFFORMUSDATE");
        serverValidationMap.put("EURODATE", "_CFFORMEURODATE");
        serverValidationMap.put("FLOAT", "_CFFORMFLOAT");
        serverValidationMap.put("INTEGER", "_CFFORMINTEGER");
        serverValidationMap.put("REQUIRED", "_CFFORMREQUIRED");
        serverValidationMap.put("CREDITCARD", "_CFFORMCREDITCARD");
        serverValidationMap.put("EMAIL", "_CFFORMEMAIL");
        serverValidationMap.put("SSN", "_CFFORMSSN");
        serverValidationMap.put("SOCIAL_SECURITY_NUMBER", "_CFFORMSSN");
        serverValidationMap.put("TELEPHONE", "_CFFORMTELEPHONE");
        serverValidationMap.put("ZIPCODE", "_CFFORMZIPCODE");
        serverValidationMap.put("URL", "_CFFORMURL");
        serverValidationMap.put("NOBLANKS", "_CFFORMNOBLANKS");
        serverValidationMap.put("UUID", "_CFFORMUUID");
        serverValidationMap.put("GUID", "_CFFORMGUID");
        serverValidationMap.put("BOOLEAN", "_CFFORMBOOLEAN");
        serverValidationMap.put("NUMERIC", "_CFFORMNUMERIC");

        appletTags = new ArrayList();
        appletTags.add("CFSLIDER");
        appletTags.add("CFTEXTINPUT");
        appletTags.add("CFAPPLET");
        appletTags.add("CFGRID");
        appletTags.add("CFTREE");
        appletTags.add("CFCALENDAR");

        formatTypes = new ArrayList();
        formatTypes.add("HTML");
        formatTypes.add("FLASH");
        formatTypes.add("XML");


        skinTypes = new ArrayList();
        skinTypes.add("HALOBLUE");
        skinTypes.add("HALOGREEN");
        skinTypes.add("HALOORANGE");
        skinTypes.add("HALOSILVER");


    }

    public FormTag(){
        // Drops one trailing slash, so "/scripts/" becomes "/scripts". A value of "/" becomes
        // empty and then takes the fallback below.
        if(scriptSrc != null && scriptSrc.endsWith("/")){
            scriptSrc = scriptSrc.substring(0, scriptSrc.length() -1);
        }
        if(scriptSrc == null || scriptSrc.trim().length() == 0)
            scriptSrc = fsncntx.getRequest().getContextPath()+"/cf_scripts/scripts";
        // Kept false so the runtime default is never pushed into the HtmlAssembler as if it were
        // an explicit attribute.
        isScriptSrcSet = false;
        codebase = ((RuntimeServiceImpl)ServiceFactory.getRuntimeService()).getCFFormCodeBaseUrl();
        archive = fsncntx.getRequest().getContextPath()+"/cf_scripts/classes/cfapplets.jar";
    }

    /**
     * Stored trimmed; when no name is set, doStartTag generates one.
     */
    public void setName(String s){
        name = s.trim();
    }

    public String getName(){
        return name;
    }

    public void setAction(String s){
        action = s.trim();
    }

    public void setMethod(String s){
        method = s.trim();
    }

    /**
     * Throws IllegalSwitchValueException for any value outside formatTypes. An XML format with no
     * skin gets the skin "default", which makes doEndTag compile and write the XForm. The stored
     * format is upper-case, so the exact equals checks later match.
     */
    public void setFormat(String s){
        if(!(formatTypes.indexOf(s.trim().toUpperCase())!=-1))
            throw new IllegalSwitchValueException("CFForm", "Format", s, formatTypes);
        if(s.equalsIgnoreCase("xml") && skin == null)
            setSkin("default");
        format = s.trim().toUpperCase();
               
    }

    public void setAccessible(Boolean accessible){
        this.accessible = accessible;
    }

    public void setPreserveData(boolean b){
        preserveData = b;
    }

    public void setCodebase(String s){
        codebase = s.trim();
    }

    public void setArchive(String s){
        archive = s.trim();
    }

    /**
     * A path ending in ".js" in any case is cut back to its directory, so "/lib/cfform.js" becomes
     * "/lib". A null or blank value keeps the default and leaves isScriptSrcSet false.
     */
    public void setScriptsrc(String s){
        if(s != null){
            s = s.trim();
            if(s.length() > 0){
                if(s.toLowerCase().endsWith(".js")){
                    int lastpos = s.lastIndexOf('/');
                    s = s.substring(0, lastpos);
                }
            scriptSrc = s;
            isScriptSrcSet = true;
        }
    }
    }

    public void setWidth(String w){
        width = w;
    }

    public void setHeight(String h){
        height = h;
    }

    public void setSubmitOnce(boolean b){
        submitOnce = b;
    }

    public void setSkin(String skin){
        this.skin = skin.trim();

    }

    public void setStyle(String style){
        this.style = style;
    }

    public void setOnSubmit(String s){
        onSubmit = s;
    }

    public void setOnError(String s){
        onError = s;
    }

    public void setOnSuccess(String onSuccess) {
        this.onSuccess = onSuccess;
    }

    /**
     * Converts seconds to milliseconds, so 30 becomes 30000.
     */
    public void setTimeout(long timespan){
        timeout = new Long(timespan*1000);
    }

    /**
     * Keeps the given map object itself, so removing ENABLECAB here also removes it from the
     * caller's map; that key is never written as a passthrough attribute.
     */
    public void setAttributecollection(Map o){
        props = o;
        props.remove("ENABLECAB");
    }

    public void addChild(Object tag){

        children.add(tag);
    }

    public Vector getChildren(){

        return children;
    }

    public Map getProps(){
        return props;
    }

    public FormParent getThisParentObject(){
        return this;
    }

    /**
     * Stores the object in the shared FormCache with this form's timeout and returns the key that
     * FormCache.put gives back.
     */
    private String populateFormCache(Object obj)
    {
        return FormCache.getFormCacheInstance().put(obj, timeout);
    }

    /**
     * Per-form map keyed by name; a repeated name replaces the earlier object.
     */
    void addFormCacheItem(String name, Object obj)
    {
        formCache.put(name, obj);
    }

    /**
     * Rejects a form nested inside a menu or menu item tag by throwing with the offending parent
     * tag's name.
     */
    public void validateParentTags()
    {
        if (this.isChildOf(MenuTag.class))
        { throw new InvalidFormTagNestingException("CFMENU");}
        if (this.isChildOf(MenuItemTag.class))
        { throw new InvalidFormTagNestingException("CFMENUITEM");}
    }

    /**
     * Carries the name of the disallowed parent tag for the validation error.
     */
    public class InvalidFormTagNestingException extends TagValidationException {
        public String parentTag;
        public InvalidFormTagNestingException(String parentTag)
        {
            this.parentTag = parentTag;
        }
    }

    public String getIdAttribute() {
        return idAttribute;
    }

    /**
     * Registers the Ajax package script and the three form scripts with the assembler.
     */
    public void generateImports(String tagName, HtmlAssembler htmlAssembler) {
        htmlAssembler.importJS("/package/cfajax.js");
        htmlAssembler.importJS(IMPORT_CFFORM_JS, null, false);
        htmlAssembler.importJS(IMPORT_MASKS_JS, null, false);
        htmlAssembler.importJS(IMPORT_CFFORM_HISTORY, null, false);
    }

    public int doStartTag() throws JspException {
        onTagStart();
        // Generates a name from the request counter; with formCounter at 2 the name is "CFForm_2"
        // and the counter becomes 3, so unnamed forms on one request stay distinct.
        if(name == null ){
            name = "CFForm_" + fsncntx.formCounter;
            fsncntx.formCounter++;
        }
        // Sanitised copy of the name, used to build the _CF_check function name in onsubmit.
        nameForFunction = HtmlAssembler.sanitizeJsIdentifier(name);
        pgcontxt = pageContext; //set the pageContext for this tag.
        formItemCounter = 1;

        // throw exception when this tag is nested in tags it cannot legally be a part of.
        validateParentTags();

        HtmlAssembler htmlAssembler = HtmlAssembler.getInstance(pageContext, false);
        // The custom script location applies only while this form renders; doEndTag resets it.
        if (isScriptSrcSet )
        {
            htmlAssembler.setScriptSrc(scriptSrc);
        }

        // The skin list is enforced only for FLASH and compared upper-case; XML accepts any skin,
        // including the "default" set by setFormat.
        if (format.equalsIgnoreCase("FLASH") && (skin != null) && (skinTypes.indexOf(skin.toUpperCase()) == -1) ) {
            throw new IllegalSwitchValueException("CFForm", "Skin", skin, skinTypes);
        }
        // Turns cfoutput mode on for the tag's duration; doFinally turns it off even when the body
        // throws.
        if(out instanceof CFOutput){
            ((CFOutput)out).cfoutput(true);
        }
        if(format.equals("HTML")){
            containerId = htmlAssembler.getContainerId();
            boolean containerIdFound = false;
            // A non-empty container id means the form is rendered inside an Ajax container, so the
            // Ajax scripts are imported before the head is written.
            if (containerId != null && !containerId.equals("")) {
                containerIdFound = true;
                AjaxImportTag.generateImports("CFFORM",htmlAssembler);
            }

            // Flushes pending head content before the opening form element is written.
            htmlAssembler.writeHead(out);

            String onSubmitValue = null;
            // An empty action is rebuilt from the CGI scope so the form posts back to the current
            // request URL.
            if(action.length() ==0){
                if(encodeFormAction)
                    populateActionWithEncoding();
                else {
                    populateAction();
                    action = HtmlAssembler.htmlAttributeEncode(action);
                }
            }

            onSubmitValue = buildOnSubmitAttribute(nameForFunction, containerId, onSuccess, onError);

            try {
                out.write("<form");
                // get the id attribute
                if (name.startsWith("CFForm_")) {
                    if (props.containsKey("id")) {
                        // use the id attribute passed in
                        idAttribute = (String)(props.remove("id"));
                        out.write(" id=\"" + idAttribute + "\"");
                    }
                    else {
                        // use the name passed in
                        idAttribute = name;
                        out.write(" name=\"" + name + "\"");
                        out.write(" id=\"" + idAttribute + "\"");
                    }
                }
                else {
                    out.write(" name=\"" + name + "\"");
                    if (props.containsKey("id")) {
                        // use the id attribute passed in
                        idAttribute = (String)(props.remove("id"));
                        out.write(" id=\"" + idAttribute + "\"");
                    }
                    else {
                        // use the name passed in
                        idAttribute = name;
                        out.write(" id=\"" + idAttribute + "\"");
                    }
                }

                // The action stays empty, and is omitted, when the CGI scope has no SCRIPT_NAME.
                if(action.length()>0)
                    out.write(" action=\"" + action + "\"");
                out.write(" method=\"" + method + "\"");
                if (style != null)
                    out.write(" style=\"" + style + "\"");
                // loop through the properties and write them out, html encoding as needed
                for (Iterator keys = props.keySet().iterator(); keys.hasNext(); ) {
                    String thisKey = String.valueOf(keys.next());
                    String thisValue = String.valueOf(props.get(thisKey));
                    if (thisValue.length() > 0) {
                        out.write(HtmlAssembler.formatPassthroughAttribute(thisKey, thisValue));
                    }
                }
                // Written after the passthrough attributes so that this onsubmit value is the one
                // generated here.
                out.write(" onsubmit=\"" + onSubmitValue + "\"");
                out.write(">");
            } catch (Exception ex) {
                ;
            }
        }
        else if(format.equalsIgnoreCase("XML")){
            // In XML format no markup is written yet; the XFormObject is filled and compiled in
            // doEndTag.
            xformObject = new XFormObject();
        }
        // The body is buffered into bodyContent, which doAfterBody copies out.
        return EVAL_BODY_BUFFERED;
    }

    /**
     * For HTML, writes the buffered body to the enclosing writer once and returns SKIP_BODY, so
     * the body is not evaluated again. In XML format the buffered body is not written here.
     */
    public int doAfterBody() throws JspException{
        if(format.equals("HTML")){
        try {
                JspWriter enc = bodyContent.getEnclosingWriter();
                bodyContent.writeOut(enc);
           } catch (java.io.IOException e) {};
        }
        return SKIP_BODY;
    }

    public int doEndTag() throws JspException {
        if(format.equals("HTML"))
        {
            // Walks the child tree from the form itself, writing hidden inputs before the form
            // closes so they are submitted with it.
            outputHiddenFormFields(this);
            // Built after the children are registered; its script string is written to the head
            // further down.
            JavascriptHelper jHelper = new JavascriptHelper(this);

            StringBuffer maskScript = null;
            try {
                //IE wasn't honoring my onload unless there was an input with type=text
                //so if CFFORM is a child of a cflayout area, and it has only one child and it
                // is type=text, add a hidden
                Object parent = getParent();
                // Inside a layout area, one hidden text input is added when the form has exactly
                // one child of any type, or, with more children, exactly one InputTagData of type
                // text. For example, one text field plus two hidden fields gives one extra input;
                // two text fields give none.
                if( parent instanceof LayoutAreaTag )
                {
                    //add hidden field if only one child and child is of type=text
                    if( getChildren().size() == 1 )
                    {
                        out.write( "<input type='text' style='display:none' />" );
                    }
                    // cfform inside layout area having one text box
                    //and couple of hidden inputs.
                    else if (getChildren().size() > 1) {
                        Vector childs = getChildren();
                        int textNodeCount = 0;
                        if (null != childs)
                        {
                            Iterator iter = childs.iterator();
                            while (iter.hasNext()) {
                                Object child = iter.next();
                                if (child instanceof InputTagData) {
                                    InputTagData input = (InputTagData) child;
                                    String type = input.getType();
                                    if (null != type && "text".equals(type.toLowerCase())) {
                                        textNodeCount++;
                                    }
                                }
                            }
                            if (textNodeCount == 1) {
                                out.write("<input type='text' style='display:none' />");
                            }
                        }
                    }
                }

                // Closes the form before any script is emitted.
                out.write("</form>\n");

                // prepare the form's masks
                if( childrenWithMask.size() > 0 ){
                    maskScript = new StringBuffer();
                    maskScript.append("// set focus to each field with a mask, to apply default mask to initial value\n");
                    // do the getElementById method if it's supported (DOM)
                    maskScript.append("if( document.getElementById )\n");
                    try
                    {
                        maskScript.append("{\n");
                        Enumeration elementsEnum = childrenWithMask.elements();
                        // iterate through each child we need to set the focus to and add statement
                        while( elementsEnum.hasMoreElements() )
                        {
                            // use the id if it exists (it will for InputTags)
                            FormFieldData child = (FormFieldData)(elementsEnum.nextElement());
                            String id = child.name;
                            if( child instanceof InputTagData )
                                id = ((InputTagData)child).id;
                            maskScript.append( "    document.getElementById(" + HtmlAssembler.singleQuote(id) + ").focus();\n" );
                        }
                        // do this for the first child
                        if( firstChild != null )
                        {
                            // use the id if it exists (it will for InputTags)
                            String id = ((FormFieldData)firstChild).name;
                            if( firstChild instanceof InputTagData )
                                id = ((InputTagData)firstChild).id;

                            maskScript.append( "    // set focus to first field in the form\n" );
                            maskScript.append( "    if( document.getElementById(" + HtmlAssembler.singleQuote(id) + ").type == \"text\" )\n" );
                            maskScript.append( "    {\n" );
                            maskScript.append( "        document.getElementById(" + HtmlAssembler.singleQuote(id) + ").focus();\n" );
                            maskScript.append( "    }\n" );
                        }
                    } catch( Exception e ){}
                    maskScript.append("}\n");
                    // now check using the document.all method
                    maskScript.append("if( document.all )\n");
                    maskScript.append("{\n");
                    try
                    {
                        Enumeration elementsEnum = childrenWithMask.elements();
                        // iterate through each child and add statement to set the focus
                        while( elementsEnum.hasMoreElements() )
                            maskScript.append( "    document.all["+HtmlAssembler.singleQuote(((FormFieldData)(elementsEnum.nextElement())).name)+"].focus();\n" );
                        // do this for the first child
                        if( firstChild != null )
                        {
                            maskScript.append( "    // set focus to first field in the form\n" );
                            maskScript.append( "    if( document.all("+HtmlAssembler.singleQuote(((FormFieldData)firstChild).name)+").type == \"text\" )\n" );
                            maskScript.append( "    {\n" );
                            maskScript.append( "        document.all["+HtmlAssembler.singleQuote(((FormFieldData)firstChild).name)+"].focus();\n" );
                            maskScript.append( "    }\n" );
                        }
                    } catch( Exception e ){}
                    maskScript.append("}\n");
                }

                // On the top page the mask script is written inline right after the form;
                // otherwise it is deferred into a maskInit function run on load.
                HtmlAssembler htmlAssembler = HtmlAssembler.getInstance(pageContext, false);

                if(maskScript != null && htmlAssembler.isTopPage()){
                    out.write("<script  type=\"text/javascript\">\n");
                    out.write(maskScript.toString());
                    out.write("</script>\n");
                }
                try {
                    // Validation script and the deferred mask function go to the head only outside
                    // a document tag; inside one, neither is written here.
                    if (!isDocumentTagParent()) {
                        HtmlheadTag.writeToHead(jHelper.getJSString(), out);
                        // <cfdocument><cfform> is same as top page, so write mask stuff directly.
                        if (maskScript != null && !htmlAssembler.isTopPage()) {
                            htmlAssembler.openScriptTag();
                            String fn = htmlAssembler.openFunction("CFFORM", "maskInit", true, true, null);
                            htmlAssembler.appendContent(maskScript.toString());
                            htmlAssembler.closeFunction();
                            htmlAssembler.setEventOnLoad(fn);
                            htmlAssembler.closeScriptTag();
                            htmlAssembler.writeHead(out);
                        }
                    }
                } catch (HtmlheadTag.InvalidHtmlHeadException ex) {
                    out.write(jHelper.getJSString());
                    if (maskScript != null && !htmlAssembler.isTopPage()) {
                        out.write("<script  type=\"text/javascript\">\n");
                        out.write(maskScript.toString());
                        out.write("</script>\n");
                    }
                }
            } catch(java.io.IOException e){};
        }
        else if( format.equals("XML") ){
            // The XML path uses the unencoded action from populateAction.
            if( action.length() == 0 ){
                populateAction();
            }
            // The XForm is compiled and written only when a skin other than "none" is set, but its
            // string form is always stored as a page attribute under the form name.
            xformObject.addForm(this);
            if(skin != null && !skin.equalsIgnoreCase("none")){
                try{
                    out.write(xformObject.compile(this));
                }
                catch(IOException ex){
                    // An IOException from compiling becomes an xslCompileException that names the
                    // skin.
                    throw new xslCompileException(skin);
                }
            }
            pageContext.setAttribute(name, xformObject.toString());
        }
        // Restores the assembler's script source so later forms on the page use the default
        // location.
        if( isScriptSrcSet ){
            HtmlAssembler htmlAssembler = HtmlAssembler.getInstance(pageContext, false);
            htmlAssembler.resetScriptSrc();
        }

        //reset instance variables.
        name = null;
        action = "";
        method = "post";
        format = "HTML";
        scriptSrc = ((RuntimeServiceImpl)ServiceFactory.getRuntimeService()).getCFFormScriptSrc();
        codebase = ((RuntimeServiceImpl)ServiceFactory.getRuntimeService()).getCFFormCodeBaseUrl();
        archive = fsncntx.getRequest().getContextPath()+"/cf_scripts/classes/cfapplets.jar";
        preserveData = false;
        submitOnce = false;
        children = new Vector();
        props = new HashMap();
        mxmlObject = null;
        onTagEnd();
        return EVAL_PAGE;
    }

    public void release(){
        super.release();
    }

    /**
     * Without a container, fnName "f1" gives "return _CF_checkf1(this)". With container "c1" the
     * CFAJAXCHECKFORM call receives the form, the check function and the quoted container id,
     * followed by onSuccess and then onError after validateJsCallbackName. If only onError is
     * given, it lands in the position directly after the container id.
     */
    static String buildOnSubmitAttribute(String fnName, String containerId, String onSuccess,
            String onError) {

        if (containerId != null && !containerId.isEmpty()) {

            StringBuilder value = new StringBuilder("return ");

            value.append(CFAJAXCHECKFORM);
            value.append("(this, _CF_check");
            value.append(fnName);
            value.append(",'");
            value.append(HtmlAssembler.jsStringForHtmlAttribute(containerId));
            value.append('\'');

            if (onSuccess != null) {
                value.append(", ").append(
                        HtmlAssembler.validateJsCallbackName(onSuccess, "onsuccess"));
            }

            if (onError != null) {
                value.append(", ").append(
                        HtmlAssembler.validateJsCallbackName(onError, "onerror"));
            }

            return value.append(')').toString();
        }

        return "return _CF_check" + fnName + "(this)";
    }

    /**
     * Appends the suffix to the field name, so "age" with "_CFFORMRANGE" becomes the input name
     * "age_CFFORMRANGE". Only the value is attribute-encoded; the name and suffix are written as
     * given.
     */
    static String buildHiddenValidationField(String name, Object suffix, String value) {

        return "<input type='hidden' name='" + name + suffix + "' value='"
                + HtmlAssembler.htmlAttributeEncode(value) + "'>\n";
    }

    /**
     * Rethrows so the exception reaches the page; doFinally still runs.
     */
    public void doCatch(Throwable throwable) throws Throwable{
        throw throwable;
    }

    /**
     * Runs after every doEndTag or thrown exception, switching cfoutput mode off and releasing the
     * handler.
     */
    public void doFinally(){

        if(out instanceof CFOutput){
            ((CFOutput)out).cfoutput(false);
        }

        super.release();
    }

    /**
     * Recursive: FormField nodes produce hidden inputs, and FormParent nodes, starting with the
     * form itself, recurse into each child in order.
     */
    private void outputHiddenFormFields(Object thisForm)
    {
        if( thisForm instanceof FormField )
        {
            try
            {
                FormField item = (FormField)thisForm;
                if(appletTags.indexOf(item.getType()) !=-1)
                {
                    out.write("<div><input type=\"hidden\" name=\"" + item.getName() + "\" value=\"\" /></div>\n");
                }
            }catch(java.io.IOException e){};
        }
        // Server-side validation writes one hidden input per validate type found in
        // serverValidationMap; types not in the map produce nothing.
        if((thisForm instanceof FormField) && ((FormField)thisForm).getValidateAt_onServer())
        {
            // generate a hidden form field for each validation
            FormField item = (FormField)thisForm;
            ArrayList types = item.getValidate();
            for( int i = 0; i < types.size(); i++ )
            {
                String type = (String)types.get(i);
                if(serverValidationMap.containsKey(type))
                {
                    // generate and add the validation
                    try
                    {
                        if( type.equalsIgnoreCase("RANGE") )
                        {
                            // Min 1 and max 10 give "MIN=1 MAX=10"; a missing min gives " MAX=10"
                            // with a leading space; neither gives no field.
                            String val = "";
                            // add the range
                            if( item.getMin() != null )
                                val+="MIN=" + item.getMin().toString();
                            if( item.getMax() != null )
                                val+=" MAX=" + item.getMax().toString();
                            if( val.length() > 0 )
                                out.write( buildHiddenValidationField( item.getName(), serverValidationMap.get(type), val ));
                        }else if( type.equalsIgnoreCase("MAXLENGTH")){
                            out.write( buildHiddenValidationField( item.getName(), serverValidationMap.get(type), String.valueOf(item.getMaxLength())));
                        }else if( type.equalsIgnoreCase("REGEX") || type.equalsIgnoreCase("REGULAR_EXPRESSION")){
                            out.write( buildHiddenValidationField( item.getName(), serverValidationMap.get(type), item.getPattern()));
                        }else
                        {
                            // normal message
                            out.write( buildHiddenValidationField( item.getName(), serverValidationMap.get(type), item.getMessage()));
                        }
                    }catch(java.io.IOException e){};
                }
            }
            // check if the field is required but may not include the _CFFORMREQUIRED test (due to NOBLANKS),
            // unless the loop above wrote it for a REQUIRED validation
            if( item.getRequired() && !types.contains("NOBLANKS") && !types.contains("REQUIRED"))
            {
                try {
                    out.write( buildHiddenValidationField( item.getName(), serverValidationMap.get("REQUIRED"), item.getMessage()));
                }catch(java.io.IOException e){};
            }
        }
        else if(thisForm instanceof FormParent)
        {
            for(int i=0; i<((FormParent)thisForm).getChildren().size(); i++)
            {
                outputHiddenFormFields(((FormParent)thisForm).getChildren().get(i) );
            }
        }
    }

    /**
     * Walks the ancestor chain, asking the document service about each parent; with no service
     * available nothing matches, and the walk ends at a null parent.
     */
    public boolean isDocumentTagParent()
    {
        Object parent = this.getParent();
        while(parent != null)
        {
            DocumentService documentService = ServiceFactory.getDocumentService();
            boolean isInstanceOfDocumentTag = false;
            if (documentService != null) {
                isInstanceOfDocumentTag = documentService.isInstanceOfDocumentTag(parent);
            }

            if (isInstanceOfDocumentTag) {
                return true;
            }
            parent = ((GenericTag)parent).getParent();
        }
        return false;
    }

    /**
     * SCRIPT_NAME and PATH_INFO are joined and HTML-attribute encoded. Query pairs are split on
     * "&" and "=", and only pairs that split into exactly two parts are canonicalised and
     * URL-encoded. "a=1&flag&b=2" yields "?a=1&b=2"; "a=" and "x=y=z" are dropped, while "=1" is
     * kept. If no pair survives, no "?" is added.
     */
    private void populateActionWithEncoding()
    {
        Scope s = (Scope)
                ((NeoPageContext) pageContext).SymTab_findBuiltinScope("CGI");
        if (s != null && s.containsKey("SCRIPT_NAME")) {
            action = ESAPIUtils.encodeForHTMLAttribute(s.get("SCRIPT_NAME").toString() + (String)s.get("PATH_INFO"), false);
            if(s.get("QUERY_STRING") != null && s.get("QUERY_STRING").toString().length() >0){
                String qs = s.get("QUERY_STRING").toString();
                StringBuffer queryParam = new StringBuffer();
                String[] params = qs.split("&");
                if(params != null && params.length >0){
                    for (String param : params) {
                        String[] paramPart = param.split("=");
                        if(paramPart != null && paramPart.length ==2){
                            if(queryParam.length() != 0){
                                queryParam.append("&");
                            }
                            queryParam.append(ESAPIUtils.encodeForURL(ESAPIUtils.canonicalize(paramPart[0], false, false, true), false));
                            queryParam.append("=");
                            queryParam.append(ESAPIUtils.encodeForURL(ESAPIUtils.canonicalize(paramPart[1], false, false, true), false));
                        }
                    }
                }
                if(queryParam.length() >0){
                    action = action +"?" + queryParam.toString();
                }

            }

        }
    }

    /**
     * Joins SCRIPT_NAME, PATH_INFO and any non-empty QUERY_STRING with no encoding; the HTML path
     * attribute-encodes the result afterwards.
     */
    private void populateAction(){
        Scope s = (Scope)
                ((NeoPageContext) pageContext).SymTab_findBuiltinScope("CGI");
        if (s != null && s.containsKey("SCRIPT_NAME")) {

          if (s.get("QUERY_STRING").toString().length() > 0) {
            action = s.get("SCRIPT_NAME").toString() +
                (String) s.get("PATH_INFO") + "?" + s.get("QUERY_STRING").toString();
          }
          else
            action = s.get("SCRIPT_NAME").toString() + (String) s.get("PATH_INFO");

        }
    }

  /**
   * Raised when XForm compilation fails; carries the skin name.
   */
  public class xslCompileException extends ApplicationException {
      public String name;
      public xslCompileException(String name){
          this.name = name;
      }
  }

  /**
   * Carries no details.
   */
  public class mxmlCompileException extends ApplicationException {
      public mxmlCompileException(){

      }
  }

}
