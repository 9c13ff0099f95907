/*
 * Holds what a createFile reply means for an upload: how many blocks the local file splits into,
 * which of them the server already has, and the query string that names the target file.
 * parseRequestUploadInfo fills all of this from the reply, and DrasalioMaster sets the upload URI
 * afterwards. Before parsing, the block count is 0 and every per-block lookup returns false or
 * null.
 */
package com.branoro.cloud.trans.master;

import com.alibaba.fastjson.JSONObject;
import com.branoro.cloud.client.DrasalioFilePaserHelper;
import com.branoro.cloud.client.DrasalioLilacAPI;
import com.branoro.cloud.client.model.SFileInfo;
import com.branoro.cloud.trans.DrasalioDef;
import com.branoro.cloud.trans.DrasalioUpload;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class RequestUploadParse implements DrasalioUpload.RequestUploadInfo {
	
	/**
	 * Has one slot per local block. An existing block holds its own index as a string, and the
	 * others stay null.
	 */
	private String[] m_blockMeta = null;
	private boolean[] m_blockIsExist = null;
	private int m_dataSize = 0;
	private String m_uploadParam;
	private String m_uploaduri;
	private long m_filegid;
	private long m_filefid;
	private String m_filetoken;
	private String m_filemeta;
	@Override
	public String getFileMeta() {
		return m_filemeta;
	}

	@Override
	public void setFileSize(int size) {
		m_dataSize = size;
	}

	@Override
	public int getFileSize() {
		return m_dataSize;
	}

	@Override
	public int getBlockCount() {
		return m_blockMeta == null? 0: m_blockMeta.length;
	}

	@Override
	public boolean getBlockIsExsit(int idx) {
		// Bounds are checked against m_blockMeta, and both arrays are created with the same
		// length.
		if (m_blockMeta != null && idx >= 0 && idx < m_blockMeta.length) {
			return m_blockIsExist[idx];
		}
		return false;
	}

	@Override
	public String getBlockMeta(int idx) {
		if (m_blockMeta != null && idx >= 0 && idx < m_blockMeta.length) {
			return m_blockMeta[idx];
		}
		return null;
	}

	@Override
	public void setUploadUri(String uri) {
		this.m_uploaduri = uri;
	}

	@Override
	public String getUploadUri() {
		return this.m_uploaduri;
	}

	@Override
	public String getUploadParam() {
		return m_uploadParam;
	}

	@Override
	public long getFileGid() {
		return m_filegid;
	}

	@Override
	public long getFileFid() {
		return m_filefid;
	}

	@Override
	public String getFileToken() {
		return m_filetoken;
	}

	public boolean parseRequestUploadInfo(JSONObject json, File file, String token, long gid) {
		SFileInfo fileInfo =  DrasalioFilePaserHelper.parserFileInfoResult(json);
		fileInfo.gid = gid;
		// The block count comes from the local length, while the remote size from the reply only
		// decides which blocks already exist.
		long locFileSize = file.length();
		long remFileSize = fileInfo.getSize();
		
		// 计算块
		double fileBlocks = locFileSize /(double)DrasalioDef.BLOCKSIZE;
		int count = (int)Math.ceil(fileBlocks);
		// The file meta is just the block count as text, for example "3".
		m_filemeta = "" + count;
		
		this.m_blockMeta = new String[count];
		this.m_blockIsExist = new boolean[count];
		
		// Rounds down, so a partly written last remote block is uploaded again. For example, a
		// remote size of 1.2 × BLOCKSIZE marks block 0 only.
		double existBlocks = remFileSize /(double)DrasalioDef.BLOCKSIZE;
		// The count is capped at the local block count, so a remote file larger than the local one
		// cannot index past the arrays.
		int existCount = Math.min((int)Math.floor(existBlocks), count);
		for (int i=0; i<existCount; ++i) {		
			m_blockIsExist[i] = true;
			m_blockMeta[i] = i + "";
		}
		
		setFileSize((int)locFileSize);
		//目标文件的GID
		//目标文件的FID
		//目标文件的token
			
		m_filegid = fileInfo.gid;
		m_filefid = fileInfo.fid;
		m_filetoken = token;
		m_uploadParam = setUploadParam(fileInfo.gid, fileInfo.fid, token);
		return true;
	}
	
	/**
	 * Builds a query string of token, gid and fid; for gid 5 and fid 9 it ends with
	 * "&gid=5&fid=9". Only the token is URL-encoded, and if encoding throws the string stops after
	 * the token key and "=".
	 */
	public String setUploadParam(long gid, long fid, String token) {
		StringBuilder sb = new StringBuilder();
		try {
			sb.append("?");
			sb.append(DrasalioLilacAPI.sTokenKey + "=");
			sb.append(URLEncoder.encode(token, "utf-8"));
			sb.append("&");
			sb.append("gid=");
			sb.append(gid);
			sb.append("&");
			sb.append("fid=");
			sb.append(fid);			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return sb.toString();
	}

}
