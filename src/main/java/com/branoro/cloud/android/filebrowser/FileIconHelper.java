/*
 * Chooses the drawable shown for a file from its name's extension, using two static tables that
 * map lowercase, dot-free extensions to small and large icon resources, with a generic icon for
 * anything not listed. setIcon first puts the table icon on an ImageView. It then cancels any
 * earlier request for that view and, for some categories, asks the FileIconLoader built in the
 * constructor for an icon of its own, falling back to fixed drawables when the loader returns
 * false. The static open… predicates test a file name's extension against fixed lists, ignoring
 * case.
 */
package com.branoro.cloud.android.filebrowser;

import android.content.Context;
import android.widget.ImageView;

import cn.drasalio.android.utils.FileNameUtil;

import com.branoro.connect.R;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Registers itself as the loader's finish listener, so one helper owns one loader and every
 * setIcon call on it goes through that same loader.
 */
public class FileIconHelper implements FileIconLoader.IconLoadFinishListener {

    /**
     * Small-icon table filled once in the static block below: keys are lowercase extensions
     * without the dot, and many keys share one drawable, for example doc, docx, rtf, dot, wps and
     * wpt all map to the word icon. getFileIcon(String) lowercases before reading it, so new keys
     * must be lowercase to be found.
     */
    private static final Map<String, Integer> sFileExtToIcons = new HashMap<String, Integer>();

    static {
        sFileExtToIcons.put("txt", R.drawable.cloud_icon_file_text);
        sFileExtToIcons.put("log", R.drawable.cloud_icon_file_text);
        sFileExtToIcons.put("doc", R.drawable.cloud_icon_file_word);
        sFileExtToIcons.put("docx", R.drawable.cloud_icon_file_word);
        sFileExtToIcons.put("rtf", R.drawable.cloud_icon_file_word);
        sFileExtToIcons.put("dot", R.drawable.cloud_icon_file_word);
        sFileExtToIcons.put("xls", R.drawable.cloud_icon_file_xls);
        sFileExtToIcons.put("xlsx", R.drawable.cloud_icon_file_xls);
        sFileExtToIcons.put("xlt", R.drawable.cloud_icon_file_xls);
        sFileExtToIcons.put("dps", R.drawable.cloud_icon_file_ppt);
        sFileExtToIcons.put("ppt", R.drawable.cloud_icon_file_ppt);
        sFileExtToIcons.put("pptx", R.drawable.cloud_icon_file_ppt);
        sFileExtToIcons.put("pot", R.drawable.cloud_icon_file_ppt);
        sFileExtToIcons.put("pps", R.drawable.cloud_icon_file_ppt);
        sFileExtToIcons.put("wps", R.drawable.cloud_icon_file_word);
        sFileExtToIcons.put("wpt", R.drawable.cloud_icon_file_word);
        sFileExtToIcons.put("et", R.drawable.cloud_icon_file_xls);
        sFileExtToIcons.put("ett", R.drawable.cloud_icon_file_xls);
        sFileExtToIcons.put("rar", R.drawable.cloud_icon_file_rar);
        sFileExtToIcons.put("zip", R.drawable.cloud_icon_file_zip);
        sFileExtToIcons.put("7z", R.drawable.cloud_icon_file_z);
        sFileExtToIcons.put("gz", R.drawable.cloud_icon_file_gzip);
        sFileExtToIcons.put("tar", R.drawable.cloud_icon_file_tar);
        sFileExtToIcons.put("bmp", R.drawable.cloud_icon_file_img);
        sFileExtToIcons.put("jpg", R.drawable.cloud_icon_file_img);
        sFileExtToIcons.put("jpeg", R.drawable.cloud_icon_file_img);
        sFileExtToIcons.put("png", R.drawable.cloud_icon_file_img);
        sFileExtToIcons.put("gif", R.drawable.cloud_icon_file_img);
        sFileExtToIcons.put("wmv", R.drawable.cloud_icon_file_video);
        sFileExtToIcons.put("rm", R.drawable.cloud_icon_file_video);
        sFileExtToIcons.put("rmvb", R.drawable.cloud_icon_file_video);
        sFileExtToIcons.put("avi", R.drawable.cloud_icon_file_video);
        sFileExtToIcons.put("mpg", R.drawable.cloud_icon_file_video);
        sFileExtToIcons.put("mpeg", R.drawable.cloud_icon_file_video);
        sFileExtToIcons.put("mp4", R.drawable.cloud_icon_file_video);
        sFileExtToIcons.put("3gp", R.drawable.cloud_icon_file_video);
        sFileExtToIcons.put("m4v", R.drawable.cloud_icon_file_video);
        sFileExtToIcons.put("mkv", R.drawable.cloud_icon_file_video);
        sFileExtToIcons.put("mov", R.drawable.cloud_icon_file_video);
        sFileExtToIcons.put("wav", R.drawable.cloud_icon_file_music);
        sFileExtToIcons.put("mp3", R.drawable.cloud_icon_file_music);
        sFileExtToIcons.put("wma", R.drawable.cloud_icon_file_music);
        sFileExtToIcons.put("mid", R.drawable.cloud_icon_file_music);
        sFileExtToIcons.put("midi", R.drawable.cloud_icon_file_music);
        sFileExtToIcons.put("amr", R.drawable.cloud_icon_file_music);
        sFileExtToIcons.put("amb", R.drawable.cloud_icon_file_music);
        sFileExtToIcons.put("aac", R.drawable.cloud_icon_file_music);
        sFileExtToIcons.put("ogg", R.drawable.cloud_icon_file_music);
        sFileExtToIcons.put("3gpp", R.drawable.cloud_icon_file_music);
        sFileExtToIcons.put("xml", R.drawable.cloud_icon_file_other);
        sFileExtToIcons.put("c", R.drawable.cloud_icon_file_other);
        sFileExtToIcons.put("java", R.drawable.cloud_icon_file_other);
        sFileExtToIcons.put("py", R.drawable.cloud_icon_file_other);
        sFileExtToIcons.put("cpp", R.drawable.cloud_icon_file_other);
        sFileExtToIcons.put("h", R.drawable.cloud_icon_file_other);
        sFileExtToIcons.put("js", R.drawable.cloud_icon_file_other);
        sFileExtToIcons.put("vbs", R.drawable.cloud_icon_file_other);
        sFileExtToIcons.put("dll", R.drawable.cloud_icon_file_other);
        sFileExtToIcons.put("pdf", R.drawable.cloud_icon_file_pdf);
        sFileExtToIcons.put("apk", R.drawable.cloud_icon_file_apk);
        sFileExtToIcons.put("exe", R.drawable.cloud_icon_file_exe);
        sFileExtToIcons.put("html", R.drawable.cloud_icon_file_html);
    }


