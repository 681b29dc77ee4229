package coldfusion.pdf.service;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import javax.servlet.http.HttpServletResponse;

/**
 * Instance of the WebKit server. Handles the start/stop APIs for WebKit proces and provides communication method to that process
 */
public final class WebKitService implements PdfgService {
	private Process					process;
	private String							installDir;
	private	int									port;
	private PdfgConfig				settings;
	private int									requestCount;
	private int									lastUsed;
	private boolean								timedOut;
	private Object								monitorLock;
	/**
	 * State values set in this class: 1 port reachable, 2 init accepted, 5 request in flight, 6
	 * reply received, -1 process start failed, -2 no free port, no path, or init rejected or
	 * refused, -3 shut down or refused during conversion. State 3 (free) is set from outside.
	 */
	private int									state;
	private String								currentRequest;
	/**
	 * This flag is static, so the resource warning is logged once per JVM, not once per service.
	 */
	private static	final	AtomicBoolean	resourceWarningIssued	= new AtomicBoolean();
	private		ServiceWatchdog				watchdog;
	/**
	 * This field is shared with the timeout task. A null or empty value when the timer fires means
	 * no reply has arrived.
	 */
	private String responseLine;

	public WebKitService(String rendererPath, PdfgConfig config) {
		installDir = rendererPath;
		settings = config;
		monitorLock = new Object();
	}

	@Override
	public Process getProcess() {
		return process;
	}
	
	@Override
	public PdfgConfig getConfig() {
		return settings;
	}

	/**
	 * Helper method for waiting until the WebKit process starts up
	 * 
	 * @param port
	 * @throws PDFConversionException
	 */
	private boolean	waitForPort(int port) throws PDFConversionException {
		// The loop makes at most 10 attempts with a 2 s sleep before each, so about 20 s pass
		// before it gives up. An interrupt is swallowed and counts as an attempt.
		int count = 0;
		while (count < 10){
			Socket socket = null;
			try{
				Thread.sleep(2000L);
				socket = new Socket("127.0.0.1", port);
				return	true;
			}catch(IOException ex){
				;
			}catch(InterruptedException ex){
				;
			}finally{
				count++;
				if(socket != null)
					try{
						socket.close();
					}catch (IOException ex1) {
						;
					}
			}
		}
		if (count == 10) {
			PdfLogger.log(Level.SEVERE, "Failed connecting to PDFGServer running at port " + port);
			throw new PDFConversionException(500, ErrorMessages.processCreateFailure);
		}
		return true;
	}

	/**
	 * Returns the maximum memory usage in bytes, passed on to the converter.
	 * 
	 * @return String
	 */
	private	String	getMaxMemoryUsage(){
		return settings.getMaxMemoryUsage();
	}

	/**
	 * Start the WebKit server.
	 * 
	 * @throws PDFConversionException
	 */
	@Override
	public void start() throws PDFConversionException {
		// The port is chosen before launch because it is passed to the converter as an argument.
		if(!findFreePort()){
			state = -2;		
			throw new PDFConversionException(500, ErrorMessages.portNotFound);
		}
		PdfLogger.log(Level.INFO, "Launching the PDFG Service at port " + port);
		if (installDir == null) {
			state = -2;
			throw new PDFConversionException(500, ErrorMessages.converterPathUnresolved);
		}
		try{
			String filepath = installDir + File.separator + (ConversionUtils.isWindows() ? "HTML2PDFConverter.exe" : "HTML2PDFConverter.sh");
			// The arguments are the executable, the port, this JVM's process id (0 if it cannot be
			// parsed), and the maximum memory usage in bytes.
			String []args = {filepath,String.valueOf(port),String.valueOf(ConversionUtils.getProcessId()),getMaxMemoryUsage()};
			ProcessBuilder processBuilder = new ProcessBuilder(args);
			processBuilder.directory(new File(installDir));
			process = processBuilder.start();
			if (waitForPort(port)) {
				state = 1;
				// This wakes one thread waiting on the worker lock, now that a service is
				// reachable.
				synchronized(WaitingQueueWorker.getLock()){
					WaitingQueueWorker.getLock().notify();
				}
			}else{
				state = -1;	
			}
		}catch(IOException ex){
			state = -1;	
			throw new PDFConversionException(500, ErrorMessages.processCreateFailure, ex.getStackTrace());
		}
	}

