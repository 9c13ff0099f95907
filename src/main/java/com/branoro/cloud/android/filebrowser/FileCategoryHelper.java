/*
 * Sorts files into categories and gathers the files of one category for a browser list.
 * getCategoryFromPath classifies a single name, first through MediaFile's type tables and then by
 * its extension. queryFilesByCategory takes one of three routes. It lists the SD directory's top
 * level for All, walks external storage recursively for Apk and Doc, and queries MediaStore for
 * the remaining categories. Results from the first and third routes are then pruned by the
 * caller's FileFilter.
 */
package com.branoro.cloud.android.filebrowser;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.MediaStore.Files.FileColumns;

import cn.drasalio.android.utils.FileNameUtil;
import cn.drasalio.android.utils.SDCardUtil;

import com.branoro.cloud.android.util.MediaFile;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * 分类管理类
 *
 */
public class FileCategoryHelper {
	private static final String APK_EXT = "apk";
	private static final String THEME_EXT = "mtz";
	private static String zipFileMimeType = "application/zip";

	/**
	 * 压缩文件扩展名
	 */
	private static final String[] ZIP_EXTS = {"zip" ,"rar"};
	
	//文档文件后缀
	private static final String docFileExtRegular = ".*(\\.wps|\\.wpt|\\.doc|\\.docx|\\.pdf|\\.xls|\\.xlt|\\.xlsx|\\" +
			".ppt|\\.pps|\\.pptx)$";
	private static Pattern mDocFilePattern = Pattern.compile(docFileExtRegular, Pattern.CASE_INSENSITIVE);

	/**
	 * 文件分类
	 */
	public static enum FileCategory {
		All, // 所有
		Music, // 音乐
		Video, // 视频
		Picture, // 图片
		Theme, // 主题
		Doc, // 文档
		Zip, // 压缩包
		Apk, // 应用
		Custom, // 自定义
        Other, //其他
		Favorite // 收藏
    }

	private Context mContext;

	public FileCategoryHelper(Context context) {
		mContext = context;
	}

	/**
	 * 根据文件后缀将文件转化成文件的分类，依次判断音乐、视频、图片、文档、其他逻辑
	 *
	 * @param filename
	 * @return
	 */
    public static FileCategory getCategoryFromPath(String filename) {
        // MediaFile decides first, so audio, video, image and document types win over the
        // extension fallback below. A name it does not recognize, or recognizes outside these
        // groups, falls through.
        MediaFile.MediaFileType fileType = MediaFile.getFileType(filename);
        if (fileType != null) {
            if (MediaFile.isAudioFileType(fileType.fileType)) {
                return FileCategory.Music;
            } else if (MediaFile.isVideoFileType(fileType.fileType)) {
                return FileCategory.Video;
            } else if (MediaFile.isImageFileType(fileType.fileType)) {
                return FileCategory.Picture;
            } else if (FileNameUtil.sDocMimeTypesSet.contains(fileType.mimeType)) {
                return FileCategory.Doc;
            }
        }

		FileCategory type;
		// Only the text after the last dot counts, compared case-insensitively: "backup.tar.RAR"
		// gives "RAR" and becomes Zip, "README" with no dot becomes Other, and "name." yields an
		// empty extension that matches nothing, so Other.
		int dotPosition = filename.lastIndexOf('.');
		if (dotPosition < 0) {
			type = FileCategory.Other;
		} else {
			String ext = filename.substring(dotPosition + 1);
			if (ext.equalsIgnoreCase(APK_EXT))
				type = FileCategory.Apk;
			else if (ext.equalsIgnoreCase(THEME_EXT))
				type = FileCategory.Theme;
			else if (matchExts(ext, ZIP_EXTS))
				type = FileCategory.Zip;
			else
				type = FileCategory.Other;
		}
		return type;
	}

    /**
     * 根据Category类型  获取数据
     * @param fileCategory
     * @param filter
     * @param filesort
     * @return
     */
	public ArrayList<File> queryFilesByCategory(FileCategory fileCategory, FileFilter filter, Comparator<File> filesort) {
		return queryFiles(fileCategory, filter, filesort);
	}

	/**
	 * 匹配后缀名
	 *
	 * @param ext  文件后缀
	 * @param exts 需要匹配的后缀名集合
	 * @return
	 */
	private static boolean matchExts(String ext, String[] exts) {
		// Linear case-insensitive scan; an empty array gives false.
		boolean isContain = false;
		for (String ext2 : exts) {
			if (ext2.equalsIgnoreCase(ext)) {
				isContain = true;
				break;
			}
		}
		return isContain;
	}

