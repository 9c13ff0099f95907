package com.branoro.cloud.trans.impl;

import cn.drasalio.android.http.SscHttpRequest;
import cn.drasalio.android.http.SscHttpResponse;
import cn.drasalio.android.http.SscHttpTransmitter;

import com.branoro.cloud.client.exception.DrasalioException;
import com.branoro.cloud.trans.DrasalioDef;
import com.branoro.cloud.trans.DrasalioUpload;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.InputStreamEntity;

public class HttpClientUpload implements DrasalioUpload
{
	private SscHttpTransmitter									mTransmitter;
	/**
	 * m_chunkDataBuffer is sized from this at construction, so changing it later does not resize
	 * the buffer.
	 */
	private int                                                 CHUNKSIZE                   = DrasalioDef.CHUNKSIZE_MIN;
	private RequestUploadInfo									m_requestInfo				= null;
	private _UploadProgress                                     m_progress                  = null;
	private _UploadResult                                       m_uploadResult              = null;
	
	private byte[]                                              m_chunkDataBuffer           = new byte[CHUNKSIZE];

	public HttpClientUpload(SscHttpTransmitter mTransMitter)
	{
		super();
		this.mTransmitter = mTransMitter;
		m_progress = new _UploadProgress();
		m_uploadResult = new _UploadResult();
	}

	public boolean init(RequestUploadInfo requestInfo, DrasalioDef.OnUpDownload onUpload)
	{
		boolean ret = true;
		if (null == requestInfo)
		{
			ret = false;
		} else
		{
			m_requestInfo = requestInfo;

			m_progress.init(requestInfo, onUpload);
			
			m_uploadResult.setFileMeta(m_requestInfo.getFileMeta());
		}

		return ret;
	}

	public DrasalioDef.DrasalioAPIResult upload(byte[] uploaddata) throws Exception
	{
		ByteArrayInputStream dataIn = new ByteArrayInputStream(uploaddata);
		return _upload(dataIn);
	}
	
	public DrasalioDef.DrasalioAPIResult upload(InputStream uploaddata) throws Exception
	{
		return _upload(uploaddata);
	}

	public void terminal()
	{
		this.mTransmitter = null;
		m_requestInfo = null;
		m_uploadResult = null;
		m_progress = null;
		m_chunkDataBuffer = null;
	}

	private DrasalioDef.DrasalioAPIResult _upload(InputStream in) throws DrasalioException
	{
		DrasalioDef.DrasalioAPIResult rt = DrasalioDef.DrasalioAPIResult.OK;

		// Blocks are read from the stream in order, so the stream must start at file offset 0.
		int blockCount = m_requestInfo.getBlockCount();
 		for (int blockIdx = 0; blockIdx < blockCount; ++blockIdx)
		{
			// A fresh chunk info per block means the commit meta comes from that block's last
			// chunk response.
			_UploadChunkInfo chunkInfo = new _UploadChunkInfo();

			if(m_requestInfo.getBlockIsExsit(blockIdx))
			{
				// block already on the server: skip its data and reuse its meta
				try
				{
					in.skip(DrasalioDef.BLOCKSIZE);
				} catch (IOException e)
				{
					e.printStackTrace();
				}
				m_uploadResult.addCommitMeta(m_requestInfo.getBlockMeta(blockIdx));
				// Progress counts a full BLOCKSIZE for a skipped block. A false return from
				// TransBytes means cancel.
				if(m_progress.TransBytes(DrasalioDef.BLOCKSIZE)) continue;
				else
				{
					rt = DrasalioDef.DrasalioAPIResult.Cancel;
					break;
				}
			}
			else
			{
				rt = _uploadBlock(in, blockIdx, chunkInfo);
				if (rt != DrasalioDef.DrasalioAPIResult.OK ) break;
				else m_uploadResult.addCommitMeta(chunkInfo.getCommitMeta());
			}
		}
 		
 		return rt;
	}
	
	/**
	 * Reads and sends chunks until BLOCKSIZE bytes are done or the stream runs out. A zero-length
	 * read ends the block.
	 */
	private DrasalioDef.DrasalioAPIResult _uploadBlock(InputStream in, int blockIndex, _UploadChunkInfo chunkInfo) throws DrasalioException
	{
		DrasalioDef.DrasalioAPIResult rt = DrasalioDef.DrasalioAPIResult.OK;

		int curDataPos = 0;
		int curDataLen = 0;
		do
		{
			try
			{
				curDataLen = _readChunkData(in, m_chunkDataBuffer);
			}
			catch(IOException e)
			{
				rt = DrasalioDef.DrasalioAPIResult.Error;
				break;
			}
			if(curDataLen == 0)break;
			
			rt = _uploadChunk(blockIndex, curDataPos, curDataLen, chunkInfo);
			if (DrasalioDef.DrasalioAPIResult.OK != rt)
				break;
			curDataPos += curDataLen;
		} while(curDataPos < DrasalioDef.BLOCKSIZE);
		
		return rt;
	}
	
	/**
	 * Fills the whole buffer unless the stream ends first. It returns the byte count, which is 0
	 * at end of stream.
	 */
	private int _readChunkData(InputStream in, byte[] chunkData) throws IOException
	{
		int pos = 0;
		int readsize = 0;
		while(pos < CHUNKSIZE)
		{
			readsize = in.read(chunkData, pos, CHUNKSIZE - pos);
			if(readsize < 0) break;
			pos += readsize;
		}
		
		return pos;
	}

