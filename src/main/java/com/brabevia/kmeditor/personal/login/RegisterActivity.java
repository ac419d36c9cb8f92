/*
 * Collects the sign-up form, validates it, asks the user to accept the agreement and posts the
 * account to the server's /register endpoint. Address and birthday are both chosen with a
 * three-level options picker that reads the same province, city and area lists, and those lists
 * are reloaded from a different asset file before each picker is shown. Spinner listeners keep the
 * gender and blood type fields current. The birthday choice fills birthdayParts and the
 * constellation label, which attemptRegister reads. The dialog's confirm button hands the captured
 * form values to RegisterConfirmListener, which runs register on a new thread, and a successful
 * reply closes the screen.
 */
package com.brabevia.kmeditor.personal.login;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.brabevia.kmeditor.AppConfig;
import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.bean.BeanProvince;
import com.brabevia.kmeditor.setting.CustomDialog;
import com.brabevia.kmeditor.setting.EditTextHelper;
import com.brabevia.kmeditor.widget.datepicker.DateUtils;

import app.net.http.HttpClient;
import app.net.http.NetworkCallback;
import app.net.http.RequestParams;
import app.util.AssetUtils;
import app.util.StringUtils;
import app.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends Activity implements View.OnClickListener {

    public Button registerButton;

    public ImageView finishButton;

    public EditText nameEdit;

    public EditText passwordEdit;

    public EditText loginEdit;

    public EditText phoneEdit;

    public EditText emailEdit;

    /**
     * Set from the 'userid' field of the register reply, or null when that field can't be read.
     */
    public String userId;

    /**
     * Code sent as 'gender': "1" for 男, "0" for 女, empty for the placeholder; null until the
     * spinner listener first sets it.
     */
    public String gender ;//性别

    /**
     * Sent as 'bloodType': the chosen label such as "AB", or empty for the placeholder.
     */
    public String bloodType;//血型


    /**
     * 性别
     */
    public List<String> genderList;
    /**
     * 血型
     */
    public List<String> bloodTypeList;

    public ArrayAdapter<String> genderAdapter;

    public ArrayAdapter<String> bloodTypeAdapter;

    /**
     * 性别选框
     */
    public Spinner genderSpinner;

    /**
     * 血型选框
     */
    public Spinner bloodTypeSpinner;


    public TextView addressView, birthdayView, zodiacView;

    /**
     * Year, month and day strings of the last chosen birthday; null means no birthday was chosen,
     * which attemptRegister turns into empty birthday and constellation values.
     */
    public String[] birthdayParts = null;

    /**
     * Last picked address text, sent as-is; empty when no address was picked.
     */
    private String selectedAddress = "";


    private com.brabevia.kmeditor.widget.datepicker.DatePicker datePicker;

    /**
     * endDays[m-1] is the first day of month m that belongs to the next sign, so the index moves
     * from m-1 to m on or after that day. For 3/25: index 2, 25 >= 21, so index 3 and 白羊座. The
     * second 摩羯座 at the end covers late December: 12/25 gives index 12. month must be 1 to 12, or
     * the array access throws.
     */
    private String updateZodiac(int month, int day) {
        String[] constellations = {"摩羯座", "水瓶座", "双鱼座", "白羊座", "金牛座", "双子座", "巨蟹座", "狮子座", "处女座", "天秤座", "天蝎座", "射手座", "摩羯座"};
        int[] endDays = {20, 19, 21, 21, 21, 22, 23, 23, 23, 23, 22, 22};
        int index = month - 1;
        if (day >= endDays[index]) {
            index = month;
        }

        zodiacView.setText(constellations[index]);
        zodiacView.setTextColor(getColor(R.color.colorBlack));
        return constellations[index];
    }

    private void initDatePicker() {
        // The picker range runs from 1975-01-01 to the current moment.
        long beginTimestamp = DateUtils.parseDateMillis("1975-01-01", false);
        long endTimestamp = System.currentTimeMillis();

        // Grey placeholder until a date is picked; onDateSet turns the text black.
        birthdayView.setTextColor(getColor(R.color.Grays));
        birthdayView.setText("请选择出生日期");
        datePicker = new com.brabevia.kmeditor.widget.datepicker.DatePicker(this, new com.brabevia.kmeditor.widget.datepicker.DatePicker.OnDateSetListener() {
            @Override
            public void onDateSet(long selectedTimestamp) {
                birthdayView.setText(DateUtils.formatDate(selectedTimestamp, false));
                birthdayView.setTextColor(androidx.core.content.ContextCompat.getColor(RegisterActivity.this, R.color.colorBlack));

                // Assumes the formatted date reads year-month-day with dashes, so parts 1 and 2
                // are month and day.
                birthdayParts = DateUtils.formatDate(selectedTimestamp, false).split("-");
                int selectedMonth = Integer.parseInt(birthdayParts[1]);
                int selectedDay = Integer.parseInt(birthdayParts[2]);

                updateZodiac(selectedMonth, selectedDay);
            }

        }, beginTimestamp, endTimestamp);

        // 不允许循环滚动
        datePicker.setCyclic(false);
        datePicker.setShowTitle(false);
        datePicker.setShowDayOfWeek(false);
        datePicker.setShowTime(false);
    }

    /**
     * Parallel lists for the options picker. cities.get(i) holds the names under provinces.get(i),
     * and areas.get(i).get(j) holds the names under that city, so the picker's three positions
     * index all three directly.
     */
    private List<BeanProvince> provinces = new ArrayList<>();
    private ArrayList<ArrayList<String>> cities = new ArrayList<>();
    private ArrayList<ArrayList<ArrayList<String>>> areas = new ArrayList<>();

    /**
     * 解析json数据
     */
    private void loadProvinces(String path) {
        // Only cities and areas are cleared here; provinces is replaced wholesale below, so no old
        // entries mix with the newly loaded file.
        cities.clear();
        areas.clear();

        String jsonString = AssetUtils.readAssetText(this, path);
        Gson gson = new Gson();
        List<BeanProvince> province = gson.fromJson(jsonString, new TypeToken<List<BeanProvince>>() {
        }.getType());
        this.provinces = province;

        for (int i = 0; i < province.size(); i++) {
            // 地区二级
            ArrayList<String> cityList = new ArrayList<>();

            ArrayList<ArrayList<String>> areaList = new ArrayList<>();

            // 遍历该省份的所有城市
            for (int j = 0; j < province.get(i).city.size(); j++) {
                String CityName = province.get(i).city.get(j).name;
                cityList.add(CityName);//添加城市

                // 该城市的所有地区列表
                ArrayList<String> areaArrayList = new ArrayList<>();

                // 非空判断
                if (province.get(i).city.get(j).area == null || province.get(i).city.get(j).area.size() == 0) {
                    // A city with no areas gets a single empty entry, so the third column still
                    // has position 0 and the select listener's get(options3) finds an item; the
                    // empty string then adds nothing to the joined address.
                    areaArrayList.add("");
                } else {
                    areaArrayList.addAll(province.get(i).city.get(j).area);
                }
                areaList.add(areaArrayList);
            }
            cities.add(cityList);
            areas.add(areaList);
        }
    }

    /**
     * Runs on the worker thread started by RegisterConfirmListener. gender and bloodType come from
     * the fields, not the arguments, so they hold whatever the spinners last set. The reply's
     * 'userid' decides the outcome: missing or "0" is failure, "-1" means the login, phone or
     * email is already registered, and anything else is success and closes the screen.
     */
    final void register(String uLogin, String uPswd, String uName, String uPhone, String email, String birthday, String address, String constellation) {
        RequestParams params = new RequestParams();
        params.put("uLogin", uLogin);
        params.put("uPswd", uPswd);
        params.put("uName", uName);
        params.put("uPhone", uPhone);
        params.put("email", email);
        params.put("constellatory", constellation);
        params.put("gender", gender );
        params.put("birthday",birthday);
        params.put("address",address);
        params.put("bloodType",bloodType);

        HttpClient.requestWithCallback(this, AppConfig.serverUrl + "/register", params, new NetworkCallback() {
            @Override
            public void onData(String response) {
                String toast = "";
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    userId = jsonObject.getString("userid");
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A reply without a readable 'userid' is handled like "0", a failure.
                    userId = null;
                }
                if(userId == null || userId.equals("0")){
                     toast = "注册失败";
                }else if(userId.equals("-1")){
                    toast = "账号或手机号或邮箱已注册";
                }else{
                    toast = "注册成功";
                    ToastUtil.showText(toast);
                    finish();
                    return;
                }

                ToastUtil.showText(toast);
            }

            @Override
            public void onResponse(String data, HttpClient.ResultCode rc) {
                ToastUtil.showText("注册失败");
            }
        });
    }

    /**
     * Expects loadProvinces to have filled the three lists first, as onClick does with
     * province.json. The chosen names are joined with no separator, so a city whose only area is
     * the empty entry yields just province plus city.
     */
    private void showAddressPicker() {
        OptionsPickerBuilder pvOptions = new OptionsPickerBuilder(this, new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int options2, int options3, View v) {
                //返回的分别是三个级别的选中位置
                String address = provinces.get(options1).name +
                        cities.get(options1).get(options2) +
                        areas.get(options1).get(options2).get(options3);

                addressView.setText(address);
                selectedAddress = address;
                addressView.setTextColor(RegisterActivity.this.getColor(R.color.colorBlack));
            }
        });
        pvOptions.setTitleText("城市选择");
        pvOptions.setDividerColor(Color.BLACK);
        pvOptions.setTextColorCenter(Color.BLACK);
        pvOptions.setContentTextSize(18);

        OptionsPickerView pvAddress = pvOptions.build();
        pvAddress.setPicker(provinces, cities, areas);
        pvAddress.show();
    }

    /**
     * Reuses the address lists, which onClick reloads from showtime.json first. The three levels
     * there must be numeric year, month and day strings, because the joined "y-m-d" text is split
     * on dashes and parts 1 and 2 go through Integer.parseInt and updateZodiac.
     */
    private void showBirthdayPicker() {
        OptionsPickerBuilder pvOptions = new OptionsPickerBuilder(this, new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int options2, int options3, View v) {
                //返回的分别是三个级别的选中位置
                String birthday = provinces.get(options1).name + "-" +
                        cities.get(options1).get(options2) + "-" +
                        areas.get(options1).get(options2).get(options3);
                birthdayView.setText(birthday);
                birthdayParts = birthday.split("-");
                int selectedMonth = Integer.parseInt(birthdayParts[1]);
                int selectedDay = Integer.parseInt(birthdayParts[2]);

                updateZodiac(selectedMonth, selectedDay);

                birthdayView.setTextColor(getColor(R.color.colorBlack));
            }
        });
        pvOptions.setTitleText("生日选择");
        pvOptions.setDividerColor(Color.BLACK);
        pvOptions.setTextColorCenter(Color.BLACK);
        pvOptions.setContentTextSize(18);

        OptionsPickerView pvAddress = pvOptions.build();
        pvAddress.setPicker(provinces, cities, areas);
        pvAddress.show();
    }

    /**
     * Must run after genderList, bloodTypeList and both spinners exist, as onCreate arranges.
     * Position 0 of each list is the 请选择 placeholder, which the listeners map to an empty value.
     */
    public void initSpinners() {
        genderList.add("请选择");
        genderList.add("男");
        genderList.add("女");

        bloodTypeList.add("请选择");
        bloodTypeList.add("A");
        bloodTypeList.add("B");
        bloodTypeList.add("O");
        bloodTypeList.add("AB");


        genderAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, genderList);
        bloodTypeAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, bloodTypeList);

        genderAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        bloodTypeAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        //绑定 Adapter到控件
        genderSpinner.setAdapter(genderAdapter);
        bloodTypeSpinner.setAdapter(bloodTypeAdapter);


        genderSpinner
                .setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> arg0, View arg1,
                                               int arg2, long arg3) {
                        // Matches by label text rather than by position.
                        if (arg0.getItemAtPosition(arg2).toString().equals("男")) {
                            gender = "1";
                        } else if (arg0.getItemAtPosition(arg2).toString()
                                .equals("女")) {
                            gender = "0";
                        }
                        else if (arg0.getItemAtPosition(arg2).toString()
                                .equals("请选择")) {
                            gender = "";
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {

                    }
                });
        bloodTypeSpinner
                .setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> arg0, View arg1,
                                               int arg2, long arg3) {

                        if (arg0.getItemAtPosition(arg2).toString().equals("请选择")) {
                            bloodType= "";
                        } else {
                            bloodType = arg0.getItemAtPosition(arg2).toString();
                        }

                    }
                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {

                    }
                });
    }


     /**
      * Reads the form, checks the phone and then shows the user agreement; nothing is sent until
      * the user confirms. Birthday and constellation are sent only when birthdayParts is set,
      * otherwise as empty strings. Values are captured now, so edits made while the dialog is open
      * are not sent.
      */
     public void attemptRegister(){
        String uLogin = loginEdit.getText().toString();
        String uName = nameEdit.getText().toString();
        String uPswd = passwordEdit.getText().toString();
        String uPhone = phoneEdit.getText().toString();
        String email = emailEdit.getText().toString();
        String birthday = birthdayParts == null ? "" : birthdayView.getText().toString();
        String address = selectedAddress;
        String constellation = birthdayParts == null ? "" : zodiacView.getText().toString();
        if(uPhone.trim().isEmpty()){
            ToastUtil.showText("请输入正确的手机号码");
            return;
        }
        //验证手机号正确性
        if (StringUtils.isMobileNumber(uPhone)){

            // 设置对话框的标题
            CustomDialog.Builder builder = new CustomDialog.Builder(this);
            builder.setMessageRes(R.string.Textt);
            builder.setTitle("用户协议");
            //设置正面按钮
            builder.setPositiveButton("确定", new RegisterConfirmListener(this,uLogin,uPswd,uName,uPhone,email,birthday,address,constellation));
            //设置反面按钮
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }else {
            ToastUtil.showText("请输入正确的手机号码");
        }
    }

    /**
     * Requires phone, login, password and name. Login and name are trimmed before the check, but
     * phone and password are not. A phone made of spaces therefore passes here and is stopped by
     * attemptRegister's trim check.
     */
    public void submitRegister() {
        if(phoneEdit.getText().toString().equals("") || loginEdit.getText().toString().trim().length() <= 0
                || passwordEdit.getText().toString().equals("") || nameEdit.getText().toString().trim().length() <= 0){

            ToastUtil.showText( "请完善注册信息");
        }else{
            attemptRegister();

        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            /**
             *  注册
             */
            case R.id.btn_register:
                submitRegister();
                break;
            /**
             *  关闭注册 界面
             */
            case R.id.iv_register_finish:
                finish();
                break;

            // Both pickers share the same lists, so each click reloads them from its own asset
            // file before showing.
            case R.id.tv_selection_of_address:
                loadProvinces("province.json");
                showAddressPicker();
                break;
            case R.id.tv_selection_of_birthday:
                loadProvinces("showtime.json");
                showBirthdayPicker();
                break;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        // The lists must exist before initSpinners fills them below.
        genderList = new ArrayList<String>();
        bloodTypeList = new ArrayList<String>();

        registerButton = (Button) findViewById(R.id.btn_register);
        registerButton.setOnClickListener(this);

        //活动结束
        finishButton =  (ImageView) findViewById(R.id.iv_register_finish);
        finishButton.setOnClickListener(this);
        //用户名输入框
        nameEdit = (EditText) findViewById(R.id.et_register_uName);
        /**
         * 密码
         */
        passwordEdit = (EditText) findViewById(R.id.et_register_uPswd);
        emailEdit = (EditText) findViewById(R.id.et_register_email);
        EditTextHelper.setInputFilter(passwordEdit);
        /**
         * 账号
         */
        loginEdit = (EditText) findViewById(R.id.et_register_uLogin);
        EditTextHelper.setInputFilter(loginEdit);
        /**
         * 电话
         */
        phoneEdit = (EditText) findViewById(R.id.et_register_uPhone);
        /**
         * 选地址
         */
        addressView = findViewById(R.id.tv_selection_of_address);
        /**
         * 显示星座
         */
        zodiacView= findViewById(R.id.tv_show_ofmonth_day);
        /**
         * 选生日
         */
        birthdayView = findViewById(R.id.tv_selection_of_birthday);
        addressView.setOnClickListener(this);
        birthdayView.setOnClickListener(this);
        /**
         *  选择 性别
         */
        genderSpinner =(Spinner)findViewById(R.id.spinner_editlabbel_gender);
        /**
         *  选择血型
         */
        bloodTypeSpinner =(Spinner)findViewById(R.id.spinner_editlabbel_blootype);

        initSpinners();
        // Needs birthdayView, found above, because it sets that view's placeholder text.
        initDatePicker();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // datePicker is built in onCreate through initDatePicker, so it is set by the time this
        // runs.
        datePicker.dismiss();
    }
}
