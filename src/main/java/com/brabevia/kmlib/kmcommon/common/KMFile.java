package com.brabevia.kmlib.kmcommon.common;

import android.content.Context;
import android.net.Uri;

import com.brabevia.kmlib.kmprintsdk.entity.BeanExcel;
import com.brabevia.kmlib.kmprintsdk.entity.BeanExcelCell;

import org.apache.poi.ss.usermodel.Workbook;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.regex.Pattern;

import app.table.Group;
import app.table.Item;
import app.util.FileUtils2;

/**
 * The kmlib names of app.util.FileUtils2: paths, copy, move, delete and Excel workbooks.
 */
public class KMFile extends FileUtils2 {

    /**
     * Filled by getRealFilePath with the display name of a content uri.
     */
    public static class FileInfo extends FileNameInfo {
        public String display_name;
    }

    public static String getRealFilePath(Context context, Uri uri, FileInfo info) {
        String path = resolveUriPath(context, uri, info);
        if (info != null) {
            info.display_name = info.name;
        }
        return path;
    }

    public static boolean delete(File file) {
        return deleteFile(file);
    }

    public static boolean delete(String fileName) {
        return deleteFileByPath(fileName);
    }

    public static boolean delete(File file, boolean dirSafe) {
        return deleteFileTree(file, dirSafe);
    }

    public static boolean copy(String fnOld, String fnNew) {
        return copyFile(fnOld, fnNew);
    }

    public static boolean copy(InputStream in, String fnNew) {
        try (FileOutputStream out = new FileOutputStream(fnNew)) {
            return copyStream(in, out);
        } catch (IOException e) {
            LOG.infoFormatted("KMFile.copy(.., %s) failed for %s", fnNew, e.toString());
            return false;
        }
    }

    public static boolean move(String oldFile, String newFile) {
        return moveFile(oldFile, newFile);
    }

    public static boolean exists(String fileName) {
        return isExistingFile(fileName);
    }

    public static boolean create(String fileName) {
        return createFile(fileName);
    }

    public static boolean clearDir(String path) {
        return deleteDirectoryContents(path);
    }

    public static File makeFilePath(String strPathDir, String strFileName) {
        return createFileInDir(strPathDir, strFileName);
    }

    public static String loadFileasString(String fullpath) {
        return readFileToString(fullpath);
    }

    /**
     * The extension of a file name, or of inline content (see guessExtension), with its period.
     */
    public static String getFileExt(String fileName) {
        return guessExtension(fileName);
    }

    public static String getExtName(String name) {
        return getExtension(name);
    }

    public static String getFileNameWithoutExt(String name) {
        return getBaseName(name);
    }

    public static String getFilePath(String name) {
        return getParentPath(name);
    }

    public static int getFileMode(String fileName) {
        return detectContentKind(fileName);
    }

    public static String compFileName(String name, String newPath, String ext) {
        return composePath(name, newPath, ext);
    }

    public static Pattern getPattern(String glob) {
        return globToPattern(glob);
    }

    public static Workbook mygetWorkbook(String path, String mType, int sourceKind) {
        return openWorkbook(path, mType, sourceKind);
    }

    /**
     * The first sheet as cells row by row (readExcel): row 0 holds the column names, column 0
     * the row labels "行n", so numcol is the sheet's column count plus one.
     */
    public static BeanExcel LoadDataFromXsl(String path, String ext, int sourceKind) {
        Group group = readExcel(path, ext, sourceKind);
        BeanExcel bean = new BeanExcel();
        bean.numrow = group.start;
        bean.numcol = group.end;
        for (Item item : group.items) {
            BeanExcelCell cell = new BeanExcelCell();
            cell.row = item.left;
            cell.col = item.top;
            cell.value = item.label;
            cell.selected = item.visible;
            bean.list.add(cell);
        }
        return bean;
    }

    /**
     * Sorts in place by path: folder and name prefix, then trailing number as a value.
     */
    public static File[] dosort(File[] files) {
        Arrays.sort(files, FILE_COMPARATOR);
        return files;
    }
}
