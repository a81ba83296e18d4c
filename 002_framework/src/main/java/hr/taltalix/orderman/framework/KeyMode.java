/*
 * Two key-input modes, TRANSPARENT_KEY_MODE and GET_STRING_MODE, in that ordinal order.
 */
package hr.taltalix.orderman.framework;

public enum KeyMode {

    TRANSPARENT_KEY_MODE,
    GET_STRING_MODE;
}
