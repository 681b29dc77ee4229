/*
 * Keeps one bounded WaitingQueue per conversion type, built on first request with the configured
 * waiting queue size. The registry itself is a lazily created singleton that uses double-checked
 * locking on a volatile field.
 */
package coldfusion.pdf.service;

import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

public class QueueRegistry {
	private static volatile QueueRegistry instance = null;

	private final ConcurrentHashMap<String, WaitingQueue> queues = new ConcurrentHashMap<String, WaitingQueue>();
	
	public static QueueRegistry getInstance() {
		if (instance == null) {
			synchronized(QueueRegistry.class) {
				if (instance == null)
					instance = new QueueRegistry();
			}
		}
		
		return instance;
	}
	
	public WaitingQueue getQueue(String conversionType) {
		conversionType = conversionType.toLowerCase();
		
		// The second check inside the lock stops two threads from both creating a queue for the
		// same type. Keys are lowercased here, so callers of removeQueue must pass the lowercase
		// name.
		if(!queues.containsKey(conversionType)) {
			synchronized(queues) {
				if(!queues.containsKey(conversionType)) {
					WaitingQueue waitingQueue = new WaitingQueue(PdfgConfig.getInstance().getWaitingQueueSize());
					PdfLogger.log(Level.INFO, "Created Waiting Queue of size: "+ PdfgConfig.getInstance().getWaitingQueueSize());
					queues.put(conversionType, waitingQueue);
				}
			}
		}
		
		return queues.get(conversionType);
	}
	
	public void removeQueue(String conversionType) {
		queues.remove(conversionType);
	}
}