	/**
	 * upload one chunk of the block using the http transmitter,
	 * retrying on network timeouts
	 *
	 * @throws DrasalioException
	 */
	private DrasalioDef.DrasalioAPIResult _uploadChunk(int blockIndex, int curDataPos, int curDataLen, _UploadChunkInfo chunkInfo) throws DrasalioException
	{
		DrasalioDef.DrasalioAPIResult rt = DrasalioDef.DrasalioAPIResult.OK;

		URI uploadUri  = null;
		try
		{
			// The URI is built once and reused by every retry.
			uploadUri = _genUploadChunkURI(curDataPos, blockIndex);
		} catch (URISyntaxException e1)
		{
			throw new DrasalioException(13,
									"generate upload uri error", e1);
		}
		
		HttpResponse response = null;
		// At most NET_RETRY_TIMES (3) attempts. A timeout is retried, a timeout on the last
		// attempt throws code 4, and any other error throws at once.
		for (int retryTimes = 1; retryTimes <= DrasalioDef.NET_RETRY_TIMES; ++retryTimes)
		{
			rt = DrasalioDef.DrasalioAPIResult.OK;
			// A new request and entity are built for each attempt because the stream-backed entity
			// can be read only once.
			SscHttpRequest httpPost = _genUploadChunkPost(uploadUri, m_chunkDataBuffer, curDataLen);
			
			try
			{
				SscHttpResponse sscResponse = mTransmitter.execute(httpPost, 0);
				response = sscResponse.getResponse();
				
				break;
			} catch (Exception e)
			{
				if (e instanceof ConnectTimeoutException
						|| e instanceof SocketTimeoutException)
				{
					if(retryTimes >= DrasalioDef.NET_RETRY_TIMES)
					{
						throw new DrasalioException(
								4,
								"request url" + httpPost.getUri().toString()
										+ " to upload block ioexception ! ", e);
					}
					else
					{
						rt = DrasalioDef.DrasalioAPIResult.NetTimeout;
					}
				} else
				{
					throw new DrasalioException(
							4,
							"request url" + httpPost.getUri().toString()
									+ " to upload block ioexception ! ", e);
				}
			}
		}
		
		if(!DrasalioDef.DrasalioAPIResult.NetTimeout.equals(rt))
		{
			rt = _parseResponse(response, chunkInfo);
			if(rt == DrasalioDef.DrasalioAPIResult.OK)
			{
				curDataPos += curDataLen;
				if(!m_progress.TransBytes(curDataLen))
					rt = DrasalioDef.DrasalioAPIResult.Cancel;
			}
		}
		
		return rt;
	}

	private URI _genUploadChunkURI(int chunkPos, int blockIdx) throws URISyntaxException
	{
		// Absolute file offset. For example, block 2 with a chunk at 262144 gives 16777216 +
		// 262144 = 17039360. This is int arithmetic, valid only while blockIdx is below 256.
		int pos = DrasalioDef.BLOCKSIZE * blockIdx + chunkPos;
		String param = "&pos="+pos;
		String url = this.m_requestInfo.getUploadUri()
				+ this.m_requestInfo.getUploadParam()
				+ param;
		URI uri = new URI(url);
		
		return uri;
	}
	
	private SscHttpRequest _genUploadChunkPost(URI uri, byte[] transData, int transLength)
	{
		SscHttpRequest post = new SscHttpRequest(SscHttpRequest.HttpMethod.POST, uri.toString());

        // setting post params
        AbstractHttpEntity entity = null;

        // A full buffer is sent as is. A shorter tail, such as 50000 bytes, is wrapped so only
        // transLength bytes go out.
        if(transLength == transData.length)
        	entity = new ByteArrayEntity(transData);
        else{
			ByteArrayInputStream in = new ByteArrayInputStream(transData,0,transLength);
			entity = new InputStreamEntity(in, transLength);
		}
        
        post.setPostEntity(entity);

		HttpUriRequest httpRequest = post.getRequest();
		httpRequest.addHeader("v", "2");
		httpRequest.addHeader("X-Device", "Android");
		return post;
	}
	
	/*
     * reads the whole response body and lets chunkInfo parse the json result
    */
	private DrasalioDef.DrasalioAPIResult _parseResponse(HttpResponse response, _UploadChunkInfo chunkInfo)
			throws DrasalioException
	{
		DrasalioDef.DrasalioAPIResult rt = DrasalioDef.DrasalioAPIResult.OK;
		BufferedReader r = null;
		StringBuffer sb = new StringBuffer();
		try
		{
			// Lines are joined without their line breaks before the JSON is parsed.
			r = new BufferedReader(new InputStreamReader(response
					.getEntity().getContent()));
			String l = "";

			while ((l = r.readLine()) != null)
			{
				sb.append(l);
			}
		} catch (IOException e)
		{
			throw new DrasalioException(
					4,
					"read stream ioexception", e);
		}
		finally
		{
			if (r != null)
			{
				try
				{
					r.close();
				} catch (Exception e)
				{

				}
			}
		}

		rt = chunkInfo.parseInfo(sb.toString());
		
		return rt;
	}
}