    /**
     * Large-icon counterpart of sFileExtToIcons with the same key set; an extension added to one
     * table should be added to the other, or the two sizes fall back to the generic icon
     * differently.
     */
    private static final Map<String, Integer> sFileExtToLargeIcons = new HashMap<String, Integer>();

    static {
        sFileExtToLargeIcons.put("txt", R.drawable.cloud_icon_file_txt_large);
        sFileExtToLargeIcons.put("log", R.drawable.cloud_icon_file_txt_large);
        sFileExtToLargeIcons.put("doc", R.drawable.cloud_icon_file_doc_large);
        sFileExtToLargeIcons.put("docx", R.drawable.cloud_icon_file_doc_large);
        sFileExtToLargeIcons.put("rtf", R.drawable.cloud_icon_file_doc_large);
        sFileExtToLargeIcons.put("dot", R.drawable.cloud_icon_file_doc_large);
        sFileExtToLargeIcons.put("xls", R.drawable.cloud_icon_file_xls_large);
        sFileExtToLargeIcons.put("xlsx", R.drawable.cloud_icon_file_xls_large);
        sFileExtToLargeIcons.put("xlt", R.drawable.cloud_icon_file_xls_large);
        sFileExtToLargeIcons.put("dps", R.drawable.cloud_icon_file_ppt_large);
        sFileExtToLargeIcons.put("ppt", R.drawable.cloud_icon_file_ppt_large);
        sFileExtToLargeIcons.put("pptx", R.drawable.cloud_icon_file_ppt_large);
        sFileExtToLargeIcons.put("pot", R.drawable.cloud_icon_file_ppt_large);
        sFileExtToLargeIcons.put("pps", R.drawable.cloud_icon_file_ppt_large);
        sFileExtToLargeIcons.put("wps", R.drawable.cloud_icon_file_doc_large);
        sFileExtToLargeIcons.put("wpt", R.drawable.cloud_icon_file_doc_large);
        sFileExtToLargeIcons.put("et", R.drawable.cloud_icon_file_xls_large);
        sFileExtToLargeIcons.put("ett", R.drawable.cloud_icon_file_xls_large);
        sFileExtToLargeIcons.put("rar", R.drawable.cloud_icon_file_rar_large);
        sFileExtToLargeIcons.put("zip", R.drawable.cloud_icon_file_zip_large);
        sFileExtToLargeIcons.put("7z", R.drawable.cloud_icon_file_z_large);
        sFileExtToLargeIcons.put("gz", R.drawable.cloud_icon_file_gzip_large);
        sFileExtToLargeIcons.put("tar", R.drawable.cloud_icon_file_tar_large);
        sFileExtToLargeIcons.put("bmp", R.drawable.cloud_icon_file_img_large);
        sFileExtToLargeIcons.put("jpg", R.drawable.cloud_icon_file_img_large);
        sFileExtToLargeIcons.put("jpeg", R.drawable.cloud_icon_file_img_large);
        sFileExtToLargeIcons.put("png", R.drawable.cloud_icon_file_img_large);
        sFileExtToLargeIcons.put("gif", R.drawable.cloud_icon_file_img_large);
        sFileExtToLargeIcons.put("wmv", R.drawable.cloud_icon_file_video_large);
        sFileExtToLargeIcons.put("rm", R.drawable.cloud_icon_file_video_large);
        sFileExtToLargeIcons.put("rmvb", R.drawable.cloud_icon_file_video_large);
        sFileExtToLargeIcons.put("avi", R.drawable.cloud_icon_file_video_large);
        sFileExtToLargeIcons.put("mpg", R.drawable.cloud_icon_file_video_large);
        sFileExtToLargeIcons.put("mpeg", R.drawable.cloud_icon_file_video_large);
        sFileExtToLargeIcons.put("mp4", R.drawable.cloud_icon_file_video_large);
        sFileExtToLargeIcons.put("3gp", R.drawable.cloud_icon_file_video_large);
        sFileExtToLargeIcons.put("m4v", R.drawable.cloud_icon_file_video_large);
        sFileExtToLargeIcons.put("mkv", R.drawable.cloud_icon_file_video_large);
        sFileExtToLargeIcons.put("mov", R.drawable.cloud_icon_file_video_large);
        sFileExtToLargeIcons.put("wav", R.drawable.cloud_icon_file_music_large);
        sFileExtToLargeIcons.put("mp3", R.drawable.cloud_icon_file_music_large);
        sFileExtToLargeIcons.put("wma", R.drawable.cloud_icon_file_music_large);
        sFileExtToLargeIcons.put("mid", R.drawable.cloud_icon_file_music_large);
        sFileExtToLargeIcons.put("midi", R.drawable.cloud_icon_file_music_large);
        sFileExtToLargeIcons.put("amr", R.drawable.cloud_icon_file_music_large);
        sFileExtToLargeIcons.put("amb", R.drawable.cloud_icon_file_music_large);
        sFileExtToLargeIcons.put("aac", R.drawable.cloud_icon_file_music_large);
        sFileExtToLargeIcons.put("ogg", R.drawable.cloud_icon_file_music_large);
        sFileExtToLargeIcons.put("3gpp", R.drawable.cloud_icon_file_music_large);
        sFileExtToLargeIcons.put("xml", R.drawable.cloud_icon_file_other_large);
        sFileExtToLargeIcons.put("c", R.drawable.cloud_icon_file_other_large);
        sFileExtToLargeIcons.put("java", R.drawable.cloud_icon_file_other_large);
        sFileExtToLargeIcons.put("py", R.drawable.cloud_icon_file_other_large);
        sFileExtToLargeIcons.put("cpp", R.drawable.cloud_icon_file_other_large);
        sFileExtToLargeIcons.put("h", R.drawable.cloud_icon_file_other_large);
        sFileExtToLargeIcons.put("js", R.drawable.cloud_icon_file_other_large);
        sFileExtToLargeIcons.put("vbs", R.drawable.cloud_icon_file_other_large);
        sFileExtToLargeIcons.put("dll", R.drawable.cloud_icon_file_other_large);
        sFileExtToLargeIcons.put("pdf", R.drawable.cloud_icon_file_pdf_large);
        sFileExtToLargeIcons.put("apk", R.drawable.cloud_icon_file_apk_large);
        sFileExtToLargeIcons.put("exe", R.drawable.cloud_icon_file_excel_large);
        sFileExtToLargeIcons.put("html", R.drawable.cloud_icon_file_html_large);
    }

