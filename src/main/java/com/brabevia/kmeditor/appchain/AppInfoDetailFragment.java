/*
 * Shows and edits the current chain project, and moves a project between devices as one binary
 * file. onCreate takes the current project, onCreateView binds it to the views and routes every
 * button to one click listener, and onResume/onPause register this fragment with EventBus so that
 * a Chain event rebinds the views. exportAppFile writes a magic int, three header strings, each
 * entry of ChainManager.items, the project's database file and a trailing marker. importAppFile
 * reads the same layout on a worker thread and asks the user through askOnUiThread when the id
 * already exists. onResume starts an import when ImportQueue holds a pending file name.
 */
package com.brabevia.kmeditor.appchain;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.brabevia.kmeditor.AppConfig;
import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.appchain.chain.Chain;
import com.brabevia.kmeditor.appchain.data.UserAppDataMngActivity;
import com.brabevia.kmeditor.appchain.project.AppCache;
import com.brabevia.kmeditor.appchain.project.ChainItem;
import com.brabevia.kmeditor.appchain.project.ChainManager;
import com.brabevia.kmeditor.appchain.project.ChainProject;
import com.brabevia.kmeditor.appchain.project.ProjectSession;
import com.brabevia.kmeditor.share.ExportDialog;
import com.brabevia.kmeditor.share.ImportDialog;
import com.brabevia.kmeditor.share.ImportQueue;
import com.brabevia.kmeditor.ui.BaseActivity;
import com.brabevia.kmlib.kmcommon.view.ViewUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import app.util.KMApplication;
import app.print.progress.ConfirmDialog;
import app.print.progress.TextInputDialog;
import app.util.Logger;
import app.util.StringUtils;
import app.util.ToastUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * app信息显示
 */
public class AppInfoDetailFragment extends Fragment {

    /**
     * Project on screen, taken from ChainProject.getCurrent(); when null, bindAppInfo shows
     * defaultAppId and exportAppFile shows a message instead of writing.
     */
    private ChainProject appInfo;
    View rootView;
    TextView nameView;
    TextView descView;
    /**
     * Read only by bindAppInfo, as the id to display when appInfo is null.
     */
    String defaultAppId;

