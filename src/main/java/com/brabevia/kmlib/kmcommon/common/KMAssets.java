/*
 * Copies files bundled in the app's assets into app-private directories so they can be opened as
 * ordinary files, and lists asset names that match a wildcard spec. Every getClonedFile overload
 * funnels into the four-argument form, which falls back to KMApplication.getContext() and returns
 * null when no context exists. copyFilesFromAssets instead mirrors an asset folder recursively
 * under a target path and skips files that already exist.
 */
package com.brabevia.kmlib.kmcommon.common;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.regex.Pattern;

public abstract class KMAssets {
	public final static KMLog Log = KMLog.getLog("KMCommon");

	public final static int MODE_SHAREDFONTS = 0x15E1;

	/**
	 * 把assets中的文件复制到应用私有目录，返回复制后的路径
	 */
	public static String getClonedFile(final String filepath) {
		return getClonedFile(null, filepath, 0);
	}

	/**
	 * 把assets中的文件复制到应用私有目录，返回复制后的路径
	 */
	public static String getClonedFile(final Context context,
			final String filepath) {
		return getClonedFile(context, filepath, 0);
	}

	/**
	 * 把assets中的文件复制到应用私有目录，返回复制后的路径
	 */
	public static String getClonedFile(final String filepath, int mode) {
		return getClonedFile(null, filepath, mode);
	}

	/**
	 * 把assets中的文件复制到应用私有目录，返回复制后的路径
	 */
	public static String getClonedFile(Context context, final String filepath,
			int mode) {
		if (TextUtils.isEmpty(filepath))
			return null;
		if (context == null) {
			context = KMApplication.getContext();
			if (context == null)
				return null;
		}
		String typename;
		// Mode picks the folder. 0 gives "assets". MODE_SHAREDFONTS gives "fonts" and is reset to
		// 0 before reaching getDir. Any other value gives "assets_pub" and is passed to getDir
		// unchanged as its mode.
		switch (mode) {
		case 0:
			typename = "assets";
			break;
		case 0x15E1:
			typename = "fonts";
			mode = 0;
			break;
		default:
			typename = "assets_pub";
			break;
		}
		String dstdir = "";
		synchronized (KMAssets.class) {
			dstdir = context.getDir(typename, mode).getAbsolutePath();
		}
		dstdir = KMDirectory.safePath(dstdir) + filepath;
		// An existing target counts as already cloned and is returned without being compared to
		// the asset.
		if (KMFile.exists(dstdir))
			return dstdir;
		// Copying under a temporary name means the final path appears only after a completed copy,
		// so the existence check above never picks up a partial file.
		String swap = dstdir + ".tmp";
		InputStream is = null;
		try {
			is = context.getAssets().open(filepath);
			if (KMFile.copy(is, swap)) {
				File f = new File(dstdir);
				File s = new File(swap);
				s.renameTo(f);
				return dstdir;
			} else {
				KMFile.delete(swap);
			}
		} catch (IOException e) {
			Log.e("KMAssets.getClonedFile(%s) failed for %s", filepath,
					e.toString());
			KMFile.delete(swap);
		} finally {
			if (null != is)
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
		return null;
	}

	/**
	 * 获取assets中匹配的文件列表
	 */
	public static ArrayList<String> getFiles(String filespec) {
		Context ctx = KMApplication.getContext();
		if (ctx == null)
			return null;
		if (null == filespec)
			filespec = "";
		String filepath = KMFile.getFilePath(filespec);
		String filepattern = KMFile.getFileName(filespec);
		// An empty name part, including one from a null spec, matches every entry in the
		// directory.
		if (TextUtils.isEmpty(filepattern))
			filepattern = "*";
		Pattern pattern = KMFile.getPattern(filepattern);
		try {
			ArrayList<String> list = new ArrayList<String>();
			AssetManager am = ctx.getAssets();
			String[] files = am.list(filepath);
			if (null != files && files.length > 0) {
				for (String file : files) {
					if (pattern.matcher(file).matches())
						list.add(filepath + file);
				}
			}
			// The list is empty when nothing matches; null is returned only when no context exists
			// or listing throws.
			return list;
		} catch (Throwable err) {
			Log.e("KMAssets.getFiles(%s) failed for %s", filespec,
					err.toString());
		}
		return null;
	}

	public static void copyFilesFromAssets(Context context, String oldPath,
			String newPath) {
		try {
			String fileNames[] = context.getAssets().list(oldPath);// 获取assets目录下的所有文件及目录名
			// AssetManager.list gives an empty array for a plain file, so a non-empty result is
			// treated as a directory.
			if (fileNames.length > 0) {// 如果是目录
				File file = new File(newPath);
				file.mkdirs();// 递归创建文件夹
				for (String fileName : fileNames) {
					copyFilesFromAssets(context, oldPath + "/" + fileName,
							newPath + "/" + fileName);
				}
			} else {// 如果是文件
				File file = new File(newPath);
				if (file.exists()) {
					return;
				}
				try (InputStream is = context.getAssets().open(oldPath);
					 FileOutputStream fos = new FileOutputStream(file)) {
					byte[] buffer = new byte[1024];
					int byteCount = 0;
					while ((byteCount = is.read(buffer)) != -1) {// 循环从输入流读取buffer字节
						fos.write(buffer, 0, byteCount);// 将读取的输入流写入到输出流
					}
					fos.flush();// 刷新缓冲区
				} catch (IOException e) {
					file.delete();// 拷贝失败，删除不完整的文件
					throw e;
				}
			}
		} catch (Exception e) {
			// Every failure, including the rethrown copy error, ends here and is only logged, so
			// the caller cannot tell whether the copy finished.
			Clog.v("拷贝文件" + e.getMessage());
		}
	}
}
