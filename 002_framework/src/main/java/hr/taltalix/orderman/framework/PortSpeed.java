/*
 * Serial line speeds in bits per second, declared slowest first. getFrom depends on that order,
 * because compareTo compares declaration order.
 */
package hr.taltalix.orderman.framework;

import java.util.ArrayList;
import java.util.List;

public enum PortSpeed {

    PS_9600(9600),
    PS_19200(19200),
    PS_38400(38400),
    PS_57600(57600),
    PS_115200(115200);

    private final int speed;

    private PortSpeed(int speed) {
        this.speed = speed;
    }

    public int getSpeed() {
        return speed;
    }

    /**
     * @return the given speed and every faster one, slowest first
     */
    public static List<PortSpeed> getFrom(PortSpeed from) {
        List<PortSpeed> speeds = new ArrayList<PortSpeed>();
        for (PortSpeed speed : values()) {
            // For example, getFrom(PS_38400) returns PS_38400, PS_57600 and PS_115200.
            if (speed.compareTo(from) >= 0) {
                speeds.add(speed);
            }
        }
        return speeds;
    }
}
