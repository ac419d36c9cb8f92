package app.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import app.table.DataTable;
import app.table.Group;
import app.table.Item;

/**
 * Static helpers for file paths, copying, moving and deleting, Excel import and export, and
 * turning uris into file paths. Failures are logged and reported through return values.
 */
public class FileUtils2 {

    public final static Logger LOG = Logger.getLogger("KMFile");
    private static final Comparator<String> NAME_COMPARATOR;
    protected static final Comparator<File> FILE_COMPARATOR;

    static {
        // Orders files by their absolute paths, nulls first
        FILE_COMPARATOR = (file, file1) -> {
            if (file == null) {
                return file1 == null ? 0 : -1;
            }
            // The field is qualified by its class so this forward reference compiles inside the
            // static block. It is read when the lambda runs, after the block has assigned it.
            return file1 == null ? 1 : FileUtils2.NAME_COMPARATOR.compare(file.getAbsolutePath(), file1.getAbsolutePath());
        };
        // Compares names by prefix, then by trailing number, then by suffix
        NAME_COMPARATOR = (name1, name2) -> {
            // Null or empty names sort before any non-empty name.
            boolean empty = TextUtils.isEmpty(name1);
            int less = -1;
            if (empty) {
                return TextUtils.isEmpty(name2) ? 0 : less;
            }
            if (TextUtils.isEmpty(name2)) {
                return 1;
            }
            NumberedName parts1 = new NumberedName(name1);
            NumberedName parts2 = new NumberedName(name2);
            int prefixCompare = parts1.prefix.compareToIgnoreCase(parts2.prefix);
            if (prefixCompare != 0) {
                return prefixCompare;
            }
            int number1 = parts1.number;
            int number2 = parts2.number;
            // Numbers compare as values, so "file2.txt" comes before "file10.txt", whereas plain
            // string order puts file10 first.
            if (number1 > number2) {
                return 1;
            }
            if (number1 < number2) {
                return -1;
            }
            int suffixCompare = parts1.suffix.compareToIgnoreCase(parts2.suffix);
            // Equal numbers and suffixes, as in "a01.txt" and "a1.txt", fall back to the full
            // names ignoring case.
            return suffixCompare == 0 ? name1.compareToIgnoreCase(name2) : suffixCompare;
        };
    }

    /**
     * Filled by resolveUriPath from the display name of a content uri; extension includes the
     * leading period.
     */
    public static class FileNameInfo {
        public String name;
        public String extension;
    }

