package cn.drasalio.android.http;

/**
 * Progress callback given the bytes sent so far and the total; SscByteArrayEntity stops uploading
 * when it returns true.
 */
public interface ISscTransListener {

    public boolean onTransData(long currentSize, long totalSize);

}
