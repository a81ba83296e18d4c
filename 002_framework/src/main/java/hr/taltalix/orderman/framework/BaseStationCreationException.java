/*
 * A checked exception for a base station that could not be created, with or without an underlying
 * cause.
 */
package hr.taltalix.orderman.framework;

public class BaseStationCreationException extends Exception {

    public BaseStationCreationException(String message) {
        super(message);
    }

    public BaseStationCreationException(String message, Throwable cause) {
        super(message, cause);
    }
}
