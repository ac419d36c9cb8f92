/*
 * Builds a message hint view. It inflates layout_message_hint without a parent and puts msg into
 * its tv_message_hint text view through KMView.setViewContent. The Context overload only derives
 * an inflater from the context.
 */
package com.brabevia.kmlib.kmcommon.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.brabevia.kmlib.R;

public abstract class KMMessageHint {

    public static View createMessageHint(Context cntxt,Object msg) {
        // 使用默认的
        LayoutInflater inflater = LayoutInflater.from(cntxt);
        return createMessageHint(inflater,msg);
    }

    public static View createMessageHint(LayoutInflater inflater,Object msg) {
        // 使用默认的
        View layout = inflater.inflate(R.layout.layout_message_hint, null);
        TextView txview = (TextView) layout.findViewById(R.id.tv_message_hint);
        KMView.setViewContent(txview,msg);
        return layout;
    }
}
