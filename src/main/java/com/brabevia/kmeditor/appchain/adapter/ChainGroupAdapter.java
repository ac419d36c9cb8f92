/*
 * Binds each AppInfo's name and description into a recycled appchain_item_apptemplate row. The
 * owning screen learns of taps only through the Handler it passes in. That handler's handleMessage
 * must cast the message's obj back to AppInfo.
 */
package com.brabevia.kmeditor.appchain.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.appchain.project.AppInfo;

import java.util.List;

/**
 * Grid of the built-in apps; tapping one sends message 99 with the AppInfo to the handler.
 */
public class ChainGroupAdapter extends BaseAdapter
{
    private Context context;
    private List<AppInfo> items;
    private Handler handler;

    public ChainGroupAdapter(List<AppInfo> items, Context context, Handler handler)
    {
        this.items = items;
        this.context = context;
        this.handler = handler;
    }

    @Override
    public int getCount()
    {
        return items.size();
    }

    @Override
    public Object getItem(int i)
    {
        return items.get(i);
    }

    @Override
    public long getItemId(int i)
    {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup)
    {
        // Inflated with attachToRoot false so that the list, not the inflater, adds the row to the
        // grid.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.appchain_item_apptemplate, viewGroup, false);
        }
        final AppInfo item = items.get(i);
        ((TextView) view.findViewById(R.id.id_text)).setText(item.appName);
        ((TextView) view.findViewById(R.id.content)).setText(item.appDescription);
        // The listener is replaced on every bind, so a recycled row reports its current item
        // rather than the one it was first built for.
        view.setOnClickListener(v -> {
            // obtainMessage takes a pooled Message already aimed at this handler; it is handled
            // later on the handler's looper, not inside the click.
            Message msg = handler.obtainMessage(99, item);
            handler.sendMessage(msg);
        });
        return view;
    }
}
