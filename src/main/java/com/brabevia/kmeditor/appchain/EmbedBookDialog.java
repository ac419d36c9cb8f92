/*
 * Shows a full-width dialog at the bottom of the screen with a grid of categories read from the
 * local embed database, plus one extra last entry that opens the category editor instead of being
 * chosen. onCreate inflates the layout, calls loadBooks to fill the list and adapter, then
 * preselects the first entry. Item clicks copy the chosen entry into the public selected fields
 * and move the adapter's highlight. Confirm sends those four fields, joined with "|", to the
 * listener, and cancel sends "2". The handlers read the listener when a click happens, so
 * setListener must be called before the user taps.
 */
package com.brabevia.kmeditor.appchain;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.appchain.adapter.CategoryAdapter;
import com.brabevia.kmeditor.appchain.adapter.CategorySelectAdapter;
import com.brabevia.kmeditor.appchain.data.EmbedDatabase;
import com.brabevia.kmeditor.appchain.project.Book;

import app.util.Logger;
import app.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class EmbedBookDialog extends Dialog {
    private BaseAdapter adapter;
    private BookSelectListener listener;
    private GridView gridView;
    /**
     * After loadBooks, this holds the database rows followed by one synthetic "add" entry, so its
     * size is 1 when nothing is stored.
     */
    private List<Book> books = new ArrayList<>();
    private Context context;

    /**
     * These are filled from the chosen Book: id from bookName, name from bookClass, extra from
     * bookGrade and uuid from uuid. They stay null until a stored entry is preselected or clicked.
     */
    public String selectedBookId;
    public String selectedBookName;
    public String selectedBookExtra;
    public String selectedBookUuid;

    public EmbedBookDialog(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Clears the list, turns each row of tblEmbedCategory into a Book through setData, then
     * appends the add entry. A null cursor leaves only the add entry. gridView must already be
     * found, so this can run only after onCreate has looked it up.
     */
    public void loadBooks(Context context) {
        books.clear();
        //查询本地表
        Cursor cursor = EmbedDatabase.queryTable("tblEmbedCategory", context);
        if (null != cursor) {
            while (cursor.moveToNext()) {
                Book book = new Book();
                book.setData(cursor);
                books.add(book);
            }
            cursor.close();
        }

        //新增错题本
        Book bookNewAdd = new Book();
        bookNewAdd.bookName = " ";
        bookNewAdd.bookClass = " 新增错本 ";
        bookNewAdd.bookGrade = " ";
        bookNewAdd.bookDescription = " ";
        books.add(bookNewAdd);

        this.adapter = new CategoryAdapter(books, context);
        gridView.setAdapter(adapter);
        this.adapter.notifyDataSetChanged();
        // The adapter left on the grid is the CategorySelectAdapter, and item clicks call
        // notifyDataSetChanged on this one.
        this.adapter = new CategorySelectAdapter(books, context);
        gridView.setAdapter(adapter);
        this.adapter.notifyDataSetChanged();

    }

    public EmbedBookDialog setListener(BookSelectListener listener){
        this.listener = listener;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.embed_book_dialog);
        if (getWindow() == null){
            return;
        }

        ImageView iv_cancel = findViewById(R.id.iv_error_book_cancel);
        ImageView iv_determine = findViewById(R.id.iv_error_book_determine);
        gridView = findViewById(R.id.gv_select_error_book);

        loadBooks(context);
        // setSelectedIndex is a static call, so the highlight index belongs to the class rather
        // than to one adapter.
        CategorySelectAdapter.setSelectedIndex(0);
        // A size above 1 means at least one stored entry exists. With only the add entry, the
        // fields stay null even though index 0 is highlighted.
        if(books.size() > 1){
            this.selectedBookId = books.get(0).bookName;
            this.selectedBookName = books.get(0).bookClass;
            this.selectedBookExtra = books.get(0).bookGrade;
            this.selectedBookUuid = books.get(0).uuid;
            String desp = books.get(0).bookDescription;
        }

        gridView.setOnItemClickListener((parent, view, position, id) -> {
            Logger.logPlain("+++++++" + position);
            //点击的是最后一个添加按钮，需要重新去跳转到添加界面
            if (books.size() - 1 == position) {
                Logger.logPlain("+++新增登记簿");
                Intent categoryEditIntent = new Intent(context, AppEmbedCategoryEditActivity.class);
                categoryEditIntent.putExtra("isnew", "true");
                context.startActivity(categoryEditIntent);
                dismiss();
            } else {
                this.selectedBookId = books.get(position).bookName;
                this.selectedBookName = books.get(position).bookClass;
                this.selectedBookExtra = books.get(position).bookGrade;
                this.selectedBookUuid = books.get(position).uuid;
                String desp = books.get(position).bookDescription;

                CategorySelectAdapter.setSelectedIndex(position);
                this.adapter.notifyDataSetChanged();
            }
        });

        iv_determine.setOnClickListener(v -> {
            // A size of 1 means only the add entry exists, so a toast is shown and the dialog
            // stays open.
            if(books.size() == 1){
                ToastUtil.showText("请添加登记簿！！");
            } else {
                if (listener != null) {
                    // For example, the fields A, B, C and D give "A|B|C|D", and a null field
                    // appears as the text "null".
                    listener.onSelect(this.selectedBookId + "|" + this.selectedBookName + "|" + this.selectedBookExtra + "|" + this.selectedBookUuid);
                }
                dismiss();
            }
        });

        iv_cancel.setOnClickListener(v -> {
            if (listener != null) {
                // This handler only reports "2" and does not dismiss the dialog.
                listener.onSelect("2");
            }
        });
    }

    @Override
    public void show() {
        // The layout params are applied after super.show(). The window is stretched to full width
        // and anchored to the bottom, and a tap outside does not close it.
        super.show();
        Window window = getWindow();
        if(window == null){
            return;
        }
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(layoutParams);
        window.setGravity(Gravity.BOTTOM);
        setCanceledOnTouchOutside(false);
    }

    public interface BookSelectListener{
        void onSelect(String code);
    }
}