	/**
	 * Find a free port between the user setting range.
	 * 
	 * @return true/false
	 */
	private boolean	findFreePort(){
		int	startPort = settings.getStartScanPort();
		int	finalPort = settings.getEndScanPort();
		int willBind;
		// The range is inclusive and the first free port wins. For example, a range of 8000..8002
		// tries at most three ports.
		for(willBind =startPort;willBind <=finalPort;willBind++){
			if(isPortFree(willBind,startPort,finalPort)){
				port = willBind;
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks whether a port if free to open a socket.
	 * 
	 * @param aPort
	 * @param startPort
	 * @param finaPort
	 * @return true/false
	 */
	private	boolean	isPortFree(int aPort,int startPort,int finaPort){
		ServerSocket socket = null;
		if ((aPort < startPort) || (aPort > finaPort)){
			PdfLogger.log(Level.SEVERE, "Invalid start port: "+ aPort);
			return	false;
		}
		try{
			// The bind uses a backlog of 1 on loopback only and serves purely as an availability
			// probe. The socket is closed in finally.
			socket = new ServerSocket(aPort,1,InetAddress.getByName("127.0.0.1"));
			return	true;
		}catch(IOException ex){
			return	false;
		}finally{
			if(socket != null){
				 try{
					 socket.close();
				 }catch(IOException ex){;}
			}
		}
	}

	/**
	 * Sends the init XML to the server and validates it.
	 * 
	 * @param initXml
	 * @throws PDFConversionException
	 */
	@Override
	public	synchronized void sendInitXml(String initXml) throws PDFConversionException{ 
		PdfLogger.logForPort("Initializing service.", port);
		// A service that has not started is launched first. If it is still not in state 1, the
		// method returns without sending anything.
		if (state != 1)
			start();
		if (state != 1)
			return;
		try(Socket socket = new Socket("127.0.0.1",port)){
			BufferedReader inStream = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			PrintStream outStream = new PrintStream(socket.getOutputStream());
			// The wire format is a zero-padded six-digit length followed by the payload, so a
			// 42-character key goes out as "000042" plus the key. Lengths above 999999 print more
			// than six digits.
			outStream.print( String.format("%06d", initXml.length()));
			outStream.print(initXml);
			String response = inStream.readLine();
			// If the connection closes with no reply, state stays at 1 and no watchdog is created.
			if(response == null){
				return;
			}else if(response.indexOf("InitializePDF:FAILED") != -1){
				PdfLogger.logForPort("Initializing failed.", port);
				state = -2;
			}else{
				state = 2;
				watchdog = new ServiceWatchdog(this, settings.getIdleTimeout(),"WEBKIT");
			}

		}catch(Exception e){
			// A "refused" message maps to 408, which initialize treats as fatal for the whole
			// pool.
			if(e.getMessage().contains("refused")){
				state = -2;
				throw new PDFConversionException(408, ErrorMessages.connectionFailure, e.getStackTrace());
			}
			throw new PDFConversionException(500, ErrorMessages.pdfServiceInitFailure, e.getStackTrace());
		}
	}

	@Override
	public synchronized boolean convert(String requestXml,HttpServletResponse out, PdfgService instance, long timeout)
			throws PDFConversionException{
		   
		// Only a service in state 3 accepts a request.
		if(state  !=	READY_STATE){
			throw	new	PDFConversionException(500, ErrorMessages.conversionError);
		}
		if(resourceWarningIssued.compareAndSet(false,true))
			PdfLogger.log(Level.WARNING,"The WebKit engine does not check resources referenced by the converted HTML"+ 
							" (images, style sheets, iframes) against allowedHosts,"+
							" allowedFilePaths or the internal-address block."+
							" Use the PDFreactor engine to convert content that is not fully trusted.");
		Socket socket = null;
		BufferedReader inStream = null;
		PrintStream outStream = null;
		Timer monitor = new Timer();
		TimerTask monitorTask = new TimerTask() {
			@Override
			public void run() {
				// The timer and the read completion both lock monitorLock, so the process is
				// destroyed only if no reply line exists when the timer fires. Whether the read
				// then fails or returns null, timedOut selects the timeout error.
				synchronized (monitorLock) {
					if (responseLine == null || responseLine.equals("")) {
						WebKitService.this.timedOut = true;
						WebKitService.this.destroyProcess();
					}
				}
			}
		};
		currentRequest = requestXml;
		// requestCount counts every attempt, including failed ones, and only resetConversionCount resets
		// it.
		requestCount++;
		PdfLogger.logForPort("Sending conversion request : " + PdfLogger.sanitize(requestXml), port);
		try{
			state =	5;
			socket = new Socket("127.0.0.1",port);
			inStream = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			outStream = new PrintStream(socket.getOutputStream());
			outStream.print( String.format("%06d", requestXml.length()));
			outStream.print(requestXml);
			// The fourth argument of convert is used as the timer delay in milliseconds.
			monitor.schedule(monitorTask, timeout);
			responseLine = inStream.readLine();
			synchronized (monitorLock) {
				// Cancelling under the lock stops the task from destroying the process after a
				// reply was read.
				monitor.cancel();
			}
			if(responseLine != null){
				state = 6;
				if(responseLine.contains("PASSED")){
					PdfLogger.logForPort("Successfully converted to PDF. Request : " + PdfLogger.sanitize(requestXml), port);
					responseLine = null;
					return true;
				}else{
					String errorMsg = "";
					int errorCode = -1;
					// A failure reply is made of comma-separated KEY:value tokens.
					// "FAILED,ERROR_CODE:0,ERROR_MESSAGE:bad" becomes 400 "bad", and any other
					// code becomes 500. A message is cut at its first comma, and a non-numeric
					// code ends in the generic conversion error.
					StringTokenizer strToken = new StringTokenizer(responseLine,",");
					while(strToken.hasMoreTokens()){
						String nextToken = strToken.nextToken();
						if(nextToken.startsWith("ERROR_CODE"))
							errorCode = Integer.parseInt(nextToken.substring(nextToken.indexOf(":") + 1));
						if(nextToken.startsWith("ERROR_MESSAGE"))
							errorMsg	= nextToken.substring(nextToken.indexOf(":") + 1);
					}
					responseLine = null;
					if(errorCode == 0){
						throw	new PDFConversionException(400, errorMsg);
					}else{
						throw	new PDFConversionException(500, errorMsg);
					}
				}
			}
		}catch(PDFConversionException e){
			// A PDFConversionException from this block, including the 400 above, leaves with its
			// code and description.
			throw new PDFConversionException(e.getErrorCode(), e.getDescription(), e.getStackTrace());
		}catch(Exception e){
			if(e.getMessage().contains("refused")){
				state = -3;
				throw new PDFConversionException(500, ErrorMessages.connectionFailure, e.getStackTrace());
			}
			if(timedOut){
				throw	new PDFConversionException(500, ErrorMessages.conversionTimeoutExceeded, e.getStackTrace());
			}else{
				throw	new PDFConversionException(500, ErrorMessages.conversionError, e.getStackTrace());
			}
		}finally{
				currentRequest = null;
				synchronized (monitorLock) {
					monitor.cancel();
				}
				try{
					if(inStream != null)
						inStream.close();
					if(outStream != null)
						outStream.close();
					if(socket != null)
						socket.close();
				}catch(IOException e){
					;
				}
		}
		// This point is reached only when readLine returned null.
		if(timedOut)
			throw	new PDFConversionException(500, ErrorMessages.conversionTimeoutExceeded);
		else
			throw	new PDFConversionException(500, ErrorMessages.conversionError);
	}

	/**
	 * Destroys the current instance of the process
	 */
	private void	destroyProcess(){
		if (process != null)
			process.destroy();
	}

	/**
	 * Destroys the current instance of the process.Sends the terminate XML and waits till the process is killed.
	 */
	@Override
	public void shutdown(){
		if(process != null){
			// The terminate XML is sent and the wait for process exit has no time limit. State
			// ends at -3 even if no process was ever started.
			sendMessage(ConversionUtils.buildTerminateXml());
			try {
				this.getProcess().waitFor();
			} catch (InterruptedException ex){;}
		} 
		state = -3;		
	}

	/**
	 * Returns the number of conversions request served by the current instance of the process.
	 */
	@Override
	public int getConversionCount() {
		return requestCount;
	}

	/**
	 * Reset the conversion count of the process.
	 */
	@Override
	public void resetConversionCount() {
		// Only the counter is reset, and the process keeps running.
		requestCount = 0;
	}

	/**
	 * Returns the last-used value stored for this service.
	 */
	@Override
	public int getLastUsed() {
	
		return lastUsed;
	}

	/**
	 * Stores the last-used value for this service.
	 */
	@Override
	public void setLastUsed(int lastUsed) {
		this.lastUsed = lastUsed;
	}

	/**
	 * Sends the given XML to the process without waiting for a response.
	 */
	@Override
	public synchronized void sendMessage(String message) {
		// No reply is read, a send failure is only logged, and state is left at 5.
		PdfLogger.logForPort("Terminating service.", port);		
		Socket socket = null;
		PrintStream outStream = null;
		try{
			state =	5;
			socket = new Socket("127.0.0.1",port);
			outStream = new PrintStream(socket.getOutputStream());
			outStream.print( String.format("%06d", message.length()));
			outStream.print(message);
		}catch(Exception e){
			PdfLogger.log(Level.SEVERE,"Failed to send conversion request");
		}finally{
			if(socket != null){
				try{
					socket.close();
				}catch(IOException ex){;}
			}
		}
	}

	/**
	 * Returns the current status of the server.
	 */
	@Override
	public int getState() {
		return state;
	}

	@Override
	public void setState(int status) {
		state  = status;
	}

	@Override
	public String	getCrashLogFile(){
		// This returns the request XML currently in flight, or null when the service is idle.
		return	currentRequest;
	}

	/**
	 * Returns the current port in use by the current instance of the process
	 */
	@Override
	public	int	getPort(){
		return	port;
	}

	/**
	 * Returns the current instance of the ServiceWatchdog class
	 */
	@Override
	public ServiceWatchdog getMonitor() {
		return	watchdog;
	}

	/**
	 * Returns the status of whether the process is timed out for conversion.
	 */
	@Override
	public boolean isTimedOut() {
		return timedOut;
	}
}
