package hr.taltalix.orderman.framework;

/**
 * The touch screen of a handheld.
 */
public class DeviceTouchScreen {

    private OrdermanDevice orderman;

    public void setOrderman(OrdermanDevice orderman) {
        this.orderman = orderman;
    }
}
