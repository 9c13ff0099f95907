/*
 * Downloads a file over HTTP one block at a time. init stores the block list and hands the
 * callback to a progress tracker. Each download call walks the blocks from the one holding the
 * start offset, POSTing each block's entity to the file-read endpoint and pushing the response
 * bytes through one reused buffer into the transfer control and the tracker. The first block that
 * does not return OK stops the walk, and the control is marked Completed or Interrupt to match.
 * init must come before download.
 */
package com.branoro.cloud.trans.impl;

import cn.drasalio.android.http.SscHttpRequest;
import cn.drasalio.android.http.SscHttpResponse;
import cn.drasalio.android.http.SscHttpTransmitter;

import com.branoro.cloud.client.DrasalioLilacAPI;
import com.branoro.cloud.client.exception.DrasalioException;
import com.branoro.cloud.trans.DrasalioDef;
import com.branoro.cloud.trans.DrasalioDownload;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;

public class HttpClientDownload implements DrasalioDownload
{
	private SscHttpTransmitter							mTransmitter				= null;
	private RequestDownloadInfo				m_downloadInfo		= null;

	private _DownloadProgress				m_downProgress		= null;
	
	/**
	 * Allocated once and reused for every read, so concurrent downloads on one instance would
	 * share it.
	 */
	private byte[] 							m_dataBuffer		= null;
	
	private final  String PATH_FSS = "/fs/api";
	private final  String URI_FILE_READ = PATH_FSS + "/read";

	public HttpClientDownload(SscHttpTransmitter transmitter)
	{
		super();
		mTransmitter = transmitter;
		m_downProgress = new _DownloadProgress();
		m_dataBuffer = new byte[DrasalioDef.DOWNLOAD_BUFFER];
	}

	public boolean init(RequestDownloadInfo reqDownInfo, DrasalioDef.OnUpDownload onDownload)
	{
		m_downProgress.init(reqDownInfo, onDownload);
		m_downloadInfo = reqDownInfo;
		
		return true;
	}

	//for download file to local 
	public DrasalioDef.DrasalioAPIResult download(OutputStream outStream, int startPos) throws Exception
	{
		// A negative offset is treated as the start of the file.
		if (startPos < 0) startPos = 0;
		ScDownloadTransControl transFile = new ScDownloadTransControl();
		transFile.init(outStream);
		transFile.setStartPos(startPos);
		return download(transFile);
	}
	
	public DrasalioDef.DrasalioAPIResult download(DownloadTransControl downloadCtr) throws DrasalioException
	{
		m_downProgress.startTrans(downloadCtr);
		
		// Starts at the block containing the offset, e.g. 20971520 / 8388608 = block 2; with zero
		// blocks the loop never runs and Error is returned.
		int blockIdx   = downloadCtr.getStartPos() / DrasalioDef.BLOCKSIZE;
		DrasalioDef.DrasalioAPIResult rt = DrasalioDef.DrasalioAPIResult.Error;
		for (; blockIdx < m_downloadInfo.getBlockCount(); ++blockIdx)
		{
			BlockDownloadInfo blockInfo = m_downloadInfo.getBlockInfos(blockIdx); 
			rt = _downloadBlock(downloadCtr, blockInfo);
			if (rt != DrasalioDef.DrasalioAPIResult.OK) break;
		}
		
		if(rt == DrasalioDef.DrasalioAPIResult.OK)downloadCtr.setEndState(DownloadTransControl.EndState.Completed);
		else  downloadCtr.setEndState(DownloadTransControl.EndState.Interrupt);
			
		return rt;
	}

	/**
	 * After this the instance cannot be used again, because init does not recreate the tracker or
	 * the buffer.
	 */
	public void terminal()
	{
		mTransmitter = null;
		m_downloadInfo = null;
		m_downProgress = null;
		m_dataBuffer = null;
	}

	private DrasalioDef.DrasalioAPIResult _downloadBlock(DownloadTransControl downloadCtr, BlockDownloadInfo blockInfo) 
												throws DrasalioException
	{
		DrasalioDef.DrasalioAPIResult rt     = DrasalioDef.DrasalioAPIResult.Error;
		InputStream in = null;
		try
		{
			String uri = DrasalioLilacAPI.getUriHost() + URI_FILE_READ;
			SscHttpRequest httpPost = new SscHttpRequest(SscHttpRequest.HttpMethod.POST, uri);
			StringEntity se = new StringEntity(blockInfo.getBlockEntity(), "UTF-8");
			httpPost.setPostEntity(se);
			
			HttpUriRequest httpRequest = httpPost.getRequest();
			httpRequest.addHeader("v", "2");
			httpRequest.addHeader("X-Device", "Android");
			
			SscHttpResponse sscResponse =  mTransmitter.execute(httpPost, 0);
			HttpResponse response = sscResponse.getResponse();
			
			in = response.getEntity().getContent();
			int len = 0;
			// Reads until the stream reports end (-1); each chunk goes to the control first, then
			// to the tracker, whose cancel flag is checked after every chunk.
			while((len = in.read(m_dataBuffer, 0, DrasalioDef.DOWNLOAD_BUFFER)) >= 0)
			{
				downloadCtr.addData(m_dataBuffer, len);
				m_downProgress.TransBytes(len);
				if(m_downProgress.getIsCanceled())
				{
					rt = DrasalioDef.DrasalioAPIResult.Cancel;
					break;
				}
			}
			
			// Leaves Cancel in place when the loop stopped on cancellation.
			if(!m_downProgress.getIsCanceled())
			rt = DrasalioDef.DrasalioAPIResult.OK;

			return rt;
		} catch (FileNotFoundException e)
		{
			// Caught before IOException because it is a subclass of it; Java rejects the reverse
			// order.
			throw new DrasalioException(8, " download local file not found!", e);
		}catch (IOException e)
		{
			// Timeouts are returned as NetTimeout rather than thrown; other I/O errors become
			// exception code 4.
			if (e instanceof ConnectTimeoutException
					|| e instanceof SocketTimeoutException)
			{
				rt = DrasalioDef.DrasalioAPIResult.NetTimeout;
			} else
			{
				throw new DrasalioException(4, "download block ioexception", e);
			}

		} 
		catch(Exception e)
		{
			throw new DrasalioException(13, "download block exception", e);
		}
		finally
		{
			// Closes the response stream on every exit path; a failure to close is ignored so it
			// cannot replace the result or the exception.
			if (in != null)
			{
				try
				{
					in.close();
				} catch (IOException e)
				{
				}
			}
		}
		return rt;
	}
}
