/*
 * Fetches a file from a storage center in parts. requestDownlaod asks the center for the part list
 * of the object named in a DownloadFilePack and stores each part's id, CRC, node address and size
 * in the pack's DownloadFile. downloadPart then streams the parts into a local file, writing each
 * one at the sum of the sizes of the parts before it. Each part is checked against its CRC32 and
 * fetched again on a mismatch until a shared failure count reaches the retry limit, and the
 * listener receives progress and can cancel.
 */
package com.branoro.cloud.ufa.download.master;

import cn.drasalio.android.log.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.branoro.cloud.client.XServerRet;
import com.branoro.cloud.client.exception.DrasalioException;
import com.branoro.cloud.trans.DrasalioDef;
import com.branoro.cloud.trans.DrasalioDef.OnUpDownload;
import com.branoro.cloud.trans.DrasalioDef.DrasalioAPIResult;
import com.branoro.cloud.ufa.DrasalioLilacPost;
import com.branoro.cloud.ufa.download.DownloadFilePack;
import com.branoro.cloud.ufa.download.model.DownloadFile;
import com.branoro.cloud.ufa.download.model.DownloadFilePart;
import com.branoro.cloud.ufa.upload.model.CenterInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.zip.CRC32;

public class CenterDownloadMaster {
	
	private static final String LOG_TAG = CenterDownloadMaster.class.getSimpleName();

	/**
	 * 请求下载文件的分片信息
	 */
	public static DrasalioAPIResult requestDownlaod(DrasalioLilacPost mScLilacPost, DownloadFilePack mDownloadFilePack)throws DrasalioException {
		DrasalioAPIResult result = DrasalioAPIResult.Error;
		// The pack must already carry a CenterInfo, which XserverDownloadMaster.requestDownload
		// sets only on an OK reply.
		CenterInfo mCenterInfo = mDownloadFilePack.getmCenterInfo();
		DownloadFile mFileInfo = mDownloadFilePack.getmFileInfo();
		String url = String.format("%s/requestDownload?auth=%s&bucket=%s&key=%s",
				mCenterInfo.centerAddr, 
				mCenterInfo.centerAuth, 
				mCenterInfo.centerBucket,
				mCenterInfo.objKey);
		// 日志中不输出 auth
		Log.i(LOG_TAG, "url === " + mCenterInfo.centerAddr + "/requestDownload");
		// The request body is empty because every parameter is in the URL.
		XServerRet ret = mScLilacPost.requestServer(url, "".getBytes(), null);
		Log.i(LOG_TAG, "ret === " + ret.json);
		if(ret.stat.equals("OK")){
			// Parts are appended in the server's order, and downloadData relies on that order when
			// it sums sizes into file offsets; only the first node listed for each part is used.
			JSONArray parts = ret.json.getJSONArray("parts");
			for (int i = 0; i < parts.size(); i++) {
				JSONObject part = parts.getJSONObject(i);
				DownloadFilePart mDownloadFilePart = new DownloadFilePart();
				mDownloadFilePart.setDownloadid(part.getString("downloadId"));
				mDownloadFilePart.setCrc(part.getLongValue("crc"));
				mDownloadFilePart.setNodeAddr(part.getJSONArray("nodes").getJSONObject(0).getString("addr"));
				mDownloadFilePart.setSize(part.getLongValue("size"));
				mFileInfo.addFilePart(mDownloadFilePart);
			}
			result = DrasalioAPIResult.OK;
		}else{
			// Any non-OK stat maps to NeedRequest rather than to an exception.
			result = DrasalioAPIResult.NeedRequest;
		}
		return result;
	}

	
	/**
	 * 下载文件
	 * @param file : 下载到的本地文件
	 * @param listener : 下载进度回调
	 */
	public static DrasalioAPIResult downloadPart(DrasalioLilacPost mScLilacPost,
			DownloadFilePack mDownloadFilePack, File file,
			OnUpDownload listener)throws DrasalioException {
		DrasalioAPIResult result = DrasalioAPIResult.OK;
		DownloadFile fileInfo = mDownloadFilePack.getmFileInfo();
		// With no DownloadFile in the pack nothing is downloaded, and NeedRequest is returned.
		if (fileInfo != null) {
			result = CenterDownloadMaster.downloadData(mScLilacPost, fileInfo, file, listener);
		} else {
			result = DrasalioAPIResult.NeedRequest;
		}
		return result;
	}
	

