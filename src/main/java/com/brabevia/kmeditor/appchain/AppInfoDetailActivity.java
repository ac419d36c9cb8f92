package com.brabevia.kmeditor.appchain;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.solvaria.widget.picker.file.FilePickerHelper;
import com.brabevia.kmeditor.R;

/**
 * 单个应用详情界面
 */
public class AppInfoDetailActivity extends AppChainBaseActivity {

    /**
     * Both fields are filled from the launching intent on every creation, recreation included. The
     * floating button and the Up action pass on whatever values they hold.
     */
    String projectGroupId;
    String projectId;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_project_detail;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHeaderTitle("应用详情");

        projectGroupId = getIntent().getStringExtra("PROJECTGROUPID");
        projectId = getIntent().getStringExtra("PROJECTID");

        FloatingActionButton fab = ((FloatingActionButton) findViewById(R.id.fab));
        // Opens the item list for the same group and project ids.
        fab.setOnClickListener(v -> {
            Intent intent = new Intent();
            intent.putExtra("PROJECTGROUPID", projectGroupId);
            intent.putExtra("PROJECTID", projectId);
            intent.setClass(this, AppItemAlistActivity.class);
            startActivity(intent);
        });

        // savedInstanceState is non-null when there is fragment state
        // saved from previous configurations of this activity
        // (e.g. when rotating the screen from portrait to landscape).
        // In this case, the fragment will automatically be re-added
        // to its container so we don't need to manually add it.
        if (savedInstanceState == null) {
            Bundle arguments = new Bundle();
            arguments.putString("PROJECTGROUPID", projectGroupId);
            arguments.putString("PROJECTID", projectId);
            Fragment fragment = new AppInfoDetailFragment();
            fragment.setArguments(arguments);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // The fragment is added only once. After recreation it is restored from saved state.
            transaction.add(R.id.project_detail_container, fragment);
            transaction.commit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //将结果传送给媒体库选择器
        FilePickerHelper.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up goes back to the app list, carrying the group id.
        if (item.getItemId() == android.R.id.home) {
            // This ID represents the Home or Up button.
            Intent intent = new Intent(this, AppInfoAlistActivity.class);
            intent.putExtra("PROJECTGROUPID", projectGroupId);
            // The list finished when it opened this screen, so it is started again.
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
