/*
 * Provides an ExpandableListAdapter over fixed in-memory arrays: five group titles and a
 * two-dimensional array of child labels. The group and child counts come from these arrays. The
 * views ignore the data: each group header inflates print_setting_title and each child inflates
 * print_setting_density. Each view is wrapped in a new horizontal LinearLayout on every call, and
 * convertView is never reused.
 */
package com.brabevia.kmeditor.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.LinearLayout;

import com.brabevia.kmeditor.R;

public class PrintExpandableListView
{
	   String[] generalsTypes=new String[]{"打印机","数据库打印设置","增量打印设置","设置打印份数","打印预览"};
       /**
        * Has only three rows against five group titles, so groups 3 and 4 have no children.
        */
       String[][] generals = new String[][] {      
    		 {"夏侯惇","甄姬","许褚","郭嘉","司马懿","杨修"},
             {"马超","张飞","刘备","诸葛亮","黄月英","赵云"},
             {"吕蒙","陆逊","孙权","周瑜","孙尚香"},
              
          };
       
       Context _context=null;
       public PrintExpandableListView(Context context)
       {
    	   _context=context;
       }
       
       /**
        * This field initializer runs before the constructor sets _context. That still works
        * because the anonymous adapter reads _context only when the list asks for views.
        */
       public  ExpandableListAdapter adapter = new BaseExpandableListAdapter() {  
           //在这里得到实际的Child  
           @Override  
           public Object getChild(int groupPosition, int childPosition) {  
               // Groups 3 and 4 have no row here; getChildrenCount returns 0 for them, so the list
               // does not ask for their children.
               return generals[groupPosition][childPosition];  
           }  
           //在这里创建出Child的View  
           @Override  
           public View getChildView(int groupPosition, int childPosition,  
                                    boolean isLastChild, View convertView, ViewGroup parent) {  
               // 初始化view  
             LinearLayout bar=new LinearLayout(_context);
             bar.setOrientation(LinearLayout.HORIZONTAL);
               
             // Inflating with a null parent drops the layout params of the XML root, so the next
             // line sets width and height explicitly.
             View barView = LayoutInflater.from(_context).inflate(R.layout.print_setting_density, null);
             barView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            		
             bar.addView(barView);
          
               return bar;  
           }  
           //在这里得到有多少个Child，也就是多少个col  
           @Override  
           public int getChildrenCount(int groupPosition) {  
        	   
               // Guards groups beyond generals: for example, groupPosition 4 returns 0 instead of
               // throwing ArrayIndexOutOfBoundsException.
               return groupPosition < generals.length ? generals[groupPosition].length : 0;  
           }  
           //在这里得到实际的Group，就是整个ExpandableListView的一列  
           @Override  
           public Object getGroup(int groupPosition) {  
               return generalsTypes[groupPosition];  
           }  
           //在这里得到有多少个Group，就是共有多少个Section  
           @Override  
           public int getGroupCount() {  
               return generalsTypes.length;  
           }  
           //在这里创建于出Group的View，就是ExpandableListView每个Section的标头的View  
           @Override  
           public View getGroupView(int groupPosition, boolean isExpanded,  
                                    View convertView, ViewGroup parent) {  
           	
           	    // 初始化view  
                LinearLayout bar=new LinearLayout(_context);
                bar.setOrientation(LinearLayout.HORIZONTAL);
                  
                // Inflated with a null parent like the child view, so its layout params are set by
                // hand on the next line.
                View titleView = LayoutInflater.from(_context).inflate(R.layout.print_setting_title, null);
                titleView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
               		
                bar.addView(titleView);
             
                  return bar;  
            
           }  
           @Override  
           public long getChildId(int arg0, int arg1) {   
               // The child id is the child index alone, so child 0 of every group has id 0.
               return arg1;  
           }  
           @Override  
           public long getGroupId(int arg0) {   
               return arg0;  
           }  
           @Override  
           public boolean hasStableIds() {           
               return true;  
           }  
           @Override  
           public boolean isChildSelectable(int arg0, int arg1) {        
               return true;  
           }  
       };  
}
