/*
 * Editor screen with a second layout. It reuses LabelEditActivity and adds two toggle buttons: one
 * for the label attribute panel and one for the tool menu. After the base setup, onCreate sets the
 * screen orientation, refreshes the label view and starts in the tools state.
 */
package com.brabevia.kmeditor.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.brabevia.kmeditor.R;
import com.brabevia.kmlib.kmcommon.common.Clog;
import com.brabevia.kmlib.kmcommon.view.KMView;

public class LabelEdit2Activity extends LabelEditActivity implements View.OnClickListener {

    @Override
    public void onConfigurationChanged (Configuration newConfig){
        super.onConfigurationChanged(newConfig);
        Clog.v("onConfigurationChanged"+newConfig.screenHeightDp);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Clog.v("onCreate");
        // attrIcon and toolIcon are inherited fields, and the state switching in the base class
        // uses them.
        KMView.setOnclicker(this, R.id.iv_attr,onClicker);
        KMView.setOnclicker(this, R.id.iv_tool,onClicker);
        attrIcon=(ImageView) findViewById(R.id.iv_attr);
        toolIcon=(ImageView) findViewById(R.id.iv_tool);

        rotateElement(0);//显示方向适合于屏幕
        refreshEditor();//更新标签控件
        // The second argument differs from the tool button's call (true here, false on tap), which
        // marks this as the initial setup.
        switchState(LabelEditActivity.EditState.BS_TOOLS,true);//标签属性和工具菜单切换按钮状态
    }

    View.OnClickListener onClicker = new View.OnClickListener(){
        @Override
        public void onClick(View view) {
            switch (view.getId()){
                //属性切换
                case R.id.iv_attr:
                    openAttrs(false);
                    break;
                case R.id.iv_tool:
                    switchState(LabelEditActivity.EditState.BS_TOOLS,false);
                    break;
            }
        }

    };
    @Override
    protected int getLayoutId() {
        // The base class inflates this layout, so the buttons looked up in onCreate must exist in
        // it.
        return R.layout.kmeditor_activity_label2;
    }

}