    /**
     * Handles every button that onCreateView binds, choosing the action by view id.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent;
            switch (v.getId()) {
                case R.id.toprojectdesp:
                    // The dialog edits descView only; appInfo takes that text when btn_save is
                    // pressed.
                    TextInputDialog.editMultiLine(getActivity(), "", 4, descView);
                    break;
                case R.id.toprojectname:
                    TextInputDialog.editText(getActivity(), "", nameView);
                    break;

                case R.id.toappdbmng:
                    intent = new Intent();
                    intent.setClass(getContext(), UserAppDataMngActivity.class);
                    // The data management screen gets the project id under the "appid" extra.
                    intent.putExtra("appid", appInfo.projectId);
                    startActivity(intent);
                    break;

                case R.id.btn_cancel:
                    AppChainBaseActivity.navigateUpChain(getActivity());
                    break;

                case R.id.btn_delete:
                    // -1 表示用户确认删除
                    if (ConfirmDialog.confirm("\u5220\u9664\u5e94\u7528\u5417\uff1f") == -1) {
                        // The project leaves AppCache before the chain navigates up; any other
                        // answer leaves the screen as it is.
                        AppCache.removeApp(appInfo);
                        AppChainBaseActivity.navigateUpChain(getActivity());
                        break;
                    }
                    break;
                case R.id.btn_save:
                    // Edits reach appInfo only here, just before saveRemote.
                    appInfo.name = nameView.getText().toString();
                    appInfo.description = descView.getText().toString();
                    appInfo.saveRemote();
                    break;
                case R.id.btn_import:
                    ImportDialog importDialog = new ImportDialog();
                    // This only opens the picker; onResume picks up pending ImportQueue entries
                    // and runs importAppFileAsync.
                    importDialog.show(getActivity(), ImportQueue.ImportType.ASAPPFILE, true);
                    break;
                case R.id.btn_export:
                    // The export goes to a temp path from AppConfig, and that single path is
                    // handed to ExportDialog. On IOException only a toast with the path is shown
                    // and no dialog opens.
                    String tempPath = AppConfig.getTempPath("");
                    try {
                        exportAppFile(tempPath);
                        List<String> filenames=new ArrayList<>();
                        filenames.add(tempPath);
                        ExportDialog d = new ExportDialog();
                        d.show(getActivity(), filenames);
                    } catch (IOException e) {
                        ToastUtil.showText(""+tempPath+"");
                        break;
                    }

                    break;
            }
        }
    };

    private void importAppFileAsync(String path) {
        // Reading and copying run off the main thread; prompts get back to it through
        // askOnUiThread.
        Thread tmp=new Thread(new Runnable() {
            @Override
            public void run() {
                importAppFile(path);
            }
        });
        tmp.start();
    }
    /**
     * 导入由 exportAppFile 生成的文件，文件格式:
     * int：文件标识 991010
     * int+String：应用编号
     * int+String：应用名称
     * int+String：应用描述
     * int：条目数量，每个条目为6个 int+String
     * long：数据库文件长度，后跟数据库文件内容
     * UTF："END"
     *
     * @param fileName 文件名
     */
    private void importAppFile(String fileName) {
        // Created before the try so that the catch can find it and take it out of AppCache.
        ChainProject app = new ChainProject();
        try (DataInputStream fileStream = new DataInputStream(new BufferedInputStream(new FileInputStream(fileName)))) {
            final int version = 991010;
            int verfile = fileStream.readInt();
            Logger.logPlain("magic=" + verfile);
            // A wrong magic shows an error and returns before anything is added or saved.
            if (verfile != version) {
                askOnUiThread(() -> ConfirmDialog.showMessage("\u6587\u4ef6\u683c\u5f0f\u9519\u8bef" + fileName));
                return;
            }
            //新建
            app.chainId = ProjectSession.groupId;
            app.projectId = readOptionalString(fileStream);
            // The id later becomes part of the database path, so it must be one plain name: "12"
            // passes, while "a/b" or ".." stops the import.
            if (!isPlainFileName(app.projectId)) {
                askOnUiThread(() -> ConfirmDialog.showMessage("\u6587\u4ef6\u683c\u5f0f\u9519\u8bef" + fileName));
                return;
            }
            app.name=(readOptionalString(fileStream));
            app.description = (readOptionalString(fileStream));

            // On a duplicate id, -1 deletes the old local copy and keeps the id, -3 imports under
            // "999999" marked isNew, and any other answer returns with nothing changed.
            ChainProject old = AppCache.appsById.get(app.projectId);
            if (old != null) {

                // The worker thread blocks here until the user answers on the main thread.
                int i = askOnUiThread(() -> ConfirmDialog.choose("\u5df2\u6709\u4e00\u4e2a\u7f16\u53f7\u4e3a" + app.projectId + "", "", "", ""));
                if (i == -1) {
                    old.deleteLocal(getContext());
                    Logger.logPlain("\u5df2\u5220\u9664\u539f\u5e94\u7528");
                } else if (i == -3) {
                    app.projectId = "999999";
                    app.isNew = true;
                } else {
                    return;
                }
            }
            // From here the project is in AppCache, so a later failure makes the catch remove it;
            // items already saved locally stay.
            AppCache.addApp(app);
            app.saveLocal(getContext());
            Logger.logPlain("" + app.projectId);
            //保存条目
            int chaincount = fileStream.readInt();
            Logger.logPlain("" + chaincount);

            for (int i = 0; i < chaincount; i++) {
                ChainItem item = new ChainItem();
                // Items take the id chosen above, so a "999999" import stores its items under
                // "999999".
                item.projectId = app.projectId;
                item.itemId = readOptionalString(fileStream);
                item.name = (readOptionalString(fileStream));
                item.description = (readOptionalString(fileStream));
                item.data = (readOptionalString(fileStream));
                item.others = (readOptionalString(fileStream));
                // 最后一个字段不使用
                readOptionalString(fileStream);
                // parseOthers runs after others is set and before the item is saved.
                item.parseOthers();
                item.saveLocal(getContext());
                Logger.logPlain("" + app.projectId + "->" + item.itemId);
            }
            // Tells how many database bytes come before the "END" marker.
            long filesize = fileStream.readLong();
            String folder = AppConfig.getDatabasePath(KMApplication.getInstance().getUid(), app.projectId);
            Logger.logPlain("" + filesize + "->" + folder);
            File dbFile = new File(folder);
            // An existing database at the target path is replaced; if delete or createNewFile
            // fails, that is only logged and writing goes on.
            dbFile.getParentFile().mkdirs();
            if (dbFile.exists()) {
                if (!dbFile.delete()) {
                    Logger.logPlain("" + folder + "");

                }
            }
            //创建dbf
            if (!dbFile.createNewFile()) {
                Logger.logPlain("" + folder + "");
            }
            BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(dbFile));
            int size = 1024;
            byte[] b = new byte[size];
            int l = 0;
            // Copies at most 1024 bytes per pass and subtracts what read actually returned: for
            // 2500 bytes, 1024, 1024, then 452.
            while (filesize > 0) {
                l = filesize > size ? size : (int)filesize;
                l = fileStream.read(b, 0, l);
                out.write(b, 0, l);
                filesize = filesize - l;
            }
            // The marker is read and logged; its value is not compared.
            String end = fileStream.readUTF();
            Logger.logPlain("end=" + end);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            // 中途出错：去掉已存下的应用，并告诉用户
            if (AppCache.appsById.get(app.projectId) == app) {
                AppCache.removeApp(app);
            }
            ToastUtil.showText("\u5bfc\u5165\u5931\u8d25" + fileName);
        }
    }

    /**
     * 导出当前应用到文件
     *
     * @param fileName 导出的文件名
     * @throws IOException 写入导出文件出错
     */
    private void exportAppFile(String fileName) throws IOException {
        // With no current project, a message is shown and the method returns normally, so the
        // caller goes on to open ExportDialog.
        if (appInfo == null) {
            ConfirmDialog.showMessage("" + fileName);
            return;
        }
        DataOutputStream dataOutputStream;
        File outFile = new File(fileName);
        // createNewFile returns false when the file already exists; then export shows a message
        // and writes nothing.
        if (!outFile.createNewFile()) {
            ConfirmDialog.showMessage("\u65e0\u6cd5\u521b\u5efa\u4e34\u65f6\u6587\u4ef6" + fileName);
            return;
        }

        BufferedOutputStream op = new BufferedOutputStream(new FileOutputStream(outFile));
        dataOutputStream = new DataOutputStream(op);
        //写入信息
        dataOutputStream.writeInt(991010);//版本号
        writeOptionalString(dataOutputStream, appInfo.projectId);
        writeOptionalString(dataOutputStream, appInfo.name);
        writeOptionalString(dataOutputStream, appInfo.description);

        // Items come from ChainManager.items, not from appInfo; the count is that list's size at
        // this moment.
        List<ChainItem> items = ChainManager.items;
        int sizes = items.size();

        dataOutputStream.writeInt(sizes);
        for (ChainItem item : items) {
            // configString fills the others slot, which import passes to parseOthers; the sixth
            // field "1" is read and dropped on import.
            String configString = item.toConfigString();
            writeOptionalString(dataOutputStream,  item.itemId);
            writeOptionalString(dataOutputStream,  item.name);
            writeOptionalString(dataOutputStream,  item.description);
            writeOptionalString(dataOutputStream,  item.data);
            writeOptionalString(dataOutputStream,  configString);
            writeOptionalString(dataOutputStream,  "1");
        }
        //写入数据库文件的大小
        String folder=AppConfig.getDatabasePath(KMApplication.getInstance().getUid(), appInfo.projectId);
        File dbFile = new File(folder );

        // For a missing database file length() is 0 and the open below fails inside the try, so
        // zero bytes follow, as the header says.
        long dblength=dbFile.length();
        dataOutputStream.writeLong(dblength);

        Logger.logPlain("" + dblength);

        //把数据库文件复制进来
        int count = 1024;
        byte[] buffer = new byte[count];
        try {
            try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(dbFile))) {
                while (true) {
                    // read returns -1 at end of file, so any count not above zero ends the copy.
                    count = in.read(buffer, 0, 1024);
                    if (count > 0) {
                        dataOutputStream.write(buffer, 0, count);
                    } else {
                        break;
                    }
                }
            }
        } catch (Exception f) {
            f.printStackTrace();
        }

        dataOutputStream.writeUTF("END");
        dataOutputStream.close();
    }
    /**
     * The prompts block their caller and need the main thread, so the import thread waits there
     * for the answer.
     */
    private int askOnUiThread(Callable<Integer> prompt) throws Exception {
        // The prompt runs on the main thread; get() blocks the caller and rethrows a prompt
        // failure as ExecutionException. requireActivity throws when detached, and importAppFile's
        // catch then treats the import as failed.
        FutureTask<Integer> task = new FutureTask<>(prompt);
        requireActivity().runOnUiThread(task);
        return task.get();
    }

    /**
     * The name passes only if File.getName leaves it unchanged, it holds no '/' or '\\', and it is
     * neither "." nor "..". An empty id, which readOptionalString returns for a zero prefix,
     * passes.
     */
    private static boolean isPlainFileName(String name) {
        return name.equals(new File(name).getName())
                && name.indexOf('/') < 0
                && name.indexOf('\\') < 0
                && !".".equals(name)
                && !"..".equals(name);
    }
    private String readOptionalString(DataInputStream dataIn) throws IOException {
        // The prefix only marks presence: any positive value leads to readUTF, whose own two-byte
        // length decides how many bytes are read; zero or less gives "" and reads nothing more.
        int length = dataIn.readInt();
        if(length>0)
            return dataIn.readUTF();
        return "";
    }
    private void writeOptionalString(DataOutputStream dataOutputStream,String str) throws IOException {
        // Null and "" both write a 0 prefix and come back as ""; a non-empty string writes its
        // char count, then modified UTF-8.
        if (!TextUtils.isEmpty(str)) {
            dataOutputStream.writeInt(str.length());
            dataOutputStream.writeUTF(str);
        }else{
            dataOutputStream.writeInt(0);
        }
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched once here; onAppChanged fetches it again after each Chain event.
        appInfo = ChainProject.getCurrent();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //将布局文件加载成View对象，返回给Activity
        rootView = inflater.inflate(R.layout.appchain_appinfo_detail, container, false);

        //值初始化
        nameView = rootView.findViewById(R.id.ed_projectname);
        descView = rootView.findViewById(R.id.ed_projectdesp);
        // Each button shares clickListener, which tells them apart by id.
        ViewUtil.setOnClickListener(rootView, R.id.btn_cancel, clickListener);
        ViewUtil.setOnClickListener(rootView, R.id.btn_save, clickListener);
        ViewUtil.setOnClickListener(rootView, R.id.btn_delete, clickListener);
        ViewUtil.setOnClickListener(rootView, R.id.btn_export, clickListener);
        ViewUtil.setOnClickListener(rootView, R.id.btn_import, clickListener);
        ViewUtil.setOnClickListener(rootView, R.id.toprojectdesp, clickListener);
        ViewUtil.setOnClickListener(rootView, R.id.toprojectname, clickListener);
        ViewUtil.setOnClickListener(rootView, R.id.toappdbmng, clickListener);
        bindAppInfo();
        return rootView;
    }

    private void bindAppInfo() {
        // With no project only the id and name fields are set; the other fields keep their layout
        // text and the title is unchanged.
        if (appInfo == null) {
            ViewUtil.setTextOfView2(rootView, R.id.ed_projectid, defaultAppId);
            ViewUtil.setTextOfView2(rootView, R.id.ed_projectname, "");
        } else {
            ViewUtil.setTextOfView2(rootView, R.id.ed_projectid, appInfo.projectId);
            ViewUtil.setTextOfView2(rootView, R.id.ed_projectname, appInfo.name);
            ViewUtil.setTextOfView2(rootView, R.id.ed_projectdesp, appInfo.description);
            ViewUtil.setTextOfView2(rootView, R.id.ed_updtime, StringUtils.formatChineseDateTimeMillis(appInfo.updateTime));
            ViewUtil.setTextOfView2(rootView, R.id.ed_createtime, StringUtils.formatChineseDateTimeMillis(appInfo.createTime));
            // The item-count field shows appInfo.status.
            ViewUtil.setTextOfView2(rootView, R.id.ed_itemnum, String.valueOf(appInfo.status));
            BaseActivity tmp = (BaseActivity) getActivity();
            if (tmp != null)
                tmp.setTitleText("" + appInfo.name);
        }
    }


    /**
     * 应用详情载入、保存或删除后，重新显示
     */
    @Subscribe
    public void onAppChanged(Chain event) {
        // Events arriving after detach are dropped; the rest are moved to the main thread, as the
        // event may be posted from another thread.
        FragmentActivity act = getActivity();
        if (act == null) return;
        act.runOnUiThread(() -> {
            appInfo = ChainProject.getCurrent();
            bindAppInfo();
            ((AppChainBaseActivity) act).updateSubtitle();
        });
    }

    @Override
    public void onPause() {
        // Registration is made in onResume and undone here, so events update the views only while
        // visible; the two calls must stay paired, as EventBus throws when an object registers
        // twice.
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The pending name is taken and cleared before the import starts, so a later resume does
        // not import the same file again.
        if (ImportQueue.hasPending()) {
            String filename = ImportQueue.peekFirstPending();
            ImportQueue.clearPending();
            Logger.logPlain(""+filename);
            importAppFileAsync(filename);
        }
        EventBus.getDefault().register(this);
    }
}
