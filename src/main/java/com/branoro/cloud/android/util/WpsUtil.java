/*
 * Opens a local file in the first installed office viewer from a fixed package list, passing
 * viewer options as intent extras.
 */
package com.branoro.cloud.android.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import java.io.File;

public class WpsUtil {
	
	/**
	 * Returns true only when a listed package is installed, the file exists and startActivity does
	 * not throw. If no listed package is installed, msg is shown as a long toast. A missing file
	 * returns false without any message.
	 */
	public static boolean openByWps(Context mContext,String mFilepath,String account,String msg) {

        Intent intent = new Intent();

        Bundle bundle = new Bundle();

        // These extras set options for the target viewer: open mode, broadcasts on save and close,
        // clearing of history and traces, keeping the file, no automatic page turn, hidden cache
        // files and revision mode off.
        bundle.putString("OpenMode", "Normal");// 打开模式

        bundle.putBoolean("SendSaveBroad", true);// 保存时是否发送广播

        bundle.putBoolean("SendCloseBroad", true);// 关闭时是否发送广播

        bundle.putBoolean("ClearBuffer", true); // 清除打开记录

        bundle.putBoolean("ClearTrace", true);// 清除使用痕迹

        bundle.putBoolean("ClearFile", false);// 关闭后删除文档

        bundle.putBoolean("AutoJump", false);// 自动下翻一页

        // 渠道名称

        bundle.putString("ThirdPackage", "com.kingsoft.moffice_pro_hw");

        bundle.putBoolean("CacheFileInvisible", true);// 隐藏缓存文件

        bundle.putBoolean("EnterReviseMode", false);// 进入修订模式


        // account is passed to the viewer as its user name extra.
        bundle.putString("UserName", account);// 当前用户名 


        // NEW_TASK is required when mContext is not an Activity, since the platform refuses to
        // start an activity from another kind of context without it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  //必须

        intent.setAction(Intent.ACTION_VIEW); //必须

        boolean isOpenSuccess =false;

        // Packages are tried in this order and the first installed one wins; every branch targets
        // the same activity class.
        if(checkPackage(mContext, "com.kingsoft.moffice_pro_hw")){
        	
        	intent.setClassName("com.kingsoft.moffice_pro_hw", "cn.wps.moffice.documentmanager.PreStartActivity2");  //必须

        }else if(checkPackage(mContext, "cn.wps.moffice_ent")){
        	
        	intent.setClassName("cn.wps.moffice_ent", "cn.wps.moffice.documentmanager.PreStartActivity2");  //必须
        	
        }else if(checkPackage(mContext, "cn.wps.moffice")){
        	
        	intent.setClassName("cn.wps.moffice", "cn.wps.moffice.documentmanager.PreStartActivity2");  //必须
        	
        }else if(checkPackage(mContext, "cn.wps.moffice_eng")){
        	
        	intent.setClassName("cn.wps.moffice_eng", "cn.wps.moffice.documentmanager.PreStartActivity2");  //必须
        	
        }else if(checkPackage(mContext, "com.kingsoft.moffice_ent")){
        	
        	intent.setClassName("com.kingsoft.moffice_ent", "cn.wps.moffice.documentmanager.PreStartActivity2");  //必须
        	
        }else if(checkPackage(mContext, "com.kingsoft.moffice_pro")){
        	
        	intent.setClassName("com.kingsoft.moffice_pro", "cn.wps.moffice.documentmanager.PreStartActivity2");  //必须
        	
        }else{
        	
        	Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
            return isOpenSuccess;
        }
        
        File file = new File(mFilepath);

        if (null != file && file.exists()) {

            Uri uri = Uri.fromFile(file);

            intent.setData(uri);

            intent.putExtras(bundle);

            try{

            	// Only ActivityNotFoundException is caught, and it turns into a false result.
            	mContext.startActivity(intent);

                isOpenSuccess = true;

            }catch(ActivityNotFoundException e){

                e.printStackTrace();

                isOpenSuccess = false;

            }

        }
		return isOpenSuccess;
	}
	
	/**
	 *
	 * <p>检查app是否安装</p>
	 *
	 * @param context  activity
	 * @param packagenameEnt 应用包名
	 * @return false/ true
	 */
	public static boolean checkPackage(Context context, String packagenameEnt) {
		// Delegates the installed-package check to PathUtil.
		return PathUtil.checkPackage(context, packagenameEnt);
	}

}
