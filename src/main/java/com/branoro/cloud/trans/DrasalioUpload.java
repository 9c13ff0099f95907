package com.branoro.cloud.trans;

import java.io.InputStream;

public interface DrasalioUpload
{

	public interface RequestUploadInfo
	{
		/**
		 * One commit meta is produced per block, in block order, whether the block is sent or
		 * skipped.
		 */
		public int getBlockCount();

		/**
		 * Sizes are int, so a file must stay under 2 GiB.
		 */
		public int getFileSize();
		
		public void setFileSize(int fileSize);

		public String getUploadUri();
		public void setUploadUri(String uri);
		
		/**
		 * Appended straight after the upload URI and before "&pos=N", so it must leave the query
		 * ready for another parameter.
		 */
		public String getUploadParam();

		public String getFileMeta();

		/*
		 * return whether the block already exists and need not be uploaded
		 */
		public boolean getBlockIsExsit(int blockIdx);
		/**
		 * For a block that already exists, this meta is reused as its commit entry.
		 */
		public String getBlockMeta(int blockIdx);

		public long getFileGid();
		public long getFileFid();
		
		public String getFileToken();
	}
	
	public interface UploadResult
	{

		public int getBlockCount();

		public String getFileMeta();

		public String getBlockCommitMeta(int blockIdx);

		public DrasalioDef.DrasalioAPIResult getResult();

	}

	public boolean init(RequestUploadInfo requestInfo, DrasalioDef.OnUpDownload onUpload);

	/**
	 * Upload data to Drasalio Server
	 *
	 * @param uploadData	data which should upload the server
	 * @return DrasalioAPIResult
	 */
	public DrasalioDef.DrasalioAPIResult upload(byte[] uploadData) throws Exception;
	
	public DrasalioDef.DrasalioAPIResult upload(InputStream uploadData) throws Exception;

	public void terminal();
}
