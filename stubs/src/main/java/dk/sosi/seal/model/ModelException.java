/*
 * Stand-in for the Seal library's ModelException (not to be had here).
 */
package dk.sosi.seal.model;

public class ModelException extends RuntimeException {

    public ModelException(String message) {
        super(message);
    }

    public ModelException(String message, Throwable cause) {
        super(message, cause);
    }
}
