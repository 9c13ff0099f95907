package cn.drasalio.android.http;

import java.util.zip.DataFormatException;

/**
 * Declares a cloneable decoder contract whose clone returns the interface type; input bytes are
 * passed in through fillData with an offset and count, and output is read into a caller-supplied
 * array by readDecodeData, which may throw DataFormatException.
 */
public interface ISscDecoder extends Cloneable {
    public ISscDecoder clone();

    public void init();

    public int needFill();

    public boolean canEnd();

    public void fillData(byte[] in, int offset, int numToFill);

    public int readDecodeData(byte[] out, int offset, int length)
            throws DataFormatException;

    public void skip(long count);

    public boolean supportRepeat();

    public void end();

}
