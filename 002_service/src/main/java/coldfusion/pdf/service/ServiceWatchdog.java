package coldfusion.pdf.service;

import java.util.logging.Level;

/**
 * Monitors service to restart or recycle it. It runs multiple threads to do this. 
 * One is for idle monitoring and another is for crash monitoring 
 *
 */
public final class ServiceWatchdog {
	
	private PdfgService service;
	private CrashMonitor crashMonitor;
	private IdleMonitorThread idleMonitor;
	private String conversionType;
	private volatile boolean stopRequested = false;
	private volatile boolean crashDetected = false;
	
	/**
	 * The threads start here. Only the WEBKIT conversion type, matched ignoring case, gets a crash
	 * monitor; every type gets the idle monitor.
	 */
	public ServiceWatchdog(PdfgService service, int idleTimeout, String conversionType) {
		this.service = service;
		this.idleMonitor = new IdleMonitorThread(idleTimeout);
		this.conversionType = conversionType;
		
		if (conversionType.equalsIgnoreCase("WEBKIT")) {
			this.crashMonitor = new CrashMonitor();
			this.crashMonitor.start();
			this.crashMonitor.setName("CrashMonitorThread");
		}

		this.idleMonitor.start();
		this.idleMonitor.setName("ServiceMonitorThread");
	}
	
	/**
	 * Only raises the flag. The idle monitor sees it within one 100 ms poll, and the crash monitor
	 * then treats a process exit as requested and does not restart.
	 */
	public void stop() {
		stopRequested = true;
	}	
	
	/**
	 * The flag is set before the service is told to terminate, so the crash monitor treats the
	 * coming exit as requested and does not restart it. An interrupted wait is ignored.
	 */
	private void terminateService() {
		stopRequested = true;
		service.sendMessage(ConversionUtils.buildTerminateXml());
		
		try {
			if (conversionType.equalsIgnoreCase("WEBKIT")
					&& service.getProcess().waitFor() != 0)
				PdfLogger.log(Level.WARNING,
						"Failed to shutdown PDFg service at port " + service.getPort());
		} catch(InterruptedException e) {
			
		}		
	}
	
	/**
	 * The capacity check and the adds happen under the pool lock, so a worker cannot push the pool
	 * past its maximum at the same time. A pool already at maximum gets no replacement.
	 */
	private void restartService() {
		try {
			ServicePool pool = ServicePool.getPool(conversionType);
			
			synchronized(pool) {
				if(pool.canCreateService()) {
					PdfgService restarted = pool.createService(conversionType);
					restarted.start();
					if (conversionType.equalsIgnoreCase("WEBKIT"))
						restarted.sendInitXml(ConversionUtils.buildInitXml(service.getConfig()));

					pool.getIdleServices().add(restarted);
					restarted.setState(PdfgService.READY_STATE);
					pool.getServices().add(restarted);
				}				
			}
		} catch (PDFConversionException ex) {
			PdfLogger.log(Level.SEVERE, "Failed to re-initialize PDFg service. Reason: "
					+ ex.getDescription());
			PdfLogger.log(Level.SEVERE, ex.getStackTraceString());

		}
	}
	
	/**
	 * Removal runs under the pool lock, the lock workers hold while polling idle services, so a
	 * worker cannot take this service while it is half removed.
	 */
	private void removeService() {
		ServicePool pool = null;
		try {
			pool = ServicePool.getPool(conversionType);
			synchronized (pool) {
				pool.getServices().remove(service);
				pool.getIdleServices().remove(service);
			}
		} catch (PDFConversionException e) {
			PdfLogger.log(Level.SEVERE, "Failed to remove pdfgservice. Reason: " + e.getDescription());
			PdfLogger.log(Level.SEVERE, e.getStackTraceString());
		}		
	}
	
	/**
	 * Takes the service off the idle list under the pool lock, the lock workers hold while polling
	 * idle services. False when a worker has taken it since it was seen READY.
	 */
	private boolean takeIdleService() {
		try {
			ServicePool pool = ServicePool.getPool(conversionType);
			synchronized (pool) {
				return pool.getIdleServices().remove(service);
			}
		} catch (PDFConversionException e) {
			PdfLogger.log(Level.SEVERE, "Error while fetching service pool");
			return false;
		}
	}
	
	/**
	 * Logs only when the service names a crash log file and PdfLogger resolves a path for it.
	 */
	private void reportCrash() {
		if (service.getCrashLogFile() == null) {
			return;
		}

		String crashLogPath = PdfLogger.getCrashLogPath(service.getCrashLogFile());
		if (crashLogPath == null) {
			return;
		}

		String crashMsg = "\n PDFg Service is crashed.Check the crash log " + crashLogPath
				+ " for more details. \n";

		PdfLogger.log(Level.SEVERE, crashMsg);
	}
	
