/*
 * Builds a new entity from a name, a device type and one or more condition rows, then posts it to
 * the server's /pkgentity/save endpoint. onCreate reads the project id, version and user id, binds
 * the views and fills three spinners whose listeners keep conditionKey1, conditionKey2 and
 * entityType current. onClick drives the flow: adding a row puts a map in conditionList (shown
 * through conditionAdapter) and appends a matching text segment to conditionsBuffer. The toggle
 * button switches between spinner-chosen keys and typed keys, and saving checks the name and row
 * count before sending the buffer. When the request callback's handleResult runs, it shows a toast
 * and closes the screen.
 */
package com.brabevia.kmeditor.pkgproject;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.AppConfig;
import com.brabevia.kmeditor.ui.BaseActivity;
import com.brabevia.kmlib.kmcommon.view.ViewUtil;

import app.util.ToastUtil;
import app.util.JsonWrapper;
import app.util.KMApplication;
import app.net.http.CloudCallback;
import app.net.http.HttpClient;
import app.net.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KMPkgEntity_NewActivity extends BaseActivity
        implements OnClickListener {
    // 临时存储添加的条件
    public List<Map<String, String>> conditionList;
    /**
     * Wraps the same conditionList instance created in onCreate, so each row added in onClick
     * appears once notifyDataSetChanged is called.
     */
    public com.brabevia.kmeditor.pkgproject.adapter.TemplateAdapter conditionAdapter;
    public ListView conditionListView;
    public Spinner conditionKeySpinnerOne;
    public Spinner conditionKeySpinnerTwo;

    private EditText labelConditionOne;// 用于手动输入标签条件
    private EditText labelConditionTwo;
    public EditText conditionValueOne;// 条件值
    public EditText conditionValueTwo;

    private ArrayAdapter<String> spinnerAdapter;// 下拉菜单

    private Spinner entityTypeSpinner;// 实体类型选择
    private EditText entityNameInput;// 实体名称输入
    /**
     * Set by the device spinner listener; at save time "手机" becomes type "1" and any other value
     * becomes "0".
     */
    public String entityType;// 实体类型

    public Button conditionToggleButton;
    /**
     * False by default, so rows take their keys from the two spinners; the toggle button flips it
     * to use the typed key fields instead.
     */
    public boolean manualConditionMode;

    public String versionId;
    public String conditionKey1;
    public String conditionKey2;
    public String condition1Text;
    public String projectId;
    public String userId;
    public String condition2Text;
    /**
     * Serialized form of all rows, sent as the conditions field: each row ends with "||" and its
     * two pairs are joined by "@". For example, rows CodeType=A with Sno=5 and then CodeType=B
     * alone give "CodeType=A@Sno=5||CodeType=B@||". This class only appends to it.
     */
    public StringBuffer conditionsBuffer = new StringBuffer();

    public KMPkgEntity_NewActivity() {
    }

    @Override
    protected int getLayoutId() {
        return R.layout.pkgentity_new_activity;
    }

    /**
     * 保存实体
     */
    public void saveEntity(String projectId, String version, String entityName, String conditions, String type, String userId, String entityclass) {
        // 添加请求参数
        RequestParams requestParams = new RequestParams();
        // Each argument becomes one form field; entityclass is sent as usergroup, and onClick
        // passes an empty string for it.
        requestParams.put("editType", "0");
        requestParams.put("pid", projectId);
        requestParams.put("version", version);
        requestParams.put("entityname", entityName);
        requestParams.put("conditions", conditions);
        requestParams.put("type", type);
        requestParams.put("userId", userId);
        requestParams.put("usergroup", entityclass);

        String url = AppConfig.serverUrl + "/pkgentity/save";
        // Only handleResult is overridden here, so this class adds its own handling for that path
        // alone: a toast, then finishing the activity.
        HttpClient.requestWithCallback(this, url, requestParams, new CloudCallback() {
            @Override
            public void handleResult(JsonWrapper json) {
                ToastUtil.showText("保存成功！！");
                finish();
            }
        });
    }

    /**
     * Fills the first key spinner with four fixed keys. Android normally reports the initial
     * selection once the spinner is laid out, so conditionKey1 usually holds "CodeType" before the
     * user touches it.
     */
    public void initTypeSpinner() {
        List<String> mItemList = new ArrayList<String>();
        mItemList.add("CodeType");
        mItemList.add("PrintType");
        mItemList.add("EntityType");
        mItemList.add("Type");
        // spinnerAdapter is reassigned by each init method; every spinner keeps its own adapter,
        // so the field only ends up holding the last one built.
        spinnerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mItemList);
        // 下拉菜单样式
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // 设置适配器
        conditionKeySpinnerOne.setAdapter(spinnerAdapter);
        // 触发事件
        conditionKeySpinnerOne.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                conditionKey1 = parent.getItemAtPosition(position).toString();
            }

            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

    }

    /**
     * Offers two device choices; the chosen label is stored in entityType and mapped to "1" or "0"
     * when the entity is saved.
     */
    public void initDeviceSpinner() {
        List<String> deviceList = new ArrayList<String>();
        deviceList.add("手机");
        deviceList.add("电脑");
        spinnerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, deviceList);
        // 下拉菜单样式
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // 设置适配器
        entityTypeSpinner.setAdapter(spinnerAdapter);
        // 触发事件
        entityTypeSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                entityType = parent.getItemAtPosition(position).toString();

            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * The empty first entry means "no second key": onClick treats a blank conditionKey2 as a row
     * with only one pair.
     */
    public void initSnoSpinner() {
        List<String> mItemList = new ArrayList<String>();
        mItemList.add("");
        mItemList.add("Sno");
        spinnerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mItemList);
        // 下拉菜单样式
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // 设置适配器
        conditionKeySpinnerTwo.setAdapter(spinnerAdapter);
        // 触发事件
        conditionKeySpinnerTwo.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                conditionKey2 = parent.getItemAtPosition(position).toString();
            }

            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_save_conditions:
                // Spinner mode. The first value must be non-blank after trimming; the second pair
                // is used only when conditionKey2 and the second value are both non-blank. For
                // example, key1 CodeType, value "A" and key2 "" store key2 and value2 as "" and
                // append "CodeType=A@||".
                if (!manualConditionMode) {
                    Map<String, String> map = new HashMap<String, String>();
                    if (conditionValueOne.getText().toString().trim().length() > 0) {
                        if (conditionKey2.trim().length() > 0 && conditionValueTwo.getText().toString().trim().length() > 0) {
                            // The emptiness checks trim, but the stored text is the raw field
                            // content, so surrounding spaces are kept.
                            condition1Text = this.conditionKey1 + "=" + conditionValueOne.getText().toString();
                            condition2Text = this.conditionKey2 + "=" + conditionValueTwo.getText().toString();

                            map.put("key1", conditionKey1);
                            map.put("value1", conditionValueOne.getText().toString());
                            map.put("key2", conditionKey2);
                            map.put("value2", conditionValueTwo.getText().toString());

                        } else {
                            condition1Text = this.conditionKey1 + "=" + conditionValueOne.getText().toString();
                            map.put("key1", conditionKey1);
                            map.put("value1", conditionValueOne.getText().toString());
                            map.put("key2", "");
                            map.put("value2", "");
                        }
                    } else {
                        // The break leaves the switch before anything is added to conditionList or
                        // conditionsBuffer and before the adapter is notified.
                        Toast.makeText(this, "请完善条件", Toast.LENGTH_SHORT).show();
                        break;
                    }

                    this.conditionList.add(map);
                    // Repeats the earlier test so that the buffer segment agrees with the map just
                    // added, and so that a stale condition2Text is not appended.
                    if (conditionKey2.trim().length() > 0 && conditionValueTwo.getText().toString().trim().length() > 0) {

                        this.conditionsBuffer.append(this.condition1Text + "@" + this.condition2Text + "||");
                    } else {
                        this.conditionsBuffer.append(this.condition1Text + "@||");
                    }
                } else if (manualConditionMode) {
                    Map<String, String> map = new HashMap<String, String>();
                    if (labelConditionOne.getText().toString().trim().length() > 0 &&
                            conditionValueOne.getText().toString().trim().length() > 0) {
                        if (labelConditionTwo.getText().toString().trim().length() > 0 && conditionValueTwo.getText().toString().trim().length() > 0) {
                            map.put("key1", labelConditionOne.getText().toString());
                            map.put("value1", conditionValueOne.getText().toString());
                            map.put("key2", labelConditionTwo.getText().toString());
                            map.put("value2", conditionValueTwo.getText().toString());

                            condition1Text = labelConditionOne.getText().toString() + "=" + conditionValueOne.getText().toString();
                            condition2Text = labelConditionTwo.getText().toString() + "=" + conditionValueTwo.getText().toString();

                        } else {
                            map.put("key1", labelConditionOne.getText().toString());
                            map.put("value1", conditionValueOne.getText().toString());
                            map.put("key2", "");
                            map.put("value2", "");

                            condition1Text = labelConditionOne.getText().toString() + "=" + conditionValueOne.getText().toString();
                        }
                    } else {
                        Toast.makeText(this, "请完善条件", Toast.LENGTH_SHORT).show();
                        break;
                    }
                    this.conditionList.add(map);
                    // This is the inverse of the test that chose the map branch, because a trimmed
                    // string is empty exactly when its length is zero.
                    if (labelConditionTwo.getText().toString().trim().isEmpty() || conditionValueTwo.getText().toString().trim().isEmpty()) {
                        this.conditionsBuffer.append(this.condition1Text + "@||");
                    } else {
                        this.conditionsBuffer.append(this.condition1Text + "@" + this.condition2Text + "||");
                    }


                }
                // Refreshes the list after either mode has added a row; the failure paths broke
                // out earlier and never reach this line.
                conditionAdapter.notifyDataSetChanged();
                break;
            // Only the key inputs change visibility; the value fields stay visible in both modes,
            // and rows added earlier keep their text.
            case R.id.btn_edit_conditions:
                if (!manualConditionMode) {
                    conditionToggleButton.setText("自动选择条件");
                    manualConditionMode = true;
                    labelConditionOne.setVisibility(View.VISIBLE);
                    labelConditionTwo.setVisibility(View.VISIBLE);
                    conditionKeySpinnerOne.setVisibility(View.GONE);
                    conditionKeySpinnerTwo.setVisibility(View.GONE);
                } else {
                    conditionToggleButton.setText("手动输入条件");
                    manualConditionMode = false;
                    conditionKeySpinnerOne.setVisibility(View.VISIBLE);
                    conditionKeySpinnerTwo.setVisibility(View.VISIBLE);
                    labelConditionOne.setVisibility(View.GONE);
                    labelConditionTwo.setVisibility(View.GONE);
                }
                break;
            // Checks run in order: a missing name is reported first, then a missing row; only when
            // both pass is the request sent.
            case R.id.btn_saveentity:
                String entityName = entityNameInput.getText().toString().trim();
                String message = "";
                if (entityName.length() <= 0) {
                    message = "请输入实体名称";
                } else if (conditionList.size() >= 1) {
                    String type = entityType;
                    String entitytype = "";
                    // Only the exact label "手机" yields "1"; "电脑" and any other value yield "0".
                    if (type.equals("手机")) {
                        entitytype="1";
                    } else {
                        entitytype="0";
                    }
                    // Sends the whole accumulated buffer. The return skips the toast below, which
                    // is reached only for validation messages.
                    saveEntity(projectId, versionId, entityName, String.valueOf(this.conditionsBuffer),
                            entitytype,userId,"");
                    return;
                } else {
                    message = "实体条件至少有一个";
                }
                ToastUtil.showText(message);
                break;
            default:
                break;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHeaderTitle("新建实体");
        // The user id comes from the application object, while the project id and version come
        // from the extras "projectId" and "version".
        userId = KMApplication.getInstance().getUserId_2();
        Intent intent = this.getIntent();
        projectId = intent.getStringExtra("projectId");
        versionId = intent.getStringExtra("version");

        entityNameInput = (EditText) findViewById(R.id.et_entity_name);
        entityTypeSpinner = (Spinner) findViewById(R.id.spinner_entity_type);

        conditionValueOne = (EditText) findViewById(R.id.et_condition_value_one);
        conditionValueTwo = (EditText) findViewById(R.id.et_condition_value_two);
        conditionKeySpinnerOne = (Spinner) findViewById(R.id.spinner_type_one);
        conditionKeySpinnerTwo = (Spinner) findViewById(R.id.spinner_type_two);

        this.conditionListView = (ListView) findViewById(R.id.lv_show_label_conditions);
        labelConditionOne = (EditText) findViewById(R.id.et_edit_label_conditions_one);
        labelConditionTwo = (EditText) findViewById(R.id.et_edit_label_conditions_two);

        // 保存条件按钮,点击会将条件添加到列表中
        Button conditionSaveButton = (Button) ViewUtil.setOnClickListener(this, R.id.btn_save_conditions, this);
        // 切换按钮,在手动输入与自动选择条件之间切换
        conditionToggleButton = (Button) ViewUtil.setOnClickListener(this, R.id.btn_edit_conditions, this);

        // 保存实体按钮,点击保存实体
        ViewUtil.setOnClickListener(this, R.id.btn_saveentity, this);

        conditionList = new ArrayList<Map<String, String>>();
        // The list must exist before the adapter is built, and the views must be found before the
        // spinner init methods run, because those methods use the spinner fields.
        conditionAdapter = new com.brabevia.kmeditor.pkgproject.adapter.TemplateAdapter(conditionList, getApplication());
        conditionListView.setAdapter(conditionAdapter);

        initTypeSpinner();
        initSnoSpinner();
        initDeviceSpinner();
    }
}
