package cn.drasalio.android.codec;

/**
 * Thrown by an {@link Encoder} that can't encode what it was given.
 */
public class EncoderException extends Exception {

    private static final long serialVersionUID = 1L;

    public EncoderException(String message) {
        super(message);
    }
}
