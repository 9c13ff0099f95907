package cn.drasalio.android.codec;

/**
 * Common interface of the encoders: turns one object into its encoded form.
 */
public interface Encoder {

    /**
     * @param source the object to encode
     * @return the encoded object
     * @throws EncoderException when the object can't be encoded
     */
    Object encode(Object source) throws EncoderException;
}
