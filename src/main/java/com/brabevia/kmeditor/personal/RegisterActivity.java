/*
 * Runs the account registration screen: it collects login, password, name, phone and email text,
 * gender and blood type from spinners, an address from a three-level picker and a birthday from a
 * picker, and derives a star sign from the birthday's month and day. Both pickers are filled by
 * parseData from an asset JSON file into three index-aligned list fields that they share, so each
 * click reloads those lists before showing its picker. The register button checks the required
 * fields and the phone format, then shows a user agreement dialog. On confirm it posts the form
 * from a background thread, and the server's userid reply decides whether a toast reports failure,
 * a duplicate account, or success and closes the screen.
 */
package com.brabevia.kmeditor.personal;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import androidx.core.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.bean.BeanProvince;
import com.brabevia.kmeditor.widget.datepicker.DatePicker;
import com.brabevia.kmeditor.widget.datepicker.DateUtils;
import com.brabevia.kmeditor.setting.CustomDialog;
import com.brabevia.kmeditor.setting.TextChangedListener;
import com.brabevia.kmlib.kmcommon.common.KMString;
import com.brabevia.kmlib.kmcommon.common.KMToast;
import app.util.AssetUtils;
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
import com.brabevia.kmlib.kmapi.KMConfig;

/**
 * Acts as the single click listener for the register button, the close icon, the address field and
 * the birthday field, dispatching on view id in onClick.
 */
public class RegisterActivity extends Activity implements View.OnClickListener {

    public Button btn_register;
    public EditText et_register_uName;
    public EditText et_register_uPswd;
    public EditText et_register_email;
    public EditText et_register_uLogin;
    public EditText et_register_uPhone;

