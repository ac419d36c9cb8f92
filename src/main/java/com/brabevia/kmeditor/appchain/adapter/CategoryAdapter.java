/*
 * Binds a list of Book objects to rows showing a picture, name, class, grade and count, and
 * highlights one selected row. The list is kept by reference rather than copied, so the caller's
 * list is what the rows show. setSelectedIndex stores the highlighted position and invalidates the
 * views. getView reuses a row's CategoryViewHolder through the view tag, then picks the background
 * and gravity from the row's position.
 */
package com.brabevia.kmeditor.appchain.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.appchain.project.Book;

import app.util.StringUtils;

import java.util.List;

public class CategoryAdapter extends BaseAdapter
{
    private Context context;
    private List<Book> items;
    /**
     * Starts at 0, so the first row is highlighted until another index is set.
     */
    private int selectedIndex;
    public CategoryAdapter(List<Book> items,Context context)
    {
        this.context = context;
        this.items = items;

    }

    public  void setSelectedIndex(int index)
    {
        // Setting the index that is already selected does nothing, which avoids a needless redraw.
        if(index!=selectedIndex)
        {
            selectedIndex=index;
            notifyDataSetInvalidated();
        }
    }

    @Override
    public int getCount()
    {
        // Reads the caller's list directly; a null list throws here.
        return items.size();
    }

    @Override
    public Object getItem(int i)
    {
        return items.get(i);
    }

    @Override
    public long getItemId(int i)
    {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup)
    {
        /**
         * 判断view是否为空，如果为空就会新建一个
         */
        CategoryViewHolder viewHolder = null;
        if(view==null)
        {
            viewHolder=new CategoryViewHolder();
            // A new row is inflated only when there is no recycled view; recycled rows find their
            // widgets through the tag.
            view = LayoutInflater.from(context).inflate(R.layout.appchain_embed_category_item,null);
            viewHolder.container=view.findViewById(R.id.ll_item);
            viewHolder.pictureView=view.findViewById(R.id.iv_pic);
            viewHolder.nameView=view.findViewById(R.id.tv_bname);
            viewHolder.classView=view.findViewById(R.id.tv_bclass);
            viewHolder.gradeView=view.findViewById(R.id.tv_bgrade);
            viewHolder.countView=view.findViewById(R.id.tv_number);
            view.setTag(viewHolder);
        }
        else
            viewHolder=(CategoryViewHolder)view.getTag();
        //赋值
        Book book = items.get(i);
        // bookPic holds a drawable resource id as text; it is parsed with StringUtils.parseIntSafe
        // before it is used as an image resource.
        int pictureId = StringUtils.parseIntSafe(book.bookPic);
        viewHolder.pictureView.setImageResource(pictureId);
        viewHolder.nameView.setText(book.bookName);
        viewHolder.classView.setText(book.bookClass);
        viewHolder.gradeView.setText(book.bookGrade);
        // The count label is built from sortOrder.
        viewHolder.countView.setText("共有"+book.sortOrder+"条");
        // The selected row always gets the selected background. Any other row that is last in the
        // list gets the accent background and is centered, and the rest are white. For example,
        // with 5 books and index 1 selected, row 1 is selected, row 4 is accent and centered, and
        // rows 0, 2 and 3 are white.
        if(selectedIndex==i)
        {
            viewHolder.container.setBackgroundResource(R.drawable.round20_fill_selected);
        }
        else
        {
            if(i==items.size()-1)
            {
                viewHolder.container.setBackgroundResource(R.drawable.round20_fill_accent);
                viewHolder.container.setGravity(Gravity.CENTER);
                return view;
            }
            viewHolder.container.setBackgroundResource(R.drawable.round20_fill_white);
        }
        // The gravity is set again for every row that is not the centered last row, because a
        // recycled view may still be centered from its earlier use as the last row.
        viewHolder.container.setGravity(Gravity.START);
        return view;
    }

    public static class CategoryViewHolder
    {
        LinearLayout container;
        ImageView pictureView;
        TextView nameView;
        TextView classView;
        TextView gradeView;
        TextView countView;
    }
}
