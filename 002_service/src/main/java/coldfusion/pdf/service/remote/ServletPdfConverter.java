/*
 * Sets up and runs PDF conversions for a servlet-hosted conversion service. The constructor copies
 * the servlet context's init parameters into the inherited settings, with a default for each one
 * left unset, and then calls the inherited initialize. The install and log paths are built from
 * the servlet's root path. convert parses the request XML for a DestFile setting. When there is
 * none, it points the request at a new temporary file, runs the inherited conversion, streams that
 * file to the HTTP response and then deletes it.
 */
package coldfusion.pdf.service.remote;

import coldfusion.pdf.service.PDFConversionException;
import coldfusion.pdf.service.ConversionUtils;
import coldfusion.pdf.service.PdfLogger;
import coldfusion.pdf.service.AbstractPdfConverter;
import coldfusion.pdf.service.PdfgService;
import coldfusion.pdf.service.XmlFactories;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.logging.Level;

import javax.servlet.ServletContext;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ServletPdfConverter extends AbstractPdfConverter{
    
    /**
     * Supplies the root path used for the bin directory, the log file and the font resources, and
     * the context whose init parameters configure the service.
     */
    PDFGServlet servlet;
    
    public ServletPdfConverter(PDFGServlet servlet) throws PDFConversionException {
        this.servlet = servlet;
        // configureService reads the root path through the servlet field, so the field has to be
        // assigned before this call.
        configureService(servlet.getServletContext());
        initialize();
        
    }


    
    @Override
    protected String getInstallDir() {
        // The root path is concatenated without adding a separator, so a root of "/app/" gives
        // "/app/Resources/bin"; null is returned when that directory does not exist.
        String binDir = servlet.getServletRootPath() + "Resources"
                + File.separator + "bin";
        if(new File(binDir).exists()) {
                return binDir;
    }
       
        return null;
}

   @Override
    protected String getLogFilePath() {
        String result = null;
        // The log sits two directories above the servlet root, in a logs folder; the folder is not
        // created here, only the file.
        result = servlet.getServletRootPath() + "../../logs/htmltopdf_1_conversion.log";
        File logFile = new File (result);
           boolean flag = true;
          if(logFile.exists()) {
             return result;
         }
           else {
               try {
                  
                   // createNewFile returns false if the file already exists by now; that case,
                   // like an IOException, leads to a null path.
                   flag = logFile.createNewFile();
             if(flag) {
                 return result;
             }
             else {
                 System.out.println("Error in log file creation");
                 return null;
             }
          } catch (IOException ex) {
           System.out.println("Error in log file creation");
           return null;
          }
    }
        }

    /**
     * Sets the PDF content type before the body is written, then copies the file to the response;
     * both streams are closed in the finally block, output first.
     */
    private void writeFileToResponse(HttpServletResponse response, File pdf) {
    
    response.setContentType("application/pdf");
    
    ServletOutputStream out = null;
    InputStream in = null;
    
        try {
            
            out = response.getOutputStream();
            in = new FileInputStream(pdf);
            // The copy uses a 5 * 1024 = 5120 byte buffer and writes only the bytes each read
            // returned.
            byte[] buf = new byte[5 * 1024];
            int read = 0;
            while ((read = in.read(buf))!=-1 ) {
                out.write(buf, 0, read);
            }
        } catch (IOException e) {
        }finally {
            try {
                if (out!=null) {
                    out.close();
                }
                if (in!=null) {
                    in.close();
                }
            } catch (IOException e) {
            }
        }
    }
    
    /**
     * Returns true as soon as any Setting element carries an attribute name="DestFile", whatever
     * its other attributes or their order. Any parse failure is logged and rethrown as a
     * PDFConversionException with code 500.
     */
    public boolean hasDestFile(String xml) throws PDFConversionException {
        
        try {
            DocumentBuilder db = XmlFactories.documentBuilderFactory().newDocumentBuilder();
            Document doc = db.parse(new InputSource(new StringReader(xml)));

            NodeList nodes = doc.getElementsByTagName("Setting");

            for ( int curNode = 0; curNode < nodes.getLength(); curNode++) {
            
                Node node = nodes.item( curNode );
                NamedNodeMap attrs = node.getAttributes();
            
                for ( int count = 0; count < attrs.getLength(); count++ )  { 
                
                    Attr attr = (Attr) attrs.item( count );
                    String attrName = attr.getName();
                    String attrValue = attr.getValue();
                
                    // Both the attribute name and the value are compared case-sensitively, so
                    // "destfile" does not count.
                    if ( attrName.equals( "name" ) && attrValue.equals( "DestFile" ) ) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            PdfLogger.log(Level.SEVERE, "Error occurred during parsing the xml");
            throw new PDFConversionException(500, e.getLocalizedMessage(), e.getStackTrace());
        }
        
        return false;
    }
    
    /**
     * Adds <Setting name="DestFile" value=destFile/> just before the first existing Setting, under
     * the same parent, and serializes the whole document back to a string. The xml must already
     * hold at least one Setting element. Any failure is reported as a 500 PDFConversionException
     * with a fixed message.
     */
    public String setDestFile(String xml, String destFile) throws PDFConversionException  {
        
        String updatedxml  = null;
        
        try {
            DocumentBuilder db = XmlFactories.documentBuilderFactory().newDocumentBuilder();
            Document doc = db.parse(new InputSource(new StringReader(xml)));
            
            NodeList nl = doc.getElementsByTagName("Setting");
            
            Element e1 = doc.createElement("Setting");
			e1.setAttribute("name", "DestFile");
			e1.setAttribute("value", destFile);
			
			nl.item(0).getParentNode().insertBefore(e1, nl.item(0));
            
			Source source = new DOMSource(doc);
			StringWriter stringWriter = new StringWriter();
			Result result = new StreamResult(stringWriter);
			// A transformer made without a stylesheet copies the DOM to the writer unchanged, so
			// the only change in the output is the inserted element.
			Transformer xformer = 
              XmlFactories.transformerFactory().newTransformer();
			xformer.transform(source, result);
			updatedxml = stringWriter.toString();
        }catch (Exception e) {
            PdfLogger.log(Level.SEVERE, "Error occurred while updating temp PDF.");
            throw new PDFConversionException(500, "Error occurred while updating temp PDF.", e.getStackTrace());
        }
        
        return updatedxml;
    }
    
    @Override
    public boolean convert(String xml, HttpServletResponse response, PdfgService service, 
        long timeout) 
        throws PDFConversionException
        {
        
        // A destination named by the caller is used as given; the temporary-file path below is
        // taken only when there is none.
        boolean destFileExists = hasDestFile(xml);
        File pdf = null;
        if (!destFileExists) {
            // no destination given: convert into a temporary file and stream it back
            try {
                // The file is created in the JVM's default temp directory with a name such as
                // pdfg123.pdf.
                pdf = File.createTempFile("pdfg", ".pdf");
            } catch (IOException e) {
                String errorMsg = "Failed to create temporary pdf file. Make sure service manager has enough permission to create temporary file or enough disk space is available. ";
                
                if (pdf!=null) {
                    errorMsg = "Failed to create temporary pdf file at "+pdf.getAbsolutePath()+". Make sure service manager has enough permission to create temporary or enough disk space is available. ";
                }
                
                throw new PDFConversionException(500, errorMsg, e.getStackTrace());
            }
            // From here on, the request tells the conversion to write into the temporary file.
            xml = setDestFile(xml, pdf.getAbsolutePath());
        }
        
        boolean result;
        try {
            // The response body is written here only when the conversion succeeded and a temporary
            // file was used. With a caller-supplied DestFile, this method writes no PDF bytes.
            result = runConversion(xml, response, service, timeout);
            if (result) {
                if (!destFileExists) {
                    writeFileToResponse(response, pdf);
                }
            }
        }finally{
            // pdf is non-null only for a temporary file, so a caller's destination is never
            // deleted. The delete runs even when runConversion throws.
            if (pdf!=null) {
                pdf.delete();
            }
        }
        
        return result;
    
    }


    /**
     * Turns a size with a unit into bytes, matching the unit case-insensitively. "512MB" gives 512
     * * 1024 * 1024 = 536870912, and "100 kb" gives 102400. Text with neither unit is returned
     * unchanged. The text before the unit must parse as a long, or a NumberFormatException is
     * thrown.
     */
    private String parseMemorySize(String memorySize) {
        String newMemorySize = "-1";
        int index = memorySize.toUpperCase().indexOf("MB");
        if(index != -1) {
            long cfMaxMemorySizeInMb = Long.parseLong( memorySize.substring(0,index).trim() );
            newMemorySize = String.valueOf(cfMaxMemorySizeInMb * 1024 * 1024);
        } else {
            index = memorySize.toUpperCase().indexOf("KB");
            if (index != -1) {
                long cfMaxMemorySizeInKb = Long.parseLong( memorySize.substring(0,index).trim() );
                newMemorySize = String.valueOf(cfMaxMemorySizeInKb * 1024);
            } else {
                newMemorySize = memorySize;
            }
        }
        return newMemorySize;
    }
    
    
        /**
         * Each init parameter is optional and has a default. Numeric ones go through
         * Integer.parseInt, so a non-numeric value throws NumberFormatException out of the
         * constructor.
         */
        private void configureService(ServletContext context) {
        // minimum number of service objects
        String minService = context.getInitParameter("minService");
        if(minService!=null){
            settings.setPoolSize(Integer.parseInt(minService));
        }else{
            settings.setPoolSize(1);
        }
        
        // maximum number of service objects
        String maxService = context.getInitParameter("maxService");
        if(maxService!=null){
            settings.setMaxPoolSize(Integer.parseInt(maxService));
        }else{
            settings.setMaxPoolSize(2);
        }
        
        // idle timeout
        String idleTimeout = context.getInitParameter("idlePDFGServiceTimeout");
        if(idleTimeout!=null){
            // The parameter is given in minutes and stored in milliseconds: 10 becomes 600000,
            // which is also the default.
            settings.setIdleTimeout(Integer.parseInt(idleTimeout) * 60 * 1000);
        }else{
            settings.setIdleTimeout(10 * 60 * 1000);
        }
        
        // max conversion
        String maxConversions = context.getInitParameter("maxPDFConversionForService");
        if(maxConversions!=null){
            settings.setMaxConversionsPerService(Integer.parseInt(maxConversions));
        }else{
            settings.setMaxConversionsPerService(1000);
        }
        
        // start scanning port
        String startScanPort = context.getInitParameter("startScanPort");
        if(startScanPort!=null){
            settings.setStartScanPort(Integer.parseInt(startScanPort));
        }else{
            settings.setStartScanPort(1600);
        }
        
        // end scanning port
        String endScanPort = context.getInitParameter("endScanPort");
        if(endScanPort!=null){
            settings.setEndScanPort(Integer.parseInt(endScanPort));
        }else{
            settings.setEndScanPort(1650);
        }
        
        // waiting queue
        String waitingQueueSize = context.getInitParameter("waitingQueueSize");
        if(waitingQueueSize!=null){
            settings.setWaitingQueueSize(Integer.parseInt(waitingQueueSize));
        }else{
            settings.setWaitingQueueSize(10);
        }
        
        // timeout
        String timeout = context.getInitParameter("timeout");
        if(timeout!=null){
            settings.setConversionTimeout(Integer.parseInt(timeout));
        }else{
            settings.setConversionTimeout(300);
        }
        
        String enableLogging = context.getInitParameter("enableLogging");
        // Logging is switched on only for the value "true" in any case; any other value leaves the
        // settings unchanged.
        if((enableLogging!=null) &&  (enableLogging.equalsIgnoreCase("true"))){
            settings.enableLogging();
        }
        
        String maxMemoryUsage = context.getInitParameter("maxMemoryUsage");
        if(maxMemoryUsage!=null){
            settings.setMaxMemoryUsage(parseMemorySize(maxMemoryUsage));
        }else{
            // The default is 250,000,000 in decimal units, unlike the 1024-based factors in
            // parseMemorySize, where "250MB" gives 262144000.
            settings.setMaxMemoryUsage(String.valueOf(250 * 1000 * 1000));
        }
        
        String userFontPath = context.getInitParameter("userFontPath");
        // A blank or missing font path is ignored; otherwise a trailing separator is added so
        // "/fonts" becomes "/fonts/".
        if((userFontPath!=null) && (!userFontPath.trim().equals(""))) {
            if(!userFontPath.endsWith(File.separator))
                userFontPath = userFontPath + File.separator;
        
            settings.setUserFontPath(userFontPath);
        }
        String resourcePath = null;
        // A backslash separator chooses the Acrobat resource directory; other platforms use
        // Resources/fonts. Either path is set only if it exists on disk.
        if(File.separator.equals("\\"))
            resourcePath = servlet.getServletRootPath() + "Resources" + File.separator + "HTML2PDFConverter" + File.separator + "AcrobatDirStructure" + File.separator + "Acrobat" + File.separator + "Resource";
        else
            resourcePath = servlet.getServletRootPath() + "Resources" + File.separator + "fonts";
        
        if(new File(resourcePath).exists()){
            settings.setFontResourcePath(resourcePath);
        }
        
        String fontLocation = ConversionUtils.getFontDirectory();
        // The font directory comes from ConversionUtils and is left unset when that returns null.
        if(fontLocation != null) {
            settings.setFontDirectory(fontLocation);
        }

    }



}
