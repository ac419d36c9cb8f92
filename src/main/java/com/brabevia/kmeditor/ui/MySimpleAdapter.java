/*
 * A SimpleAdapter subclass that adds no behaviour; its constructor passes every argument unchanged
 * to SimpleAdapter.
 */
package com.brabevia.kmeditor.ui;

import android.content.Context;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

class MySimpleAdapter extends SimpleAdapter
{
	
    public MySimpleAdapter(Context context,List<Map<String, Object>> data,int resource,String[] from,int[] to) 
    {
        super(context,data,resource,from,to);
    }
}
