package hr.taltalix.orderman.framework.gui;

import hr.taltalix.orderman.framework.OrdermanDevice;

/**
 * The toolbar of a handheld.
 */
public class OmanToolbar {

    private OrdermanDevice orderman;

    public void setOrderman(OrdermanDevice orderman) {
        this.orderman = orderman;
    }

    /**
     * Lets go of the device.
     */
    public void dispose() {
        orderman = null;
    }
}
