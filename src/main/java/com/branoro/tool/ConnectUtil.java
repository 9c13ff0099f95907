/*
 * Static helpers for the chat client. They turn presence into a label or icon, order saved login
 * accounts, dial a number, and convert message and location data. They also build a discussion
 * name and resolve a discussion-group avatar drawable. The session list and the discussion head
 * map are cached as serialized Java objects in files under URL.PACKAGEPATH, each named by the MD5
 * of the jid. The head map appends "head" to the jid before hashing, so the two caches never share
 * a file. Each save and get pair must build the same path, or a saved cache will not be found.
 */
package com.branoro.tool;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;

import com.branoro.common.config.URL;
import com.branoro.common.log.FxLog;
import com.branoro.common.util.MD5Util;
import com.branoro.connect.R;
import com.branoro.model.SessionInfo;
import com.lannonix.unicorn.storage.interfaces.RyConfiguration;
import com.lannonix.unicorn.xmpp.interfaces.RyChat;
import com.lannonix.unicorn.xmpp.interfaces.RyConnection;
import com.lannonix.unicorn.xmpp.interfaces.RyJidProperty;
import com.lannonix.unicorn.xmpp.interfaces.RyMessage;
import com.lannonix.unicorn.xmpp.interfaces.RyPresence;
import com.lannonix.unicorn.xmpp.interfaces.RyRooyeeRichText;
import com.lannonix.unicorn.xmpp.interfaces.RyRooyeeRichText.RyRichAudio;
import com.lannonix.unicorn.xmpp.interfaces.RyRooyeeRichText.RyRichElement;
import com.lannonix.unicorn.xmpp.interfaces.RyRooyeeRichText.RyRichImage;
import com.lannonix.unicorn.xmpp.interfaces.RyRooyeeRichText.RyRichLocationElement;
import com.lannonix.unicorn.xmpp.interfaces.RyRooyeeRichText.RyRichText;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ConnectUtil extends AppUtils {
	/**
	 * A null presence gives "[" plus the offline string plus "]". For the five listed modes, the
	 * mode's label and "]" are appended, followed by the status text when it is not null.
	 */
	public static String getPresenceText(Context mcontext, RyPresence presence) {
		StringBuilder builder = new StringBuilder();
		builder.append("[");
		if (presence == null) {
			builder.append(mcontext.getString(com.branoro.core.R.string.presence_offline));
			builder.append("]");
			return builder.toString();
		}

		switch (presence.getMode()) {
		case available:
			builder.append(mcontext.getString(com.branoro.core.R.string.presence_online)).append(
					"]");
			break;
		case chat:
			builder.append(mcontext.getString(com.branoro.core.R.string.presence_chat)).append(
					"]");
			break;
		case away:
			builder.append(mcontext.getString(com.branoro.core.R.string.presence_away)).append(
					"]");
			break;
		case xa:
			builder.append(mcontext.getString(com.branoro.core.R.string.presence_xa)).append("]");
			break;
		case dnd:
			builder.append(mcontext.getString(com.branoro.core.R.string.presence_dnd)).append(
					"]");
			break;
		default:
			break;
		}
		if (presence.getStatus() != null) {
			builder.append(presence.getStatus());
		}

		return builder.toString();
	}

	/**
	 * Only a null presence (offline) and the available mode get an icon. The other listed modes
	 * return 0, which callers receive as "no drawable".
	 */
	public static int getPresenceDrawable(Context mcontext, RyPresence presence) {
		int presenceDrawable = 0;
		if (presence != null) {
			switch (presence.getMode()) {
			case available:
				presenceDrawable = com.branoro.core.R.drawable.ic_action_left_online;
				break;
			case chat:
				presenceDrawable = 0;
				break;
			case away:
				presenceDrawable = 0;
				break;
			case xa:
				presenceDrawable = 0;
				break;
			case dnd:
				presenceDrawable = 0;
				break;
			default:
				break;
			}
		} else {
			presenceDrawable = com.branoro.core.R.drawable.ic_action_left_offline;
		}
		return presenceDrawable;
	}

	/** 缩放图片 */
	public static Drawable zoomDrawable(Context context, int resourceId,
			float w, float h) {
		// The scale factors compare the requested size with the drawable's intrinsic size. For a
		// 96×96 image asked for at 48×48, both factors are 0.5 and the new bitmap is 48×48. The
		// source bitmap is then transformed through the matrix with filtering on.
		Drawable icon = context.getResources().getDrawable(resourceId);
		// 原图宽度
		int width = icon.getIntrinsicWidth();
		// 原图高度
		int height = icon.getIntrinsicHeight();
		// 源文件位图(Bitmap)对象
		Bitmap srcBmp;
		srcBmp = BitmapFactory.decodeResource(context.getResources(), resourceId);

		// 缩放比例
		float scaleW = w / width;
		float scaleH = h / height;
		// 创建操作图片用的matrix对象
		Matrix matrix = new Matrix();
		// 缩放图片
		matrix.setScale(scaleW, scaleH);

		// 创建新的图片

		Bitmap descBmp = Bitmap.createBitmap(srcBmp, 0, 0, width, height,
				matrix, true);
		return new BitmapDrawable(descBmp);
	}

	/**
	 * Returns null when no user jid is configured. Otherwise it copies the "user_login_history"
	 * set into a list. The list is sorted by each entry's "user_last_login" value, newest first.
	 * v2.compareTo(v1) reverses the natural order, so stored values 100 and 200 place the 200
	 * entry first.
	 */
	public static List<String> getLoginJids(final RyConfiguration configuration) {
		List<String> jids = null;
		if (TextUtils.isEmpty(configuration.getUserJid())) {
		} else {
			jids = new ArrayList(
					configuration.getStringSet("user_login_history"));

			Collections.sort(jids, new Comparator<String>() {
				public int compare(String s1, String s2) {
					Long v1 = configuration.getLong(s1,
							"user_last_login");
					Long v2 = configuration.getLong(s2,
							"user_last_login");

					return v2.compareTo(v1);
				}
			});
		}
		return jids;
	}

	// 拨打电话
	public static void doCallAction(String telNum, Context context) {
		// Nothing happens for a null or empty number. ACTION_DIAL opens the dialer with the number
		// filled in rather than placing the call. FLAG_ACTIVITY_NEW_TASK lets a non-Activity
		// context start it.
		if (!TextUtils.isEmpty(telNum)) {
			Uri uri = Uri.parse("tel:" + telNum);
			Intent intent = new Intent(Intent.ACTION_DIAL, uri);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}

	/**
	 * Returns the text after the last underscore: "a_b_c" gives "c", and a string with no
	 * underscore comes back whole. For "_", split drops the trailing empty strings and yields an
	 * empty array, so the length check returns "_" unchanged. Null and empty input are returned as
	 * given.
	 */
	public static String getDepartment(String str) {
			if(!TextUtils.isEmpty(str)){
				String[] strs = str.split("_");
				if(strs.length > 0){
					str = strs[strs.length-1];
				}
			}
			return str;
	}

	/**
	 * Only one element is converted. The loop returns on the first element that is an image,
	 * audio, text or location, and skips elements of any other type. It returns null when the
	 * message has no rich text or no element of those types.
	 */
	public static RyChat.RichObject createRyRichObjectFromMessage(
			RyMessage message) {
		RyRooyeeRichText richText = message.getRichText();
		if (richText == null) {
			return null;
		}
		Collection<RyRichElement> collection = richText.getElements();
		Iterator<RyRichElement> it = collection.iterator();
		RyRichImage imageElement;
		RyRichText textElement;
		RyRichAudio audioElement;
		RyRichLocationElement locatElement;
		while (it.hasNext()) {
			RyRichElement element = it.next();
			if (element instanceof RyRichImage) {
				imageElement = (RyRichImage) element;
				return new RyChat.RichImage(false, imageElement.getUri()
						.getHash());
			}
			if (element instanceof RyRichAudio) {
				audioElement = (RyRichAudio) element;
				return new RyChat.RichAudio(audioElement.getUri()
						.getHash(), audioElement.getLength(),
						audioElement.getMimetype());
			}

			if (element instanceof RyRichText) {
				textElement = (RyRichText) element;
				return new RyChat.RichText(textElement.getText());
			}

			if (element instanceof RyRichLocationElement) {
				locatElement = (RyRichLocationElement) element;
				return new RyChat.RichLocation(locatElement.getLat(),
						locatElement.getLon(), locatElement.getAccuracy(),
						locatElement.getDescription());
			}

		}

		return null;

	}

    /**
     * Starts from the current user's nickname and appends ",nickname" for each member in array
     * order. As soon as the joined string exceeds 30 characters, it is cut to its first 30 and the
     * remaining members are skipped. Each member jid comes from the element's toString().
     */
    public static String getDiscussName(Object[] jids,RyJidProperty property,RyConnection connection){
        String discussionName = property.getNickName(connection
                .getJid());

                    for (int i = 0; i < jids.length; i++) {
                        Object memberObj = jids[i];
                        String memberjid = memberObj.toString();
                        discussionName = discussionName + "," + property.getNickName(memberjid);

                        if (discussionName.length() > 30)
                        {
                            discussionName = discussionName.subSequence(0, 30).toString();
                            break;
                        }
                    }
        return discussionName;
    }

	/**
	 * 将隐式intent转换为显式intent,找不到唯一的服务时返回null
	 * @param context
	 * @param implicitIntent
	 * @return
	 */
	public static Intent createExplicitFromImplicitIntent(Context context, Intent implicitIntent) {
		// Returns null unless exactly one service matches. The copy keeps the implicit intent's
		// action and extras and adds the resolved component.
		PackageManager pm = context.getPackageManager();
		List<ResolveInfo> resolveInfo = pm.queryIntentServices(implicitIntent, 0);
		if (resolveInfo == null || resolveInfo.size() != 1) {
			return null;
		}

		ResolveInfo serviceInfo = resolveInfo.get(0);
		String packageName = serviceInfo.serviceInfo.packageName;
		String className = serviceInfo.serviceInfo.name;
		ComponentName component = new ComponentName(packageName, className);

		Intent explicitIntent = new Intent(implicitIntent);
		explicitIntent.setComponent(component);

		return explicitIntent;
	}

	/**
	 * 将国标GCJ加密数据 转化成百度地图 经纬度
	 * @param GCTPoint 0为纬度，1为经度
	 * @return 解密后经纬度,0为纬度，1为经度
	 */
	public static double[] GCJToBD(double[] GCTPoint) {
		// Index 0 is latitude and index 1 is longitude, so x is longitude and y is latitude. The
		// point is taken to polar form, the radius and angle each get a small sine or cosine
		// adjustment, and fixed offsets are added back. The result uses the same latitude-first
		// order as the input.
		double x = GCTPoint[1], y = GCTPoint[0];
		double x_pi = 52.35987755982988;
		double z = Math.sqrt(x * x + y * y) + 0.00002 * Math.sin(y * x_pi);
		double theta = Math.atan2(y, x) + 0.000003 * Math.cos(x * x_pi);
		return new double[]{
				z * Math.sin(theta) + 0.006,
				z * Math.cos(theta) + 0.0065
		};
	}

	/**
	 * 将当前用户的聊天列表缓存到本地文件
	 * @param jid 当前用户
	 * @param list 用户的最新聊天列表
	 */
	public static void saveSessionList(String jid,List<SessionInfo> list){
		// A null list is ignored. The file is overwritten on each save. The inner finally closes
		// the file stream even if creating the ObjectOutputStream throws. I/O failures are printed
		// and swallowed, so callers cannot tell a save failed. The stored list's elements must be
		// serializable.
		if(list != null){
			try {
				String file = URL.PACKAGEPATH + File.separator + MD5Util.getMd5(jid);
				FileOutputStream fos = new FileOutputStream(file);
				try {
					ObjectOutputStream os = new ObjectOutputStream(fos);
					os.writeObject(list);
					os.close();
				} finally {
					fos.close();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Same scheme as saveSessionList, but the file name hashes the jid plus "head".
	 */
	public static void saveDiscussHeadMap(String jid,Map<String,List<String>> map){
		if(map != null) {
			try {
				String file = URL.PACKAGEPATH + File.separator + MD5Util.getMd5(jid+"head");
				FileOutputStream fos = new FileOutputStream(file);
				try {
					ObjectOutputStream os = new ObjectOutputStream(fos);
					os.writeObject(map);
					os.close();
				} finally {
					fos.close();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}



	/**
	 * Returns null when the file is missing, unreadable or holds an unknown class, and each
	 * exception is printed. Closing the object stream also closes the file stream, so the file
	 * stream is closed directly only when the object stream was never created. The cast is
	 * unchecked: whatever list was written comes back.
	 */
	public static List<SessionInfo> getSessionList(String jid){
		String file  = URL.PACKAGEPATH + File.separator + MD5Util.getMd5(jid);
		ObjectInputStream input = null;
		FileInputStream fis = null;
		List<SessionInfo> list = null;
		try {
			fis = new FileInputStream(file);
			input = new ObjectInputStream(fis);
			list = (List<SessionInfo>) input.readObject();
		}catch(FileNotFoundException e){
			e.printStackTrace();
		}catch (IOException e){
			e.printStackTrace();
		}catch (ClassNotFoundException e){
			e.printStackTrace();
		} finally {
			if(input != null){
				try {
					input.close();
				}catch(Exception e){
					FxLog.e(e.getMessage());
				}
			} else if(fis != null){
				try {
					fis.close();
				}catch(Exception e){
					FxLog.e(e.getMessage());
				}
			}
		}
		return list;
	}

	/**
	 * Mirrors getSessionList for the map file whose name hashes the jid plus "head". It returns
	 * null on the same failures.
	 */
	@SuppressWarnings(value = "unchecked")
	public static Map<String,List<String>> getDiscussHeadMap(String jid){
		String file  = URL.PACKAGEPATH + File.separator + MD5Util.getMd5(jid+"head");
		ObjectInputStream input = null;
		FileInputStream fis = null;
		Map<String,List<String>> map = null;
		try {
			fis = new FileInputStream(file);
			input = new ObjectInputStream(fis);
			map = (Map<String,List<String>>) input.readObject();
		}catch(FileNotFoundException e){
			e.printStackTrace();
		}catch (IOException e){
			e.printStackTrace();
		}catch (ClassNotFoundException e){
			e.printStackTrace();
		}  finally {
			if(input != null){
				try {
					input.close();
				}catch(Exception e){
					FxLog.e(e.getMessage());
				}
			} else if(fis != null){
				try {
					fis.close();
				}catch(Exception e){
					FxLog.e(e.getMessage());
				}
			}
		}
		return map;
	}

    /**
     * 讨论组头像数据
     */

    private static Map<String,Integer> GROUPHEADRES = new HashMap<>();

    static {
        // Maps the ten drawables over letters and digits in turn. A–J take 01–10, K–T repeat them,
        // and U–Z take 01–06. Digits 1–9 take 01–09, and 0 takes 10.
        GROUPHEADRES.put("A",R.drawable.mc_ic_group01);
        GROUPHEADRES.put("B",R.drawable.mc_ic_group02);
        GROUPHEADRES.put("C",R.drawable.mc_ic_group03);
        GROUPHEADRES.put("D",R.drawable.mc_ic_group04);
        GROUPHEADRES.put("E",R.drawable.mc_ic_group05);
        GROUPHEADRES.put("F",R.drawable.mc_ic_group06);
        GROUPHEADRES.put("G",R.drawable.mc_ic_group07);
        GROUPHEADRES.put("H",R.drawable.mc_ic_group08);
        GROUPHEADRES.put("I",R.drawable.mc_ic_group09);
        GROUPHEADRES.put("J",R.drawable.mc_ic_group10);
        GROUPHEADRES.put("K",R.drawable.mc_ic_group01);
        GROUPHEADRES.put("L",R.drawable.mc_ic_group02);
        GROUPHEADRES.put("M",R.drawable.mc_ic_group03);
        GROUPHEADRES.put("N",R.drawable.mc_ic_group04);
        GROUPHEADRES.put("O",R.drawable.mc_ic_group05);
        GROUPHEADRES.put("P",R.drawable.mc_ic_group06);
        GROUPHEADRES.put("Q",R.drawable.mc_ic_group07);
        GROUPHEADRES.put("R",R.drawable.mc_ic_group08);
        GROUPHEADRES.put("S",R.drawable.mc_ic_group09);
        GROUPHEADRES.put("T",R.drawable.mc_ic_group10);
        GROUPHEADRES.put("U",R.drawable.mc_ic_group01);
        GROUPHEADRES.put("V",R.drawable.mc_ic_group02);
        GROUPHEADRES.put("W",R.drawable.mc_ic_group03);
        GROUPHEADRES.put("X",R.drawable.mc_ic_group04);
        GROUPHEADRES.put("Y",R.drawable.mc_ic_group05);
        GROUPHEADRES.put("Z",R.drawable.mc_ic_group06);
        GROUPHEADRES.put("0",R.drawable.mc_ic_group10);
        GROUPHEADRES.put("1",R.drawable.mc_ic_group01);
        GROUPHEADRES.put("2",R.drawable.mc_ic_group02);
        GROUPHEADRES.put("3",R.drawable.mc_ic_group03);
        GROUPHEADRES.put("4",R.drawable.mc_ic_group04);
        GROUPHEADRES.put("5",R.drawable.mc_ic_group05);
        GROUPHEADRES.put("6",R.drawable.mc_ic_group06);
        GROUPHEADRES.put("7",R.drawable.mc_ic_group07);
        GROUPHEADRES.put("8",R.drawable.mc_ic_group08);
        GROUPHEADRES.put("9",R.drawable.mc_ic_group09);
    }

    /**
     * An empty string, or one holding characters outside the allowed set, gets the default. Map
     * keys are single characters, so only a one-character string can match, and "a" finds the
     * entry for "A". A longer string such as "AB" finds nothing and also falls back to the
     * default.
     */
    public static int getGroupHeadRes(String l){
        if(TextUtils.isEmpty(l) || isConSpeCharacters(l)){
            return getGroupHeadDefalt();
        }

        Integer res = GROUPHEADRES.get(l.toUpperCase());
        // 没有对应头像时使用默认头像
        if(res == null){
            return getGroupHeadDefalt();
        }
        return res;
    }

    /**
     * The default is the same drawable used for A, K, U and 1.
     */
    public static int getGroupHeadDefalt(){
        return R.drawable.mc_ic_group01;
    }

    /**
     * Returns true when the string holds any character other than the CJK ideograph range in the
     * pattern, ASCII letters, digits, hyphens, underscores or whitespace. Every element of the
     * pattern is optional, so replaceAll strips any mix of those characters piece by piece. For
     * example, "张三_1" leaves nothing and gives false, while "a!" leaves "!" and gives true.
     */
    public static boolean isConSpeCharacters(String c){
        String reg = "[\u4e00-\u9fa5]*[a-z]*[A-Z]*\\d*-*_*\\s*";
        c = c.replaceAll(reg,"");
        if(c.length()==0){
            return false;
        }else {
            return true;
        }
    }

}
