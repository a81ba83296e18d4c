/*
 * Event for a handheld that powered off. The source is the reporting BaseStation, and the device
 * is the one affected.
 */
package hr.taltalix.orderman.framework;

import java.util.EventObject;

public class OrdermanPowerOffEvent extends EventObject {

    private final OrdermanDevice device;

    public OrdermanPowerOffEvent(BaseStation source, OrdermanDevice device) {
        super(source);
        this.device = device;
    }

    public OrdermanDevice getDevice() {
        return device;
    }
}
