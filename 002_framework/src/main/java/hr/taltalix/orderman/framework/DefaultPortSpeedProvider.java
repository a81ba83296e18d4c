package hr.taltalix.orderman.framework;

/**
 * Handed in by the library's caller: the speed BaseStationFactory tries first.
 */
public interface DefaultPortSpeedProvider {

    PortSpeed getDefaultPortSpeed();
}
