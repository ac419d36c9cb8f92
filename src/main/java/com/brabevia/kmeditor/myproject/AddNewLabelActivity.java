/*
 * Builds a label definition from one or more conditions and posts it to the server's /label/save
 * endpoint. Each press of the save-condition button reads the condition keys, either from the
 * first two spinners or, in manual mode, from the two edit fields. It pairs them with the two
 * value fields, adds a key1/value1/key2/value2 map to projectMouldList for the list view, and
 * appends the same pairs to allMessage. The label save button sends the label name, the whole of
 * allMessage, the third spinner's type code and the user, project and version ids taken from the
 * launching Intent.
 */
package com.brabevia.kmeditor.myproject;

import android.content.Intent;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.adapter.ProjectTemplateAdapter;
import com.brabevia.kmlib.kmapi.KMConfig;
import com.brabevia.okhttp.OkHttpUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the close image and the three buttons, and onClick dispatches on
 * the view id.
 */
public class AddNewLabelActivity extends AppCompatActivity implements View.OnClickListener {
    public ImageView iv_addnew_projectlabel_finish;
    public EditText et_projectlabel_tremvalue_one;
    public EditText et_projectlabel_tremvalue_two;
    public EditText et_projectlabel_name;
    public Spinner spinner_labbel_one;
    public Spinner spinner_labbel_two;
    public Spinner spinner_labbel_three;
    public Button btn_save_projectlabel;
    public ListView lv_show_label_conditions;
    public BaseAdapter adapter;
    /**
     * Each spinner setup method reassigns this field, so after onCreate it holds the third
     * spinner's adapter; the first two spinners keep their own adapters.
     */
    private ArrayAdapter<String> arr_adapter;
    private List<String> data_list1;
    private List<String> data_list2;
    private List<String> data_list3;
    /**
     * Last key chosen in the first spinner, written by its selection listener; it stays null until
     * the listener first reports a selection.
     */
    public String getTypeOne;
    /**
     * Last choice of the second spinner; its list starts with an empty string, which the condition
     * code treats as having no second key.
     */
    public String getTypeTwo;
    /**
     * Last choice of the third spinner, either of the two device entries; the label save converts
     * it into the type code.
     */
    public String getTypeThree;
    //条件列表
    public List<Map<String, String>> projectMouldList;
    /**
     * The key=value text of the condition being added; the field is reused across presses rather
     * than reset.
     */
    public String one;
    /**
     * Only rewritten when the current condition has a second pair, so it can still hold the text
     * from an earlier condition.
     */
    public String two;
    public String userid;
    /**
     * Set from the network callback thread with the parsed status of the last response.
     */
    public String status;
    public String pid;
    /**
     * Read from the "version" extra; like userid and pid, it stays null if the launcher did not
     * supply it.
     */
    public String versionid;

    public EditText et_edit_label_conditions_one;
    public EditText et_edit_label_conditions_two;

    //保存条件按钮
    public Button btn_save_label_conditions;
    //显示编辑条件按钮
    public Button btn_edit_label_conditions;

    /**
     * False means condition keys come from the spinners; true means they come from the two manual
     * edit fields. The edit-condition button toggles it.
     */
    public boolean isEdit;
    public int iseditnumber;

