/*
 * Shows a user's favourite labels as rows built from a shared list of BeanModel, with each row's
 * id, name, size and an image loaded with Glide. The row's delete, share and purchase buttons go
 * through one click listener per bind. Delete and share first ask ConfirmDialog, then send an HTTP
 * GET carrying the app's user id and the model id; a successful delete removes the model and
 * refreshes the adapter. Purchase flips the model's purchased flag and reports it to the Handler
 * given to the constructor. Tapping the icon opens the label through CloudModelOpener with the
 * bitmap currently shown.
 */
package com.brabevia.kmeditor.cloud;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.bumptech.glide.request.transition.Transition;
import com.brabevia.kmeditor.AppConfig;
import com.brabevia.kmeditor.AppKMEditor;
import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.bean.BeanModel;
import com.brabevia.kmlib.kmcommon.view.ViewUtil;
import com.brabevia.kmlib.kmwidget.ImageNumView;

import app.util.KMApplication;
import app.print.progress.ConfirmDialog;
import app.util.Logger;
import app.util.ToastUtil;
import app.net.http.HttpUtil;

import java.util.List;

public class FavouriteAdapter extends BaseAdapter {
    /**
     * Kept by reference, so removals after a delete also change the caller's list.
     */
    private List<BeanModel> models;
    private Context context;
    /**
     * May be null; purchase toggles then change only the model and the badge.
     */
    private Handler handler;

    public FavouriteAdapter(List<BeanModel> models, Context context, Handler handler) {
        this.models = models;
        this.context = context;
        this.handler=handler;
    }

    /**
     * Caches a row's views and is stored as the row's tag, so recycled rows skip the findViewById
     * lookups.
     */
    public static class ViewHolder {
        TextView idText;
        ImageView icon;
        TextView nameText;
        TextView sizeText;
    }

    /**
     * The model is captured before the request, and onSuccess removes it by object rather than by
     * index, so the right entry goes even if rows shifted while the request was pending.
     */
    private void deleteLabel(final int position){
        BeanModel beanModel=models.get(position);
        final String labelId=beanModel.getModelId();
        final String labelName=beanModel.getLabelName();
        // Goes on only when show returns -1; any other result returns with no request sent.
        if(ConfirmDialog.show("要删除标签"+labelName+"的心仪吗？")!=-1){
            return;
        }

        String userId=((AppKMEditor)KMApplication.getApplication()).getUserId_2();
        // For user u and model m the request is favouriteDelUrl?userId=u&fileId=m.
        String url = AppConfig.favouriteDelUrl+"?userId="+userId+"&fileId="+labelId;
        HttpUtil httpUtil=new HttpUtil();
        httpUtil.get(url, new HttpUtil.DownloadCallback() {
            @Override
            public void onError(int code, String error) {
                // A failed delete is only logged; the list and the grid stay as they were.
                Logger.logPlain("RESP_error:" + code + "->" + error);
            }

            @Override
            public void onSuccess(String body) {
                Logger.logPlain("RESP:" + body);
                ToastUtil.showText("心仪" + labelName + "已被删除");
                models.remove(beanModel);
                // Needed so getCount and getView see the shorter list and the removed row
                // disappears.
                FavouriteAdapter.this.notifyDataSetChanged();
            }

            @Override
            public void onProgress(long downloaded, long total) {

            }
        });
    }

    /**
     * Same confirm-then-GET flow as deleteLabel, but success is only logged and no local state
     * changes.
     */
    private void shareLabel(final int position){
        String userId=((AppKMEditor)KMApplication.getApplication()).getUserId_2();
        BeanModel beanModel=models.get(position);
        String labelId=beanModel.getModelId();
        final String labelName=beanModel.getLabelName();
        // The URL is built before the user confirms and is simply dropped if they decline.
        String url = AppConfig.favouriteShareUrl+"?userId="+userId+"&fileId="+labelId;
        if(ConfirmDialog.show("要分享标签"+labelName+"吗？")!=-1){
            return;
        }

        HttpUtil httpUtil=new HttpUtil();
        httpUtil.get(url, new HttpUtil.DownloadCallback() {
            @Override
            public void onError(int code, String error) {
                Logger.logPlain("RESP_error:" + code + "->" + error);
            }

            @Override
            public void onSuccess(String body) {
                Logger.logPlain("RESP:" + body);
            }

            @Override
            public void onProgress(long downloaded, long total) {

            }
        });
    }