	/**
	 * 下载数据
	 */
	private static DrasalioAPIResult downloadData(DrasalioLilacPost mScLilacPost,
			DownloadFile fileInfo, File file,
			OnUpDownload listener) {
		DrasalioAPIResult transResult = DrasalioAPIResult.OK;
		// The local file's current length is the resume point; getIndexOfContinue turns it into
		// the index of the first part to fetch, and earlier parts are skipped.
		long loaded = file.length();
		Log.i(LOG_TAG, "=== download size === " + fileInfo.getSize());
		Log.i(LOG_TAG, "=== download loaded === " + loaded);

		fileInfo.setLoaded(loaded);
		HttpURLConnection httpUrlConnection = null;
		InputStream is = null;
		RandomAccessFile bfos = null;
		byte[] buff = new byte[4096];
		int read;

		int indexOfContinue = fileInfo.getIndexOfContinue(loaded);
		Log.i(LOG_TAG, "=== download indexOfContinue === " + indexOfContinue);
		List<DownloadFilePart> fileParts = fileInfo.getFileParts();
		// Byte position where the current part starts in the local file. It grows by the size of
		// every part, skipped ones included, so with sizes 100, 100 and 50 and a continue index of
		// 1, parts are written at 100 and 200.
		long offSet  = 0;
		try {
			// Counts CRC failures across all parts together, not per part.
			int failedCount = 0;
			int mIndex = 0;
			// Opened in rw mode so bytes already on disk are kept.
			bfos = new RandomAccessFile(file, "rw");
			long translateSize = 0;
			while (mIndex < fileParts.size()) {
				DownloadFilePart part = fileParts.get(mIndex);
				if(mIndex >= indexOfContinue){
					boolean running = true;
					URL url = new URL(part.getDownLoadUrl());
					Log.i(LOG_TAG, "=== download part.getDownLoadUr === " + part.getDownLoadUrl());
					httpUrlConnection = (HttpURLConnection) url.openConnection();
					is = httpUrlConnection.getInputStream();
					bfos.seek(offSet);
					CRC32 crc = new CRC32();
					// Progress total before this part, restored if the part has to be fetched
					// again.
					long partStartSize = translateSize;
					while ((read = is.read(buff)) != -1) {
						bfos.write(buff, 0, read);
						crc.update(buff, 0, read);
						translateSize += read;
						// The listener gets the bytes transferred so far and the full file size; a
						// false return ends the read loop with Cancel.
						running = listener.onTransData(translateSize,
								fileInfo.getSize());
						if (!running) {
							transResult = DrasalioAPIResult.Cancel;
							break;
						}
					}
					long crcValue = crc.getValue();
					Log.i(LOG_TAG, "=== download crc === " + crcValue);
					if (crcValue == part.getCrc()) {
						Log.i(LOG_TAG, "=== download crc OK=== ");
					} else {
						Log.i(LOG_TAG, "=== download crc NO=== ");
						failedCount++;
						if (failedCount < DrasalioDef.NET_RETRY_TIMES) {
							// Stepping the index and offset back by one part cancels the
							// increments at the bottom of the loop, so the same part is fetched
							// again at the same offset; index 0 becomes -1 and then 0 again.
							if(mIndex>0){
								mIndex--;
							}else{
								mIndex = -1;
							}
							Log.i(LOG_TAG, "=== download i === " + mIndex);
							offSet -= part.getSize();
							Log.i(LOG_TAG, "=== download offset=== "  +offSet);
							// Progress is rewound to where the part began and reported, so the
							// listener's count drops back.
							translateSize = partStartSize;
							Log.i(LOG_TAG, "=== download transed=== " + translateSize);
							listener.onTransData(
									translateSize,
									fileInfo.getSize());
						} else {
							// When the failure count reaches NET_RETRY_TIMES, the whole download
							// stops with DataCorrupted.
							transResult = DrasalioAPIResult.DataCorrupted;
							running = false;
						}
					}
					is.close();
					httpUrlConnection.disconnect();
					// Cancel or DataCorrupted stops the outer loop after this part's stream and
					// connection are closed.
					if (!running) {
						break;
					}
				}
				offSet += part.getSize();
				Log.i(LOG_TAG, "=== download offset === " + offSet);
				mIndex++;
			}
			bfos.close();
		} catch (IOException ioe) {
			Log.i(LOG_TAG, "=== download IOException === " + ioe);
			transResult = DrasalioAPIResult.Exception;
			ioe.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (bfos != null) {
				try {
					bfos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (httpUrlConnection != null) {
				httpUrlConnection.disconnect();
			}
		}
		Log.i(LOG_TAG, "=== download transResult === " + transResult.name());
		return transResult;
	}
}
