/*
 * Shows the embedded-database records (Question rows of tblEmbedRecord) for the book named in the
 * launching intent, or every record when the book id is "All", in a grid sorted by uuid.
 * loadRecords reads the rows into the questions list. reloadAdapter sorts that list and wraps it
 * in a fresh RecordAdapter, and text typed into ed_test filters it. A tap opens the editor; a long
 * press offers edit or delete. NamedChain events post message 2, so the list is reread and
 * resorted on the main thread.
 */
package com.brabevia.kmeditor.appchain;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.appchain.adapter.MyGridView;
import com.brabevia.kmeditor.appchain.adapter.RecordAdapter;
import com.brabevia.kmeditor.appchain.chain.NamedChain;
import com.brabevia.kmeditor.appchain.data.EmbedDatabase;
import com.brabevia.kmeditor.appchain.project.Question;
import com.brabevia.kmlib.kmcommon.view.ViewUtil;
import com.brabevia.kmlib.kmwidget.KMEDTextView;
import com.brabevia.kmlib.kmwidget.OnMultiCheckChangedListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 内置数据库的管理
 */
public class AppEmbedRecordListActivity extends AppCompatActivity implements View.OnClickListener {
    private MyGridView gridView;
    public String bookName;
    public String bookUuid;
    private ImageView iv_reorder;
    /**
     * When false the list is sorted by uuid descending, when true ascending; each tap on the
     * reorder icon flips it.
     */
    private boolean reorderRecord = false;
    private List<Question> questions;
    private RecordAdapter adapter;

    /**
     * The no-argument Handler constructor runs while the activity is constructed, so the handler
     * is bound to the main thread's looper whatever thread sends to it. Message 1 only redraws the
     * current adapter; message 2 rereads the table and builds a new sorted adapter.
     */
    @SuppressLint("HandlerLeak")
    public Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    adapter.notifyDataSetChanged();
                    break;
                case 2:
                    loadRecords();
                    reloadAdapter(reorderRecord);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * For a null item no "question" extra is added, so the editor starts with no record to edit.
     */
    private void openEditor(Question item) {
        Intent intent = new Intent(this, AppEmbedRecordEditActivity.class);
        if (item != null) {
            intent.putExtra("question", item);
        }
        startActivity(intent);
    }

    void loadRecords() {
        questions = new ArrayList<>();
        questions.clear();

        Cursor cursor = EmbedDatabase.queryTable("tblEmbedRecord", this);
        // A null cursor leaves questions as the new empty list, so the grid shows nothing.
        if (cursor == null) {
            return;
        }
        while (cursor.moveToNext()) {
            Question question = new Question();
            question.setData(cursor);
            // onCreate reads bookUuid from the intent before the first call; the value "All" keeps
            // every row.
            if (question.bookId.equals(bookUuid) || bookUuid.equals("All")) {
                questions.add(question);
            }
        }
        cursor.close();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_add_question:
                openEditor(null);
                break;
            case R.id.goback:
                finish();
                break;
            case R.id.iv_list_reorder:
                reorderRecord = !reorderRecord;
                if (reorderRecord) {
                    iv_reorder.setImageResource(R.drawable.inverted_order);
                } else {
                    iv_reorder.setImageResource(R.drawable.positive_sequence);
                }
                // This only resorts the list already in memory; the table is not reread.
                reloadAdapter(reorderRecord);
                break;
            default:
                break;
        }
    }

    private void reloadAdapter(boolean order) {
        // When order is false the comparison is right.compareTo(left), so uuids "a","c","b" become
        // c,b,a; when order is true they become a,b,c. Null entries or null uuids go last in
        // ascending order and first in descending order, and two of them compare equal.
        Collections.sort(questions, (left, right) -> {
            if (left != null && left.uuid != null) {
                if (right != null && right.uuid != null) {
                    if (!order) {
                        return right.uuid.compareTo(left.uuid);
                    } else return left.uuid.compareTo(right.uuid);
                } else return (order) ? -1 : 1;
            } else if (right != null && right.uuid != null) {
                return (!order) ? -1 : 1;
            } else return 0;
        });
        // A new adapter is made on each call; the listeners set in onCreate read the adapter field
        // when they fire, so they use the newest one.
        adapter = new RecordAdapter(this.questions, this);
        gridView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_appchain_embed_record_list);

        Window window = this.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.homePageBackground));

        Intent intent = getIntent();
        bookUuid = intent.getStringExtra("tblBook_uuid");
        bookName = intent.getStringExtra("tblBook_bname");

        ViewUtil.setOnClickListener(this, R.id.goback, this);
        ViewUtil.setOnClickListener(this, R.id.ll_add_question, this);
        iv_reorder = (ImageView) ViewUtil.setOnClickListener(this, R.id.iv_list_reorder, this);

        ((TextView) this.findViewById(R.id.title)).setText(bookName);
        gridView = this.findViewById(R.id.gv_error_text_list);

        loadRecords();
        reloadAdapter(reorderRecord);
        //点击正常打开，长按提示是否修改或删除
        gridView.setOnItemClickListener((parent, v, position, id) -> openEditor((Question) adapter.getItem(position)));
        gridView.setOnItemLongClickListener((parent, v, position, id) -> {
            YesOrEditDialog yesOrEditDialog = new YesOrEditDialog(this);
            yesOrEditDialog.setListener(str -> {
                Question question = (Question) adapter.getItem(position);
                // An answer of "1" deletes; any other answer opens the editor. After a delete the
                // record is gone from both the database and questions, so message 1 only needs to
                // redraw.
                if (!str.equals("1")) {
                    openEditor(question);
                } else {
                    EmbedDatabase.deleteRecord(question ,this);
                    questions.remove(position);
                    messageHandler.sendEmptyMessage(1);
                }
                yesOrEditDialog.dismiss();
            });
            yesOrEditDialog.show();
            return true;
        });

        KMEDTextView ed_test = this.findViewById(R.id.ed_test);
        ed_test.setOnValueChangedListener(new OnMultiCheckChangedListener() {
            @Override
            public void onEditStart(View view) {
            }

            @Override
            public void onValueChanged(View view, Object newValue, Object newValue2, boolean confirm) {
                // newValue2 is cast to String and handed to the adapter's filter on every value
                // change; newValue and confirm are ignored.
                adapter.getFilter().filter((String) newValue2);
            }
        });
        EventBus.getDefault().register(this);
    }

    /**
     * 记录编辑保存后重新读取记录。记录编辑在前台时本页已暂停，所以在 onCreate/onDestroy 之间接收
     */
    @Subscribe
    public void onRecordChanged(NamedChain event) {
        // The subscriber may run on the posting thread, so it touches no views and lets
        // messageHandler do the reload on the main thread.
        messageHandler.sendEmptyMessage(2);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
