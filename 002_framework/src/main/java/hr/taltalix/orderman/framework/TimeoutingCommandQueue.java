/*
 * Turns each command into a numbered Telegram, queues it, and lets one background thread send the
 * queue head through the shared sender. The thread then polls every 100 ms until the response
 * listener or the timeout counter adds a result to responses. A true result removes the head and
 * moves on; a false one, from a NAK, leaves the head in place so the loop sends it again.
 * senderLatch wakes the thread when the queue was empty; actualSend and the listener both count it
 * down. setReceiver must be called before responses can arrive, and dispose blocks new commands,
 * waits until the queue is empty, then stops the thread.
 */
package hr.taltalix.orderman.framework;

import hr.taltalix.orderman.driver.OmanInstruction;
import hr.taltalix.orderman.driver.Telegram;
import hr.taltalix.orderman.driver.TelegramListener;
import hr.taltalix.orderman.driver.TelegramReceiverClient;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Sends queued commands to the base station one at a time and waits for the
 * response. A command answered with NAK is sent again; when no response comes
 * in time, expirable commands are treated as confirmed and dropped.
 */
public class TimeoutingCommandQueue extends AbstractCommandQueue {
    private static final Log LOG = LogFactory.getLog(TimeoutingCommandQueue.class);
    /**
     * The head is the telegram being sent or waiting for a response; it is removed only after a
     * true result.
     */
    private final Queue<Telegram> queue;
    /**
     * Results for the head telegram: true to remove it, false to send it again; each result is
     * consumed once.
     */
    private final Queue<Boolean> responses;
    /**
     * Replaced by the sending thread after each wait, so it is volatile for the other threads that
     * count it down.
     */
    private volatile CountDownLatch senderLatch;
    /**
     * Starts at -1 so the first telegram gets number 0.
     */
    private int telNr = -1;
    private volatile boolean running;
    private TelegramListener responseListener;
    /**
     * Cleared by dispose; after that actualSend rejects every call.
     */
    private boolean sendAllowed = true;
    private TimeoutCounter timeoutCounter;
    /**
     * Counted in polling ticks of about 100 ms each, so a value of 30 waits roughly three seconds.
     */
    private int timeout;

    /**
     * The sending thread starts right away and sleeps on the latch until the first command is
     * offered.
     */
    public TimeoutingCommandQueue(int timeout) {
        this.timeout = timeout;
        senderLatch = new CountDownLatch(1);
        queue = new ConcurrentLinkedQueue<Telegram>();
        responses = new ConcurrentLinkedQueue<Boolean>();
        timeoutCounter = new TimeoutCounter(responses, senderLatch);

        startSendingThread();
    }

    @Override
    public void setReceiver(TelegramReceiverClient receiver) {
        super.setReceiver(receiver);
        // The response listener is added only here, so without a receiver no ACK or NAK is ever
        // recorded.
        this.receiver.addTelegramListener(getResponseListener());
    }

    /**
     * A non-expirable telegram is never dropped on timeout; it waits until a real response
     * arrives.
     */
    public void sendNonTimeouting(int serialNumber, OmanInstruction instruction, int[] data)
            throws IllegalArgumentException {
        actualSend(serialNumber, instruction, data, false);
    }

    public void send(int serialNumber, OmanInstruction instruction, int[] data)
            throws IllegalArgumentException {
        actualSend(serialNumber, instruction, data, true);
    }

