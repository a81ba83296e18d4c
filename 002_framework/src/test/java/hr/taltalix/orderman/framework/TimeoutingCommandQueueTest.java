/*
 * Checks TimeoutingCommandQueue against the SentTelegrams loopback, feeding replies by hand
 * through the receiver queue. The queue sends one command at a time, moves on at ACK and repeats
 * at NAK. It drops expirable commands left unanswered, and its sending thread stops after dispose
 * once the queue is drained.
 */
package hr.taltalix.orderman.framework;

import static hr.taltalix.orderman.framework.SentTelegrams.incoming;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import hr.taltalix.orderman.driver.OmanInstruction;
import hr.taltalix.orderman.driver.ReceivedTelegramsQueueClient;
import hr.taltalix.orderman.driver.Telegram;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class TimeoutingCommandQueueTest {

    static final int SERIAL = 0x1234;
    static final OmanInstruction SCREEN = OmanInstruction.ASCII_SCREEN_INSTR;

    final SentTelegrams sent = new SentTelegrams();
    final ReceivedTelegramsQueueClient received = new ReceivedTelegramsQueueClient();

    TimeoutingCommandQueue queue(int timeout) {
        TimeoutingCommandQueue queue = new TimeoutingCommandQueue(timeout);
        queue.setSender(sent.sender);
        queue.setReceiver(received);
        return queue;
    }

    @Test
    public void oneAtATimeAckMovesOnNakResends() throws Exception {
        TimeoutingCommandQueue queue = queue(600);
        queue.send(SERIAL, SCREEN, new int[]{1});
        queue.send(SERIAL, SCREEN, new int[]{2});
        assertArrayEquals(new int[]{1}, sent.next().getInstructionData());
        // The second command waits: nothing more is sent within 300 ms until an ACK arrives.
        assertNull(sent.telegrams.poll(300, TimeUnit.MILLISECONDS));

        received.telegramReceived(incoming(SERIAL, OmanInstruction.ACK_INSTR));
        Telegram second = sent.next();
        assertArrayEquals(new int[]{2}, second.getInstructionData());

        Telegram nak = incoming(SERIAL, OmanInstruction.NAK_INSTR);
        // The NAK carries the second telegram's number, and that same telegram is sent again and
        // stays pending.
        nak.setTelegramNumber(second.getTelegramNumber());
        received.telegramReceived(nak);
        assertEquals(second, sent.next());
        assertEquals(1, queue.commandsPending());
    }

    @Test
    public void unansweredExpirableIsDroppedNonTimeoutingStays() throws Exception {
        // With timeout 3, far below the one-second sleep, the expirable command lapses unanswered,
        // which lets the second go out with no ACK. Afterwards only the non-timeouting one is
        // still counted.
        TimeoutingCommandQueue queue = queue(3);
        queue.send(SERIAL, SCREEN, new int[]{1});
        queue.sendNonTimeouting(SERIAL, SCREEN, new int[]{2});
        assertArrayEquals(new int[]{1}, sent.next().getInstructionData());
        assertArrayEquals(new int[]{2}, sent.next().getInstructionData());
        Thread.sleep(1000);
        assertEquals(1, queue.commandsPending());
    }

    @Test
    public void disposeEndsTheSendingThreadOnceDrained() throws Exception {
        // Threads are recorded before the queue exists, so the new CommandQueue thread can be told
        // apart from others of that name.
        Set<Thread> threads = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
        TimeoutingCommandQueue queue = queue(600);
        queue.send(SERIAL, SCREEN, new int[]{1});
        sent.next();
        queue.dispose();
        // The ACK after dispose empties the queue, the point at which its thread is expected to
        // end.
        received.telegramReceived(incoming(SERIAL, OmanInstruction.ACK_INSTR));
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("CommandQueue") && !threads.contains(thread)) {
                thread.join(3000);
                assertFalse("sending thread still runs", thread.isAlive());
            }
        }
    }
}