    public static String readFileToString(String fullpath) {
        File file = new File(fullpath);
        StringBuilder sb = new StringBuilder();
        InputStreamReader insReader = null;
        try {
            // Reads with the platform default charset. Every '\r' is dropped, so CRLF becomes LF
            // and a lone CR disappears. On failure the text read so far, or "", is returned, never
            // null.
            insReader = new InputStreamReader(new FileInputStream(file));
            int chInt = 0;
            while ((chInt = insReader.read()) != -1) {
                char ch = (char) chInt;
                if (ch != '\r') {
                    sb.append(ch);
                }
            }
        } catch (Exception e) {
            LOG.infoFormatted("KMFile.readFileToString(%s) failed for %s", fullpath, e.toString());
        } finally {
            if (insReader != null) {
                try {
                    insReader.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return sb.toString();
    }
    public static File createFileInDir(String strPathDir, String strFileName) {
        makeDirectory(strPathDir);
        File file = null;
        try {
            // The parts are joined without a separator, so strPathDir must end with one; "/a/b"
            // plus "c.txt" gives "/a/bc.txt". The File is returned whether or not it was created.
            file = new File(strPathDir+strFileName);
            if (!file.exists()) {
                file.createNewFile();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return file;
    }


    public static boolean moveFileByCopy(File srcFile, File destFile) {
        boolean flag = false;
        FileChannel src = null;
        FileChannel destination = null;
        try {
            src = new FileInputStream(srcFile).getChannel();
            destination = new FileOutputStream(destFile).getChannel();
            src.transferTo(0, src.size(), destination);
            // the source is closed before it gets deleted
            src.close();
            src = null;
            // The source is removed only after the copy finished without an exception.
            flag =deleteFileTree(srcFile,true);
        } catch (Exception e) {
            LOG.infoFormatted("KMFile.move(%s) failed from %s to %s", srcFile.getPath(),destFile.getPath(), e.toString());
        }
        finally {
            if (src != null){
                try {
                    src.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (destination != null){
                try {
                    destination.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return flag;
    }
    public static boolean moveFile(String oldFile, String newFile) {
        try {
            File file = new File(oldFile);
            // Returns false if the source is missing or is a directory, or if a file already
            // exists at the destination, so no file is ever overwritten.
            if (!fileExists(file)) {
                return false;
            }
            file = new File(newFile);
            if (fileExists(file)) {
                return false;
            }
            // An empty newFile throws here and the method returns false. Parent directories are
            // created only for absolute paths.
            int firstch = newFile.charAt(0);
            if (firstch == File.separatorChar) {
                if (!PathUtils.createDirectory(getParentPath(newFile))) {
                    return false;
                }
            }
            File oFile =new File(oldFile);
            File nFile = new File(newFile);
            // renameTo can fail, for example across filesystems, so the fallback copies the data
            // and then deletes the source.
            if (oFile.renameTo(nFile)){
                return true;
            }else{
                return moveFileByCopy(oFile,nFile);
            }
        } catch (Exception e) {
            LOG.infoFormatted("KMFile.move(%s, %s) failed for %s", oldFile, newFile, e.toString());
            return false;
        }
    }


    //解析Excel
    public static Workbook openWorkbook(String path,String mType,int SourceKind) {
        Workbook wb = null;
        InputStream is = null; //构造输入流
        try {
            // The codes match detectContentKind: 1 is a file path, 2 is a content uri, and
            // anything else treats the string itself as the content, encoded with the platform
            // default charset.
            switch (SourceKind){
                case 1: // file path
                    is = new FileInputStream(path);
                    break;
                case 2: // content uri
                    ContentResolver contentResolver = KMApplication.getCurrentActivity().getContentResolver();
                    is  = contentResolver.openInputStream(Uri.parse(path));
                    break;
                default: // inline content
                    is = new ByteArrayInputStream(path.getBytes());
                    break;
            }
            //根据后缀动态解析文件
            if(".xls".equals(mType)) {//判断文件类型
                wb = new HSSFWorkbook(is);
            }else if(".xlsx".equals(mType)) {
                wb = new XSSFWorkbook(is);
            }
        } catch (IOException e) {
            // Only IOException is caught here; other exceptions reach the caller.
            Logger.logPlain("mygetWorkbook:" + e.getMessage());
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return wb;
    }
    public static String queryDataColumn(Context context, Uri uri){
        String column = MediaStore.Images.Media.DATA;
        String[] projection = {column};
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, projection, null, null, null);
            // Returns null when the query finds no row or fails.
            if (cursor != null && cursor.moveToFirst()){
                int column_index = cursor.getColumnIndexOrThrow(column);
                column = cursor.getString(column_index);
                return column;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
    /**
     * 导出Excel工具类
     * @param dataTable 要导出的表
     * @param excelFilePath   导出路径
     */
    public static void exportExcel(DataTable dataTable, String excelFilePath) {
        // A null or empty table writes no file at all.
        if (dataTable == null || dataTable.getRowCount() == 0) {
            return;
        }
        // 创建Excel工作薄
        HSSFWorkbook wb;
        wb = new HSSFWorkbook();
        // 创建第一个sheet（页）
        HSSFSheet sheet = wb.createSheet();
        // 手动设置列宽
        int lcloumnCount = dataTable.getColumnCount();
        for (int i = 0; i < lcloumnCount; i++) {
            // Widths are in 1/256 of a character, so 6000 is about 23 characters.
            sheet.setColumnWidth(i, 50 * 120);
        }
        // 创建样式
        HSSFCellStyle style4 = wb.createCellStyle();

        style4.setFillBackgroundColor((short) 22);
        style4.setFillForegroundColor((short) 22);

        for (int i = 0; i <= lcloumnCount; i++) {
        }
        //字体
        HSSFFont font = wb.createFont();
        font.setFontName("黑体");
        font.setFontHeightInPoints((short) 22);// 设置字体大小
        font.setBold(true);
        // 产生Excel表头,第一行
        long lrowCout = dataTable.getRowCount();
        HSSFRow row4 = sheet.createRow(0);
        // Height is in twentieths of a point, so 200 is 10 points.
        row4.setHeight((short) 200);
        //生成列名
        HSSFRichTextString text;
        for (int j = 0; j < dataTable.getColumnCount(); j++) {
            HSSFCell cell = row4.createCell(j);
            text = new HSSFRichTextString(dataTable.getColumn(j).title);
            cell.setCellValue(text);
        }

        for (int i = 0; i < lrowCout; i++) {
            // 创建数据行
            HSSFRow row = sheet.createRow(i + 1);
            for (int j = 0; j < dataTable.getColumnCount(); j++) {
                HSSFCell cell = row.createCell(j);
                // Every value is written as text through toString.
                cell.setCellValue(dataTable.getRow(i).getValue(j).toString());
            }
        }
        // An existing file at this path is replaced; write errors are only printed.
        try (FileOutputStream out = new FileOutputStream(excelFilePath)) {
            wb.write(out);
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    //EXcel完全封装
    public static Group readExcel(String path,String mType,int SourceKind) {
        Group result = new Group();

        try {
            Workbook wb = openWorkbook(path,mType,SourceKind);
            if(wb==null) {
                return result;
            }
            Logger.logPlain(">>页数：" + wb.getNumberOfSheets());


            int intShtNo = 0; //sheet（页）下标，从0开始
            // Only the first sheet is read. start holds the row count up to the last row, and end
            // holds the header cell count plus one for the label column.
            Sheet sheet = wb.getSheetAt(intShtNo);
            result.start =sheet.getLastRowNum()+1;
            Row row = sheet.getRow(0);
            // Example: a sheet with 3 rows and 2 header cells gives start 3, end 3 and nine items.
            // Item (0,0) has no label and is followed by the two headers; rows 1 and 2 each begin
            // with "行1" or "行2" and then hold two values.
            result.end = row.getPhysicalNumberOfCells()+1;//+1 启用直接加个字段名称
            Logger.logPlain("行数="+result.start+",列数="+result.end);
            int i,j;
            //生成字段名
            for (i=0;i<result.end;i++){
                Item cell = new Item();
                cell.left = 0;
                cell.top = i;
                if (i>0){
                    cell.label = row.getCell(i-1).getStringCellValue();
                }
                cell.visible = false;
                result.items.add(cell);
            }
            for (i = 1; i < result.start; i++) {
                row = sheet.getRow(i);

                Item cell = new Item();
                cell.left = i;
                cell.top = 0;
                cell.label = "行" +cell.left;
                cell.visible = false;
                result.items.add(cell);

                for (j=1;j< result.end;j++){
                    Item rcell = new Item();
                    rcell.left = i;
                    rcell.top = j;
                    // Cells are read at j-1 because column 0 holds the row label. A Date from a
                    // formula cell is turned into text here by its toString form.
                    rcell.label = getCellValue(row == null ? null : row.getCell(j-1)).toString();
                    rcell.visible = false;
                    result.items.add(rcell);//添加单元格数据
                }
            }
        wb.close();
        } catch (Exception e) {
            // Any failure, such as a sheet without row 0, is logged and the partly filled group is
            // returned.
            Logger.logPlain("Load EXCEL ERROR="+e.getMessage());
        };

        return result;
    }

    /**
     * 删除指定文件夹下所有文件
     * @param path 文件夹完整绝对路径
     */
    public static boolean deleteDirectoryContents(String path) {
        File dir = new File(path);
        boolean rt = false;
        //先删除目录下的文件
        if (dir.exists() && dir.isDirectory()){
            File[] temp = dir.listFiles();
            if (temp==null)
                return rt;
            rt = true;
            for (File value : temp) {
                if (value.isFile()) {
                    boolean rt2;
                    rt2 = value.delete();
                    if (!rt2)
                        rt =false;
                }else if (value.isDirectory()){
                    // The directory itself is kept. After one subdirectory fails, the remaining
                    // subdirectories are skipped but files are still deleted, and the result is
                    // false.
                    if (rt) {
                        rt = deleteDirectoryRecursive(value);
                    }
                }
            }
        }
        return rt;
    }



    //---------------------------------------------------------------------------
    /**
     * Replaces the path part and/or the extension of a file name.
     *
     * {@link FileUtils2#getExtension(String)}
     * {@link FileUtils2#getBaseName(String)}
     * {@link FileUtils2#getParentPath(String)}
     *
     * @param name Name whose path or extension should be replaced
     * @param newPath New path (with or without trailing separator); NULL keeps the existing path.
     * @param ext New extension of the name; NULL keeps the existing extension.
     * @return NULL on NULL name or a file name with the new path and/or extension
     */
    public static String composePath(String name,String newPath,String ext) {
        if(name==null) {
            return null;
        }
        String path;
        if(newPath==null) {
            path = getParentPath(name);
        }else {
            path   = PathUtils.withTrailingSeparator(newPath);
        }
        if(ext==null) {
            ext = getExtension(name);
        }
        // The parent path splits only on File.separator while the base name also cuts at "%2F", so
        // for "x%2Fy.txt" the result keeps only "y" plus the extension.
        String base = getBaseName(name);
        return path + base + ext;
    }


    /**
     * Copies all data from an input stream into an output stream
     * and flushes the output stream.
     *
     * @param in  Input data.
     * @param out Output recipient.
     * @return Success flag.
     */
    public static boolean copyStream(InputStream in,OutputStream out) {
        // Neither stream is closed; the caller owns both. The loop ends when read returns 0 or -1.
        if(in==null|| out==null) {
            return false;
        }
        int nRead = 0;
        byte[] bfr = new byte[4096];

        try {
            while((nRead=in.read(bfr))>0) {
                out.write(bfr,0,nRead);
            }
            out.flush();
            return true;
        }catch(IOException e) {
            LOG.infoFormatted("KMFile.copy(.., ..) failed for %s",e.toString());
        }
        return false;
    }


    /**
     * Copies a file to another one.
     * The destination file will be overwritten without warning!
     *
     * @param fnOld File name of the source file.
     * @param fnNew File name of the destination file.
     * @return Success flag, file was copied.
     */
    public static boolean copyFile(String fnOld,String fnNew) {
        return copyFileWithOverwrite(fnOld,fnNew,true);
    }


    /**
     * Copies a file to another one.
     *
     * @param fnOld File name of the source file.
     * @param fnNew File name of the destination file.
     * @param fOvr  Flag forcing to overwrite an existing file.
     * @return Success flag, file was copied.
     */
    public static boolean copyFileWithOverwrite(String fnOld, String fnNew, boolean fOvr) {
        try {
            if (!isExistingFile(fnOld) || TextUtils.isEmpty(fnNew)) {
                return false;
            }
            //相同的文件名返回false
            if (fnOld.equalsIgnoreCase(fnNew)) {
                return false;
            }
            if (!fOvr && isExistingFile(fnNew)) {
                return false;
            }
        } catch (Exception e) {
            LOG.infoFormatted("KMFile.copy(%s, %s) failed for %s", fnOld, fnNew, e.toString());
            return false;
        }

        FileInputStream  in  = null;
        FileOutputStream out = null;

        try {
            in =  new FileInputStream(fnOld);
            // Opening the output truncates an existing file, so the overwrite check above must
            // come first.
            out = new FileOutputStream(fnNew);

            return copyStream(in,out);
        } catch(Exception fe) {
            LOG.infoFormatted("KMFile.copy(%s, %s) failed for %s", fnOld, fnNew, fe.toString());
        } finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }


    /**
     * Creates a new empty file.
     *
     * @param fileName File path
     * @return true on success; otherwise false
     */
    public static boolean createFile(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return false;
        }
        try {
            File fn = new File(fileName);
            File parent = fn.getParentFile();
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                return false;
            }
            // Also returns false when the file already exists.
            return fn.createNewFile();
        } catch (IOException e) {
            LOG.infoFormatted("KMFile.create(%s) failed for %s", fileName, e.toString());
            return false;
        }
    }

    /**
     * 创建目录
     * @param filePath 要创建的目录的文件路径
     */
    public static void makeDirectory(String filePath)
    {
        try{
            File file = new File(filePath);
            if(!file.exists()) {
                boolean rt = file.mkdirs();
                if (!rt){
                    Logger.logPlain("目录"+filePath+"无法创建");
                }
            }
        }catch(Exception e){
            Log.i("error:", e + "");
        }
    }


    // 递归
    public static boolean deleteDirectoryRecursive(File dir) {
        boolean rt = false;
        if (dir != null && dir.exists() && dir.isDirectory()) {
            boolean allDeleted = true;
            File[] children = dir.listFiles();
            if (children == null) {
                return rt;
            }
            for (File file : children) {
                if (file.isFile()) {
                    if (!file.delete())
                        allDeleted = false;
                }else if (file.isDirectory()) {
                    // Once something failed, further subdirectories are skipped.
                    if (allDeleted) {
                        allDeleted = deleteDirectoryRecursive(file);
                    }
                }
            }
            // true only when the directory and everything inside it are gone.
            if (dir.delete())
                rt = allDeleted;
        }
        return rt;
    }
    public static boolean deleteFile(File file) {
        try {
            return FileUtils2.deleteFileTree(file, true);
        } catch (Exception e) {
            LOG.infoFormatted("KMFile.delete(%s) failed for %s", file.getName(), e.getMessage());
            return false;
        }
    }
    /**
     * Deletes a given file name. If it is a directory it will be deleted
     * together with all of its contents.
     *
     * @param fileName Path of file to be deleted.
     * @return true if the file did not exist or was deleted; otherwise false
     */
    public static boolean deleteFileByPath(String fileName) {
        try {
            File file = new File(fileName);
            boolean rt = file.exists();
            // A missing file counts as success here, unlike deleteFileTree, which returns false.
            if (!rt)
                return true;
            return FileUtils2.deleteFileTree(file,true);
        } catch (Exception e) {
            LOG.infoFormatted("KMFile.delete(%s) failed for %s", fileName, e.getMessage());
            return false;
        }
    }

    /** Deletes a given file. If it is a directory it will be deleted
     * together with all of its contents, but only when dirSafe is true.
     * Otherwise the directory must be empty.
     * @param fileName File to be deleted.
     * @param dirSafe When set a non-empty directory is deleted with its contents.
     * @return TRUE on success; otherwise FALSE
     */
    public static boolean deleteFileTree(File fileName,boolean dirSafe) {
        try {
            if (!fileName.exists()) {
                return false;
            }
            if (fileName.isFile()) {
                return fileName.delete();
            }
            if (fileName.isDirectory()){
                File[] children= fileName.listFiles();
                // A null listing is treated like an empty directory, and deleting it is attempted.
                if (children ==null || children.length==0) {
                    return fileName.delete();
                }
                // A non-empty directory with dirSafe false is left untouched.
                if (!dirSafe) {
                    return false;
                }
                for (File child : children) {
                    // Stops at the first failing child; earlier children are already gone and
                    // later ones remain.
                    if (!deleteFileTree(child,dirSafe)) {
                        return false;
                    }
                }
                return fileName.delete();
            }
        } catch (Exception e) {
            LOG.infoFormatted("KMFile.delete(%s) failed for %s", fileName.getPath(), e.toString());
        }
        return false;
    }

    /**
     * Checks whether a file exists and is not a directory.
     * {@link #isExistingFile(String)}
     *
     * @param fileName File path.
     * @return Boolean flag.
     */
    public static boolean fileExists(File fileName) {
        try {
            // Directories give false.
            if (fileName.exists()) {
                if (fileName.isFile()){
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            LOG.infoFormatted("KMFile.exists(%s) failed for %s", fileName.getName(),e.toString());
        }
        return false;
    }


    /**
     * Checks whether a file exists and is not a directory.
     *
     * {@link FileUtils2#fileExists(File fileName)}
     *
     * @param fileName File path
     * @return Boolean flag
     */
    public static boolean isExistingFile(String fileName) {
        if(TextUtils.isEmpty(fileName)) {
            return false;
        }
        return fileExists(new File(fileName));
    }
    /**
     * Returns a String for every case except date-formatted formula cells, which return a Date.
     * Numbers keep up to six decimals without grouping, so 3.0 gives "3" and 1.23456789 gives
     * "1.234568". Formula results use String.valueOf instead, so 3.0 gives "3.0". Boolean, blank
     * and error cells give "".
     */
    public static Object getCellValue(Cell cell){
        String rt ="";
        if (cell == null){
            return rt;
        }
        switch (cell.getCellType()){
            case Cell.CELL_TYPE_NUMERIC:
                if (DateUtil.isCellDateFormatted(cell)) {
                    return StringUtils.formatDateOnly(cell.getDateCellValue());
                } else {
                    return new DecimalFormat("#.######").format(cell.getNumericCellValue());
                }
            case Cell.CELL_TYPE_STRING:
                return cell.getRichStringCellValue().getString();
            case Cell.CELL_TYPE_FORMULA:
                if (cell.getCachedFormulaResultType() == Cell.CELL_TYPE_STRING) {
                    return cell.getRichStringCellValue().getString();
                } else if (cell.getCachedFormulaResultType() != Cell.CELL_TYPE_NUMERIC) {
                    return rt;
                } else if (DateUtil.isCellDateFormatted(cell)) {
                    return cell.getDateCellValue();
                } else {
                    return String.valueOf(cell.getNumericCellValue());
                }
        }
        return rt;
    }

    /**
     * Returns the file name extension of a path with a leading period.
     *
     * {@link FileUtils2#getBaseName(String name)}
     * {@link FileUtils2#getFileName(String name)}
     *
     * @param name File name
     * @return NULL on NULL name, "" if name without extension,
     *         otherwise the extension of the name, including a leading period
     */
    public static String getExtension(String name) {

        String fullName = getFileName(name);

        if(TextUtils.isEmpty(fullName)) {
            return fullName;
        }
        // Uses the last period: "b.tar.gz" gives ".gz" and "README" gives "". For ".profile" the
        // whole name is the extension, and getBaseName returns "".
        int pos = fullName.lastIndexOf(".");
        if(pos<0) {
            return "";
        }
        return  fullName.substring(pos);
    }

    private static String getFileProviderPath(Context context, Uri uri) {
        try {
            // On newer Android releases this list only holds packages visible to the app, so a
            // matching provider may be absent and "" comes back.
            List<PackageInfo> packInfos = context.getPackageManager().getInstalledPackages(PackageManager.GET_PROVIDERS);
            if (packInfos != null) {
                String fpName = FileProvider.class.getName();
                Logger.logPlain("FPUri:"+uri.getAuthority()+"--"+fpName);
                for(PackageInfo info: packInfos) {
                    ProviderInfo[] providers = info.providers;
                    if(providers != null) {
                        for(ProviderInfo provider: providers) {
                            if(uri.getAuthority().equals(provider.authority)) {
                                Logger.logPlain("FPUri:"+provider.authority+"->"+provider.name);
                                if(provider.name.equalsIgnoreCase(fpName)) {
                                    try {
                                        Method fnDestPth = FileProvider.class.getDeclaredMethod("d",Context.class,String.class);
                                        fnDestPth.setAccessible(true);
                                        Object obStrtg = fnDestPth.invoke(null,context,uri.getAuthority());
                                        if (obStrtg != null) {
                                            // The object returned by the first reflective call
                                            // becomes the receiver of getFileForUri on the nested
                                            // PathStrategy class. This ties the lookup to
                                            // FileProvider's internal member names. Any reflection
                                            // failure is printed, and the scan then goes on with
                                            // the next package.
                                            Method fnDestUri = Class.forName(FileProvider.class.getName()+"$PathStrategy").getDeclaredMethod("getFileForUri", Uri.class);
                                            fnDestUri.setAccessible(true);
                                            Object obFile =fnDestUri.invoke(obStrtg,uri);
                                            if (obFile instanceof File) {
                                                return ((File) obFile).getAbsolutePath();
                                            }
                                        }
                                    } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException | ClassNotFoundException e) {
                                        e.printStackTrace();
                                    }
                                }
                                // Only the first provider with the matching authority in each
                                // package is checked; the remaining packages are still scanned.
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returns "" rather than null when nothing matched.
        return "";
    }


    /**
     * Makes an extension for a file name
     * The method is able to detect binary files from text files.
     *
     * {@link #getExtension(String)}
     *
     * @param fileName File name or nude file content
     * @return File name extension
     */
    public static String guessExtension(String fileName) {
        if(fileName == null) {
            return ".ppp"; //NULL file (bad file etc.)
        }
        // Strings longer than 100 characters are tested as content, with markers checked in this
        // order, so text holding both "<xml" and "{" gets ".xml". Shorter strings, and long ones
        // with no marker, are taken as names.
        if(fileName.length()>100) {
            if( fileName.contains("<xml")) {
                return ".xml";
            }
            if(fileName.contains("{")) {
                return ".jspn";
            }
            if(fileName.contains("\n")) {
                return ".txt";
            }
        }
        return getExtension(fileName);
    }
    /**
     * Detects the source kind of a string for {@link #openWorkbook(String, String, int)}.
     *
     * @param fileName File name, content uri or nude file content
     * @return 2 for a content uri, 0 for inline content, 1 for a file path
     */
    public static int detectContentKind(String fileName){
        // Any string starting with the content scheme counts as a content uri. This is checked
        // first. A null string throws NullPointerException.
        if (fileName.startsWith(ContentResolver.SCHEME_CONTENT + "://")){
            return 2;
        }
        // The same 100-character threshold and markers as guessExtension, so both methods treat
        // the same strings as inline content.
        if (fileName.length()>100){
            if (fileName.contains("<xml"))
                return 0;
            if (fileName.contains("{"))
                return 0;
            if (fileName.contains("\n"))
                return 0;
        }
        return 1;
    }
    /**
     * Returns the file name of a path.
     *
     * {@link FileUtils2#getParentPath(String)}
     * {@link FileUtils2#getExtension(String)}
     * {@link FileUtils2#getBaseName(String)}
     *
     * @param name File path or file name
     * @return NULL on NULL path, "" if path has no name,
     *         otherwise the name part of the named file
     */
    public static String getFileName(String name) {
        if(TextUtils.isEmpty(name)) {
            return name;
        }
        int pos;
        pos = name.lastIndexOf(File.separator);
        if(pos>=0) {
            name = name.substring(pos+1);
        }
        // Also cuts at the last "%2F" (an encoded slash, matched in uppercase only), so
        // "primary%3ADocs%2Fa.xls" gives "a.xls".
        pos = name.lastIndexOf("%2F");
        if(pos>=0) {
            name = name.substring(pos+"%2F".length());
        }
        return name;
    }

    /**
     * Returns the base name of a file name.
     *
     * {@link #getExtension(String)}
     * {@link #getFileName(String)}
     *
     * @param name Filename as composed of a base name and an extension.
     * @return Base name of the named file
     */
    public static String getBaseName(String name) {
        String fullName = getFileName(name);
        if(TextUtils.isEmpty(fullName)) {
            return fullName;
        }
        int pos = fullName.lastIndexOf('.');
        if(pos>=0) {
            fullName = fullName.substring(0, pos);
        }
        return fullName;
    }

    /**
     * Returns the path part of a file name.
     *
     * {@link FileUtils2#getFileName(String)}
     *
     * @param name File name
     * @return NULL on NULL name, "" if name has no path part,
     *         otherwise the path part
     */
    public static String getParentPath(String name) {
        if(TextUtils.isEmpty(name)) {
            return name;
        }
        int pos = name.lastIndexOf(File.separator);
        if(pos<0) {
            return "";
        }
        // Keeps the trailing separator, so "/a/b.txt" gives "/a/".
        return  name.substring(0, pos+1);
    }

    /**
     * Returns the full path of any external file requested by its Uri.
     *
     * @param context Android context
     * @param uri The Uri to query.
     */
    public static String getRealPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        String filePath = null;
        // Document uris are resolved only by the branches below and returned directly, without the
        // getPathFromUri fallback. A document uri of any other authority gives null.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) && DocumentsContract.isDocumentUri(context, uri)) {
            String authority = uri.getAuthority();
            Logger.logPlain("authority:"+authority);
            if ("com.android.externalstorage.documents".equals(authority)) {//处理外部存储文档
                String docId = DocumentsContract.getDocumentId(uri);
                final String[] split = docId.split(":");
                final String type = split[0];

                if ("primary".equals(type)) {
                    // Example: "primary:Download/a.xls" becomes the external storage directory
                    // plus "/Download/a.xls", and "ABCD-1234:x.xls" becomes
                    // "/storage/ABCD-1234/x.xls". A docId without ':' makes split[1] throw
                    // ArrayIndexOutOfBoundsException.
                    filePath = Environment.getExternalStorageDirectory().getAbsolutePath().concat("/").concat(split[1]);
                } else {
                    filePath = "/storage/".concat(type).concat("/").concat(split[1]);
                }
            } else if ("com.android.providers.downloads.documents".equals(authority)) {//处理下载文件目录
                String docomuentId = DocumentsContract.getDocumentId(uri);
                // "raw:" ids already hold a file path. Any other id must be numeric, or the path
                // stays null.
                if (docomuentId.startsWith("raw:")) {
                    filePath = docomuentId.replaceFirst("raw:", "");
                } else {
                    try {
                        final Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.parseLong(docomuentId));
                        filePath = queryDataColumn(context, contentUri);
                    } catch (NumberFormatException e) {
                        Logger.logPlain("downloads id:" + docomuentId);
                    }
                }
            } else if ("com.android.providers.media.documents".equals(authority)) {//MediaProvider
                String docId = DocumentsContract.getDocumentId(uri);
                String[] split = docId.split(":");
                String type = split[0];
                Uri contentUri;
                if ("image".equals(type)) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type)) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type)) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                } else {
                    return null;
                }

                final Uri fileUri = ContentUris.withAppendedId(contentUri, Long.parseLong(split[1]));
                filePath = queryDataColumn(context, fileUri);
            }
            return filePath;
        } else {
            final String scheme = uri.getScheme();

            if ("content".equals(scheme)) {
                filePath = queryDataColumn(context, uri);
            } else if ("file".equals(scheme)) {
                filePath = uri.getPath();
            }
        }

        // Only non-document uris reach this point. A content or file uri that yielded no path
        // falls back to resolveUriPath, which may return "".
        if (null == filePath) {
            filePath = getPathFromUri(context, uri);
        }
        return filePath;
    }

    /**
     * Converts the pure file extensions to a Java RegEx Pattern.
     *
     * Pattern fields are usually defined as wildcard compliant sequence.
     * Since such wildcard sequences are not supported by Java Pattern classes,
     * the wildcard characters must be transformed into their RegEx equivalents
     * before using.<br/>
     *
     * @param glob Wildcard sequence
     * @return Java Pattern of the wildcard sequence.
     */
    public  static Pattern globToPattern(String glob) {
        if (TextUtils.isEmpty(glob)) {
            return Pattern.compile(".*");
        }
        // Substitute all signs
        final char silent = (char)1;
        glob = glob.replace('.',silent);
        glob = glob.replace('?','.');
        glob = glob.replace("*",".*");
        glob = glob.replace("\\","\\\\");
        glob = glob.replace(silent+"","\\.");
        // Other regex characters such as '+', '(' or '[' pass through unescaped. The pattern is
        // not anchored, so checking a whole name needs matcher(..).matches().
        return Pattern.compile(glob);
    }

    /**
     * Returns the file path of a uri, falling back to a FileProvider lookup.
     *
     * @param context Android context
     * @param uri The Uri to query.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        return resolveUriPath(context, uri, null);
    }
    public static String resolveUriPath(Context context, Uri uri, final FileNameInfo fnParam) {
        if (uri == null) {
            return null;
        }
        final String scheme = uri.getScheme();
        String result = null;
        if (scheme == null) {
            // A uri without a scheme is treated as a plain path.
            result = uri.getPath();
        } else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
            result = uri.getPath();
        } else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                    if (index > -1) {
                        result = cursor.getString(index);
                    }
                    for(int i=0; i<cursor.getColumnCount(); i++) {
                        final String cl = cursor.getColumnName(i);
                        final String data = cursor.getString(i);
                        Logger.logPlain("F"+cursor.getColumnName(i)+"="+data);
                        if (fnParam!=null) {
                            switch (cl) {
                                case OpenableColumns.DISPLAY_NAME:
                                    fnParam.name = data;
                                    // The extension keeps its leading period.
                                    fnParam.extension = data.lastIndexOf(".") < 0 ? "" : data.substring(data.lastIndexOf("."));
                                    break;
                            }
                        }
                    }
                }
                cursor.close();
            }
        }
        // An empty DATA value falls back to the FileProvider lookup, which returns "" if that
        // fails too.
        if (!TextUtils.isEmpty(result)) {
            return result;
        }
        return getFileProviderPath(context,uri);
    }

    /**
     * Splits a file name into a prefix, a trailing number of up to ten digits
     * and a suffix holding the extension (with a closing bracket, if any).
     */
    public static class NumberedName {
        public final String prefix;
        public final int number;
        public final String suffix;

        public NumberedName(String name) {
            if (TextUtils.isEmpty(name)) {
                prefix = "";
                number = -1;
                suffix = "";
            } else {
                String ext = FileUtils2.getExtension(name);
                // An empty extension keeps the parent path, so the prefix includes the folder and
                // names in different folders order by folder first. Example: "dir/img12.png" gives
                // prefix "dir/img", number 12, suffix ".png".
                String base = FileUtils2.composePath(name, null, "");
                if (base.length() > 0) {
                    char last = base.charAt(base.length() - 1);
                    // A closing bracket just before the extension moves into the suffix, so
                    // "copy(3).txt" still yields number 3, with prefix "copy(" and suffix ").txt".
                    if (last == ')' || last == ']' || last == '}') {
                        ext = last + ext;
                        base = base.substring(0, base.length() - 1);
                    }
                }
                int digits;
                for (digits = 0; digits <= 9 && digits < base.length() && Character.isDigit(base.charAt(base.length() - digits - 1)); digits++) {}
                if (digits > 0) {
                    prefix = base.substring(0, base.length() - digits);
                    // At most ten trailing digits are taken. A ten-digit run above 2147483647 is
                    // capped at Integer.MAX_VALUE.
                    number = (int) Math.min(Long.parseLong(base.substring(base.length() - digits, base.length())), Integer.MAX_VALUE);
                } else {
                    prefix = base;
                    // No trailing digits means number -1, so "file.txt" sorts before "file0.txt"
                    // and "file1.txt".
                    number = -1;
                }
                suffix = ext;
            }
        }
    }

}