    public void actualSend(int serialNumber, OmanInstruction instruction, int[] data, boolean expirable)
            throws IllegalArgumentException {
        // Rejects null data and more than 200 ints before anything is queued or numbered.
        if (data == null || data.length > 200) {
            throw new IllegalArgumentException("Data overflow");
        }

        if (!sendAllowed) {
            throw new IllegalArgumentException("Queue disposing!");
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug("Offering data to device: " + serialNumber);
        }
        Telegram telegram = new Telegram();
        telegram.setSerialNumber(serialNumber);
        telegram.setInstruction(instruction);
        telegram.setInstructionData(data);
        // Numbers are taken in offer order and match responses to the head telegram.
        telegram.setTelegramNumber(getTelNr());
        telegram.setExpirable(expirable);
        if (LOG.isDebugEnabled()) {
            LOG.debug("Data offered: " + telegram.toString());
        }
        if (!queue.offer(telegram)) {
            throw new RuntimeException("OFFER FAILED!: " + telegram.toString());
        } else {
            // Wakes the sending thread if it is waiting on an empty queue.
            senderLatch.countDown();
        }
    }

    private int getTelNr() {
        // Numbers cycle 0 to 250 (0xFA): after 250, telNr is reset to -1 and incremented to 0.
        if (telNr == 0xFA) {
            telNr = -1;
        }
        telNr++;
        return telNr;
    }

    public int commandsPending() {
        return queue.size();
    }

    public void dispose() {
        disableSend();
        postDisposeRequest();
    }

    private void disableSend() {
        sendAllowed = false;
    }