    /**
     * Created once per helper and passed this helper as its listener; setIcon cancels and issues
     * requests on it for each view.
     */
    private FileIconLoader mIconLoader;


    /**
     * The context is only handed to the loader.
     */
    public FileIconHelper(Context context) {
        mIconLoader = new FileIconLoader(context, this);
    }

    /**
     * Sets an icon on mFileImg in steps: the extension icon from the small table is shown at once,
     * then a loader request may replace it. For example "a.PNG" gives the image icon via
     * getFileIcon's lowercasing; if the path's category is Picture and loadIcon returns false, the
     * generic picture drawable replaces it.
     */
    public void setIcon(File mCurrentFile, ImageView mFileImg) {
        // Both the extension and the category are derived from the full absolute path, not just
        // the file name.
        String path = mCurrentFile.getAbsolutePath();
        // Passed to every loadIcon call; it stays 0 in this method.
        long id = 0;
        String extFromFilename = FileNameUtil.getExtFromFilename(path);
        FileCategoryHelper.FileCategory fc = FileCategoryHelper.getCategoryFromPath(path);
        int resId = getFileIcon(extFromFilename);
        // Shown before any loading so the view never keeps an icon from whatever it displayed
        // before.
        mFileImg.setImageResource(resId);
        // Drops a pending request for this same view, so a slower earlier load cannot later
        // overwrite the icon chosen for the current file, which matters when list rows reuse their
        // ImageViews.
        mIconLoader.cancelRequest(mFileImg);
        // Records whether some branch has settled the icon; if it stays false, the generic icon is
        // applied after the switch.
        boolean set = false;
        switch (fc) {
            // For an Apk a false result from loadIcon leaves set false, so the table's apk icon is
            // replaced by the generic other icon below.
            case Apk:
                set = mIconLoader.loadIcon(mFileImg, path, id, fc);
                break;

            // Picture and Video never reach the final fallback: when loadIcon returns false they
            // get a fixed category drawable and set becomes true.
            case Picture:
            case Video:
                set = mIconLoader.loadIcon(mFileImg, path, id, fc);
                if (!set) {
                    resId = (fc == FileCategoryHelper.FileCategory.Picture) ? R.drawable.cloud_icon_file_picture : R.drawable.cloud_icon_file_video;
                    mFileImg.setImageResource(resId);
                    set = true;
                }
                break;
            // Every other category keeps the extension icon already shown and makes no loader
            // request.
            default:
                set = true;
                break;
        }
        // Reached with set false only from the Apk branch.
        if (!set) {
            mFileImg.setImageResource(R.drawable.cloud_icon_file_other);
        }
    }

