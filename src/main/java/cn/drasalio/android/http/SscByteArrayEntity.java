/*
 * Uploads a byte array as an HTTP request body in fixed-size chunks, reporting progress after each
 * chunk to an optional listener that can cancel the upload.
 */
package cn.drasalio.android.http;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;

public class SscByteArrayEntity extends ByteArrayEntity {

    public static final int BUFFER_SIZE = 40 * 1024;

    private long mSize;
    private ISscTransListener mListener;
    private HttpUriRequest mRequest;

    public SscByteArrayEntity(byte[] data, ISscTransListener listener) {
        super(data);

        mListener = listener;
        mSize = data.length;
    }

    public SscByteArrayEntity(byte[] data) {
        this(data, null);
    }

    @Override
    public void writeTo(final OutputStream outstream) throws IOException {
        if (outstream == null) {
            throw new NullPointerException("OutputStream must not be null");
        }

        int perWriteSize = 0;
        int offset = 0;

        long remainSize = mSize;
        while (remainSize > 0) {
            // Chunking example: 102400 bytes are written as 40960, 40960 and 20480, and the
            // listener sees offsets 40960, 81920 and 102400 against a total of 102400.
            if (remainSize < BUFFER_SIZE) {
                perWriteSize = (int) remainSize;
            } else {
                perWriteSize = BUFFER_SIZE;
            }

            outstream.write(this.content, offset, perWriteSize);
            remainSize -= perWriteSize;
            offset += perWriteSize;

            // Listener returning true cancels the upload
            if (mListener != null && mListener.onTransData(offset, mSize)) {
                consumeContent();
                getContent().close();
                // mRequest is only set by setRequest, so setRequest must be called before a
                // listener can cancel.
                mRequest.abort();
                break;
            }
        }

        // Runs after a cancel too, since break only leaves the loop.
        outstream.flush();
    }

    public void setRequest(HttpUriRequest request) {
        mRequest = request;
    }

}
