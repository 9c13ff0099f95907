/*
 * Holds app-wide paths and service addresses in mutable static fields that initUrl fills from a
 * Context. initUrl must run before getDownloadUrl and the path builders, because FILES and
 * PACKAGEPATH stay null until it does. It records the package name and version, picks an app files
 * directory and a download directory, creates the download directory if it is absent, then reads
 * the service base strings from resources.
 */
package com.branoro.common.config;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.branoro.common.log.FxLog;
import com.branoro.common.util.StorageUtils;
import com.branoro.common.util.SystemUtil;
import com.branoro.core.R;

import java.io.File;

public class URL {

    /**下载目录名称*/
    public static String FOLDER_NAME = "MideaDownload";

    /**应用程序文件目录*/
    public static String PACKAGEPATH = null;

    /**应用程序版本名称*/
    public static String APP_VERSION = null;

    /**应用程序版本号*/
    public static int APP_BUILD = 0;

    public static String APP_PACKAGENAME = null;

    //下载
    public static String DOWNLOAD_FILES_PATH;


//-----------------------------Webservice地址-----------------------------------------//

    /**文件下载接口*/
    public static String FILES;

    /**会议服务地址*/
    public static String BASE_MEETING;

    /**应用key*/
    public static String APPKEY;


//----------------------------webservice地址-end---------------------------------------//



    public static void initUrl(Context context){
        // With a null context, every field keeps its previous value.
        if(context == null)
            return ;

        APP_PACKAGENAME = context.getPackageName();
        APP_VERSION = SystemUtil.getVersionName(context);
        APP_BUILD = SystemUtil.getVersionCode(context);

        File pathFile = null;
        File file = null;
        try {
            // Without an SD card, both directories are on internal storage. With one, downloads go
            // under the shared external root, and app files go to the app's external directory,
            // falling back to internal storage when that lookup returns null.
            if (!StorageUtils.isSDCardPresent()) {
                pathFile = context.getFilesDir();
                file = new File(pathFile.getPath() + File.separator + FOLDER_NAME);
            } else {
                pathFile = context.getExternalFilesDir(null);
                file = new File(Environment.getExternalStorageDirectory().getPath() + File.separator + FOLDER_NAME);
                if (pathFile == null) {
                    pathFile = context.getFilesDir();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The finally block still sets PACKAGEPATH and DOWNLOAD_FILES_PATH when the storage
            // lookup throws. A download directory that was never chosen defaults to FOLDER_NAME
            // under PACKAGEPATH.
            if (pathFile != null) {
                PACKAGEPATH = pathFile.getPath();
            } else {
                PACKAGEPATH = context.getFilesDir().getPath();
            }
            if (file == null) {
                file = new File(PACKAGEPATH + File.separator + FOLDER_NAME);
            }
            if (!file.exists()) {
                // mkdirs also creates any missing parent directories.
                file.mkdirs();
            }
            DOWNLOAD_FILES_PATH = file.getPath();
        }

        // The %1$s slot is filled with a file id by getDownloadUrl.
        FILES = context.getString(R.string.base_ws) + "/mapservice/files/down/%1$s";
        BASE_MEETING = context.getString(R.string.base_meeting);
        APPKEY = context.getString(R.string.base_appkey);

    }

//-------------------提供待调用的方法---------------------------------------//

    /**
     * 获取下载文件的URL的服务地址
     */
    public static String getDownloadUrl(String id) {
        // A null or empty id gives "", and an id starting with "http" is returned unchanged. Any
        // other id fills the template, so "abc" becomes the base_ws string followed by
        // /mapservice/files/down/abc.
        if(TextUtils.isEmpty(id)){
            return "";
        }else{
            if(id.startsWith("http")){
                return id;
            }else {
                return String.format(FILES, id);
            }
        }
    }


    /**
     * For example, moduleId m1 gives PACKAGEPATH + /www/m1.
     */
    public static String getModulePath(String moduleId){
        return PACKAGEPATH + "/www/" + moduleId ;
    }

    /**
     * For example, m1 with version 2 gives PACKAGEPATH/m1_2.zip; the .apk variant below uses the
     * same name pattern.
     */
    public static String getModuleZipPath(String moduleId, String version){
        return PACKAGEPATH + "/" + moduleId + "_" + version + ".zip" ;
    }

    public static String getModuleNatviePath(String moduleId, String version){
        return PACKAGEPATH + "/" + moduleId + "_" + version + ".apk" ;
    }

    /**
     * Plugin archives sit in a plugin subfolder and are named by module id only, without a
     * version.
     */
    public static String getApkPath(String moduleId){
        return PACKAGEPATH + "/plugin/" + moduleId + ".apk" ;
    }


    /**
     * 获取本地文件的访问url
     * @param moduleId
     * @return
     */
    public static String getSDFile(String moduleId){
        String url = "file://" + getModulePath(moduleId) + "/index.html";
        FxLog.i("getSDFile", url);
        return url;
    }
}
