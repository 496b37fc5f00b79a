package beldetia.marvin.util;

/**
 * A module that the editor drives by string messages.
 */
public interface CallbackIface {

    Object callback(String message, Object args);
}
