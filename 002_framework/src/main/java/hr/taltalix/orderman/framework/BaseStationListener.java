/*
 * Told when a handheld device is powered on or off. The device comes in the event.
 */
package hr.taltalix.orderman.framework;

import java.util.EventListener;

public interface BaseStationListener extends EventListener {

    void devicePowerOn(OrdermanPowerOnEvent event);

    void devicePowerOff(OrdermanPowerOffEvent event);
}
