package com.brabevia.kmlib.kmcommon.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base screen of the kmlib views: kmPostCreate runs once the subclass has set its content, the
 * title comes from a text or string id, and a screen opened with show() reports its result
 * (onOk) to the listener given there.
 */
public abstract class KMActivity extends AppCompatActivity {

    public interface OnProgressListener {
        void onProgress(int result);
    }

    private static OnProgressListener pendingListener;
    private OnProgressListener listener;

    public static void show(Class<?> cls, Context context, OnProgressListener pl) {
        pendingListener = pl;
        Intent intent = new Intent(context, cls);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listener = pendingListener;
        pendingListener = null;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        kmPostCreate(savedInstanceState);
    }

    protected void kmPostCreate(Bundle savedInstanceState) {
    }

    public void setTitleIcon(int resId) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setIcon(resId);
        }
    }

    public void setTitleText(Object title) {
        setTitle(title instanceof Integer ? getString((Integer) title) : String.valueOf(title));
    }

    protected void onOk(int result) {
        if (listener != null) {
            listener.onProgress(result);
        }
    }
}
