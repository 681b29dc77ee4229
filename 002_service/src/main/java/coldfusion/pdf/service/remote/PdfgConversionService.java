/*
 * Runs HTML-to-PDF conversions on pooled PdfgService instances, configured from the servlet's
 * context init parameters. The constructor copies those parameters, with defaults, into the
 * inherited config and only then calls start. convert hands a request to one service. Under the
 * servicePool lock it then puts the service back on the idle list if the service is still part of
 * the pool. Paths for the log file and font resources are built from the servlet's root path.
 */
package coldfusion.pdf.service.remote;

import coldfusion.pdf.service.ConversionUtils;
import coldfusion.pdf.service.PDFConversionException;
import coldfusion.pdf.service.PdfLogger;
import coldfusion.pdf.service.PdfgService;

import pdfservice.AbstractPdfReactor;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletResponse;

public class PdfgConversionService extends AbstractPdfReactor
{

  /**
   * Source of the servlet context and root path used for configuration and the log file.
   */
  PDFGServlet servlet;

  public PdfgConversionService(PDFGServlet servlet) throws PDFConversionException {
    super();
    this.servlet = servlet;
    // Integer.parseInt on a malformed parameter throws NumberFormatException out of this
    // constructor, not PDFConversionException.
    loadConfiguration(this.servlet.getServletContext());
    start();
  }
  
  @Override
  public String getLogFile()
  {
    String path = null;
    // The log sits two directories above the servlet root, e.g. root /opt/app/webroot/ gives
    // /opt/app/webroot/../../logs/htmltopdf_2_conversion.log; the else branch adds the missing
    // separator.
    if (this.servlet.getServletRootPath().endsWith(File.separator)) {
      path = this.servlet.getServletRootPath() + "../../logs/" + "htmltopdf_2_conversion.log";
    } else {
      path = 
        this.servlet.getServletRootPath() + File.separator + "../../logs/" + "htmltopdf_2_conversion.log";
    }
    File logFile = new File(path);
    if (logFile.exists()) {
      return path;
    }
    try
    {
      // createNewFile does not create the logs directory. If the directory is missing, the
      // IOException is caught and null is returned, just as when the file cannot be created.
      if (logFile.createNewFile()) {
        return path;
      }
      System.out.println("Error in log file creation");
      return null;
    }
    catch (IOException e)
    {
      System.out.println("Error in log file creation");
    }
    return null;
  }
  
  private void loadConfiguration(ServletContext context)
  {
    String strMinService = context.getInitParameter("minService");
    if (strMinService != null) {
      // Pool defaults are 1 service at start and at most 2.
      this.config.setPoolSize(Integer.parseInt(strMinService));
    } else {
      this.config.setPoolSize(1);
    }
    String strMaxService = context.getInitParameter("maxService");
    if (strMaxService != null) {
      this.config.setMaxPoolSize(Integer.parseInt(strMaxService));
    } else {
      this.config.setMaxPoolSize(2);
    }
    String strIdleTimeout = context.getInitParameter("idlePDFGServiceTimeout");
    if (strIdleTimeout != null) {
      // The parameter is in minutes and stored in milliseconds, e.g. 5 gives 300000; the default
      // 600000 is 10 minutes.
      this.config.setIdleTimeout(Integer.parseInt(strIdleTimeout) * 60 * 1000);
    } else {
      this.config.setIdleTimeout(600000);
    }
    String strMaxConversions = context.getInitParameter("maxPDFConversionForService");
    if (strMaxConversions != null) {
      this.config.setMaxConversionsPerService(Integer.parseInt(strMaxConversions));
    } else {
      this.config.setMaxConversionsPerService(1000);
    }
    String strStartScanPort = context.getInitParameter("startScanPort");
    if (strStartScanPort != null) {
      // The default scan range is 1600 to 1650.
      this.config.setStartScanPort(Integer.parseInt(strStartScanPort));
    } else {
      this.config.setStartScanPort(1600);
    }
    String strEndScanPort = context.getInitParameter("endScanPort");
    if (strEndScanPort != null) {
      this.config.setEndScanPort(Integer.parseInt(strEndScanPort));
    } else {
      this.config.setEndScanPort(1650);
    }
    String strWaitingQueueSize = context.getInitParameter("waitingQueueSize");
    if (strWaitingQueueSize != null) {
      this.config.setWaitingQueueSize(Integer.parseInt(strWaitingQueueSize));
    } else {
      this.config.setWaitingQueueSize(10);
    }
    String strTimeout = context.getInitParameter("timeout");
    if (strTimeout != null) {
      // Stored as given, without the unit conversion used for the idle timeout; the default is
      // 300.
      this.config.setConversionTimeout(Integer.parseInt(strTimeout));
    } else {
      this.config.setConversionTimeout(300);
    }
    String strEnableLogging = context.getInitParameter("enableLogging");
    // Any value other than true, ignoring case, leaves logging at the config's existing setting.
    if ((strEnableLogging != null) && (strEnableLogging.equalsIgnoreCase("true"))) {
      this.config.enableLogging();
    }
    String strMaxMem = context.getInitParameter("maxMemoryUsage");
    if (strMaxMem != null) {
      // Accepts sizes with an MB or KB suffix; the default is 250000000 bytes.
      this.config.setMaxMemoryUsage(parseMemorySize(strMaxMem));
    } else {
      this.config.setMaxMemoryUsage("250000000");
    }
    String strFontPath = context.getInitParameter("userFontPath");
    if ((strFontPath != null) && (!strFontPath.trim().equals("")))
    {
      // A trailing separator is added so file names can be appended directly.
      if (!strFontPath.endsWith(File.separator)) {
        strFontPath = strFontPath + File.separator;
      }
      this.config.setUserFontPath(strFontPath);
    }
    String strJsDebugMode = context.getInitParameter("javaScriptDebugMode");
    if (strJsDebugMode != null) {
      this.config.setJavaScriptDebugMode(strJsDebugMode);
    } else {
      this.config.setJavaScriptDebugMode("NONE");
    }
    String allowedSchemes = context.getInitParameter("allowedSchemes");
    // Blank values count as missing. Only schemes get a default (http, https and file); hosts and
    // file paths stay unset.
    if ((allowedSchemes != null) && (!allowedSchemes.trim().isEmpty())) {
      this.config.setAllowedSchemes(allowedSchemes);
    } else {
      this.config.setAllowedSchemes("http,https,file");
    }
    String allowedHosts = context.getInitParameter("allowedHosts");
    if ((allowedHosts != null) && (!allowedHosts.trim().isEmpty())) {
      this.config.setAllowedHosts(allowedHosts);
    }
    String deniedHosts = context.getInitParameter("deniedHosts");
    if ((deniedHosts != null) && (!deniedHosts.trim().isEmpty())) {
      this.config.setDeniedHosts(deniedHosts);
    }
    String allowedFilePaths = context.getInitParameter("allowedFilePaths");
    if ((allowedFilePaths != null) && (!allowedFilePaths.trim().isEmpty())) {
      this.config.setAllowedFilePaths(allowedFilePaths);
    }
    String fontPath = null;
    // A backslash separator selects the Windows resource layout; other platforms use
    // Resources/fonts under the root.
    if (File.separator.equals("\\")) {
      fontPath = 
        this.servlet
        .getServletRootPath() + "Resources" + File.separator + "HTML2PDFConverter" + File.separator + "AcrobatDirStructure" + File.separator + "Acrobat" + File.separator + "Resource";
    } else {
      fontPath = 
      
        this.servlet.getServletRootPath() + "Resources" + File.separator + "fonts";
    }
    // Set only when the directory exists, so a missing folder leaves the config value untouched.
    if (new File(fontPath).exists()) {
      this.config.setFontResourcePath(fontPath);
    }
    String fontDirectory = ConversionUtils.getFontDirectory();
    if (fontDirectory != null) {
      this.config.setFontDirectory(fontDirectory);
    }
  }
  
