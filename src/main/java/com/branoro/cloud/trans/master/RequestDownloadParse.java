/*
 * Turns a download reply into a file size and a list of per-block request bodies.
 * parseRequestDownloadInfo must run before the getters; until then the result is Error, the size
 * is 0 and there are no blocks.
 */
package com.branoro.cloud.trans.master;

import com.alibaba.fastjson.JSONObject;
import com.branoro.cloud.client.DrasalioFilePaserHelper;
import com.branoro.cloud.client.exception.DrasalioException;
import com.branoro.cloud.client.model.SFileInfo;
import com.branoro.cloud.trans.DrasalioDef;
import com.branoro.cloud.trans.DrasalioDownload;

import java.util.ArrayList;
import java.util.List;

/**
 * 请求下载解析实现
 */
public class RequestDownloadParse implements DrasalioDownload.RequestDownloadInfo {

	private DrasalioDef.DrasalioAPIResult					m_Result = DrasalioDef.DrasalioAPIResult.Error;
	private long									m_FileSize = 0;
	private int										m_BlockCount = 0;
	private List<_BlockInfo>						m_blockInfos = new ArrayList<_BlockInfo>();
	
	@Override
	public DrasalioDef.DrasalioAPIResult getResult() {
		return m_Result;
	}

	@Override
	public long getFileSize() {
		return m_FileSize;
	}

	@Override
	public int getBlockCount() {
		return m_BlockCount;
	}
	
	public void parseRequestDownloadInfo(String token, JSONObject json, long gid) throws DrasalioException {
		try {
			String statStr = (String)json.get("stat");
			// Any stat other than OK fails, a missing one included. The throw is caught below and
			// rewrapped with the same code 13.
			if (!"OK".equals(statStr)){
				throw new DrasalioException(13, "request dowanload 'state' is not OK");
			}
			// The result becomes OK before fileInfo is parsed, so a later failure leaves OK set
			// even though an exception is thrown.
			m_Result =  DrasalioDef.DrasalioAPIResult.OK;
			
			JSONObject fileInfoJson = json.getJSONObject("fileInfo"); 
			SFileInfo fileInfo = DrasalioFilePaserHelper.parserFileInfoResult(fileInfoJson);
			fileInfo.gid = gid;
			m_FileSize = fileInfo.size;
			
			// 计算块
			double fileBlocks = m_FileSize /(double)DrasalioDef.BLOCKSIZE;
			// Ceil counts a partial last block: a size of 2.5 × BLOCKSIZE gives 3 blocks, and a
			// size of 0 gives none.
			m_BlockCount = (int)Math.ceil(fileBlocks);
			long tempSize = m_FileSize;
			for (int i=0; i<m_BlockCount; ++i) {
				_BlockInfo block = new _BlockInfo(i);
				long blockSize = 0;
				// Strict greater-than lets an exact multiple end with a full block. For 2 ×
				// BLOCKSIZE, block 0 takes BLOCKSIZE and leaves BLOCKSIZE, which block 1 takes
				// whole.
				if (tempSize > DrasalioDef.BLOCKSIZE) {
					blockSize = DrasalioDef.BLOCKSIZE;
					tempSize -= blockSize;
				} else {
					blockSize = tempSize;
				}
				block.parseBlockInfo(fileInfo, token, blockSize);
				m_blockInfos.add(block);
			}
		} catch (Exception e) {
			throw new DrasalioException(13, "parse download  json error ,maybe reponse msg is wrong", e);
		}
		
	}

	@Override
	public DrasalioDownload.BlockDownloadInfo getBlockInfos(int blockIdx) {
		// blockIdx must be below getBlockCount, or the list throws IndexOutOfBoundsException.
		return m_blockInfos.get(blockIdx);
	}

}
