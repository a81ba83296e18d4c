/*
 * Loops the driver's send path back into its receive path. The TelegramSender writes through a
 * DLEAppendStream into a TelegramReceiver's assembler, which parses each frame and calls
 * telegramReceived here. As a result, tests see exactly what went out, after framing with the CRC
 * checksum, as Telegram objects.
 */
package hr.taltalix.orderman.framework;

import static org.junit.Assert.assertNotNull;

import hr.taltalix.orderman.driver.CrcChecksumCalculator;
import hr.taltalix.orderman.driver.DLEAppendStream;
import hr.taltalix.orderman.driver.OmanInstruction;
import hr.taltalix.orderman.driver.ReceivedTelegramsQueueClient;
import hr.taltalix.orderman.driver.Telegram;
import hr.taltalix.orderman.driver.TelegramReceiver;
import hr.taltalix.orderman.driver.TelegramSender;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A TelegramSender whose frames the driver's TelegramReceiver reads back into a queue.
 */
class SentTelegrams extends ReceivedTelegramsQueueClient {

    final BlockingQueue<Telegram> telegrams = new LinkedBlockingQueue<Telegram>();
    final TelegramSender sender = new TelegramSender();

    SentTelegrams() {
        TelegramReceiver receiver = new TelegramReceiver();
        receiver.setReceiverClient(this);
        sender.setOutputStream(new DLEAppendStream(receiver.getAssembler()));
        sender.setChecksumCalculator(new CrcChecksumCalculator());
    }

    @Override
    public void telegramReceived(Telegram telegram) {
        // Overrides the queue client's handling, so parsed frames land only in this test queue.
        telegrams.add(telegram);
    }

    Telegram next() throws InterruptedException {
        Telegram telegram = telegrams.poll(5, TimeUnit.SECONDS);
        assertNotNull("nothing sent", telegram);
        return telegram;
    }

    /**
     * Builds a telegram as if from the given serial, with no telegram number set; tests use it to
     * fake input, not to send through the loop.
     */
    static Telegram incoming(int serial, OmanInstruction instruction, int... data) {
        Telegram telegram = new Telegram();
        telegram.setSerialNumber(serial);
        telegram.setInstruction(instruction);
        telegram.setInstructionData(data);
        return telegram;
    }
}
