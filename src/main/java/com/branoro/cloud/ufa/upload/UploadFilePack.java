/*
 * Carries one upload's state between steps: the parsed file, then the center info from
 * XserverUploadMaster.requestUpload, then the node info set by CenterUploadMaster.requestUplaod.
 */
package com.branoro.cloud.ufa.upload;

import com.branoro.cloud.ufa.upload.model.CenterInfo;
import com.branoro.cloud.ufa.upload.model.NodeInfo;
import com.branoro.cloud.ufa.upload.model.RequestFile;

public class UploadFilePack {
	public RequestFile mFileInfo = null;
	public CenterInfo mCenterInfo = null;
	public NodeInfo   mNodeInfo = null;
	
	public UploadFilePack() {
		
	}
	
	public UploadFilePack(RequestFile file, CenterInfo center) {
		mFileInfo = file;
		mCenterInfo = center;
	}

}