    @Override
    public int getCount() {

        return models.size();
    }

    @Override
    public Object getItem(int position) {

        return models.get(position);
    }

    @Override
    public long getItemId(int position) {

        // The position doubles as the id, so a row's id changes when a delete shifts the rows
        // above it.
        return position;
    }

    @Override
    @SuppressLint("InflateParams")
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            // Inflated with no parent, which is why the InflateParams warning is suppressed.
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.gridview_favourite_item, null);
            holder = new ViewHolder();
            holder.idText = convertView.findViewById(R.id.tv_id);
            holder.icon =  convertView.findViewById(R.id.iv_img);
            holder.nameText =  convertView.findViewById(R.id.tv_name);
            holder.sizeText =  convertView.findViewById(R.id.tv_size);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // 每次绑定时重新设置监听，保证回收复用的视图使用当前位置
        View.OnClickListener listener=(View v) ->{
            int viewId = v.getId();
            if (viewId == R.id.ib_delete) {
                deleteLabel(position);
            } else if (viewId == R.id.ib_share) {
                shareLabel(position);
            } else if (viewId == R.id.ib_purchase) {
                BeanModel beanModel=models.get(position);
                Message message;
                // Any positive count (for example 3) is cleared to 0 and sent as what 12; zero or
                // less becomes 1 and is sent as what 11, each with the model id as obj.
                if(beanModel.getPurchased()>0){
                    beanModel.setPurchased(0);
                    if(handler!=null) {
                        message= new Message();
                        message.what=12;
                        message.obj=beanModel.getModelId();
                        handler.sendMessage(message);
                    }
                }else{
                    beanModel.setPurchased(1);
                    if(handler!=null) {
                        message= new Message();
                        message.what=11;
                        message.obj=beanModel.getModelId();
                        handler.sendMessage(message);
                    }
                }
                ((ImageNumView)v).setNum(beanModel.getPurchased());
            }
        };
        ViewUtil.setOnClickListener(convertView, R.id.ib_delete, listener);
        ViewUtil.setOnClickListener(convertView, R.id.ib_share, listener);
        ViewUtil.setOnClickListener(convertView, R.id.ib_purchase, listener);

        // Looked up again by position because the listeners above only read the list when clicked.
        BeanModel beanModel=models.get(position);
        holder.idText.setText(beanModel.getModelId());
        holder.nameText.setText(beanModel.getLabelName());
        holder.sizeText.setText(beanModel.getLabelsize());

        final ViewHolder finalHolder = holder;
        holder.icon.setOnClickListener((View v) ->{
            BeanModel beanModel1=models.get(position);
            // Ignores taps until a bitmap is shown, for example while Glide has not yet delivered
            // one.
            if(!(finalHolder.icon.getDrawable() instanceof BitmapDrawable)){
                return;
            }
            Bitmap bmp = ((BitmapDrawable)finalHolder.icon.getDrawable()).getBitmap();

            CloudModelOpener.openLabel(context, beanModel1, bmp, 2, 5, 3, 1);
        });

        // Requires the context to be an Activity; no image load is started once it is finishing.
        if(!((Activity) context).isFinishing()) {
            // One request on the icon's own target: it replaces the row's earlier request, and
            // sets the bitmap on the icon through the holder captured for this row.
            Glide.with(context).asBitmap()
                    .load(beanModel.getLabelimgUrl())
                    .into(new BitmapImageViewTarget(finalHolder.icon) {
                        @Override
                        public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                            finalHolder.icon.setImageBitmap(bitmap);
                        }
                    });
        }
        return convertView;
    }

}
