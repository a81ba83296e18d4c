/*
 * Writes one info line per telegram with the prefix, serial, instruction code, data and telegram
 * number. The numbers print in decimal, and null data prints as null.
 */
package hr.taltalix.orderman.framework;

import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OmanLogger {

    private static final Log LOG = LogFactory.getLog(OmanLogger.class);

    public static void logData(String prefix, int serial, int instruction, int[] data, int telegramNumber) {
        LOG.info(prefix + " serial: " + serial + ", instruction: " + instruction + ", data: "
                + Arrays.toString(data) + ", telegram number: " + telegramNumber);
    }
}
