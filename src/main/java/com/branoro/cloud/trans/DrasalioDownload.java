/*
 * Contract for a block-based downloader: init supplies the file's block list and a progress
 * callback, then a download call streams the blocks either into an OutputStream from a start
 * offset or into a caller-supplied DownloadTransControl, which receives the bytes and the final
 * state; terminal releases the downloader.
 */
package com.branoro.cloud.trans;

import java.io.IOException;
import java.io.OutputStream;

public interface DrasalioDownload
{
	
	public interface BlockDownloadInfo
	{
		public String getBlockEntity();
		
		public int getBlockIndex();
		
		public long getBlockSize();
		
	}
	
	public interface RequestDownloadInfo
	{
		public int getBlockCount();
		
		public long getFileSize();
		
		public BlockDownloadInfo getBlockInfos(int blockIndex);
		
	    /*
		 *return download status
		 */
		public DrasalioDef.DrasalioAPIResult getResult();
	}
	
	public interface DownloadTransControl
	{
		/**
		 * Final state the downloader records on its control, for example Completed when every
		 * block returned OK.
		 */
		public enum EndState
		{
			Completed,
			Interrupt,
			Transing,
			DataCorrupted	
		}
		
		/*
		 * return next download position of file.
		 */
		public int getStartPos();
		
		/*
		 * Add Data received to transOut(setted by Caller)
		 */
		public int addData(byte[] dataBytes, int bytesLen) throws IOException;
		
		/*
		 * set transCtr end state
		 */
		public void setEndState(EndState state);
	}
	
	public boolean init(RequestDownloadInfo reqDownInfo, DrasalioDef.OnUpDownload onDownload);
	
	public DrasalioDef.DrasalioAPIResult download(OutputStream outStream, int startPos) throws Exception;
	
	public DrasalioDef.DrasalioAPIResult download(DownloadTransControl downloadCtr) throws Exception;
	
	public void terminal();
}
