/*
 * Serves HTTP requests from calling servers. A GET to /verify reports whether startup succeeded,
 * and a POST dispatches on the action parameter to register, unregister or convert. Registration
 * goes to the ConversionManager and replies with bytes from the registered server's encrypt call,
 * made with the client's public key. A conversion authenticates the caller, resolves a URL
 * security policy from the request and its remote address, queues the request by engine and blocks
 * until the task ends. initStatus gates every POST and the verify check, while the static
 * registeredServers map is shared by all requests.
 */
package coldfusion.pdf.service.remote;

import coldfusion.pdf.service.CFPdfUrlSecurityManager;
import coldfusion.pdf.service.ConversionManager;
import coldfusion.pdf.service.ConversionUtils;
import coldfusion.pdf.service.ErrorMessages;
import coldfusion.pdf.service.PDFConversionException;
import coldfusion.pdf.service.PdfLogger;
import coldfusion.pdf.service.PdfgConfig;
import coldfusion.pdf.service.QueueRegistry;
import coldfusion.pdf.service.SessionIdManager;
import coldfusion.pdf.service.WaitingQueue;
import coldfusion.pdf.service.crypt.PDFgCryptoException;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PDFGServlet extends HttpServlet
{
  private static final long serialVersionUID = 1L;
  private ConversionManager conversionManager;
  /**
   * Static and set by initRootPath, so getRootPath gives the same value to code without a servlet
   * reference; after init it ends with the file separator.
   */
  private static String rootPath = "";
  
  /**
   * False when init failed; doPost and /verify then answer 500 with initErrorMsg.
   */
  private boolean initStatus;
  
  /**
   * Concurrent map used as a set of server ids: a successful register adds an id and unregister
   * removes it.
   */
  private static Map<String, Boolean> registeredServers;
  
  private String initErrorMsg;

  protected void doGet(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException
  {
    String requestUri = request.getRequestURI();
    // Only URIs containing /verify are answered. A healthy service returns an empty 200 and every
    // other URI gets 400.
    if ((requestUri != null) && (requestUri.indexOf("/verify") != -1))
    {
      if (!this.initStatus) {
        response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, this.initErrorMsg);
      }
    }
    else {
      response.sendError(HttpServletResponse.SC_BAD_REQUEST);
    }
  }
  
  protected void doPost(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException
  {
    // Nothing can be served without the ConversionManager built in init.
    if (!this.initStatus)
    {
      response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, this.initErrorMsg);
      return;
    }
    String action = request.getParameter("action");
    if (action == null)
    {
      response.sendError(HttpServletResponse.SC_BAD_REQUEST);
      return;
    }
    // serverid is required for every action, including convert, which reads it again.
    String serverId = request.getParameter("serverid");
    if (serverId == null)
    {
      response.sendError(HttpServletResponse.SC_BAD_REQUEST);
      return;
    }
    if (action.equals("convert"))
    {
      handleConvert(request, response);
    }
    else if (action.equals("register"))
    {
      if (request.getParameter("engine") == null)
      {
        response.sendError(HttpServletResponse.SC_BAD_REQUEST);
        return;
      }
      // Engine is upper-cased, as in handleConvert, so both paths pass the same form to the
      // manager.
      String engine = request.getParameter("engine").toUpperCase();
      try
      {
        String clientKey = request.getParameter("publickey");
        this.conversionManager.registerServer(serverId, engine);
        this.initStatus = true;
        // publickey may be absent, so clientKey can be null; non-null result bytes are written raw
        // as the response body.
        byte[] returnToCaller = this.conversionManager.getServer(serverId).encrypt(serverId, clientKey);
        if (returnToCaller != null)
        {
          // The id is recorded only after a reply is built, so after a failed registration
          // handleConvert registers the id again.
          registeredServers.put(serverId, Boolean.valueOf(true));
          response.getOutputStream().write(returnToCaller);
          PdfLogger.log(Level.INFO, "Registration successful");
        }
        else
        {
          response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ErrorMessages.sessionIdFailure);
        }
      }
      catch (PDFgCryptoException exp)
      {
        PdfLogger.log(Level.SEVERE, exp.getDescription());
        PdfLogger.log(Level.SEVERE, exp.getStackTraceString());
        response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ErrorMessages.registerFailure);
      }
    }
    else if ((action.equals("unregister")) && (this.conversionManager != null))
    {
      // Removes the local record before telling the manager. No body is written, so the caller
      // gets an empty 200; if conversionManager were null the action would fall to the
      // unsupported-action 400 below.
      registeredServers.remove(serverId);
      this.conversionManager.unregisterServer(serverId);
    }
    else
    {
      response.sendError(HttpServletResponse.SC_BAD_REQUEST, ErrorMessages.unsupportedAction);
    }
  }
  
  private void handleConvert(HttpServletRequest request, HttpServletResponse response)
    throws IOException
  {
    String authCode = request.getParameter("authtoken");
    String serverId = request.getParameter("serverid");
    // Engine stays null when it is not sent, which later means no queue and a 500.
    String engine = request.getParameter("engine") == null ? null : request.getParameter("engine").toUpperCase();
    try
    {
      try
      {
        // Ids not registered through the register action are registered on each convert, since
        // this path never adds them to registeredServers.
        if ((registeredServers.isEmpty()) || (!registeredServers.containsKey(serverId))) {
          this.conversionManager.registerServer(serverId, engine);
        }
        // An authentication failure ends the request with a 500 authFailure before the conversion
        // data is read.
        this.conversionManager.authenticateServer(serverId, authCode);
      }
      catch (PDFgCryptoException exp)
      {
        PdfLogger.log(Level.SEVERE, exp.getDescription());
        PdfLogger.log(Level.SEVERE, exp.getStackTraceString());
        response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ErrorMessages.authFailure);
        return;
      }
      String cfPdfRequest = request.getParameter("conversionrequest");
      if (cfPdfRequest == null) {
        throw new PDFConversionException(400, ErrorMessages.emptyConversionData);
      }
      PdfgConfig config = this.conversionManager.getServer(serverId).getConfig();
      // Derives the URL policy from the request content, this server's config and the caller's
      // address and port; the returned info travels with the queued task.
      CFPdfUrlSecurityManager.CallingServerInfo callerInfo =
        ConversionUtils.resolveSecurityPolicy(cfPdfRequest, config, buildCallerContext(request));
      
      long timeout = config.getConversionTimeout();
      // Per-request override in seconds, e.g. "120" becomes 120000. Without it the config value is
      // used unchanged.
      String reqTimeout = request.getParameter("ConversionTimeout");
      if (reqTimeout != null) {
        try
        {
          long serverTimeout = Long.parseLong(reqTimeout);
          timeout = serverTimeout * 1000L;
        } catch (NumberFormatException exe) {
          PdfLogger.log(Level.SEVERE, exe.getMessage());
          // A non-numeric value aborts with 400 before anything is queued.
          throw new PDFConversionException(
            400, "Received invalid conversion timeout value from server.", exe.getStackTrace());
        }
      }
      try
      {
        WaitingQueue queue = null;
        if (engine != null) {
          queue = QueueRegistry.getInstance().getQueue(engine);
        }
        if (queue != null)
        {
          // An IllegalStateException from enqueue is handled below as a full queue.
          WaitingQueue.ConversionTask task =
            queue.enqueue(cfPdfRequest, response, timeout, engine, callerInfo);
          // Blocks the request thread until the task finishes; on success nothing more is written
          // here.
          task.awaitDone();
          if (!task.isSucceeded())
          {
            int errorCode = task.getErrorCode();
            // Codes outside 400–599 become 500, e.g. 0 or 200 would otherwise send a non-error
            // status.
            response.sendError(errorCode >= 400 && errorCode < 600 ? errorCode : 500, task.getErrorMessage());
          }
        }
        else
        {
          PdfLogger.log(Level.SEVERE, "Couldn't get WaitingQManager. Internal Server error");
          response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
      }
      catch (IllegalStateException exe)
      {
        PdfLogger.log(Level.WARNING, "Service manager has reached the max limit.");
        PdfLogger.logRequest(cfPdfRequest);
        response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ErrorMessages.queueFull);
      }
      catch (InterruptedException exe)
      {
        // An interrupt while waiting is answered with a bare 500.
        response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      }
    }
    catch (PDFConversionException exe)
    {
      PdfLogger.log(Level.WARNING, "PDF conversion failed with exception. Reason : " + exe
        .getDescription());
      // Handles the missing-data 400 and bad-timeout 400 raised above, as well as failures from
      // the manager, policy resolution and queue, each sent with its own code.
      response.sendError(exe.getErrorCode(), exe.getDescription());
    }
  }
  
  /**
   * Builds the caller info from the request's remote address and local port.
   * The address is null when it cannot be resolved.
   */
  private static CFPdfUrlSecurityManager.CallingServerInfo buildCallerContext(HttpServletRequest request)
  {
    InetAddress remote = null;
    try
    {
      // A literal IP from getRemoteAddr is only parsed, not looked up in DNS.
      remote = InetAddress.getByName(request.getRemoteAddr());
    }
    catch (UnknownHostException ex)
    {
      PdfLogger.log(Level.WARNING,
        "Unable to parse the caller address; calling-server URLs are not trusted.");
    }
    return new CFPdfUrlSecurityManager.CallingServerInfo(remote, request.getLocalPort());
  }
  
  public static String getRootPath()
  {
    return rootPath;
  }
  
  private void initRootPath()
  {
    rootPath = getServletContext().getRealPath("/");
    // Guarantees a trailing separator so callers can append "Resources" directly, e.g. /opt/app
    // becomes /opt/app/.
    if (!rootPath.endsWith(File.separator)) {
      rootPath += File.separator;
    }
  }
  
  public void init()
  {
    try
    {
      initRootPath();
      // Recreated on each init, which drops any ids recorded before.
      registeredServers = new ConcurrentHashMap();
      // Built after the root path is set, and its constructor receives this servlet.
      this.conversionManager = new ConversionManager(this);
      // A PDFConversionException from here or from the manager leaves initStatus false.
      SessionIdManager.loadSessions();
      this.initStatus = true;
      // Only a warning; startup still counts as successful.
      if (!CFPdfUrlSecurityManager.isProtectionEnabled()) {
        PdfLogger.log(Level.WARNING,
          "PDFg URL protection is disabled by coldfusion.pdfg.disableUrlProtection flag.");
      }
    } catch (PDFConversionException e) {
      this.initStatus = false;
      // Kept so /verify and POST can report why startup failed.
      this.initErrorMsg = e.getDescription();
      PdfLogger.log(Level.SEVERE, e.getDescription());
      PdfLogger.log(Level.SEVERE, e.getStackTraceString());
    }
  }
  
  public void destroy()
  {
    // Null when init failed before or during manager construction.
    if (this.conversionManager != null) {
      this.conversionManager.shutdown();
    }
    super.destroy();
  }

  String getServletRootPath()
  {
    // Package-private access to the same static root path, used by PdfgConversionService.
    return rootPath;
  }
}