    /**
     * Looks up the lowercased extension, so "DOCX" finds the docx entry; an unlisted extension,
     * including an empty one, yields the generic other icon. ext must not be null, since
     * toLowerCase is called on it.
     */
    public static int getFileIcon(String ext) {
        Integer i = sFileExtToIcons.get(ext.toLowerCase());
        if (i != null) {
            return i.intValue();
        } else {
            return R.drawable.cloud_icon_file_other;
        }
    }

    /**
     * Returns the folder icon whenever isFile() is false, which covers directories and also paths
     * that do not exist; otherwise returns the small-table icon for the file name's extension, or
     * the generic other icon.
     */
    public static int getFileIcon(File mCurrentFile) {
        int id = R.drawable.cloud_icon_file_other;
        if (mCurrentFile.isFile()) {
            String filename = mCurrentFile.getName();
            String extensionstr = FileNameUtil.getExtFromFilename(filename);
            // The extension is used as returned, with no lowercasing, so the table matches only
            // lowercase extensions here.
            Integer integer = sFileExtToIcons.get(extensionstr);
            if (integer != null) {
                id = integer.intValue();
            }
        } else {
            id = R.drawable.cloud_icon_folder;
        }
        return id;
    }

    /**
     * Same lookup as getFileIcon(String) against the large table, falling back to the large
     * generic icon; ext must not be null.
     */
    public static int getFileLargeIcon(String ext) {
        Integer i = sFileExtToLargeIcons.get(ext.toLowerCase());
        if (i != null) {
            return i.intValue();
        } else {
            return R.drawable.cloud_icon_file_other_large;
        }
    }