    /**
     * 根据fileCategory读取文件
     * @param fileCategory
     * @param filter
     * @param filesort
     * @return
     */
	private ArrayList<File> queryFiles(FileCategory fileCategory, FileFilter filter, Comparator<File> filesort) {
		ArrayList<File> files = new ArrayList<File>();
		// All lists only the top level of the SD directory, not subfolders, and the filter is
		// applied with directories kept.
		if (fileCategory == FileCategory.All) {
			File[] sdFiles = new File(SDCardUtil.getSdDirectory()).listFiles();
			if (sdFiles != null) {
				files.addAll(Arrays.asList(sdFiles));
			}
			//按过滤器剔除文件
			filterResult(files, filter, true);
		} else if (fileCategory == FileCategory.Apk) {
			// Apk and Doc skip MediaStore and walk all of external storage recursively. The filter
			// is not applied to these results, and they stay in traversal order.
			filterAllApkOrDocFiles(Environment.getExternalStorageDirectory(), files, true);
		} else if (fileCategory == FileCategory.Doc) {
			filterAllApkOrDocFiles(Environment.getExternalStorageDirectory(), files, false);
		} else {
			//根据类型  查询不同的数据库
			Uri fileUri = getContentUriByCategory(fileCategory);
			// getContentUriByCategory returns null for Custom, Other and Favorite, so those
			// categories produce an empty list.
			String selection = buildSelectionByCategory(fileCategory);

			if (fileUri != null) {
				String[] columns = {FileColumns._ID, FileColumns.DATA, FileColumns.DATE_MODIFIED};
				// Rows come newest first by DATE_MODIFIED and the list keeps that order; only the
				// DATA path column is read to build each File.
				Cursor cursor = mContext.getContentResolver().query(fileUri, columns, selection, null, FileColumns.DATE_MODIFIED + " DESC");
				while (cursor != null && cursor.moveToNext()) {
					files.add(new File(cursor.getString(cursor.getColumnIndex(FileColumns.DATA))));
				}
				// The cursor is closed only after every row has been read; the query itself may
				// return null.
				if (cursor != null) {
					cursor.close();
				}
			}
			//按过滤器剔除文件，不保留文件夹
			filterResult(files, filter, false);
		}
		return files;
	}

    /**
     * 查找非系统应用的安装包文件
     * @return
     */
	private List<File> findSysApkFiles() {
		PackageManager pm = mContext.getPackageManager();
		List<PackageInfo> packs = pm.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
		List<File> sysApkFiles = new ArrayList<File>();

		for (PackageInfo pi : packs) {
			ApplicationInfo ai = pi.applicationInfo;
			// Keeps packages whose flags lack FLAG_SYSTEM, adding the APK path taken from
			// sourceDir.
			if ((ai.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
				sysApkFiles.add(new File(pi.applicationInfo.sourceDir));
			}
		}

		return sysApkFiles;
	}

    /**
     * 根据fileFilter  剔除非指定格式文件
     * @param files
     * @param filter
     * @param showDirectory
     */
	private void filterResult(ArrayList<File> files, FileFilter filter, boolean showDirectory) {
		Iterator iterator = files.iterator();
		while (iterator.hasNext()) {
			File f = (File) iterator.next();
			// Unwanted directories are removed first, so in that mode the filter only sees files.
			// The filter must not be null, since accept is called on every remaining entry.
			if (!showDirectory && f.isDirectory()) {
				iterator.remove();
			} else if (!filter.accept(f)) {
				iterator.remove();
			}
		}
	}

    /**
     * 根据FileCategory类型 返回查询数据库的URI
     * @param fileCategory
     * @return
     */
	private Uri getContentUriByCategory(FileCategory fileCategory) {
		Uri contentUri = null;

		switch (fileCategory) {
			case Video:
				contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				break;
			case Music:
				contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				break;
			case Picture:
				contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				break;
			case Zip:
			case Theme:
			case Apk:
				// Zip, Theme and Apk share the generic files table, so the clause from
				// buildSelectionByCategory is what narrows them.
				contentUri = Uri.parse("content://media/external/file");
				break;
			default:
				contentUri = null;
		}
		return contentUri;
	}

    /**
     * 根据FileCategory类型 构造查询条件
     * @param fileCategory
     * @return
     */
	private String buildSelectionByCategory(FileCategory fileCategory) {
		String selection = null;
		switch (fileCategory) {
			case Theme:
				selection = FileColumns.DATA + " LIKE '%." + THEME_EXT + "'";
				break;
			case Zip:
			    // Zip rows are chosen by MIME type rather than by path.
			    selection = "(" + FileColumns.MIME_TYPE + " = '" + zipFileMimeType + "')";
			    break;
			case Apk:
				selection = FileColumns.DATA + " LIKE '%." + APK_EXT + "'";
				break;
			default:
				selection = null;
		}
		return selection;
	}

    /**
     * 获取文件  apk 为 true 时查找apk，否则查找doc格式的文档
     * @param rootFile
     * @param list
     * @param apk
     */
	private void filterAllApkOrDocFiles(File rootFile, ArrayList<File> list, boolean apk) {
		/**深度遍历所有文件夹，寻找apk文件或者doc格式的文档*/
		File[] allFiles = rootFile.listFiles();
		// listFiles returns null for unreadable paths, so such folders are skipped silently.
		// Recursion goes depth-first into each subfolder before moving on to its siblings.
		if (null != allFiles && allFiles.length > 0) {
			for (File file : allFiles) {
				if (file.isDirectory()) {
					filterAllApkOrDocFiles(file, list, apk);
				} else {
					if (apk) {
						// The name is lowercased before the ".apk" check, so "Game.APK" is found.
						if (file.getName().toLowerCase().endsWith(".apk")) {
							list.add(file);
						}
					} else {
						// The pattern is case-insensitive and anchored at the end, so "Report.PDF"
						// matches while "report.pdf.bak" does not.
						if (mDocFilePattern.matcher(file.getName()).matches()) {
							list.add(file);
						}
					}
				}
			}
		}
	}
}
