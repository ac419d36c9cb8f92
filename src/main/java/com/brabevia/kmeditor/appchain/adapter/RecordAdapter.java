/*
 * Binds a list of Question objects to rows showing a position counter, name with a formatted uuid,
 * shortened notes and a picture loaded with Glide, and supports filtering by name. getFilter
 * creates a RecordFilter once, and it keeps the list held at that time as its source. Each filter
 * result replaces the adapter's items and refreshes the rows, so getCount, getItem and getView all
 * work on the current filtered list. An empty query brings back the full source list.
 */
package com.brabevia.kmeditor.appchain.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.appchain.project.Question;

import app.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class RecordAdapter extends BaseAdapter implements Filterable
{
    private Context context;
    /**
     * Starts as the caller's list and is replaced by each filter result.
     */
    private List<Question> items;
    private RecordFilter filter;

    public RecordAdapter(List<Question> items, Context context)
    {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount()
    {
        // Counts the current, possibly filtered, list; a null list throws here.
        return items.size();
    }

    @Override
    public Filter getFilter()
    {
        // Created once, so it captures items as they are on the first call. Each later query
        // searches that full source list, not the previous result; e.g. with A, B, C the query "A"
        // shows [A], and clearing the query shows all three again.
        if (filter == null)
            filter = new RecordFilter(items);
        return filter;
    }

    private class RecordFilter extends Filter
    {
        private List<Question> listdata;
        public RecordFilter(List<Question> listdata)
        {
            this.listdata = listdata;
        }
        @Override
        protected Filter.FilterResults performFiltering(CharSequence s)
        {
            FilterResults filterResults = new FilterResults();
            // A null or empty query returns the whole source list.
            if (s != null && s.length() != 0)
            {
                String queryKwd = s.toString();
                List<Question> matchlist = new ArrayList<>();
                for (int j = 0; j < listdata.size(); j++)
                {
                    // Case-sensitive substring match on questionName, which must be non-null.
                    if (listdata.get(j).questionName.contains(queryKwd))
                    {
                        matchlist.add(listdata.get(j));
                    }
                }
                filterResults.values = matchlist;
                filterResults.count = matchlist.size();
            }
            else
            {
                filterResults.values = listdata;
                filterResults.count = listdata.size();
            }
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence s, Filter.FilterResults filterResults)
        {
            if (filterResults != null && filterResults.values != null)
            {
                // Replaces the adapter's list with the result; the filter's source list is
                // unchanged.
                items = (List<Question>) filterResults.values;
                notifyDataSetChanged();
            }
        }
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
    @SuppressLint("InflateParams")
    public View getView(int i, View view, ViewGroup viewGroup)
    {
        /**
         * 判断view是否为空，如果为空就会新建一个
         */
        RecordViewHolder viewHolder = null;
        if (view == null)
        {
            viewHolder = new RecordViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.appchain_embed_record_item, null);
            viewHolder.seqView = view.findViewById(R.id.tv_seq);
            viewHolder.nameView = view.findViewById(R.id.tv_qname);
            viewHolder.pictureView = view.findViewById(R.id.iv_qpic);
            viewHolder.classView = view.findViewById(R.id.tv_qclass);
            view.setTag(viewHolder);
        }
        else
            viewHolder = (RecordViewHolder) view.getTag();
        //赋值
        String sequence = (i + 1) + "/" + items.size();
        viewHolder.seqView.setText(sequence);
        Question question = items.get(i);
        // The uuid is passed to StringUtils.formatDateTimeString, and the result is appended after
        // the name.
        String name = question.questionName + " " + StringUtils.formatDateTimeString(question.uuid);
        viewHolder.nameView.setText(name);
        // The notes are shortened through StringUtils.ellipsize with a limit of 40.
        viewHolder.classView.setText(StringUtils.ellipsize(question.questionNotes,40));

        // Skips both the disk and memory caches, so the picture is loaded from its path on every
        // bind; the thumbnail request first shows a copy at one tenth of the size.
        RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true);
        Glide.with(context)
                .load(question.getCrPicPath())
                .apply(options)
                .thumbnail(0.1f)
                .into(viewHolder.pictureView);
        return view;
    }

    public static class RecordViewHolder
    {
        TextView seqView;
        TextView nameView;
        ImageView pictureView;
        TextView classView;
    }
}
