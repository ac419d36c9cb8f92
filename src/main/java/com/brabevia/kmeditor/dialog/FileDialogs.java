/*
 * Builds an AlertDialog whose only content is a list-based file browser that starts at AppConfig's
 * root directory. FileBrowserListView keeps the current directory and the list of row maps.
 * loadDirectory rebuilds that list and sets a fresh SimpleAdapter. onItemClick either changes
 * directory and reloads, or, for a regular file, dismisses the managed dialog and hands the chosen
 * path and name to the FileSelectListener. Each row map carries "img", "name" and "path", which
 * the adapter binds to the three views of the item layout.
 */
package com.brabevia.kmeditor.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.brabevia.kmeditor.AppConfig;
import com.brabevia.kmeditor.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileDialogs {
	public interface FileSelectListener {
		public void onFileSelected(Bundle data);
	}
	
    public static final String DEFAULT_PATH = AppConfig.getRootDir();
    /**
     * The id is later used to dismiss the dialog through the activity, so the context must be an
     * Activity that showed this dialog under that id. The browser list already loads the root
     * directory while it is being built, before the dialog exists.
     */
    public static Dialog createFileDialog(
    		int id,
    		Context context,
    		String title,
    		FileSelectListener listener,
    		String extensionFilter,
    		Map<String, Integer> iconResById) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        FileBrowserListView list = new FileBrowserListView(context, id, listener, extensionFilter, iconResById);
 
        builder.setView(list);
        Dialog dialog = builder.create();

        // 设置窗口标题
        dialog.setTitle(title);
        return dialog;
    }
    
    static class FileBrowserListView extends ListView implements AdapterView.OnItemClickListener {
    	private FileSelectListener listener = null;
    	private String currentPath = DEFAULT_PATH;
    	private List<Map<String, Object>> entries = null;

    	private int dialogId = 0;
    	private String extensionFilter = null;
    	private Map<String, Integer>  iconResIds = null;
    	
    	public FileBrowserListView(Context context, 
    			int id,
    			FileSelectListener listener, 
    			String extensionFilter, 
    			Map<String, Integer> iconResById) {
            super(context);
            this.iconResIds = iconResById;
            // A null filter becomes empty, which lets every file through. The filter is lowercased
            // so it matches the lowercased extension computed for each file. It is expected in the
            // form ".txt;.csv;", with each extension written with a leading dot and a trailing
            // semicolon.
            this.extensionFilter = extensionFilter == null ? "" : extensionFilter.toLowerCase();
            this.listener = listener;
            this.dialogId = id;
            this.setOnItemClickListener(this);
            loadDirectory();
        }
        
    	/**
    	 * Lookup keys are a file extension, "." for directories, ".." for the up row and
    	 * DEFAULT_PATH for the home row. An unknown key falls back to the "" entry, and 0 (no
    	 * icon) is returned when neither exists or there is no map.
    	 */
    	private int iconFor(String extName) {
    		if (this.iconResIds == null)
				return 0;
    		if(this.iconResIds.containsKey(extName))
				return iconResIds.get(extName);
			else if(this.iconResIds.containsKey("")){
				return iconResIds.get("");
			}
    		return 0;
    	}
    	
    	/**
    	 * Returns the text after the last dot, without lowercasing: "a.b.TXT" gives "TXT" and
    	 * "README" gives "".
    	 */
    	private String extensionOf(String filename) {
    		int pos = filename.lastIndexOf('.');
    		if(pos < 0)	return "";
    		return filename.substring(pos + 1);
    	}
    	
    	/**
    	 * Returns the number of entries in the directory, or -1 when it cannot be listed. In that
    	 * case a toast is shown and the existing rows and adapter stay as they were.
    	 */
    	private int loadDirectory() {
    		File[] files = null;
    		try {
    			files = new File(this.currentPath).listFiles();
    		}
    		catch (Exception ex) {
    		}
    		if(files == null) {
    			Toast toast = Toast.makeText(this.getContext(), "No rights to access!", Toast.LENGTH_SHORT);
    			toast.show();
    			return -1;
    		}

    		// The same list object is cleared and refilled rather than replaced; a new adapter is
    		// still set over it below.
    		if(this.entries != null) {
    			this.entries.clear();
    		}
    		else {
    			this.entries = new ArrayList<Map<String, Object>>(files.length);
    		}
    		
    		List<Map<String, Object>> dirEntries = new ArrayList<Map<String, Object>>();
    		List<Map<String, Object>> fileEntries = new ArrayList<Map<String, Object>>();
    		
    		// Home and up rows appear only below the root. The up row stores the current path
    		// itself, and onItemClick takes that path's parent.
    		if(!this.currentPath.equals(DEFAULT_PATH)) {
				Map<String, Object> home_item = new HashMap<String, Object>();
				home_item.put("name", DEFAULT_PATH);
				home_item.put("path", DEFAULT_PATH);
				home_item.put("img", iconFor(DEFAULT_PATH));
				this.entries.add(home_item);
				Map<String, Object> up_item = new HashMap<String, Object>();
				up_item.put("name", "..");
				up_item.put("path", this.currentPath);
				up_item.put("img", iconFor(".."));
				this.entries.add(up_item);
    		}
    		
    		for(File file : files) {
    			// Directories whose contents cannot be listed are left out entirely.
    			if(file.isDirectory() && file.listFiles() != null) {
    				Map<String, Object> dir_item = new HashMap<String, Object>();
    				dir_item.put("name", file.getName());
    				dir_item.put("path", file.getPath());
    				dir_item.put("img", iconFor("."));
    				dirEntries.add(dir_item);
    			}
    			else if(file.isFile()){
    				String ext = extensionOf(file.getName()).toLowerCase();
    				if(this.extensionFilter == null
    						|| this.extensionFilter.length() == 0
    						|| (ext.length() > 0 && this.extensionFilter.indexOf("." + ext + ";") >= 0)) {
    					Map<String, Object> file_item = new HashMap<String, Object>();
        				file_item.put("name", file.getName());
        				file_item.put("path", file.getPath());
        				file_item.put("img", iconFor(ext));
        				fileEntries.add(file_item);
    				}
    			}
    		}
    		
    		// Rows end up in this order: home and up first, then directories, then files, each
    		// group in the order listFiles returned them.
    		this.entries.addAll(dirEntries);
    		this.entries.addAll(fileEntries);
    	    SimpleAdapter adapter = new SimpleAdapter(
    	            this.getContext(), this.entries,
    	            R.layout.dialogfileitem,
    	            new String[] { "img", "name", "path" },    //这里要与simpleadapter里list.add()中添加内容对应
    	            new int[] { R.id.filedialogitem_img, R.id.filedialogitem_name, R.id.filedialogitem_path }
    	    );

    	    this.setAdapter(adapter);
    		
			return files.length;
    	}
    
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			String filePath = (String)this.entries.get(position).get("path");
			String name = (String)this.entries.get(position).get("name");
			
			// Example: at "/root/a/b" the up row's path is "/root/a/b", whose parent "/root/a"
			// becomes the new directory. The home row, or a null parent, goes back to the root.
			if(name.equals(DEFAULT_PATH) || name.equals("..")) {
				String parentPath = new File(filePath).getParent();
				// the home entry jumps straight back to the root directory
				if(name.equals(DEFAULT_PATH) || parentPath == null)
					parentPath = DEFAULT_PATH;
				this.currentPath = parentPath;
				loadDirectory();
				return;
			}
			
    		File file = new File(filePath);
    		// The context is cast to Activity, so the list must live in an activity. The dialog is
    		// dismissed before the listener runs, and the listener is called directly, so it must
    		// not be null.
    		if(file.isFile()) {
    			Activity activity = (Activity)this.getContext();
    			activity.dismissDialog(this.dialogId);
    			
    			Bundle data = new Bundle();
    			data.putString("path", filePath);
				data.putString("name", name);
				this.listener.onFileSelected(data);
				return;
    		}
    		else if(file.isDirectory()) {
    			this.currentPath = filePath;
    		}
    		loadDirectory();
		}
    }
}
