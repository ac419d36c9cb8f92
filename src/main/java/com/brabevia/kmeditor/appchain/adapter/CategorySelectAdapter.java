/*
 * Binds a list of Book objects to rows of labelled name, class, grade and description text, and
 * marks one selected row. The selected position is a static field, so every instance shares it and
 * it is set through a static method. getView reuses a CategorySelectViewHolder through the view
 * tag, sets the texts and then picks the background and gravity from the position.
 */
package com.brabevia.kmeditor.appchain.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.appchain.project.Book;

import java.util.List;

public class CategorySelectAdapter extends BaseAdapter
{
    private Context context;
    private List<Book> items;
    /**
     * Static, so one value is shared by all instances; it starts at 0, which highlights the first
     * row.
     */
    private static int selectedIndex;


    public CategorySelectAdapter(List<Book> items, Context context)
    {
        this.context = context;
        this.items = items;
    }

    /**
     * Does not notify any adapter, so the new highlight appears only after the list redraws or is
     * refreshed by the caller.
     */
    public  static void setSelectedIndex(int index)
    {
        if(index!=selectedIndex)
        {
            selectedIndex = index;
        }
    }

    @Override
    public int getCount()
    {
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
        CategorySelectViewHolder viewHolder = null;
        if(view==null)
        {
            viewHolder=new CategorySelectViewHolder();
            // Inflated only when there is no recycled view; later rows get their widgets back from
            // the tag.
            view = LayoutInflater.from(context).inflate(R.layout.appchain_embed_category_select_item,null);
            viewHolder.container=view.findViewById(R.id.ll_wrong_background);
            viewHolder.nameView=view.findViewById(R.id.tv_bname);
            viewHolder.classView=view.findViewById(R.id.tv_bclass);
            viewHolder.gradeView=view.findViewById(R.id.tv_bgrade);
            viewHolder.descriptionView=view.findViewById(R.id.tv_bdescription);
            view.setTag(viewHolder);
        }
        else
            viewHolder=(CategorySelectViewHolder)view.getTag();
        //赋值
        Book book = items.get(i);
        // Each field is shown after a fixed label prefix.
        viewHolder.nameView.setText("名称："+book.bookName);
        viewHolder.classView.setText("类别："+book.bookClass);
        viewHolder.gradeView.setText("等级："+book.bookGrade);
        viewHolder.descriptionView.setText("描述："+book.bookDescription);
        // The selected row gets the selected background. The last row, if it is not selected,
        // keeps the white background but is centered, and every other row is white with start
        // gravity; so the last row differs only by its gravity.
        if(selectedIndex==i)
        {
            viewHolder.container.setBackgroundResource(R.drawable.round20_fill_selected);
        }
        else
        {
            if(i==items.size()-1)
            {
                viewHolder.container.setBackgroundResource(R.drawable.round20_fill_white);
                viewHolder.container.setGravity(Gravity.CENTER);
                return view;
            }
            viewHolder.container.setBackgroundResource(R.drawable.round20_fill_white);
        }
        // Reset for each row that is not the centered last one, since a recycled view may still be
        // centered from its earlier use as the last row.
        viewHolder.container.setGravity(Gravity.START);
        return view;
    }

    public static class CategorySelectViewHolder
    {
        LinearLayout container;
        TextView nameView;
        TextView classView;
        TextView gradeView;
        TextView descriptionView;

    }
}
