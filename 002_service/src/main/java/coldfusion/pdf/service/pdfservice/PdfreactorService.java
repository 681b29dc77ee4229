package coldfusion.pdf.service.pdfservice;

import coldfusion.pdf.service.CFPdfUrlSecurityManager;
import coldfusion.pdf.service.ConversionUtils;
import coldfusion.pdf.service.ErrorMessages;
import coldfusion.pdf.service.PDFConversionException;
import coldfusion.pdf.service.PdfLogger;
import coldfusion.pdf.service.PdfgConfig;
import coldfusion.pdf.service.PdfgService;
import coldfusion.pdf.service.ServiceWatchdog;
import coldfusion.pdf.service.XmlFactories;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;

import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import pdfrenderer.AccessRule;
import pdfrenderer.HtmlPdfRenderer;

/**
 * A PDFREACTOR service: it renders in-process, so it has no process, port or crash log. States:
 * 2 started, 3 free (set from outside), 5 conversion in progress, -3 shut down.
 */
public class PdfreactorService implements PdfgService {
	private final PdfgConfig	config;
	private volatile int	state;
	private volatile int	lastUsed;
	private int	conversionCount;
	private volatile boolean	timedOut;
	private ServiceWatchdog	watchdog;
	/**
	 * The policy of the current conversion, set by the conversion task around convert.
	 */
	private volatile CFPdfUrlSecurityManager.CallingServerInfo	policy;

	public PdfreactorService(PdfgConfig config) {
		this.config = config;
	}

	@Override
	public PdfgConfig getConfig() {
		return config;
	}

	/**
	 * Brings the service to state 2; the first start creates its watchdog.
	 */
	@Override
	public synchronized void start() throws PDFConversionException {
		state = 2;
		if (watchdog == null) {
			watchdog = new ServiceWatchdog(this, config.getIdleTimeout(), "PDFREACTOR");
		}
	}

	/**
	 * Takes the init message; the fonts it names are read from the config at each conversion.
	 */
	@Override
	public synchronized void sendInitXml(String initXml) throws PDFConversionException {
		start();
	}

	/**
	 * Takes a message meant for a converter process; the terminate message shuts the service
	 * down.
	 */
	@Override
	public void sendMessage(String message) {
		if (ConversionUtils.buildTerminateXml().equals(message)) {
			shutdown();
		}
	}

	@Override
	public void applySecurityPolicy(CFPdfUrlSecurityManager.CallingServerInfo callingServerInfo) {
		policy = callingServerInfo;
	}

	/**
	 * Renders the SourceURL of the request within the timeout (milliseconds) and writes the PDF to
	 * the response.
	 */
	@Override
	public synchronized boolean convert(String requestXml, HttpServletResponse response, PdfgService service, long timeout)
			throws PDFConversionException {
		if (state != READY_STATE) {
			throw new PDFConversionException(500, ErrorMessages.conversionError);
		}
		state = 5;
		conversionCount++;
		timedOut = false;
		Document doc;
		try {
			doc = XmlFactories.documentBuilderFactory().newDocumentBuilder()
					.parse(new InputSource(new StringReader(requestXml)));
		} catch (Exception e) {
			throw new PDFConversionException(400, "conversion request is not well-formed XML");
		}
		String sourceUrl = ConversionUtils.getSettingValue(doc, "SourceURL");
		if (sourceUrl == null) {
			throw new PDFConversionException(400, "The conversion request has no SourceURL");
		}
		// The conversion timeout is enforced below; the renderer's longer fetch timeout only ends a
		// render thread left behind after it.
		HtmlPdfRenderer renderer = new HtmlPdfRenderer(buildRules(sourceUrl), (int) Math.min(Math.max(2 * timeout, 1L), Integer.MAX_VALUE));
		FutureTask<byte[]> render = new FutureTask<byte[]>(() -> renderer.convert(sourceUrl, ConversionUtils.getSettingValue(doc, "BaseURL")));
		Thread thread = new Thread(render, "PdfreactorRender");
		thread.setDaemon(true);
		thread.start();
		byte[] pdf;
		try {
			pdf = render.get(timeout, TimeUnit.MILLISECONDS);
		} catch (TimeoutException e) {
			render.cancel(true);
			timedOut = true;
			throw new PDFConversionException(500, ErrorMessages.conversionTimeoutExceeded);
		} catch (InterruptedException e) {
			render.cancel(true);
			Thread.currentThread().interrupt();
			throw new PDFConversionException(500, ErrorMessages.conversionError);
		} catch (ExecutionException e) {
			PdfLogger.log(Level.SEVERE, "PDF conversion failed: " + PdfLogger.sanitize(String.valueOf(e.getCause())));
			throw new PDFConversionException(500, ErrorMessages.conversionError + ": "
					+ (e.getCause() instanceof IOException ? e.getCause().getMessage() : String.valueOf(e.getCause())));
		}
		try {
			response.setContentType("application/pdf");
			response.setContentLength(pdf.length);
			response.getOutputStream().write(pdf);
			response.getOutputStream().flush();
		} catch (IOException e) {
			throw new PDFConversionException(500, ErrorMessages.conversionError, e.getStackTrace());
		}
		PdfLogger.log(Level.INFO, "Successfully converted to PDF. Request : " + PdfLogger.sanitize(requestXml));
		return true;
	}

	/**
	 * The renderer's rules: those of CFPdfUrlSecurityManager for this SourceURL, the current
	 * policy and the font folders the config names; everything when URL protection is off.
	 */
	private List<AccessRule> buildRules(String sourceUrl) {
		List<AccessRule> rules = new ArrayList<AccessRule>();
		if (!CFPdfUrlSecurityManager.isProtectionEnabled()) {
			rules.add(new AccessRule(true, null, null, null, null, true));
			return rules;
		}
		List<?> resourceRules = CFPdfUrlSecurityManager.fromSettings(config).buildResourceRules(sourceUrl, policy,
				config.getUserFontPath(), config.getFontResourcePath(), config.getFontDirectory());
		for (Object o : resourceRules) {
			CFPdfUrlSecurityManager.ResourceRule r = (CFPdfUrlSecurityManager.ResourceRule) o;
			rules.add(new AccessRule(r.allow, r.scheme, r.host, r.port, r.path, r.pathSensitive));
		}
		return rules;
	}

	@Override
	public void shutdown() {
		state = -3;
		if (watchdog != null) {
			watchdog.stop();
		}
	}

	@Override
	public int getConversionCount() {
		return conversionCount;
	}

	/**
	 * There is no process; only the conversion count is reset.
	 */
	@Override
	public void resetConversionCount() {
		conversionCount = 0;
	}

	@Override
	public int getState() {
		return state;
	}

	@Override
	public void setState(int state) {
		this.state = state;
	}

	@Override
	public void setLastUsed(int lastUsed) {
		this.lastUsed = lastUsed;
	}

	@Override
	public int getLastUsed() {
		return lastUsed;
	}

	@Override
	public String getCrashLogFile() {
		return null;
	}

	@Override
	public ServiceWatchdog getMonitor() {
		return watchdog;
	}

	@Override
	public Process getProcess() {
		return null;
	}

	@Override
	public int getPort() {
		return -1;
	}

	@Override
	public boolean isTimedOut() {
		return timedOut;
	}
}
