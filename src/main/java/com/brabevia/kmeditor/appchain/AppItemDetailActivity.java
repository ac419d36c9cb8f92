/*
 * Shows one chain item in a single container that holds two fragments: a browser view (mode 0) and
 * an edit view (mode 1). A new item opens in edit mode and an existing one in browse mode. Both
 * fragments are added on first use and afterwards only hidden or shown, so each keeps its state
 * across switches. The two buttons and the public showSettings/showPreview switch modes.
 * NamedPairChain events received between onResume and onPause go through the handler to
 * updateMode, which reloads the item and refreshes the view.
 */
package com.brabevia.kmeditor.appchain;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.appchain.chain.NamedPairChain;
import com.brabevia.kmeditor.appchain.project.ChainItem;
import com.brabevia.kmeditor.appchain.project.ProjectSession;
import com.brabevia.kmlib.kmcommon.view.ViewUtil;

import app.util.Logger;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class AppItemDetailActivity extends AppChainBaseActivity {

    private Button settingButton;
    private Button previewButton;


    private AppItemDetailFragment settingFragment;
    private ItemDetailBrowserFragment previewFragment;

    private FragmentManager fragmentManager = getSupportFragmentManager();

    private ChainItem item;

    /**
     * 0 means browse (preview fragment), 1 means edit (settings fragment); no other value is
     * assigned in this class.
     */
    private int mode = 0;
    /**
     * Tells updateMode whether it is running for the first time, when the preview list does not
     * need refreshing.
     */
    private boolean initialized = false;

    private Handler handler;

    public AppItemDetailActivity() {
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Message 1 reloads the item and re-picks the mode. Message 0 carries an item id
                // in obj and forces browse mode only when that id is still the session's current
                // item, so a message about another item is ignored.
                switch (msg.what) {
                    case 1:
                        updateMode();
                        break;
                    case 0:
                        String id = (String) msg.obj;
                        if (ProjectSession.projectItemId.equals(id)) {
                            mode = 0;
                            showFragment(false);
                        }


                        break;
                }
            }
        };
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_projectitem_detail;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHeaderTitleWithBack("应用项目详情", true);

        settingButton = (Button) findViewById(R.id.btn_setting);
        previewButton = (Button) findViewById(R.id.btn_preview);
        ViewUtil.setOnClickListener(this, R.id.btn_setting, clickListener);
        ViewUtil.setOnClickListener(this, R.id.btn_preview, clickListener);

        updateMode();


    }



    private void updateMode() {
        item = ChainItem.getOrLoad();
        // For example a freshly created item has isNew true, giving mode 1 so the editor appears
        // first; a saved item gives mode 0.
        mode = item.isNew ? 1 : 0;
        if (!initialized) {
            initialized = true;
            showFragment(false);
        } else {
            showFragment(true);
        }
    }


    private void showFragment(boolean refresh) {
        // Both the title and the fragment choice read item, so updateMode must have loaded it
        // before the first call.
        setTitleText("标签:" + item.name);


        if (settingButton != null) {
            settingButton.setEnabled(mode == 0);
        }
        if (previewButton != null) {
            previewButton.setEnabled(mode == 1);
        }

        Bundle args = new Bundle();

        switch (mode) {
            case 0://预览  浏览模式

                // The preview fragment is created and added in its own committed transaction once;
                // later calls only reach the hide/show transaction below.
                if (previewFragment == null) {
                    previewFragment = new ItemDetailBrowserFragment();
                    previewFragment.setArguments(args);
                    FragmentTransaction transaction = fragmentManager.beginTransaction();

                    transaction.add(R.id.projectitem_detail_container, previewFragment);

                    transaction.commit();

                }

                FragmentTransaction transaction = fragmentManager.beginTransaction();

                if (settingFragment != null) {
                    transaction.hide(settingFragment);
                }

                transaction.show(previewFragment);

                transaction.commit();

                if (settingButton != null) {
                    settingButton.setEnabled(true);
                }
                if (previewButton != null) {
                    previewButton.setEnabled(false);
                }

                // Only a refresh request reloads the record list, as after a save event or a
                // switch back from the editor.
                if(refresh){
                    previewFragment.setupRecordList();
                }

                break;
            //编辑，新建模式
            case 1:

                // Same one-time creation as the preview fragment, for the editor.
                if (settingFragment == null) {
                    settingFragment = new AppItemDetailFragment();
                    settingFragment.setArguments(args);
                    FragmentTransaction transaction2 = fragmentManager.beginTransaction();
                    transaction2.add(R.id.projectitem_detail_container, settingFragment);

                    transaction2.commit();

                }

                FragmentTransaction transaction2 = fragmentManager.beginTransaction();

                if (previewFragment != null) {
                    transaction2.hide(previewFragment);
                }

                transaction2.show(settingFragment);

                transaction2.commit();

                if (settingButton != null) {
                    settingButton.setEnabled(false);
                }
                if (previewButton != null) {
                    previewButton.setEnabled(true);
                }

                break;
            default:
                break;
        }

    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Clicking the button for the mode already shown does nothing; switching to preview
            // passes refresh so edits made in the editor appear.
            switch (view.getId()) {
                case R.id.btn_setting:
                    if (mode == 1) return;
                    mode = 1;
                    showFragment(false);
                    break;
                case R.id.btn_preview:
                    if (mode == 0) return;
                    mode = 0;
                    showFragment(true);
                    break;
            }
        }
    };

    /**
     * Same switch as the edit button, for callers outside the click listener.
     */
    public void showSettings() {
        if (mode == 1) return;
        mode = 1;
        showFragment(false);
    }

    public void showPreview() {
        if (mode == 0) return;
        mode = 0;
        showFragment(true);
    }


    //点击返回键还是上级返回键都是返回到（出去）
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        Logger.logPlain("ITEMSELECTED" + item.toString());
        // The toolbar home button goes to the item list page explicitly instead of relying on the
        // back stack.
        if (id == android.R.id.home) {
            Intent upIntent = new Intent(this, AppItemAlistActivity.class);
            navigateUpTo(upIntent);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }


    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }


    /**
     * 资源保存或从服务器载入后，按新状态切换页面
     */
    @Subscribe
    public void onItemChanged(NamedPairChain event) {
        // Events may arrive off the main thread, so the UI update is posted to the handler as
        // message 1 rather than done here.
        handler.sendEmptyMessage(1);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-applies the current mode to the fragments and buttons each time the page returns to
        // the front, without reloading the item.
        showFragment(false);

        // Registration here is paired with unregistration in onPause, so item-change events are
        // only handled while the page is in the foreground.
        EventBus.getDefault().register(this);
    }


    @Override
    protected void onStop() {
        Logger.logPlain("!!! OnStop");
        super.onStop();
    }


    @Override
    public void onPause() {
        EventBus.getDefault().unregister(this);
        super.onPause();
    }


}