  // Converts a size with an "MB" or "KB" suffix to bytes; other values are returned unchanged.
  private String parseMemorySize(String strMem)
  {
    int findIndex = -1;
    // MB is checked before KB and matching ignores case, e.g. "256mb" gives 268435456 and "512 KB"
    // gives 524288. Text before the suffix must be a number, or NumberFormatException is thrown.
    findIndex = strMem.toUpperCase().indexOf("MB");
    if (findIndex != -1)
    {
      long lMem = Long.parseLong(strMem.substring(0, findIndex).trim());
      return String.valueOf(lMem * 1024L * 1024L);
    }
    findIndex = strMem.toUpperCase().indexOf("KB");
    if (findIndex != -1)
    {
      long lMem = Long.parseLong(strMem.substring(0, findIndex).trim());
      return String.valueOf(lMem * 1024L);
    }
    return strMem;
  }
  
  @Override
  public boolean convert(String request, HttpServletResponse response, PdfgService service, long conversionTimeout) throws PDFConversionException
  {
    // Without a service to run on, the conversion is reported as not done.
    if (service == null) {
      return false;
    }
    try
    {
      service.setLastUsed(0);
      // A false result returns without putting the service back on the idle list.
      if (!service.convert(request, response, service, conversionTimeout)) {
        return false;
      }
      // The lock makes the membership check and the idle-list add a single step with respect to
      // other code locking servicePool.
      synchronized (this.servicePool)
      {
        // A service removed from the pool during the conversion is not returned to idle.
        if (this.servicePool.getServices().contains(service))
        {
          service.setLastUsed(0);
          service.setState(PdfgService.READY_STATE);
          
          this.servicePool.getIdleServices().add(service);
        }
      }
      return true;
    }
    catch (PDFConversionException | RuntimeException e)
    {
      // Runtime exceptions are wrapped as 500, so callers only see PDFConversionException.
      PDFConversionException rethrow = 
      
        e instanceof PDFConversionException ? (PDFConversionException)e : new PDFConversionException(500, "PDF conversion failed: " + e);
      
      PdfLogger.log(Level.SEVERE, "Error occurred during PDF conversion for request :" + 
        rethrow.getDescription());
      PdfLogger.log(Level.SEVERE, rethrow.getStackTraceString());
      // Marked with state -3 first; a service returned to idle below gets READY_STATE instead.
      service.setState(-3);
      synchronized (this.servicePool)
      {
        // Timeout and connection failures keep the service off the idle list. Other failures
        // return it to idle if it is still in the pool.
        if ((!"CONVERSION_TIMEOUT".equals(rethrow.getDescription())) && (!"FAILED_CONNECTING_SERVICE"
          .equals(rethrow.getDescription())) && (this.servicePool.getServices().contains(service)))
        {
          service.setLastUsed(0);
          service.setState(PdfgService.READY_STATE);
          
          this.servicePool.getIdleServices().add(service);
        }
      }
      // The original or wrapped exception is rethrown after the pool has been updated.
      throw rethrow;
    }
  }
}
