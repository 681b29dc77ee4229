package coldfusion.server;

/**
 * A deserialization that a serialization filter refused.
 */
public class DeserializationException extends Exception {
    public DeserializationException(String message) {
        super(message);
    }
}