    public ImageView iv_register_finish;
    public TextView tv_selection_of_address;
    public TextView tv_show_ofmonth_day;
    public TextView tv_selection_of_birthday;
    public Spinner spinner_editlabbel_gender;//性别
    public Spinner spinner_editlabbel_blootype;//血型
    public List<String> genderlist;//性别
    public List<String> blootypelist;//血型
    public ArrayAdapter<String> genderAdapter;//列表适配器
    public ArrayAdapter<String> blootypeAdapter;//列表适配器
    private DatePicker mDatePicker;
    public String uSex;//性别
    public String uBlooType;//血型
    /**
     * Holds the last chosen birthday split on "-". Besides feeding the star-sign lookup, a
     * non-null value is what tells isNumberPhone that a birthday was picked, so the placeholder
     * text is not sent.
     */
    public String[] temp = null;
    /**
     * Written from the network callback with the id parsed from the server reply; null marks a
     * reply that could not be read.
     */
    public String userid;
    /**
     * Set only after the address picker returns a choice, so the field's initial prompt text is
     * never submitted as an address.
     */
    private boolean addressSelected;
    //地区
    private List<BeanProvince> options1Items = new ArrayList<>();
    /**
     * Second and third picker levels, kept index-aligned with options1Items: options2Items.get(i)
     * lists the children of entry i, and options3Items.get(i).get(j) lists the children of child
     * j. Both pickers reuse these three lists, so whichever JSON file was parsed last defines
     * them.
     */
    private ArrayList<ArrayList<String>> options2Items = new ArrayList<>();
    private ArrayList<ArrayList<ArrayList<String>>> options3Items = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        genderlist = new ArrayList<>();
        blootypelist = new ArrayList<>();
        btn_register = findViewById(R.id.btn_register);
        btn_register.setOnClickListener(this);
        iv_register_finish = findViewById(R.id.iv_register_finish);
        iv_register_finish.setOnClickListener(this);
        et_register_uName = findViewById(R.id.et_register_uName);
        et_register_uPswd = findViewById(R.id.et_register_uPswd);
        et_register_email = findViewById(R.id.et_register_email);
        TextChangedListener.StringWatcher(et_register_uPswd);
        et_register_uLogin = findViewById(R.id.et_register_uLogin);
        TextChangedListener.StringWatcher(et_register_uLogin);
        et_register_uPhone = findViewById(R.id.et_register_uPhone);
        tv_selection_of_address = findViewById(R.id.tv_selection_of_address);
        tv_selection_of_address.setOnClickListener(this);
        tv_show_ofmonth_day = findViewById(R.id.tv_show_ofmonth_day);
        tv_selection_of_birthday = findViewById(R.id.tv_selection_of_birthday);
        tv_selection_of_birthday.setOnClickListener(this);
        spinner_editlabbel_gender = findViewById(R.id.spinner_editlabbel_gender);
        spinner_editlabbel_blootype = findViewById(R.id.spinner_editlabbel_blootype);
        // Spinner setup and the date picker use the views found above, so these calls must stay
        // after the findViewById lines.
        initSpinner();
        initDatePicker();

    }

    public void initSpinner() {

        // Position 0 is a prompt whose text the listeners below match and map to an empty value,
        // so changing this wording means changing those comparisons too.
        genderlist.add("请选择");
        genderlist.add("男");
        genderlist.add("女");

        blootypelist.add("请选择");
        blootypelist.add("A");
        blootypelist.add("B");
        blootypelist.add("O");
        blootypelist.add("AB");

        genderAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, genderlist);
        blootypeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, blootypelist);

        genderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        blootypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinner_editlabbel_gender.setAdapter(genderAdapter);
        spinner_editlabbel_blootype.setAdapter(blootypeAdapter);

        spinner_editlabbel_gender.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Maps the displayed label to the value sent as "gender": "男" gives "1", "女" gives
                // "0", and the prompt gives an empty string. Until a selection callback runs, uSex
                // stays null.
                if (parent.getItemAtPosition(position).toString().equals("男")) {
                    uSex = "1";
                } else if (parent.getItemAtPosition(position).toString().equals("女")) {
                    uSex = "0";
                } else if (parent.getItemAtPosition(position).toString().equals("请选择")) {
                    uSex = "";
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        spinner_editlabbel_blootype.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Sends the label itself as the blood type, for example "AB". The prompt is the
                // exception and becomes an empty string.
                if (parent.getItemAtPosition(position).toString().equals("请选择")) {
                    uBlooType = "";
                } else {
                    uBlooType = parent.getItemAtPosition(position).toString();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_register:
                provingRegisterThing();
                break;
            case R.id.iv_register_finish:
                finish();
                break;
            case R.id.tv_selection_of_address:
                // Each picker first reloads the shared option lists from its own asset file,
                // because the address and birthday pickers index into the same three lists.
                // Showing a picker without parsing first would use whichever file was loaded last.
                String city = "province.json";
                parseData(city);
                showPickerView();
                break;
            case R.id.tv_selection_of_birthday:
                String timecity = "showtime.json";
                parseData(timecity);
                showTimeView();
                break;

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 回收资源
        mDatePicker.dismiss();
    }

    private void initDatePicker() {
        // Birthdays can range from the start of 1975 up to the current moment.
        long beginTimestamp = DateUtils.parseDateMillis("1975-01-01", false);
        long endTimestamp = System.currentTimeMillis();

        tv_selection_of_birthday.setTextColor(getColor(R.color.Grays));
        tv_selection_of_birthday.setText("请选择出生日期");

        // 通过时间戳初始化日期，毫秒级别
        mDatePicker = new DatePicker(this, new DatePicker.OnDateSetListener() {
            @Override
            public void onDateSet(long timestamp) {

                tv_selection_of_birthday.setText(DateUtils.formatDate(timestamp, false));
                tv_selection_of_birthday.setTextColor(ContextCompat.getColor(RegisterActivity.this, R.color.colorBlack));
                // Splits the formatted date on "-" and reads the second and third parts as month
                // and day, which getAstro turns into the star sign shown beside the birthday.
                temp = DateUtils.formatDate(timestamp, false).split("-");
                int month = Integer.parseInt(temp[1]);
                int daynum = Integer.parseInt(temp[2]);
                getAstro(month, daynum);
            }
        }, beginTimestamp, endTimestamp);
        // 不显示时和分
        mDatePicker.setShowTime(false);
        // 不允许循环滚动
        mDatePicker.setCyclic(false);
    }
    //验证注册信息

    public void provingRegisterThing() {
        // Phone and password are compared untrimmed, so a value of only spaces passes here, while
        // login and name must contain a non-blank character. Any missing field shows the same
        // single toast.
        if (et_register_uPhone.getText().toString().equals("")
                || et_register_uLogin.getText().toString().trim().length() <= 0
                || et_register_uPswd.getText().toString().equals("")
                || et_register_uName.getText().toString().trim().length() <= 0) {

            KMToast.show("请完善注册信息");
        } else {
            isNumberPhone();
        }
    }

    //判断手机号是否正确
    public void isNumberPhone() {
        // All form values are read now and captured as finals for the dialog and the thread, so
        // edits made while the agreement dialog is open are not sent.
        final String uLogin = et_register_uLogin.getText().toString();
        final String uName = et_register_uName.getText().toString();
        final String uPswd = et_register_uPswd.getText().toString();
        final String phoneNumber = et_register_uPhone.getText().toString();
        final String uEmail = et_register_email.getText().toString();
        // Birthday and star sign are sent empty unless temp was set by a picker, and the address
        // is sent empty unless addressSelected is set. This keeps the fields' prompt texts out of
        // the request.
        final String uBirthdat = temp == null ? "" : tv_selection_of_birthday.getText().toString();
        final String uAddress = addressSelected ? tv_selection_of_address.getText().toString() : "";
        final String uConstellation = temp == null ? "" : tv_show_ofmonth_day.getText().toString();
        if (phoneNumber.trim().isEmpty()) {
            KMToast.show("请输入正确的手机号码");
            return;
        }
        // Only a number accepted by KMString.isMobileNO opens the user agreement dialog.
        // Registration starts only from its confirm button, and cancel just closes the dialog.
        if (KMString.isMobileNO(phoneNumber)) {
            CustomDialog.Builder builder = new CustomDialog.Builder(this);
            builder.setMessageRes(R.string.Textt);
            builder.setTitle("用户协议");
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // register runs on a new thread rather than the UI thread. The dialog is
                    // dismissed right after the thread starts, without waiting for the result.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            register(uLogin, uPswd, uName, phoneNumber, uEmail, uBirthdat, uAddress, uConstellation);
                        }
                    }).start();
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        } else {
            KMToast.show("请输入正确的手机号码");
        }
    }

    //注册链接接口
    private void register(String uLogin, String uPswd, String uName, String phoneNumber,
                          String uEmail, String uBirthday, String uAddress, String uConstellation) {

        // Keys are the form field names the server reads. gender and bloodType come from the
        // spinner fields and are null if no selection callback has run.
        Map<String, String> mapinfo = new HashMap<String, String>();

        //获取字段的值，匹配要求注册的信息
        mapinfo.put("uLogin", uLogin);
        mapinfo.put("uPswd", uPswd);
        mapinfo.put("uName", uName);
        mapinfo.put("uPhone", phoneNumber);
        mapinfo.put("email", uEmail);
        mapinfo.put("constellatory", uConstellation);
        mapinfo.put("gender", uSex);
        mapinfo.put("birthday", uBirthday);
        mapinfo.put("address", uAddress);
        mapinfo.put("bloodType", uBlooType);

        //链接上传数据
        OkHttpUtil.post(KMConfig.serverUrl("http://203.0.113.10:8085/register"), mapinfo, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("login error", "onFailure: ", e);
                KMToast.show("注册失败");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                //将返回数据给string字符串
                final String responseData = response.body().string();
                // A body that is not JSON or lacks "userid" lands in the catch, which resets
                // userid to null. The check below then treats it as a failure rather than keeping
                // an id from an earlier attempt.
                try {
                    //转化为json对象
                    JSONObject jsonObject = new JSONObject(responseData);
                    //获取返回的字段值
                    userid = jsonObject.getString("userid");
                } catch (JSONException e) {
                    e.printStackTrace();
                    userid = null;
                }
                // "0", or a missing or unreadable userid, means failure; "-1" means the login,
                // phone or email is already registered. Any other value counts as success and
                // closes the screen.
                if (userid == null || userid.equals("0")) {
                    KMToast.show("注册失败");
                } else if (userid.equals("-1")) {
                    KMToast.show("账号或手机号或邮箱已注册");
                } else {
                    KMToast.show("注册成功");
                    finish();
                }
            }

        });
    }

    private void parseData(String city) {
        // Only the second and third levels are cleared, because options1Items is replaced outright
        // below; after the loop all three lists describe the same file.
        options2Items.clear();
        options3Items.clear();
        String JsonData = AssetUtils.readAssetText(this, city);//读取json文件数据
        Gson gson = new Gson();
        List<BeanProvince> jsonBean = gson.fromJson(JsonData, new TypeToken<List<BeanProvince>>() {
        }.getType());
        /**
         * 添加省份数据
         */
        options1Items = jsonBean;
        // Example: a province with two cities, the second having no areas, adds [c1, c2] to
        // options2Items and [[areas of c1], [""]] to options3Items. This keeps every index valid
        // for the picker.
        for (int i = 0; i < jsonBean.size(); i++) {//遍历省份
            ArrayList<String> cityList = new ArrayList<>();//该省的城市列表（第二级）
            ArrayList<ArrayList<String>> province_AreaList = new ArrayList<>();//该省的所有地区列表（第三级）
            for (int j = 0; j < jsonBean.get(i).city.size(); j++) {//遍历该省份的所有城市
                String CityName = jsonBean.get(i).city.get(j).name;
                cityList.add(CityName);//添加城市
                ArrayList<String> city_AreaList = new ArrayList<>();//该城市的所有地区列表
                //如果无地区数据，添加空字符串，防止三个选项长度不匹配
                if (jsonBean.get(i).city.get(j).area == null || jsonBean.get(i).city.get(j).area.size() == 0) {
                    city_AreaList.add("");
                } else {
                    city_AreaList.addAll(jsonBean.get(i).city.get(j).area);
                }

                province_AreaList.add(city_AreaList);//添加该省所有地区数据
            }
            /**
             * 添加城市数据
             */
            options2Items.add(cityList);
            /**
             * 添加地区数据
             */
            options3Items.add(province_AreaList);

        }
    }

    private void showPickerView() {// 弹出选择器

        OptionsPickerView pvOptions = new OptionsPickerBuilder(this, new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int options2, int options3, View v) {
                //返回的分别是三个级别的选中位置
                String Proviceitem = options1Items.get(options1).name;
                String Cityitem = options2Items.get(options1).get(options2);
                String Areaitem = options3Items.get(options1).get(options2).get(options3);
                String  result= Proviceitem + Cityitem + Areaitem;
                tv_selection_of_address.setText(result);
                addressSelected = true;
                tv_selection_of_address.setTextColor(getColor(R.color.colorBlack));
            }
        })

                .setTitleText("城市选择")
                .setDividerColor(Color.BLACK)
                .setTextColorCenter(Color.BLACK) //设置选中项文字颜色
                .setContentTextSize(18)
                .build();

        // These must be the lists just built by parseData, since the select callback indexes into
        // the same fields.
        pvOptions.setPicker(options1Items, options2Items, options3Items);//三级选择器
        pvOptions.show();
    }

    private void showTimeView() {// 弹出选择器

        OptionsPickerView pvOptions = new OptionsPickerBuilder(this, new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int options2, int options3, View v) {
                //返回的分别是三个级别的选中位置
                String Proviceitem = options1Items.get(options1).name;
                String Cityitem = options2Items.get(options1).get(options2);
                String Areaitem = options3Items.get(options1).get(options2).get(options3);
                String  result= Proviceitem +"-"+Cityitem +"-"+Areaitem;
                tv_selection_of_birthday.setText(result);
                // Setting temp here also marks the birthday as chosen for isNumberPhone.
                temp = result.split("-");
                int month = Integer.parseInt(temp[1]);
                int daynum = Integer.parseInt(temp[2]);
                getAstro(month, daynum);
                tv_selection_of_birthday.setTextColor(getColor(R.color.colorBlack));
            }
        })

                .setTitleText("生日选择")
                .setDividerColor(Color.BLACK)
                .setTextColorCenter(Color.BLACK) //设置选中项文字颜色
                .setContentTextSize(18)
                .build();

        pvOptions.setPicker(options1Items, options2Items, options3Items);//三级选择器
        pvOptions.show();
    }

    //根据月日，计算星座名称
    private String getAstro(int month, int day) {

        // Has thirteen entries so the index can run from 0 to 12; the first and last entries are
        // the same sign, covering late December and early January.
        String[] astro = new String[]{"摩羯座", "水瓶座", "双鱼座", "白羊座", "金牛座", "双子座",
                "巨蟹座", "狮子座", "处女座", "天秤座", "天蝎座", "射手座", "摩羯座"};
        // arr[m-1] is the day in month m from which astro[m] applies, and earlier days fall under
        // astro[m-1]. Example: for month 3, day 10, arr[2] is 21 and 10 < 21, so index becomes 2
        // and the sign is "双鱼座". Day 25 keeps index 3. Month 12, day 25 gives index 12, the
        // repeated last entry. month must be between 1 and 12.
        int[] arr = new int[]{20, 19, 21, 21, 21, 22, 23, 23, 23, 23, 22, 22};// 两个星座分割日
        int index = month;
        // 所查询日期在分割日之前，索引-1，否则不变
        if (day < arr[month - 1]) {
            index = index - 1;
        }
        // The sign shown here is the text that isNumberPhone later sends as the constellation.
        tv_show_ofmonth_day.setText(astro[index]);
        tv_show_ofmonth_day.setTextColor(getColor(R.color.colorBlack));
        // 返回索引指向的星座string

        return astro[index];
    }
}