    /**
     * Runs on its own thread so dispose returns at once; it polls every 500 ms until every queued
     * telegram has been confirmed. Only then does it stop the loop, wake the sender thread so it
     * can exit, and detach from the receiver.
     */
    private void postDisposeRequest() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                while (!queue.isEmpty()) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException ex) {
                        throw new RuntimeException(ex);
                    }
                }
                queue.clear();
                responses.clear();
                running = false;
                senderLatch.countDown();
                receiver.removeTelegramListener(getResponseListener());
                sender = null;
                receiver = null;
            }
        }).start();
    }

    private void startSendingThread() {
        running = true;
        Thread sendingThread = new Thread(new Runnable() {

            @Override
            public void run() {
                while (running) {
                    if (!queue.isEmpty()) {
                        // The wait limit grows with the backlog: with timeout 20 and 25 queued
                        // telegrams, it waits 25 ticks.
                        timeoutCounter.initSetupCount(queue.size());
                        // element reads the head without removing it, so a NAK or missing response
                        // leaves it queued.
                        Telegram first = queue.element();
                        sendToBaseStation(first);
                        waitForResponse(first);
                        decideWhatToDoAccordingToResponse();
                    } else {
                        waitUntilQueueFilled();
                    }
                }
            }

            private void waitUntilQueueFilled() {
                try {
                    // The next latch is made before the queue is checked again, so a telegram
                    // queued after the check counts it down.
                    while (running && queue.isEmpty()) {
                        if (LOG.isDebugEnabled()) {
                            LOG.debug("Waiting for queue");
                        }
                        senderLatch.await();
                        senderLatch = new CountDownLatch(1);
                    }
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }

            private void waitForResponse(Telegram first) {
                // Each pass advances the timeout counter by one tick before sleeping, so the
                // timeout is measured in loop passes, not in wall-clock time.
                while (responses.isEmpty()) {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Waiting for response " + timeoutCounter.getWaitedFor());
                    }

                    timeoutCounter.update(first);

                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        if (LOG.isErrorEnabled()) {
                            LOG.error(e.getMessage(), e);
                        }
                    }
                }
            }

            private void decideWhatToDoAccordingToResponse() {
                // A false result removes only the response, so the next loop pass sends the same
                // head telegram again.
                if (responses.remove()) {
                    //We received positive reply from base station
                    queue.remove();
                    timeoutCounter.reset();
                }
            }

            private void sendToBaseStation(Telegram telegram) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Locking sender for telegram:" + telegram);
                }
                // The shared sender is locked while it is set up and sent, so the settings from
                // another thread cannot mix into this telegram.
                sender.lock();
                sender.reset();
                sender.setSerial(telegram.getSerialNumber());
                sender.setInstruction(telegram.getInstruction());
                sender.setInstructionData(telegram.getInstructionData());
                sender.setTelegramNumber(telegram.getTelegramNumber());
                sender.transmit();
                sender.unlock();
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Sender unlocked for telegram:" + telegram);
                }
            }
        });
        sendingThread.setName("CommandQueue");
        if (LOG.isDebugEnabled()) {
            LOG.debug("Starting sending thread: " + sendingThread);
        }
        sendingThread.start();
    }

    private TelegramListener getResponseListener() {
        if (responseListener != null) {
            return responseListener;
        }

        responseListener = new TelegramListener() {

            @Override
            public void telegramReceived(hr.taltalix.orderman.driver.TelegramReceivedEvent evt) {
                // With an empty queue, no response can be matched, so the telegram is ignored.
                Telegram head = queue.peek();
                if (head == null) {
                    return;
                }
                Telegram telegram = evt.getTelegram();
                // Only an ACK or NAK with the head telegram's serial and number is its response.
                if (telegram.getSerialNumber() != head.getSerialNumber()
                        || telegram.getTelegramNumber() != head.getTelegramNumber()) {
                    return;
                }
                OmanInstruction instruction = telegram.getInstruction();
                if (OmanInstruction.ACK_INSTR.equals(instruction)) {
                    responses.add(true);
                    senderLatch.countDown();
                } else if (OmanInstruction.NAK_INSTR.equals(instruction)) {
                    responses.add(false);
                    senderLatch.countDown();
                }
            }
        };

        return responseListener;
    }

    /**
     * Counts polling ticks for the head telegram and, once the limit passes with no response, adds
     * a true result for expirable telegrams.
     */
    private class TimeoutCounter {

        private int waitedFor = 0;
        private int timeToWait = 0;
        /**
         * Set from the queue's timeout when the counter is created, so it is the minimum for
         * timeToWait.
         */
        private int maxWaitTime = timeout;
        private final Queue<Boolean> responses;
        private final CountDownLatch senderLatch;

        private TimeoutCounter(Queue<Boolean> responses, CountDownLatch senderLatch) {
            this.responses = responses;
            this.senderLatch = senderLatch;
        }

        /**
         * Takes the larger of the configured timeout and the number of queued telegrams.
         */
        public void initSetupCount(int queueCount) {
            if (maxWaitTime < queueCount) {
                timeToWait = queueCount;
            } else {
                timeToWait = maxWaitTime;
            }
        }

        public void update(Telegram telegram) {
            waitedFor++;
            // For a non-expirable telegram, no result is added and waitedFor keeps rising, so this
            // branch runs again on every later tick until a real response arrives.
            if (isTimeout() && hasNoResponses()) {
                System.out.println("!!! FORCE ANSWER - true!!!");
                System.out.println("QUEUE SIZE: " + queue.size() + " WAIT FOR: "
                        + timeoutCounter.getTimeToWait() + " Waited for: " + timeoutCounter.getWaitedFor());

                // Logs the telegram that timed out, with its serial, instruction code, data and
                // number.
                OmanLogger.logData("!<--->!", telegram.getSerialNumber(), telegram.getInstruction().hex, telegram.getInstructionData(), telegram.getTelegramNumber());

                if (telegram.isExpirable()) {
                    responses.add(true);
                    senderLatch.countDown();
                    // Resets the tick count so the next telegram starts from zero.
                    reset();
                } else {
                    System.out.println("- Not disposing printer data");

                }

            }
        }

        private boolean hasNoResponses() {
            return responses.isEmpty();
        }

        public boolean isTimeout() {
            return waitedFor >= timeToWait;
        }

        public int getWaitedFor() {
            return waitedFor;
        }

        public int getTimeToWait() {
            return timeToWait;
        }

        /**
         * Clears only the tick count; timeToWait is set again by initSetupCount before the next
         * telegram is sent.
         */
        public void reset() {
            waitedFor = 0;
        }
    }
}
