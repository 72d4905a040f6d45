package unnamed;

/**
 * Thrown for an id that a lookup table has no entry for.
 */
public final class PowerupException extends Exception {

    /**
     * Layer.typeFor throws this with the unknown id in the message.
     */
    public PowerupException(String message) {
        super(message);
    }
}