	/*
	 * Monitors the service for its idle state. 
	 * If the service is idle for more than the configured time and the pool holds more
	 * than its configured number of services, it is shut down. For WebKit services, if the
	 * conversion count has reached the MaxConversionPerService limit
	 * its restarted(recycled) immediately.
	 */
	private class IdleMonitorThread extends Thread {
		private int idleTimeout;
		
		public IdleMonitorThread(int idleTimeout) {
		    this.idleTimeout = idleTimeout;
		}
		
		/**
		 * Polls every 100 ms and exits after one recycle or restart, or when a stop or crash is
		 * flagged.
		 */
		@Override
		public void run() {
			while(!stopRequested && !crashDetected) {
				if(recycleIdleService() || enforceConversionLimit())
					break;
					
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
			}		
		}
	
		private boolean canRecycle() {
			try {
				if(service.getLastUsed() > idleTimeout && service.getState() == PdfgService.READY_STATE
						&& ServicePool.getPool(conversionType).hasExcessServices())
					return true;
			} catch (PDFConversionException e) {
				PdfLogger.log(Level.SEVERE, "Error while fetching service pool");
			}
			return false;
		}
		
		/**
		 * lastUsed works as an idle counter in milliseconds. It grows by 100 per poll while READY
		 * and resets to 0 otherwise. With the default timeout, 6000 idle polls bring it to 600000.
		 */
		private boolean recycleIdleService() {
			if(service.getState() == PdfgService.READY_STATE) {
				int currIdleTime = service.getLastUsed() + 100;
				if(canRecycle() && takeIdleService()) {
					// Taken out of the pool before termination so no worker can pick it up; one
					// that took it after the check keeps it.
					removeService();
					terminateService();
					PdfLogger.log(Level.INFO, "PDFG Service running at port " + service.getPort()+" is recycled due to idletimeout.");
					return true;
				}
				service.setLastUsed(currIdleTime);
			} else {
				service.setLastUsed(0);
			}
			return false;
		}
		
		
		/**
		 * WEBKIT only. It fires once the count exceeds the limit, at 1001 with the default of
		 * 1000, and only while READY and idle. It restarts only if the process exits with 0; an
		 * interrupted wait returns false and polling continues.
		 */
		private boolean enforceConversionLimit() {
			if (conversionType.equalsIgnoreCase("WEBKIT")) {
				int maxConversion = service.getConfig().getMaxConversionsPerService();
				if (service.getConversionCount() > maxConversion
						&& service.getState() == PdfgService.READY_STATE && takeIdleService()) {
					PdfLogger.log(Level.SEVERE, "Service reached max conversion limit running at port:"+ service.getPort());
					PdfLogger.log(Level.SEVERE, "Current Conversion count: " + service.getConversionCount());
					PdfLogger.log(Level.SEVERE, "Max Conversion allowed: " + maxConversion);

					removeService();
					service.resetConversionCount();
					service.sendMessage(ConversionUtils.buildTerminateXml());
					int ret = -1;
					try {
						ret = service.getProcess().waitFor();
					} catch (InterruptedException e) {
						return false;
					}
					if (ret == 0) {
						restartService();
						return true;
					}
				}
			}
			return false;
		}
	}	

	/*
	 * Monitors the service for its crash. If the service is crashed
	 * then we "RESTART" it.
	 */
	private class CrashMonitor extends Thread {
		/**
		 * Blocks until the process exits. An interrupted wait leaves ret at -1, which counts as a
		 * crash unless a stop was requested.
		 */
		@Override
		public void run() {
			Process process = service.getProcess();
			int ret = -1;
			try {
				ret = process.waitFor();
			} catch (InterruptedException e) {
			}

			if (ret != 0 && stopRequested == false) {
				// This flag ends the idle monitor loop.
				crashDetected = true;
				if(service.isTimedOut()) {
					PdfLogger.log(Level.SEVERE, "Service running at port "+service.getPort()+" is timed out during conversion. Service will be restarted.");
				} else {
					PdfLogger.log(Level.SEVERE, "Service is crashed running at port "+service.getPort());
					reportCrash();
				}


				// Set while holding the service's lock, the same lock WaitingQueueWorker holds
				// while handing the service to a task.
				synchronized (service) {
					service.setState(-3);
				}

				// Removing first frees a slot for the capacity check in restartService.
				removeService();

				restartService();
			}
		}
	}
}
