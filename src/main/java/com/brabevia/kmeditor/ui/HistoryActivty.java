/*
 * Shows a two-tab history screen: tab 0 shows a card for the label the database reports as last,
 * and tab 1 lists the stored labels with a bottom toolbar for deleting, downloading and uploading.
 * Opening a label, either from the card image or from a list row, updates its time in the
 * database, sets it as the editor's current label, starts the edit screen and finishes this one.
 * Login state is kept in the "UserInfo" preferences under "UserID": onResume reads it to switch
 * the login, register and logout views, logout writes it empty, and sharing requires it to be
 * non-empty. mData holds the rows of tab 1 and is read by delete, share and row clicks, while
 * totalShare counts pending uploads so the waiting dialog hides after the last reply.
 */
package com.brabevia.kmeditor.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.adapter.HistoryAdapter;
import com.brabevia.kmeditor.bean.BeanModel;
import com.brabevia.kmeditor.core.KMEditorGlobal;
import com.brabevia.kmeditor.database.KMModelLabelDBExt;
import com.brabevia.kmeditor.database.KMModelLabelDBHelper;
import com.brabevia.kmeditor.dialog.DialogDownloadLabel;
import com.brabevia.kmeditor.tool.AsyncHttpCallback;
import com.brabevia.kmeditor.tool.AsyncHttpUtil;
import com.brabevia.kmeditor.ui_attrs.LabelEditView;
import com.brabevia.kmlib.dialog.DialogWaiting;
import com.brabevia.kmlib.kmapi.KMConfig;
import com.brabevia.kmlib.kmprintsdk.entity.labelEntity.ModelLabel;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BinaryHttpResponseHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryActivty extends Activity  implements View.OnClickListener,AdapterView.OnItemClickListener {

    private TextView ll_recentText;
    private View ll_recent;
    private TextView ll_savedText;
    private View ll_saved;
    View bottomToolView;

    HistoryAdapter adapter;
    ListView listView;
    LinearLayout linearLayout;
    LinearLayout lsLayout;
    View lsLayoutParent;

    /**
     * Stays null until tab 1 is shown for the first time, so delete does nothing and share shows a
     * tip until the saved list has been loaded once.
     */
    List<BeanModel> mData=null;
    /**
     * Number of uploads started by the current share run; each upload reply decrements it, and the
     * reply that brings it to zero or below hides the waiting dialog.
     */
    int totalShare=0;
    private View mRegister;
    private View mLogin;
    private TextView mLogout;
    /**
     * Holds the fileId parsed from the latest upload reply, or "-1" when that reply could not be
     * parsed; all replies of one share run write to it.
     */
    String status="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);

        mRegister=findViewById(R.id.user_register);
        mRegister.setOnClickListener(this);
        mLogin=findViewById(R.id.user_login);
        mLogin.setOnClickListener(this);
        mLogout=(TextView)findViewById(R.id.user_logout);
        mLogout.setOnClickListener(this);

        findViewById(R.id.goback).setOnClickListener(this);

        ll_recent = this.findViewById(R.id.ll_recent); //最近
        ll_recentText = (TextView) this.findViewById(R.id.textRecent);
        // The tags 0 and 1 are read back in onClick and passed to showPage, so they must match the
        // page numbers that showPage tests.
        ll_recent.setTag(0);
        ll_recent.setOnClickListener(this);

        ll_saved = this.findViewById(R.id.ll_saved); // 收藏
        ll_savedText = (TextView) this.findViewById(R.id.textSaved);
        ll_saved.setTag(1);
        ll_saved.setOnClickListener(this);

        bottomToolView = this.findViewById(R.id.previewbottom);

        this.findViewById(R.id.ll_delete).setOnClickListener(this);
        this.findViewById(R.id.ll_getfile).setOnClickListener(this);
        this.findViewById(R.id.ll_share).setOnClickListener(this);

        // A single match-parent parameter object is shared by the card and the list, so whichever
        // view showPage adds fills the content area.
        LinearLayout.LayoutParams pm=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
        // The card layout and the ListView are each built once here, and showPage swaps them in
        // and out of scontentlist instead of inflating them again on every tab switch.
        lsLayoutParent= View.inflate(this,R.layout.view_lastlabel, null);
        lsLayoutParent.setLayoutParams(pm);
        lsLayout=(LinearLayout)lsLayoutParent.findViewById(R.id.view_lastlabel_main);

        linearLayout=(LinearLayout) this.findViewById(R.id.scontentlist);
        listView=new ListView(this);
        listView.setDividerHeight(0);
        listView.setLayoutParams(pm);
        adapter=new HistoryAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);


        // Starts on tab 0, so the list is not read from the database until the user opens tab 1.
        showPage(0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences shared = getSharedPreferences("UserInfo", MODE_PRIVATE);
        String id = shared.getString("UserID", "");
        // Only the logged-in case changes views here; the logout confirmation is what makes the
        // login and register views visible again.
        if (id.length()>0){
            mLogin.setVisibility(View.GONE);
            mRegister.setVisibility(View.GONE);
            mLogout.setVisibility(View.VISIBLE);
            mLogout.setText(getString(R.string.user_login_welcome)+id+" [ "+getString(R.string.user_login_exit)+" ]");
        }
    }

    @Override
    public void onClick(View v){
        switch (v.getId()){
            case R.id.ll_recent:
            case R.id.ll_saved:
                showPage((Integer) v.getTag());
                break;
            case R.id.goback:
                this.finish();
                break;
            case R.id.ll_delete:
                deletefile();
                break;
            case R.id.ll_share:
                onShareFile();
                break;
            case R.id.ll_getfile:
                // Passes an empty URL, so the download dialog opens with no address and a label
                // type of 0.
                onGetFile("");
                break;
            case R.id.user_register:
                startActivity(new Intent(this,RegisterActvity.class));
                break;
            case R.id.user_login:
                startActivity(new Intent(this,LoginActivity.class));
                break;
            case R.id.user_logout:
                mLogout();
                break;
        }
    }

    /**
     * Asks for confirmation first, and Cancel does nothing. On confirm it writes an empty UserID
     * with commit, which writes synchronously, and then restores the logged-out views.
     */
    private void mLogout() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.system_prompt);
        dialog.setMessage(R.string.user_login_exit2);
        dialog.setNeutralButton(R.string.cancel, null);
        dialog.setNegativeButton(R.string.Confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences shared = getSharedPreferences("UserInfo", MODE_PRIVATE);
                SharedPreferences.Editor editor = shared.edit();
                editor.putString("UserID", "");
                editor.commit();
                mLogin.setVisibility(View.VISIBLE);
                mRegister.setVisibility(View.VISIBLE);
                mLogout.setVisibility(View.GONE);
                mLogout.setText("");
            }

        });
        dialog.show();
    }

    /**
     * Fills the card from the label the database returns as last. When there is none, the card
     * keeps its previous or default content. Tapping the image reopens that label through
     * updateLabelTime.
     */
    private void loadlastlabelwindow()
    {
        final BeanModel bean= KMModelLabelDBHelper.getLastLabel();
        if(bean!=null){
            //打开上次的标签
            lsLayout.findViewById(R.id.imageView1).setOnClickListener(new View.OnClickListener() {

                public void onClick(View arg0) {
                    updateLabelTime(bean);
                }
            });

            //setPictureInLabelImageView
            String imagepath = KMConfig.getLabelPath() + bean.modelid + ".png";
            File file=new File(imagepath);
            // The preview is loaded only when labelPath + modelid + ".png" exists; otherwise the
            // image view keeps what it showed before.
            if(file.exists()){
                Bitmap bmp = BitmapFactory.decodeFile(imagepath);
                ((ImageView)lsLayout.findViewById(R.id.imageView1)).setImageBitmap(bmp);
            }

            ((TextView)lsLayout.findViewById(R.id.textView1)).setText( bean.labelName);
            ((TextView)lsLayout.findViewById(R.id.textView2)).setText(bean.labelSize);
            ((TextView)lsLayout.findViewById(R.id.textView3)).setText(String.valueOf(bean.labelRotation));
        }
    }

    /**
     * mData and the adapter receive the same list reference, so delete, share and row clicks all
     * work on the rows that the list shows.
     */
    private void loadlabelslist()
    {
        mData=KMModelLabelDBHelper.getLabelList(0);
        adapter.setData(mData);
    }

    //通过Id读取标签xml文件，并打开编辑页面
    void loadLabelXml(String lid) {

        ModelLabel ml= KMModelLabelDBExt.loadLabelFromDB(lid,null,true);

        KMEditorGlobal.setLabel(ml,ml.ModelId,ml.path);

        //切换编辑页面
        Intent intent = new Intent();
        intent.putExtra("from", "HistoryActivty");
        intent.putExtra("action", "edit");
        intent.putExtra("lid", ml.ModelId);
        intent.putExtra("lname", ml.LabelName);
        intent.putExtra("xpath",  ml.path);
        intent.setClass(this, LabelEditActivity.class);
        startActivity(intent);
        this.finish();
    }


    /**
     * After confirmation, this handles every row of mData whose deleted field is nonzero. For each
     * one it removes the database record and then the .xml and .png files under the label path,
     * skipping any file that is missing. For example, rows with deleted values 1, 0 and 1 give
     * delCnt 2, one list reload, and a toast that reports 2. A run that deletes nothing still
     * shows the toast, with 0.
     */
    private void deletefile() {
        if (mData==null)return;
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.system_prompt);
        dialog.setMessage(R.string.Sure_to_delete_it);
        dialog.setNeutralButton(R.string.cancel, null);
        dialog.setNegativeButton(R.string.Confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                int delCnt=0;
                for(BeanModel item:mData){
                    String id=item.modelid;
                    if(item.deleted==0)continue;
                    KMModelLabelDBHelper.DeleteLabel(id);
                    // 删除标签文件
                    String path1 = KMConfig.getLabelPath() + id + ".xml";
                    File dbFile=new File(path1);
                    if(dbFile.exists()){dbFile.delete();}
                    // 删除模板图片
                    String path2 = KMConfig.getLabelPath() + id + ".png";
                    File imgFile=new File(path2);
                    if(imgFile.exists()){imgFile.delete();}

                    delCnt++;
                }
                // The list is read again once, after all deletions, so every removed row
                // disappears from the view together.
                if(delCnt>0){
                    loadlabelslist();
                }
                Toast.makeText(HistoryActivty.this, getString(R.string.delete_label_msg)+String.valueOf(delCnt)
                        +getString(R.string.delete_label_msg2),Toast.LENGTH_SHORT).show();
            }
        });
        dialog.show();
    }

    // 从服务器获取标签
    private void onGetFile(String url) {
        // Opens the download dialog for url. Its first handler downloads url and saves it under
        // the last path segment (for a URL ending in /labels/a.xlsd the name is "a.xlsd"), and its
        // second handler does nothing. A URL ending in ".xlsd" gives tmplabType 1; anything else
        // gives 0.
        final String uu=url;
        boolean isFormat=uu.endsWith(".xlsd");
        int tmplabType=isFormat?1:0;

        DialogDownloadLabel dialogDownloadLabel;
        dialogDownloadLabel=new DialogDownloadLabel();
        dialogDownloadLabel.Show("获取标签",uu,this,
                new Handler() {
                    public void handleMessage(android.os.Message msg) {
                        DownLoadFileto(uu,new File(uu).getName(),null,null);
                    };
                }, new Handler() {
                    public void handleMessage(android.os.Message msg) {
                    }
                }
                , "",tmplabType);

    }

    /**
     * 从服务器下载文件
     * @param urlString
     * @param itemId
     * @param tv
     * @param sender
     */
    void DownLoadFileto(String urlString,final String itemId,final TextView tv,final View sender){

        // Fetches urlString as raw bytes and writes them to the data path under itemId. When tv is
        // given it shows progress and is cleared and hidden on both success and failure. When
        // sender is given it is shown again on failure. A successful save shows no toast.
        AsyncHttpClient client=new AsyncHttpClient();

        client.get( urlString, new BinaryHttpResponseHandler() {

            @Override
            public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
                if(tv!=null){
                    tv.setText("");
                    tv.setVisibility(View.GONE);
                }
                // Only status 200 writes the file. Any other success status, such as 204, takes
                // the failure path below.
                if(arg0==200){
                    // 保存文件
                    String path=KMConfig.getDataPath();
                    path=path+"/";
                    File dir=new File(path);
                    // mkdirs also creates any missing parent directories, so the first download
                    // into a fresh data path can still open its output file.
                    if(!dir.exists())dir.mkdirs();
                    String fileName=path+itemId;
                    FileOutputStream fout;
                    try {
                        // The stream is opened without append, so an existing file with the same
                        // name is overwritten.
                        fout = new FileOutputStream(fileName);
                        fout.write(arg2);
                        fout.flush();
                        fout.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(HistoryActivty.this, R.string.tempelete_down_fail, Toast.LENGTH_SHORT).show();
                    }
                }else{
                    Toast.makeText(HistoryActivty.this, R.string.tempelete_down_fail, Toast.LENGTH_SHORT).show();
                    if(sender!=null){sender.setVisibility(View.VISIBLE);}
                    return;}
            }

            @Override
            public void onFailure(int arg0, Header[] arg1, byte[] arg2,
                                  Throwable arg3) {
                if(sender!=null){sender.setVisibility(View.VISIBLE);}
                if(tv!=null){tv.setText("");
                    tv.setVisibility(View.GONE);
                };
                Toast.makeText(HistoryActivty.this, R.string.tempelete_down_fail, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onRetry(int retryNo) {
                super.onRetry(retryNo);
            }

            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                super.onProgress(bytesWritten, totalSize);
                // Converts the byte counts to a truncated percentage. For example, 512 of 2048
                // bytes gives 0.25, r = 25, and the text "512/2048 ( 25% )".
                double rr=((double)bytesWritten)*1.00/(double)totalSize;
                int r=(int)(rr*100.0);
                if(tv!=null){tv.setText(String.valueOf(bytesWritten)+"/"+String.valueOf(totalSize)+" ( "+String.valueOf(r)+"% )");}
            }
        });
    }


    /**
     * Clears the content area and colours the tabs: the selected tab gets the selected background
     * and dark text (0xFF333333), and the other tab gets the unselected background and white text.
     * Page 0 refreshes the card and hides the toolbar. Page 1 reloads the list from the database
     * and shows the toolbar. Any other value leaves the content empty and highlights the saved
     * tab.
     */
    private void showPage(int page){
        // Removing the views first is required because a view can have only one parent; adding
        // lsLayoutParent or listView again while still attached would throw.
        linearLayout.removeAllViews();

        ll_recent.setBackgroundResource(page==0 ? R.color.pagebkgselected: R.color.pagebkgunselected);
        ll_recentText.setTextColor(page==0? 0xFF333333 : 0xFFFFFFFF);
        ll_saved.setBackgroundResource(page==0? R.color.pagebkgunselected :R.color.pagebkgselected);
        ll_savedText.setTextColor(page==0 ? 0xFFFFFFFF : 0xFF333333);

        if(page==0){
            loadlastlabelwindow();
            linearLayout.addView(lsLayoutParent);
            bottomToolView.setVisibility(View.GONE);
        }
        if(page==1){
            loadlabelslist();
            linearLayout.addView(listView);
            bottomToolView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Records the open in the database first, then hands off to loadLabelXml, which leaves this
     * screen.
     */
    private void updateLabelTime(BeanModel bean){

        String labelid=bean.modelid;
        KMModelLabelDBHelper.DBUpdateLabelTime(labelid);
        loadLabelXml(labelid);
    }

    /**
     * Requires the list to be loaded and a user to be logged in, then shows the waiting dialog.
     * Each row with a nonzero shared field is exported from the database as an .xlsd file through
     * labelToXlsd and uploaded. For example, two marked rows make totalShare 2, and the dialog
     * hides on the second reply. With no marked rows the dialog is hidden immediately.
     */
    private void onShareFile(){
        if (mData==null){
            Toast.makeText(this,R.string.share_file_tip,Toast.LENGTH_LONG).show();
            return;
        }
        SharedPreferences shared=getSharedPreferences("UserInfo", MODE_PRIVATE);
        String id = shared.getString("UserID", "");
        if(id==null||id.length()<=0) {
            Toast.makeText(this, getString(R.string.please_login), Toast.LENGTH_SHORT).show();
            return;
        }else{
            DialogWaiting.Show(getString(R.string.upload_file_message),this,true);
        }
        totalShare=0;
        for (int i=0;i<mData.size();i++){
            BeanModel io= mData.get(i);
            if (io.shared==0) continue ;
            totalShare++;
            ModelLabel ml=KMModelLabelDBExt.loadLabelFromDB(io.modelid,null,true);
            File  BdxmlFile=  ml.labelToXlsd();
            // The uploaded file is named with its file name plus "|" plus the third argument,
            // which postFile joins into one field.
            postFile(BdxmlFile.getPath(),BdxmlFile.getName(),"aaaaa");
        }
        if (totalShare==0) DialogWaiting.Hide();
    }


    // 选择项
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The position i indexes mData directly, because the adapter holds the same list.
        updateLabelTime(mData.get(i));
    }


    /**
     * Posts the file to the server's upload endpoint with an empty parameter map and the field
     * "service|os". Every reply decrements totalShare. A nonzero state means a reply body to
     * parse: a fileId of "-1" or "-2", or a body that cannot be parsed, shows the failure toast,
     * and any other fileId shows success. A state of 0 shows no toast.
     */
    public void postFile(String filePath, String service, String os){
        HashMap params = new HashMap<>();
        AsyncHttpUtil.requestByPostFile(HistoryActivty.this, KMConfig.serverUrl("http://203.0.113.10:8085/file/up"), new File(filePath), service+"|"+os,params, new AsyncHttpCallback() {
            @Override
            public void back(String arg0, int state) {
                if (--totalShare<=0) DialogWaiting.Hide();
                if (state != 0) {
                    //解析返回的数据
                    Log.e("login response B",arg0);
                    try {
                        JSONObject jb = new JSONObject(arg0);
                        // getString throws JSONException when fileId is absent; that exception
                        // falls into the catch block and is treated as "-1".
                        status = jb.getString("fileId");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        status = "-1";
                    }
                    if(status.equals("-2")){
                        Toast.makeText(HistoryActivty.this,"上传失败 请稍后重试",Toast.LENGTH_SHORT).show();
                    }else if(status.equals("-1")){
                        Toast.makeText(HistoryActivty.this,"上传失败 请稍后重试",Toast.LENGTH_SHORT).show();
                    }else {//成功
                        Toast.makeText(HistoryActivty.this, "上传成功", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }
}