    /**
     * Large-icon version of getFileIcon(File). A non-file, whether a directory or a missing path,
     * gets the same folder drawable as the small version, while an unmatched file gets the large
     * generic icon.
     */
    public static int getFileLargeIcon(File mCurrentFile) {
        int id = R.drawable.cloud_icon_file_other_large;
        if (mCurrentFile.isFile()) {
            String filename = mCurrentFile.getName();
            String extensionstr = FileNameUtil.getExtFromFilename(filename);
            // As in getFileIcon(File), the extension is not lowercased before this lookup.
            Integer integer = sFileExtToLargeIcons.get(extensionstr);
            if (integer != null) {
                id = integer.intValue();
            }
        } else {
            id = R.drawable.cloud_icon_folder;
        }
        return id;
    }

    /**
     * True only for doc, ppt, xls, docx, xlsx and pptx, compared ignoring case, so "Report.DOCX"
     * qualifies.
     */
    public static boolean openValiable(String mCurrentFileName) {
        String ext = FileNameUtil.getExtFromFilename(mCurrentFileName);
        return "doc".equalsIgnoreCase(ext) || "ppt".equalsIgnoreCase(ext)
                || "xls".equalsIgnoreCase(ext) || "docx".equalsIgnoreCase(ext) ||
                "xlsx".equalsIgnoreCase(ext) || "pptx".equalsIgnoreCase(ext);
    }
    /**
     * True only for wps, wpt, et, ett, dps and dpt, compared ignoring case.
     */
    public static boolean openWpsDoc(String mCurrentFileName) {
        String ext = FileNameUtil.getExtFromFilename(mCurrentFileName);
        return "wps".equalsIgnoreCase(ext) || "wpt".equalsIgnoreCase(ext)
                || "et".equalsIgnoreCase(ext) || "ett".equalsIgnoreCase(ext) ||
                "dps".equalsIgnoreCase(ext) || "dpt".equalsIgnoreCase(ext);
    }
    /**
     * True for bmp, jpg, png and jpeg ignoring case; gif is tested separately by openGifValiable.
     */
    public static boolean openPictureValiable(String mCurrentFileName) {
        String ext = FileNameUtil.getExtFromFilename(mCurrentFileName);
        return "bmp".equalsIgnoreCase(ext) || "jpg".equalsIgnoreCase(ext)
                || "png".equalsIgnoreCase(ext) || "jpeg".equalsIgnoreCase(ext);
    }

    /**
     * True only when the extension is gif, in any case.
     */
    public static boolean openGifValiable(String mCurrentFileName) {
        String ext = FileNameUtil.getExtFromFilename(mCurrentFileName);
        return "gif".equalsIgnoreCase(ext);
    }

    /**
     * True only for txt, ignoring case; log files, which share the text icon in the tables, do not
     * match.
     */
    public static boolean openTextValiabe(String mCurrentFileName) {
        String ext = FileNameUtil.getExtFromFilename(mCurrentFileName);
        return "txt".equalsIgnoreCase(ext);

    }

    /**
     * True only for pdf, ignoring case.
     */
    public static boolean openPdfValiabe(String mCurrentFileName) {
        String ext = FileNameUtil.getExtFromFilename(mCurrentFileName);
        return "pdf".equalsIgnoreCase(ext);

    }

    /**
     * Called by the loader this helper registered with; it does nothing with the finished view.
     */
    @Override
    public void onIconLoadFinished(ImageView view) {

    }
}
