/*
 * Parses a JSON upload response. When its stat is "ok", it reads the size from fileInfo and stores
 * the number of blocks that size spans, as a decimal string, as the commit meta. reset clears this
 * state between responses.
 */
package com.branoro.cloud.trans.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.branoro.cloud.client.DrasalioFilePaserHelper;
import com.branoro.cloud.client.exception.DrasalioException;
import com.branoro.cloud.client.model.SFileInfo;
import com.branoro.cloud.trans.DrasalioDef;

class _UploadChunkInfo
{
	private String	m_stateStr = null;
	private String 	m_uploadID = null;
	private String    m_commitMeta = null;

	public String getUploadID()
	{
		return m_uploadID;
	}
	
	public String getCommitMeta()
	{
		return m_commitMeta;
	}
	public _UploadChunkInfo()
	{
	}
	
	public void reset()
	{
		m_stateStr = null;
		m_uploadID = null;
		m_commitMeta = null;
	}

	public DrasalioDef.DrasalioAPIResult parseInfo(String jsonStr) throws DrasalioException
	{
		DrasalioDef.DrasalioAPIResult rt = DrasalioDef.DrasalioAPIResult.OK;
		
		try
		{
			JSONObject jsonInfo = JSON.parseObject(jsonStr);

			m_stateStr = jsonInfo.getString("stat");
			if("ok".equals(m_stateStr))
			{
				JSONObject json = jsonInfo.getJSONObject("fileInfo");
				SFileInfo child = DrasalioFilePaserHelper.parserFileInfoResult(json);
				long size = child.getSize();
				// Double division keeps the fraction so ceil rounds up: 20971520 bytes / 8388608 =
				// 2.5, giving "3"; a size of 0 gives "0".
				double d = (double)size / DrasalioDef.BLOCKSIZE;
				int blockIdex = (int)Math.ceil(d);
				m_commitMeta = "" + blockIdex; 
			}

			// Always OK on return; a stat other than "ok" leaves the commit meta unchanged, and
			// any parsing failure is thrown as code 13 carrying the raw response.
			return rt;
		}
		catch(Exception e)
		{
			throw new DrasalioException(13,
				"parse json error,  maybe response msg is wrong. response msg :" + jsonStr, e);
		}
	}
}
