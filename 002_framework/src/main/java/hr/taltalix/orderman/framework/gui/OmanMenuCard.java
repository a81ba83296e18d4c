package hr.taltalix.orderman.framework.gui;

import hr.taltalix.orderman.framework.OrdermanDevice;

/**
 * The menu card of a handheld.
 */
public class OmanMenuCard {

    private OrdermanDevice orderman;

    public void setOrderman(OrdermanDevice orderman) {
        this.orderman = orderman;
    }
}
