/*
 * Reads a whole InputStream into a growing byte buffer and decodes it as UTF-8. Up to six released
 * instances are kept on a static linked list so their buffers can be reused. obtain returns a
 * pooled instance, whatever size was asked, before it allocates a new one.
 */
package com.branoro.cloud.android.utils;

import java.io.InputStream;

public class StringBufferedReader {
	private final byte[] mTemp = new byte[4 * 1024];
	private byte[] mValue;

	private StringBufferedReader(int size) {
		mValue = new byte[idealSize(size)];
	}

	private StringBufferedReader() {
		this(4 * 1024);
	}

	private static int idealSize(int need) {
		// Rounds up to a power of two up to 131072, then to the next of 3·2^(i-2) or 2^i, e.g.
		// 150000 gives 196608 and 200000 gives 262144.
		for (int i = 4; i < 18; i++) {
			if (need <= (1 << i)) {
				need = (1 << i);
				return need;
			}
		}
		for (int i = 18; i < 32; i++) {
			if (need <= (3 << i - 2)) {
				need = (3 << i - 2);
				return need;
			}
			if (need <= (1 << i)) {
				need = (1 << i);
				return need;
			}
		}
		return need;
	}

	private void expand(int grow) {
		int size = mValue.length;
		final byte[] newData = new byte[size + idealSize(grow)];
		System.arraycopy(mValue, 0, newData, 0, size);
		mValue = newData;
	}

	public synchronized String readToString(InputStream in) throws Exception {
		byte[] temp = mTemp;
		byte[] value = mValue;
		int valueSize = value.length;
		int total = 0;
		for (;;) {
			final int length = in.read(temp);
			if (length < 0) {
				break;
			}
			if (total + length > valueSize) {
				// Because total never exceeds valueSize, grow is at least the shortfall, e.g.
				// sizes 4096, 4000 and 200 ask for 296, which rounds to 512.
				expand(valueSize - total + length);
				value = mValue;
				valueSize = value.length;
			}
			System.arraycopy(temp, 0, value, total, length);
			total += length;
		}
		// Only the first total bytes are decoded, so stale bytes from an earlier use are ignored.
		return new String(value, 0, total, "UTF-8");
	}

	private static StringBufferedReader mPool;
	private static Object mPoolSync = new Object();
	private static int mPoolSize = 0;
	private static final int MAX_POOL_SIZE = 6;
	private StringBufferedReader next;

	// Pool Operation

	public static StringBufferedReader obtain() {
		return obtain(4 * 1024);
	}

	public static StringBufferedReader obtain(int size) {
		StringBufferedReader r = null;
		synchronized (mPoolSync) {
			if (mPool != null) {
				r = mPool;
				mPool = r.next;
				r.next = null;
				mPoolSize--;
				return r;
			}
		}
		return new StringBufferedReader(size);
	}

	public void recycle() {
		synchronized (mPoolSync) {
			if (mPoolSize < MAX_POOL_SIZE) {
				next = mPool;
				mPool = this;
				mPoolSize++;
			}
		}
	}

}
