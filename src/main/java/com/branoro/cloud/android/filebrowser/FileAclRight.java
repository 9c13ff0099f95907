/*
 * Static checks over an integer permission mask: each one needs bit 1 set plus its own bit, and
 * upload needs bits 4 and 8 together.
 */
package com.branoro.cloud.android.filebrowser;

/**
 * 文件ACL权限控制
 */
public class FileAclRight {
	/** 判断当前用户是否有对应权限，均要求同时具有位 1 */
	// 是否有写权限
	public static boolean isHasWriteRight(long fid, int fileRight) {
		// Both bits must be set, so fileRight 5 gives true, while 4 gives false because bit 1 is
		// absent.
		return (fileRight & 1) == 1 && (fileRight & 4) == 4;
	}

	// 是否有下载权限
	public static boolean isHasDownloadRight(long fid, int fileRight) {
		return (fileRight & 1) == 1 && (fileRight & 2) == 2;
	}

	// 是否有上传权限
	public static boolean isHasUploadRight(long fid, int fileRight) {
		// Upload needs 1, 4 and 8 at once, so 13 passes but 9 fails because it lacks 4.
		return (fileRight & 1) == 1 && (fileRight & 4) == 4 && (fileRight & 8) == 8;
	}

	// 是否有移动权限
	public static boolean isHasMoveRight(long fid, int fileRight) {
		return (fileRight & 1) == 1 && (fileRight & 0x10) == 0x10;
	}

	// 是否有删除权限
	public static boolean isHasDeleteRight(long fid, int fileRight) {
		return (fileRight & 1) == 1 && (fileRight & 0x20) == 0x20;
	}

	// 是否有分享权限
	public static boolean isHasShareRight(long fid, int fileRight) {
		return (fileRight & 1) == 1 && (fileRight & 0x40) == 0x40;
	}

	// 是否有锁定权限
	public static boolean isHasLockRight(long fid, int fileRight) {
		return (fileRight & 1) == 1 && (fileRight & 0x80) == 0x80;
	}

	// 是否有预览权限
	public static boolean isHasPreReadRight(long fid, int fileRight) {
		return (fileRight & 1) == 1 && (fileRight & 0x400) == 0x400;
	}

}
