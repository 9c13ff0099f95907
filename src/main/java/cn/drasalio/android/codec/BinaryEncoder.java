package cn.drasalio.android.codec;

/**
 * Byte-array form of Encoder: takes and returns raw byte arrays.
 */
public interface BinaryEncoder extends Encoder {

    /**
     * <p>Encodes the specified object.</p>
     *
     * @param pArray Object to encode
     * @return The encoded Object
     * @throws EncoderException a encoder exception
     */
    byte[] encode(byte[] pArray) throws EncoderException;

}
