/*
 * Exercises WaitingQueue with one slot: with no worker running, a second enqueue is refused and
 * the queued task ends as failed through the timeout check, leaving the queue empty; with a
 * WaitingQueueWorker thread running, a task of type OTHER ends with error 500 and a message that
 * names that type.
 */
package coldfusion.pdf.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;

import org.junit.jupiter.api.Test;

class WaitingQueueTest {

	@Test
	void fullQueueRejectsAndQueuedTaskTimesOut() {
		PdfgConfig config = PdfgConfig.getInstance();
		long saved = config.getConversionTimeout();
		// the checker re-reads this timeout and sleeps as long between passes
		config.setConversionTimeout(1);
		try {
			WaitingQueue queue = new WaitingQueue(1);
			WaitingQueue.ConversionTask task = queue.enqueue("<first/>", null, 100, "WEBKIT", null);
			assertThrows(IllegalStateException.class, () -> queue.enqueue("<second/>", null, 100, "WEBKIT", null));
			// No worker is started in this test, so only the timeout check can finish the task;
			// the one-second timeout set above keeps this well inside the ten-second bound.
			assertTimeoutPreemptively(Duration.ofSeconds(10), task::awaitDone);
			assertFalse(task.isSucceeded());
			assertEquals(500, task.getErrorCode());
			assertEquals("QUEUE_WAITING_TIMEOUT", task.getErrorMessage());
			assertTrue(queue.getTasks().isEmpty());
		} finally {
			// PdfgConfig is one shared instance, so the saved timeout is put back even when an
			// assertion fails; the value read from the getter is divided by 1000 before it goes to
			// the setter.
			config.setConversionTimeout((int) (saved / 1000));
		}
	}

	@Test
	void taskOfATypeWithoutPoolFails() {
		WaitingQueue queue = new WaitingQueue(1);
		WaitingQueueWorker worker = WaitingQueueWorker.create(queue);
		Thread thread = new Thread(worker);
		thread.start();
		try {
			WaitingQueue.ConversionTask task = queue.enqueue("<first/>", null, 60000, "OTHER", null);
			assertTimeoutPreemptively(Duration.ofSeconds(10), task::awaitDone);
			assertEquals(500, task.getErrorCode());
			assertTrue(task.getErrorMessage().contains("OTHER"), task.getErrorMessage());
		} finally {
			worker.setStopped(true);
			thread.interrupt();
		}
	}
}