    /**
     * Accumulates every accepted condition in order as key=value@key=value||. For example,
     * CodeType=A with Sno=5, then PrintType=B alone, gives "CodeType=A@Sno=5||PrintType=B@||".
     */
    public StringBuffer allMessage = new StringBuffer();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_new_label);
        // Ids come from the "userid", "projectId" and "version" extras and are passed on to
        // saveNewLabel unchanged.
        Intent intent = getIntent();
        userid = intent.getStringExtra("userid");
        pid = intent.getStringExtra("projectId");
        versionid = intent.getStringExtra("version");

        iv_addnew_projectlabel_finish = (ImageView) findViewById(R.id.iv_addnew_projectlabel_finish);
        iv_addnew_projectlabel_finish.setOnClickListener(this);

        et_projectlabel_tremvalue_one = (EditText) findViewById(R.id.et_projectlabel_tremvalue_one);
        et_projectlabel_tremvalue_two = (EditText) findViewById(R.id.et_projectlabel_tremvalue_two);
        et_projectlabel_name = (EditText) findViewById(R.id.et_projectlabel_name);
        spinner_labbel_one = (Spinner) findViewById(R.id.spinner_labbel_one);
        spinner_labbel_two = (Spinner) findViewById(R.id.spinner_labbel_two);
        spinner_labbel_three = (Spinner) findViewById(R.id.spinner_labbel_three);
        btn_save_projectlabel = (Button) findViewById(R.id.btn_save_projectlabel);
        btn_save_projectlabel.setOnClickListener(this);
        lv_show_label_conditions = (ListView) findViewById(R.id.lv_show_label_conditions);

        //编辑条件 两个输入项
        et_edit_label_conditions_one = (EditText) findViewById(R.id.et_edit_label_conditions_one);
        et_edit_label_conditions_two = (EditText) findViewById(R.id.et_edit_label_conditions_two);
        //保存条件
        btn_save_label_conditions = (Button) findViewById(R.id.btn_save_label_conditions);
        btn_save_label_conditions.setOnClickListener(this);
        //显示给编辑条件按钮
        btn_edit_label_conditions = (Button) findViewById(R.id.btn_edit_label_conditions);
        btn_edit_label_conditions.setOnClickListener(this);


        // The lists must exist before the spinnerGetTerm methods add their entries to them.
        data_list1 = new ArrayList<String>();
        data_list2 = new ArrayList<String>();
        data_list3 = new ArrayList<String>();

        // onClick adds condition maps to this list and then calls notifyDataSetChanged on the
        // adapter built from it.
        projectMouldList = new ArrayList<>();
        adapter = new ProjectTemplateAdapter(projectMouldList, getApplication());
        lv_show_label_conditions.setAdapter(adapter);

        // These run last, because they need the spinner views found above and the lists created
        // above.
        spinnerGetTermOne();
        spinnerGetTermTwo();
        spinnerGetTermThree();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_addnew_projectlabel_finish:
                finish();
                break;
            case R.id.btn_save_projectlabel:
                // The label needs a non-blank name and at least one accepted condition; either gap
                // shows the same prompt and sends nothing.
                if (et_projectlabel_name.getText().toString().trim().length() > 0) {
                    if (projectMouldList.size() >= 1) {
                        // Sends the type code for the spinner text: "手机" is sent as "1" and
                        // anything else as "0". The spinner text is kept for a later save.
                        String type;
                        if (getTypeThree.equals("手机")) {
                            type = "1";
                        } else {
                            type = "0";
                        }
                        // Sends the name untrimmed, together with every condition accumulated
                        // since the screen opened, as the conditions parameter.
                        saveNewLabel(pid, versionid, et_projectlabel_name.getText().toString(), String.valueOf(allMessage), type, userid);
                    } else {
                        Toast.makeText(AddNewLabelActivity.this, "请输入内容", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(AddNewLabelActivity.this, "请输入内容", Toast.LENGTH_SHORT).show();
                }
                break;

            //保存条件按钮
            case R.id.btn_save_label_conditions:
                // Spinner mode: keys come from getTypeOne and getTypeTwo.
                if (!isEdit) {
                    Map<String, String> projectModuleData = new HashMap<>();
                    // A non-blank first value is required. The second pair is added only when both
                    // the second spinner key and the second value are non-blank after trimming.
                    if (et_projectlabel_tremvalue_one.getText().toString().trim().length() > 0) {
                        if (getTypeTwo.trim().length() > 0 && et_projectlabel_tremvalue_two.getText().toString().trim().length() > 0) {
                            // For example, key CodeType with value A gives "CodeType=A".
                            one = getTypeOne + "=" + et_projectlabel_tremvalue_one.getText().toString();
                            two = getTypeTwo + "=" + et_projectlabel_tremvalue_two.getText().toString();
                            projectModuleData.put("key1", getTypeOne);
                            projectModuleData.put("value1", et_projectlabel_tremvalue_one.getText().toString());
                            projectModuleData.put("key2", getTypeTwo);
                            projectModuleData.put("value2", et_projectlabel_tremvalue_two.getText().toString());
                        } else {
                            one = getTypeOne + "=" + et_projectlabel_tremvalue_one.getText().toString();
                            projectModuleData.put("key1", getTypeOne);
                            projectModuleData.put("value1", et_projectlabel_tremvalue_one.getText().toString());
                            // Empty strings keep the same four keys in every map, so each row in
                            // the list has the same shape.
                            projectModuleData.put("key2", "");
                            projectModuleData.put("value2", "");
                        }
                        projectMouldList.add(projectModuleData);
                        // Builds the allMessage entry. With a second pair it reads
                        // "CodeType=A@Sno=5||"; without one, "CodeType=A@||", so each entry keeps
                        // its @ separator.
                        if (getTypeTwo.length() > 0 && et_projectlabel_tremvalue_two.getText().toString().length() > 0) {
                            allMessage.append(one + "@" + two + "||");
                        } else {
                            allMessage.append(one + "@" + "||");
                        }
                    } else {
                        Toast.makeText(AddNewLabelActivity.this, "请完善条件", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Manual mode: keys are typed into the two edit fields, and the first key and
                    // first value must both be non-blank.
                    if (isEdit) {
                        Map<String, String> projectModuleData = new HashMap<>();
                        if (et_edit_label_conditions_one.getText().toString().trim().length() > 0 && et_projectlabel_tremvalue_one.getText().toString().trim().length() > 0) {
                            // The second pair is used only if both its typed key and its value are
                            // non-blank after trimming; otherwise key2 and value2 are stored as
                            // empty strings.
                            if (et_edit_label_conditions_two.getText().toString().trim().length() > 0 && et_projectlabel_tremvalue_two.getText().toString().trim().length() > 0) {
                                projectModuleData.put("key1", et_edit_label_conditions_one.getText().toString());
                                projectModuleData.put("value1", et_projectlabel_tremvalue_one.getText().toString());
                                projectModuleData.put("key2", et_edit_label_conditions_two.getText().toString());
                                projectModuleData.put("value2", et_projectlabel_tremvalue_two.getText().toString());
                                one = et_edit_label_conditions_one.getText().toString() + "=" + et_projectlabel_tremvalue_one.getText().toString();
                                two = et_edit_label_conditions_two.getText().toString() + "=" + et_projectlabel_tremvalue_two.getText().toString();
                            } else {
                                projectModuleData.put("key1", et_edit_label_conditions_one.getText().toString());
                                projectModuleData.put("value1", et_projectlabel_tremvalue_one.getText().toString());
                                projectModuleData.put("key2", "");
                                projectModuleData.put("value2", "");
                                one = et_edit_label_conditions_one.getText().toString() + "=" + et_projectlabel_tremvalue_one.getText().toString();
                            }
                            projectMouldList.add(projectModuleData);
                            // Same entry format as in spinner mode, with the typed keys in place
                            // of spinner selections.
                            if (!et_edit_label_conditions_two.getText().toString().isEmpty() && !et_projectlabel_tremvalue_two.getText().toString().isEmpty()) {
                                allMessage.append(one + "@" + two + "||");
                            } else {
                                allMessage.append(one + "@" + "||");
                            }
                        } else {
                            Toast.makeText(AddNewLabelActivity.this, "请完善条件", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                // Refreshes the list after every press of this button, including presses that were
                // rejected with a toast.
                adapter.notifyDataSetChanged();
                break;
            //编辑条件按钮
            case R.id.btn_edit_label_conditions:
                // Switches mode by swapping the first two spinners with the two key edit fields.
                // The value fields and the third spinner stay visible in both modes.
                if (!isEdit) {
                    btn_edit_label_conditions.setText("自动选择条件");
                    isEdit = true;
                    et_edit_label_conditions_one.setVisibility(View.VISIBLE);
                    et_edit_label_conditions_two.setVisibility(View.VISIBLE);
                    spinner_labbel_one.setVisibility(View.GONE);
                    spinner_labbel_two.setVisibility(View.GONE);
                } else {
                    btn_edit_label_conditions.setText("手动输入条件");
                    isEdit = false;
                    spinner_labbel_one.setVisibility(View.VISIBLE);
                    spinner_labbel_two.setVisibility(View.VISIBLE);
                    et_edit_label_conditions_one.setVisibility(View.GONE);
                    et_edit_label_conditions_two.setVisibility(View.GONE);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 保存新建的标签条件
     *
     * @param pid:       projectid
     * @param version:   versionid
     * @param labelname: 模板名称
     * @param list:      条件
     * @param label:     是否手机标签
     * @param userid:    用户id
     */
    public void saveNewLabel(final String pid, final String version, final String labelname, final String list, final String label, final String userid) {
        // The request is started from a worker thread; OkHttpUtil.post receives a Callback and
        // reports the outcome through it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<String, String>();
                // editType is always "0" when a label is saved from this screen.
                params.put("editType", "0");
                params.put("pid", pid);
                params.put("version", version);
                params.put("labelname", labelname);
                params.put("conditions", list);
                params.put("type", label);
                params.put("userId", userid);
                // The endpoint is the configured server base with "/label/save" appended.
                String URL = KMConfig.HttpServer + "/label/save";
                OkHttpUtil.post(URL, params, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // A network failure is only logged; no toast is shown and the screen stays
                        // open.
                        Log.e("login error", "onFailure: ", e);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // The response body is read once as a string and then parsed.
                        String body = response.body().string();
                        try {
                            JSONObject jsonObject = new JSONObject(body);
                            // If the body is not JSON or lacks a status field, status is not
                            // reassigned and keeps whatever it held before.
                            status = jsonObject.getString("status");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Only a status of "1" counts as success; any other value, or null, shows
                        // the retry message and leaves the screen open.
                        if ("1".equals(status)) {
                            // The toast and finish run on the UI thread, so this callback thread
                            // returns.
                            runOnUiThread(() -> {
                                Toast.makeText(AddNewLabelActivity.this, "保存成功！！", Toast.LENGTH_SHORT).show();
                                finish();
                            });
                        } else {
                            runOnUiThread(() -> {
                                Toast.makeText(AddNewLabelActivity.this, "保存失败 请重试！！", Toast.LENGTH_SHORT).show();
                            });
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * 条件类型
     */
    public void spinnerGetTermOne() {
        //数据
        data_list1.add("CodeType");
        // These four entries are the keys offered for the first half of a condition.
        data_list1.add("PrintType");
        data_list1.add("EntityType");
        data_list1.add("Type");
        //适配器
        arr_adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, data_list1);
        //设置样式
        arr_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        //加载适配器
        spinner_labbel_one.setAdapter(arr_adapter);

        // Stores the text of each new selection in getTypeOne; onClick reads that field when a
        // condition is saved.
        spinner_labbel_one.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                getTypeOne = parent.getItemAtPosition(position).toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * 条件数值类型
     */
    public void spinnerGetTermTwo() {
        //数据
        data_list2.add("");
        // The empty first entry lets a condition have only one key=value pair.
        data_list2.add("Sno");
        //适配器
        arr_adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, data_list2);
        //设置样式
        arr_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        //加载适配器
        spinner_labbel_two.setAdapter(arr_adapter);

        // Stores each selection in getTypeTwo; an empty selection makes the next condition
        // single-pair.
        spinner_labbel_two.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                getTypeTwo = parent.getItemAtPosition(position).toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * 手机还是电脑标签
     */
    public void spinnerGetTermThree() {
        //数据
        data_list3.add("手机");
        // Only the first entry maps to type "1" on save; the second entry maps to "0".
        data_list3.add("电脑");
        //适配器
        arr_adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, data_list3);
        //设置样式
        arr_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        //加载适配器
        spinner_labbel_three.setAdapter(arr_adapter);

        // Stores each selection in getTypeThree, which the label save compares against the first
        // entry.
        spinner_labbel_three.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                getTypeThree = parent.getItemAtPosition(position).toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }
}
