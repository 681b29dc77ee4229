package coldfusion.pdf.service;

import java.util.Iterator;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.logging.Level;

import javax.servlet.http.HttpServletResponse;

/**
 * Queue with max size. If the request line is full, request will be rejected
 */
public final class WaitingQueue {
	private	ArrayBlockingQueue<ConversionTask>	tasks;
	private	int										capacity;
	private PdfgServer engine;
	private boolean stopped = false;

	WaitingQueue(int aCapacity) {
		capacity = aCapacity;
		// ArrayBlockingQueue rejects a capacity below 1 with IllegalArgumentException.
		tasks = new ArrayBlockingQueue<WaitingQueue.ConversionTask>(capacity);
		// Each manager starts its own checker thread, which runs until stopped is set.
		new TimeoutChecker().start();
	}

	public ConversionTask enqueue(String xmlRequest, HttpServletResponse out, long timeout, String conversionType, CFPdfUrlSecurityManager.CallingServerInfo urlPolicy) throws IllegalStateException {
		// The engine is captured when the task is enqueued, so a task queued before setEngine
		// carries null.
		ConversionTask task = new ConversionTask(xmlRequest, out, timeout,conversionType, engine, urlPolicy);
		// add, not offer: a full queue throws IllegalStateException to the caller, which rejects
		// the request.
		tasks.add(task);
		PdfLogger.log(Level.INFO, "Added the conversion task to waitingQ successfully");
		return task;
	}

	public PdfgServer getEngine() {
		return engine;
	}

	public void setEngine(PdfgServer engine) {
		this.engine = engine;
	}

	private class TimeoutChecker extends Thread {
		@Override
		public void run() {
			while (!stopped) {
				// The global timeout is re-read on each pass and also serves as the sleep between
				// passes.
				long timeout = PdfgConfig.getInstance().getConversionTimeout();
				Iterator<ConversionTask> itr = tasks.iterator();
				while (itr.hasNext()) {
					ConversionTask next = itr.next();
					long epoch = next.getEnqueuedAt();
					long now = System.currentTimeMillis();
					long diff = (now - epoch);
					// A task expires when it is older than its own timeoutMillis or the global
					// timeout, while still queued: only a task this pass removes from the queue
					// expires, so one a worker has taken runs on. With a global 30000 and a task
					// timeout of 10000, the task goes after about 10 s, rounded up to the next
					// pass. ArrayBlockingQueue iterators are weakly consistent, so removal during
					// iteration does not throw.
					if ((diff > next.timeoutMillis || diff > timeout) && tasks.remove(next)) { // remove the task from queue, if it has remained in queue too long
						next.setErrorCode(500);
						next.setErrorMessage("QUEUE_WAITING_TIMEOUT");
						PdfLogger.logQueueTimeout(next.request);
						// Waiters in awaitDone wake up and see 500 "QUEUE_WAITING_TIMEOUT".
						next.markDone();	
					}
				}
				try {
					Thread.sleep(timeout);
				} catch (InterruptedException e) {
					;
				}
			}
		}
	}

	public static class ConversionTask implements Runnable {
		private String request;
		private	HttpServletResponse response;
		private	boolean		succeeded;
		private long enqueuedAt;
		private int errorCode;
		private String errorMessage;
		private long timeoutMillis;
		private PdfgService service;
		private String conversionType;
		private	final	PdfgServer engine;
		private CFPdfUrlSecurityManager.CallingServerInfo urlPolicy;
		private	boolean	done;

		ConversionTask(String xmlRequest, HttpServletResponse response, long timeoutMillis, String conversionType, PdfgServer engine, CFPdfUrlSecurityManager.CallingServerInfo urlPolicy) {
			this.engine = engine;
			this.urlPolicy = urlPolicy;
			request = xmlRequest;
			this.response = response;
			succeeded = false;
			this.timeoutMillis = timeoutMillis;
			this.conversionType = conversionType;
			setEnqueuedAt(System.currentTimeMillis());
		}

		@Override
		public	void	run(){
			try	{
				if (service == null) {
					throw new PDFConversionException(429, ErrorMessages.noFreeService);
				}
				// Locking the service keeps setting the policy, converting and clearing the policy
				// from interleaving with another task on the same service.
				synchronized (service) {
					service.applySecurityPolicy(urlPolicy);
					try {
						succeeded = engine.convert(request, response, service, timeoutMillis);
					} finally {
						// The policy is cleared even when convert throws.
						service.applySecurityPolicy(null);
					}
				}
			} catch(PDFConversionException e){
				setErrorCode(e.getErrorCode());
				setErrorMessage(e.getDescription());
				PdfLogger.log(Level.SEVERE, e.getDescription());
				PdfLogger.log(Level.SEVERE, e.getStackTraceString());
				succeeded = false;
			}catch(RuntimeException e){
				setErrorCode(500);
				setErrorMessage("PDF conversion failed: " + String.valueOf(e));
				PdfLogger.log(Level.SEVERE, "PDF conversion failed: " + String.valueOf(e));
				succeeded = false;
			} finally {
				// Done is marked before the worker is notified, on every path including failures.
				markDone();
				synchronized(WaitingQueueWorker.getLock()){
					WaitingQueueWorker.getLock().notifyAll(); // Notify the worker threads, so they can search for another task to process
				}
			}
		}

		synchronized void markDone() {
			done = true;
			// notifyAll is used because more than one thread may be waiting in awaitDone.
			notifyAll();
		}

		public synchronized void awaitDone() throws InterruptedException{
			// The loop re-checks done to survive spurious wakeups.
			while(! done){
				wait();
			}
		}

		void setService(PdfgService service) {
			this.service = service;
		}

		HttpServletResponse getResponse() {
			return response;
		}
		
		public	String	getConversionType(){
			return	conversionType;
		}
	
		public	int	getErrorCode(){
			return	errorCode;
		}
		
		public boolean isSucceeded() {
			return succeeded;
		}
		
		public	String	getErrorMessage(){
			return	errorMessage;
		}

		void setErrorCode(int error){
			errorCode = error;
		}
	 
		void setErrorMessage(String message){
			errorMessage = message;
		}

		private void setEnqueuedAt(long enqueuedAt) {
			this.enqueuedAt = enqueuedAt;
		}

		private long getEnqueuedAt() {
			return enqueuedAt;
		}
	}

	public BlockingQueue<ConversionTask> getTasks() {
		return tasks;
	}
}
