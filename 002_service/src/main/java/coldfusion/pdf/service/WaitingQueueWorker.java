package coldfusion.pdf.service;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;

import javax.servlet.http.HttpServletResponse;

/**
 * Process the requests in WaitingQueue and allocate them to service threads. 
 * The task is allocated to a service from the pool that matches
 * its conversion type (reactor pdfgservice or webkit pdfgservice).
 * It uses a cached thread pool to execute the tasks in parallel
 * 
 */
public class WaitingQueueWorker implements Runnable {
	private BlockingQueue<WaitingQueue.ConversionTask> taskQueue = null;
	private volatile boolean stopped;
	private ExecutorService executor = Executors.newCachedThreadPool();
	private WaitingQueue waitingQueue;
	/**
	 * Static, so all workers share it. Workers wait on it when no service is free, and getLock
	 * exposes it for notification.
	 */
	private static Object lock = new Object();
	
	private WaitingQueueWorker(WaitingQueue queue) {
		waitingQueue = queue;
		this.taskQueue = waitingQueue.getTasks();
		this.stopped = false;
	}
	
	public static WaitingQueueWorker create(WaitingQueue queue) {
		return new WaitingQueueWorker(queue);
	}
	
	public void setStopped(boolean status) {
		this.stopped = status;
	}
	
	public static Object getLock() {
		return lock;
	}

	@Override
	public void run() {
		// Kept across iterations, so a task that found no service is retried after the wait
		// instead of a new one being taken.
		WaitingQueue.ConversionTask task = null;
		
		while(!stopped) {
			try{
				if(task == null) {
					task = taskQueue.take();
					PdfLogger.log(Level.INFO, "Task picked up by: " + task.getConversionType());	
				}
				
				// Get the free service from respective pool
				boolean executed = false;
				PdfgService service = null;
				try{
					boolean recentService = false;
					ServicePool pool = ServicePoolRegistry.getInstance().getPool(task.getConversionType());
					
					// Logic to get the next available service.
					// takes the available idle PDFGService,
					// or
					// if there are no idle services then we create a new service.
					// stays NULL if the service count reached the maximum service count
					// allowed
					synchronized (pool) {
						// Holding the pool lock makes check-then-poll and check-then-add atomic
						// against other workers and the watchdogs.
						if(pool.hasIdleService()) {
							service = pool.getIdleServices().poll();
							PdfLogger.log(Level.INFO, "Selecting " +task.getConversionType()+"service from available idle services");
							PdfLogger.log(Level.INFO, "Service selected: "+service.getClass());
						} else if(pool.canCreateService() ) {
							service = pool.createService(task.getConversionType());
							pool.getServices().add(service);
							recentService = true;
							PdfLogger.log(Level.INFO, "Launching the new reactor service");
						}
					}
					
					try {
						// A newly created service is prepared and handed over to
						// the task while holding the lock on the service.
						if (service != null) {
							synchronized (service) {
								// If preparation fails, prepareService has already dropped the
								// service from the list. executed stays true, so the same task is
								// retried at once without waiting.
								if (recentService && !pool.prepareService(service)) {
									service = null;
								}
								executed = true;

								if (service != null) {
									task.setService(service);
									PdfLogger.log(Level.INFO,"Executing the task using service: " + service.getClass());
									executor.execute(task);
									// Cleared so the next iteration takes a new task from the
									// queue.
									task = null;
								}
							}
						}
					} catch (PDFConversionException e) {					
						PdfLogger.log(Level.SEVERE, e.getDescription());
						PdfLogger.log(Level.SEVERE, e.getStackTraceString());
						// The new service did not start: the task fails with that error, and the
						// next one is taken.
						task.setErrorCode(e.getErrorCode());
						task.setErrorMessage(e.getDescription());
						task.markDone();
						task = null;
						executed = true;
					}	
				} catch(PDFConversionException e) {					
					PdfLogger.log(Level.SEVERE, e.getDescription());
					PdfLogger.log(Level.SEVERE, e.getStackTraceString());
					// No pool for the task's conversion type: the task fails with the lookup's
					// error, and the next one is taken.
					task.setErrorCode(e.getErrorCode());
					task.setErrorMessage(e.getDescription());
					task.markDone();
					task = null;
					executed = true;
				}
				
				// execution is failed as no services are free to accept the conversion request.
				if(!executed) {
					// When there are no free services available then we are 
					// going to wait until we are notified that a service is freed
					synchronized (lock) {
						// A notify on the lock, an interrupt or the end of one second wakes this, so
						// a service freed just before the wait is not missed. An interrupt is logged
						// and the same task is retried.
						lock.wait(1000);
					}
				}
			}catch(InterruptedException ex) {
				PdfLogger.log(Level.SEVERE, "Failed in the Execution of service");
				PdfLogger.log(Level.SEVERE, ex.getMessage());
				continue;
			}
		}
		// Shutdown sets the stopped flag and interrupts a worker blocked in take(), so it ends
		// here. Tasks never started get HTTP 410 Gone.
		List<Runnable> tasks = executor.shutdownNow();
		for (int i = 0; i < tasks.size(); i++) {
			WaitingQueue.ConversionTask t = (WaitingQueue.ConversionTask) tasks.get(i);
			try {
				t.getResponse().sendError(HttpServletResponse.SC_GONE);
			} catch (IOException e) {
			}
		}	
	}
}
