/*
 * Shared transfer constants, the progress callback that uploaders and downloaders report through,
 * and the result codes their calls return.
 */
package com.branoro.cloud.trans;

public class DrasalioDef {
	/**
	 * 8 MiB; a byte offset divided by this gives its block index.
	 */
	public static int	BLOCKSIZE	= 8 * 1024 * 1024;
	public static int	CHUNKSIZE_MIN		= 128 * 1024;
	
	public static int	NET_RETRY_TIMES	= 3;
	
	public static int   DOWNLOAD_BUFFER = 64 * 1024;
	
	public interface OnUpDownload
	{	public boolean onTransData(long transBytes, long totalBytes);
		
		public boolean onTransFail(int reason);
	}
	
	public enum DrasalioAPIResult
	{
		OK,
		Error,
		Cancel, //trans cancel
		NetTimeout,
		NeedRequest,
		DataCorrupted,
		SpaceOver,
		WriteNotPermited,
		FileAlreadyExsit,
		FileBeenlocked,
		Exception
	}

}
