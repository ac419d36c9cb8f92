// Stand-in for the com.zch.last RecyclerView helpers (not served by the registry): a vertical linear layout manager.
package com.zch.last.view.recycler.layout_manager;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

public class OpenLinearLayoutManager extends LinearLayoutManager {
    public OpenLinearLayoutManager(Context context) {
        super(context);
    }
}
