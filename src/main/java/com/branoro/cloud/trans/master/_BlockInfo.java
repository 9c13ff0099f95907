/*
 * Describes one download block and builds the JSON body that asks for its byte range. The owner
 * creates it with its index and calls parseBlockInfo once with the block size before the entity is
 * read.
 */
package com.branoro.cloud.trans.master;

import com.alibaba.fastjson.JSON;
import com.branoro.cloud.client.DrasalioLilacAPI;
import com.branoro.cloud.client.model.SFileInfo;
import com.branoro.cloud.trans.DrasalioDef;
import com.branoro.cloud.trans.DrasalioDownload;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

class _BlockInfo implements DrasalioDownload.BlockDownloadInfo {
	
	private int m_blockIndex = -1;
	private long m_blockSize = 0;
	private String m_blockEntity = "";
	public _BlockInfo(int index) {
		this.m_blockIndex = index;
	}
	
	public void parseBlockInfo(SFileInfo fileInfo, String token, long blockSize) {
		try {
			this.m_blockSize = blockSize;
			//组供下载的 消息体
			Map<String, Object> params = new HashMap<String, Object>();	
			// The token is URL-encoded inside the JSON here, while the createFile and close bodies
			// put it in raw.
			params.put(DrasalioLilacAPI.sTokenKey, URLEncoder.encode(token,"utf-8"));
			params.put("gid", fileInfo.gid);
			params.put("fid", fileInfo.fid);
			// The offset is the index times BLOCKSIZE, cast to long first so the product cannot
			// overflow int; block 2 starts at 2 × BLOCKSIZE.
			params.put("pos", (long) m_blockIndex * DrasalioDef.BLOCKSIZE);
			params.put("len", m_blockSize);
			m_blockEntity = JSON.toJSONString(params);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		};
	}
	
	@Override
	public int getBlockIndex() {
		return this.m_blockIndex;
	}
	@Override
	public long getBlockSize() {
		return m_blockSize;
	}
	@Override
	public String getBlockEntity() {
		return m_blockEntity;
	}

}
