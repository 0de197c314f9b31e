/*
 * Runs two CommandThreads through a CommandQueue over a ConnectControl that only records written
 * frames. Host moves the clock to check the resend timing and the handover to the next command.
 */
package com.melvinex.bt;

import static org.junit.Assert.assertEquals;

import com.melvinex.stubs.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The queue's rule that the jobs rest on: a command is resent until answered, three times at most. */
@RunWith(RobolectricTestRunner.class)
public class CommandThreadTest {
	/**
	 * Synchronized because the command threads add to it while the test thread reads it.
	 */
	private final List<byte[]> written = Collections.synchronizedList(new ArrayList<byte[]>());
	private final ConnectControl link = new ConnectControl() {
		@Override
		public void writeData(byte[] command) {
			written.add(command);
		}
	};

	/** Moves the clock once the command has noted its send time. */
	private static void later(long millis) throws InterruptedException {
		// The sleeps let the command thread note its send time before the clock moves, and let it
		// act afterwards.
		Thread.sleep(200);
		Host.idleFor(millis);
		Thread.sleep(200);
	}

	@Test
	public void unansweredCommandIsResentThenGivenUpAndAnAnswerEndsTheNext() throws InterruptedException {
		CommandThread unanswered = new CommandThread(link, new byte[] {0x55, 2, 0x03, 0});
		CommandThread answered = new CommandThread(link, new byte[] {0x55, 2, 0x05, 0});
		CommandQueue queue = new CommandQueue();
		queue.addCommand(unanswered);
		queue.addCommand(answered);
		Host.until("the first send", () -> written.size() == 1);
		// An answer for 0x05 while 0x03 is current is ignored, because RemoveCommand only ends
		// mCurrent.
		queue.RemoveCommand((byte) 0x05);
		// Sends come at clock 0, 600 and 1800 ms; at 3600 ms the command gives up and the next one
		// is written.
		later(599);
		assertEquals(1, written.size());
		later(1);
		Host.until("the second send", () -> written.size() == 2);
		later(1200);
		Host.until("the third send", () -> written.size() == 3);
		later(1800);
		Host.until("the next command", () -> written.size() == 4);
		assertEquals(CommandThread.COMMAND_RESULT_TIMEOUT, unanswered.getResult());
		assertEquals(0x05, written.get(3)[2]);

		// 0x05 is now current, so this answer ends it with no resend, leaving four frames.
		queue.RemoveCommand((byte) 0x05);
		answered.join(5000);
		assertEquals(CommandThread.COMMAND_RESULT_SUCCEEDED, answered.getResult());
		assertEquals(4, written.size());
	}
}
