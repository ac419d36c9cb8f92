/*
 * A form that creates or edits one category ("登记簿") of the embedded store; it has four text
 * fields, and all of them must be filled. The "isnew" extra, which defaults to true, and a
 * serialized "category" Book choose the mode, and edit mode fills the fields from the Book. On
 * confirm the form is checked, the category is inserted or updated through EmbedDatabase, and
 * RESULT_OK is returned so the caller can reload its list.
 */
package com.brabevia.kmeditor.appchain;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.appchain.data.EmbedDatabase;
import com.brabevia.kmeditor.appchain.project.Book;
import com.brabevia.kmlib.kmcommon.view.ViewUtil;

import app.util.StringUtils;

public class AppEmbedCategoryEditActivity extends AppCompatActivity implements View.OnClickListener {

    private EditText bookNameEdit;
    private EditText classNameEdit;
    private EditText gradeNameEdit;
    private EditText descriptionEdit;
    private boolean isNew;
    private Book category;

    /**
     * Passed as the last argument to both insertCategory and updateCategory.
     */
    public String categoryUuid;

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.iv_goback: {
                this.finish();
            }
            break;
            case R.id.btn_confirm: {
                String bookName = bookNameEdit.getText().toString();
                String className = classNameEdit.getText().toString();
                String gradeName = gradeNameEdit.getText().toString();
                String description = descriptionEdit.getText().toString();
                // Each field is trimmed first, so a field holding only spaces counts as empty; in
                // that case a toast appears and the screen stays open with nothing saved.
                if (bookName.trim().length() <= 0 || className.trim().length() <= 0 ||
                    gradeName.trim().length() <= 0 || description.trim().length() <= 0) {
                    Toast.makeText(this, "请输入完整的信息！！", Toast.LENGTH_SHORT).show();
                    return;
                }
                // A new category receives the current time in milliseconds, as a string, as its
                // first argument, while an update passes the existing category's uuid.
                if (isNew)
                    EmbedDatabase.insertCategory(StringUtils.currentTimeMillisString(), bookName, className, gradeName, description, categoryUuid,this);
                else
                    EmbedDatabase.updateCategory(category.uuid, bookName, className, gradeName, description, categoryUuid,this);
                // AppEmbedMainActivity opens this screen with request code 1 and reloads its grid
                // only when it gets RESULT_OK.
                this.setResult(RESULT_OK);
                this.finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_appchain_embed_category_edit);
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(getResources().getColor(R.color.homePageBackground));
        ViewUtil.setOnClickListener(this, R.id.iv_goback, this);
        TextView button = (TextView) ViewUtil.setOnClickListener(this, R.id.btn_confirm, this);
        bookNameEdit = ((EditText) findViewById(R.id.et_get_qbook_name));
        classNameEdit = ((EditText) findViewById(R.id.et_get_bclasss_name));
        gradeNameEdit = ((EditText) findViewById(R.id.et_get_bgrade_name));
        descriptionEdit = ((EditText) findViewById(R.id.et_get_bdescription_name));
        GridView gview = (GridView) findViewById(R.id.gv_show_errortext_logo);
        TextView tvtitle = ((TextView) findViewById(R.id.tv_title));
        Intent intent = getIntent();
        // A missing flag means create mode.
        isNew = intent.getBooleanExtra("isnew", true);
        // If reading the extra fails, category stays null, and the check below then treats the
        // screen as create mode.
        try {
            category = (Book) intent.getSerializableExtra("category");
        } catch (Exception ex) {
        }
        // Create mode is used both when isnew is true and when no usable Book arrived, and after
        // this branch category is never null.
        if (isNew || category == null) {
            tvtitle.setText("新增登记簿");
            button.setText("创建");
            category = new Book();
            category.uuid = "tmptmp";

        } else {
            tvtitle.setText("修改登记簿");
            button.setText("保存");

            bookNameEdit.setText(category.bookName);
            classNameEdit.setText(category.bookClass);
            gradeNameEdit.setText(category.bookGrade);
            descriptionEdit.setText(category.bookDescription);
        }

        // Runs once the views and the mode are set up; it does nothing here.
        onInitialized();

    }

    public void onInitialized() {

    }
}
