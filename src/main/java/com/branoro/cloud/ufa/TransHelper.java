/*
 * Prepares a local file for upload by cutting it into blocks of DrasalioDef.BLOCKSIZE bytes,
 * hashing each block with SHA-1 and encoding the digest as URL-safe Base64. The list of parts is
 * then serialized to JSON, and that JSON is hashed the same way to give the checksum sent with it.
 * Both public parseFile overloads reach one private builder: one passes a parent id with a null
 * path, the other a path with parent -1. Unreadable or missing files yield null rather than an
 * exception.
 */
package com.branoro.cloud.ufa;

import cn.drasalio.android.codec.binary.Base64;
import cn.drasalio.android.codec.digest.DigestUtils;

import com.alibaba.fastjson.JSON;
import com.branoro.cloud.trans.DrasalioDef;
import com.branoro.cloud.ufa.upload.model.RequestFile;
import com.branoro.cloud.ufa.upload.model.RequestPart;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class TransHelper {
    /**
     * Hashes the string's bytes in the platform default charset and returns the digest as URL-safe
     * Base64.
     */
    public static String getPostSha1(String postData) {
        byte[] datas = cn.drasalio.android.codec.digest.DigestUtils.sha1(postData.getBytes());
        String postSha1 = Base64.encodeBase64URLSafeString(datas);
        return postSha1;
    }

    public static String getPostParam(List<RequestPart> parts) {
        String postdata = com.alibaba.fastjson.JSON.toJSONString(RequestPart.getPost(parts));
        return postdata;
    }
    /**
     * @param parent
     *            父目录
     * @param filename
     *            文件名字
     */
    public static RequestFile parseFile(long parent,long gid, File file,
                                        String filename) {
        return parseFile(parent, null,gid, file, filename);
    }

    /**
     * @param abspath
     *            存放的目录
     * @param filename
     *            文件名字
     */
    public static RequestFile parseFile(String abspath,long gid, File file,
                                        String filename) {
        return parseFile(-1, abspath,gid, file, filename);
    }

    /**
     * Returns null when the file is null or missing, or when it cannot be opened or read.
     */
    private static RequestFile parseFile(long parent, String abspath,long gid,
                                         File file, String filename) {
        RequestFile mFileInfo = null;
        // A null or missing file skips all work and returns null.
        if (file != null && file.exists()) {
            mFileInfo = new RequestFile();
            try {
                // The file's length is read again below for filesize, separately from the length
                // used to split it.
                FileInputStream fis = new FileInputStream(file);
                List<RequestPart> partList;
                try {
                    //文件分割数据
                    partList = getRequestPartList(fis,
                            file.length());
                } finally {
                    try {
                        fis.close();
                    } catch (IOException e) {
                    }
                }
                // A null part list means a read failed or the stream ended early, and the whole
                // result is dropped.
                if (partList == null) {
                    return null;
                }
                //分块信息转成 JSON 参数
                String postParam = getPostParam(partList);
                //post 数据到服务器验证用的sha1
                String postSha1 = getPostSha1(postParam);
                mFileInfo.filename = filename;
                mFileInfo.filePath = abspath;
                mFileInfo.fileparent = parent;
                mFileInfo.filegid = gid;
                mFileInfo.filesize = file.length();
                mFileInfo.partList = partList;
                mFileInfo.postParam = postParam;
                mFileInfo.postSha1 = postSha1;

            } catch (FileNotFoundException e) {
                e.printStackTrace();
                mFileInfo = null;
            }
        }
        return mFileInfo;
    }

    /********************
     * 文件分割
     *********************/
    /**
     * 计算每个block的sha1
     *
     * @param in
     * @param fileSize
     */
    public static List<RequestPart> getRequestPartList(InputStream in,
                                                       long fileSize) {
        // Each pass takes a full block while at least BLOCKSIZE bytes remain, else the remainder,
        // so a file of 2.5 blocks gives parts of BLOCKSIZE, BLOCKSIZE and 0.5 BLOCKSIZE at offsets
        // 0, BLOCKSIZE and 2 BLOCKSIZE, numbered 0, 1, 2.
        long dataPos = 0;
        int length = 0, index = 0;
        byte[] mPartDataBuffer = null;
        List<RequestPart> partList = new ArrayList<RequestPart>();
        do {
            if (fileSize - dataPos >= DrasalioDef.BLOCKSIZE) {
                length = DrasalioDef.BLOCKSIZE;
            } else {
                length = (int) (fileSize - dataPos);
            }
            // The buffer is reused across full blocks and replaced only when the needed length
            // changes, which happens at most once, for the last short block.
            if (mPartDataBuffer == null) {
                mPartDataBuffer = new byte[length];
            } else {
                if (length != mPartDataBuffer.length) {
                    mPartDataBuffer = new byte[length];
                }
            }
            int readLen = 0;
            try {
                // A read error yields null rather than the parts gathered so far.
                readLen = in.read(mPartDataBuffer);
            } catch (IOException e) {
                return null;
            }
            // End of stream before fileSize bytes have been read gives null.
            if (readLen < 0) {
                return null;
            }
            // A zero-length buffer, as for an empty file, makes read return 0, so the loop stops
            // and an empty list is returned.
            if (readLen == 0) {
                break;
            }
            // The hash and partSize come from the whole buffer, while dataPos advances by the
            // count actually read.
            RequestPart requestPart = _encodePartData(mPartDataBuffer, dataPos);
            requestPart.partNumber = index;
            index++;
            dataPos += readLen;
            partList.add(requestPart);
        } while (dataPos < fileSize);
        return partList;
    }

    /**
     * Builds one part from a block: partSize is the buffer length, partSha1 its URL-safe Base64
     * SHA-1 digest, and offset its start position in the file.
     */
    private static RequestPart _encodePartData(byte[] data, long offset) {
        byte[] datas = cn.drasalio.android.codec.digest.DigestUtils.sha1(data);
        String sha1 = Base64.encodeBase64URLSafeString(datas);
        RequestPart part = new RequestPart();
        part.partSize = data.length;
        part.partSha1 = sha1;
        part.offset = offset;
        return part;
    }
}
