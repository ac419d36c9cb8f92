/*
 * A RecyclerView adapter that shows prebuilt header holders, then the data items, then prebuilt
 * footer holders, and maps each adapter position to one of these three regions. Headers and
 * footers get negative view types that encode their list index (odd for headers, even for
 * footers), so onCreateViewHolder can return the matching holder. Data rows use non-negative types
 * from getDataViewType and are built by the subclass. Binding shifts positions by the header count
 * before calling onBindDataViewHolder and the base class. Header and footer clicks reach their own
 * listener through view tags, and grid and staggered layouts give those rows the full width.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import app.R;
import app.adapter.listener.ItemClickListener;

import java.util.List;

/**
 * 支持Header和Footer的Adapter, Header/Footer使用负数ViewType.
 */
public abstract class HeaderFooterAdapter<VH extends RecyclerView.ViewHolder, DATA> extends BaseRecyclerAdapter<RecyclerView.ViewHolder, DATA> {

    /**
     * Each header and footer is a prebuilt holder returned as is from onCreateViewHolder(), so each one has its own
     * view type.
     */
    private List<RecyclerView.ViewHolder> headers;
    private List<RecyclerView.ViewHolder> footers;
    private ItemClickListener<RecyclerView.ViewHolder, Object> headerListener;
    private ItemClickListener<RecyclerView.ViewHolder, Object> footerListener;

    public HeaderFooterAdapter(Context context) {
        super(context);
    }

    /**
     * Reverses encodeFooterType: -2 gives footer 0 and -4 gives footer 1.
     */
    private int decodeFooterPosition(int type) {
        return -type / 2 - 1;
    }

    /**
     * Takes an adapter position and subtracts the data and header counts, giving the index within
     * the footers. With 2 headers and 5 items, position 8 gives 1, and positions before the
     * footers come out negative.
     */
    private int toDataPosition(int type) {
        return type - getDataCount() - (hasHeaders() ? headers.size() : 0);
    }

    /**
     * Footer index i becomes -2(i+1), an even negative number: footer 0 is -2 and footer 1 is -4,
     * so footer types never collide with the odd header types.
     */
    private int encodeFooterType(int position) {
        return (toDataPosition(position) + 1) * -2;
    }

    private int checkPosition(int position) {
        return position;
    }

    /**
     * Header position p becomes -2p-1, an odd negative number: header 0 is -1 and header 2 is -5.
     */
    private int encodeHeaderType(int position) {
        position = checkPosition(position);
        return position * -2 - 1;
    }

    /**
     * Reverses encodeHeaderType: -5 gives -(-4)/2 = 2.
     */
    private int decodeHeaderPosition(int type) {
        return -(type + 1) / 2;
    }

    /**
     * 是否为Footer位置.
     */
    private boolean isFooterPosition(int position) {
        // The hasFooters check also covers a null footers list before it is read.
        if (!hasFooters()) return false;
        position = toDataPosition(position);
        return position >= 0 && position < footers.size();
    }

    /**
     * 是否为Header位置.
     */
    private boolean isHeaderPosition(int position) {
        // Headers take adapter positions 0 to headers.size() - 1, so a header's index equals its
        // adapter position.
        return hasHeaders() && position >= 0 && position < headers.size();
    }

    /**
     * Header数量.
     */
    public int getHeaderCount() {
        return headers == null ? 0 : headers.size();
    }

    /**
     * Data数量.
     */
    public int getDataCount() {
        // Reads the items list kept by the base class; header and footer counts are added only in
        // getItemCount.
        return items.size();
    }

    /**
     * 获取Data的ViewType.
     */
    public int getDataViewType(int position) {
        // Data types must stay non-negative, because onCreateViewHolder() reads negative values as header or footer
        // types.
        return 0;
    }

    /**
     * 是否有Footer数量.
     */
    public boolean hasFooters() {
        return footers != null && footers.size() > 0;
    }

    // ///////////////////////// ViewType Methods.

    /**
     * 总数量.
     */
    @Override
    public final int getItemCount() {
        // Headers, then data, then footers, e.g. 2 + 5 + 1 = 8; the ranges in isHeaderPosition and
        // isFooterPosition assume this order.
        return getDataCount() + (hasHeaders() ? headers.size() : 0) + (hasFooters() ? footers.size() : 0);
    }

    /**
     * 是否有Header.
     */
    public boolean hasHeaders() {
        return headers != null && headers.size() > 0;
    }

    /**
     * 获取Position类型.
     */
    @Override
    public final int getItemViewType(int position) {
        // Headers are checked first, then footers; any other position is a data row.
        if (isHeaderPosition(position)) {
            return encodeHeaderType(position);
        }
        if (isFooterPosition(position)) {
            return encodeFooterType(position);
        }
        // Data positions are shifted by the header count, e.g. adapter position 3 with 2 headers
        // asks for the type of data item 1.
        if (hasHeaders()) {
            return getDataViewType(position - getHeaderCount());
        }
        return getDataViewType(position);
    }

    /**
     * 绑定ViewHolder.
     */
    public abstract void onBindDataViewHolder(VH holder, int position);

    /**
     * 创建ViewHolder.
     */
    public abstract VH createDataViewHolder(ViewGroup parent, View itemView, int viewType);


    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            final GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
            // Header and footer rows take getSpanCount() spans; data rows take one. This only applies if the
            // grid manager is already set when onAttachedToRecyclerView() runs.
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return isHeaderPosition(position) || isFooterPosition(position) ? gridLayoutManager.getSpanCount() : 1;
                }
            });
        }
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Negative values are header rows and values at or past getDataCount() are footer rows;
        // with 2 headers and 5 items, position 7 gives 5, the first footer.
        int dataPosition = position - getHeaderCount();
        if (dataPosition < 0) {
            if (headerListener != null) {
                // The holder, its index and a header flag are stored on the view so the shared
                // clickListener can pick the right listener and index.
                holder.itemView.setTag(R.id.view_tag_holder, holder);
                // For headers the adapter position is already the header index.
                holder.itemView.setTag(R.id.view_tag_position, position);
                holder.itemView.setTag(R.id.view_tag_holder_hf, true);
                holder.itemView.setOnClickListener(clickListener);
            } else {
                // Without a header listener the tags and click handler are cleared, so
                // clickListener finds no holder tag and no earlier handler stays on the view.
                holder.itemView.setTag(R.id.view_tag_holder, null);
                holder.itemView.setTag(R.id.view_tag_position, null);
                holder.itemView.setTag(R.id.view_tag_holder_hf, null);
                holder.itemView.setOnClickListener(null);
            }
            return;
        }
        if (dataPosition >= getDataCount()) {
            if (footerListener != null) {
                holder.itemView.setTag(R.id.view_tag_holder, holder);
                // Footers store the footer index, not the adapter position: position 7 with 2
                // headers and 5 items stores 0.
                holder.itemView.setTag(R.id.view_tag_position, dataPosition - getDataCount());
                holder.itemView.setTag(R.id.view_tag_holder_hf, false);
                holder.itemView.setOnClickListener(clickListener);
            } else {
                holder.itemView.setTag(R.id.view_tag_holder, null);
                holder.itemView.setTag(R.id.view_tag_position, null);
                holder.itemView.setTag(R.id.view_tag_holder_hf, null);
                holder.itemView.setOnClickListener(null);
            }
            return;
        }
        // The cast relies on data rows coming from createDataViewHolder, which returns VH. The
        // subclass and the base class both receive the data position, not the adapter position.
        onBindDataViewHolder((VH) holder, dataPosition);
        super.onBindViewHolder(holder, dataPosition);
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        // Java's remainder keeps the sign, so odd negative types give -1 (headers) and even ones
        // give 0 (footers): -3 gives header 1 and -4 gives footer 1.
        if (viewType < 0) {
            if (viewType % 2 == -1) {
                return headers.get(decodeHeaderPosition(viewType));
            } else {
                return footers.get(decodeFooterPosition(viewType));
            }
        } else {
            int resId = getDataLayoutId(parent, viewType);
            // A layout id of 0 inflates nothing and passes a null itemView to
            // createDataViewHolder.
            View itemView = resId != 0 ? inflater.inflate(resId, parent, false) : null;
            return createDataViewHolder(parent, itemView, viewType);
        }
    }

    /**
     * 获取Data的layoutId.
     */
    public abstract int getDataLayoutId(ViewGroup parent, int viewType);

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);

        int position = holder.getAdapterPosition();

        ViewGroup.LayoutParams layoutParams = holder.itemView.getLayoutParams();
        // Header and footer rows span every column of a staggered grid; data rows get full span
        // set to false, so a reused holder returns to one column.
        if (layoutParams instanceof StaggeredGridLayoutManager.LayoutParams) {
            ((StaggeredGridLayoutManager.LayoutParams) layoutParams).setFullSpan(isHeaderPosition(position) || isFooterPosition(position));
        }
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // These tags come from onBindViewHolder; a view bound without a listener has null
            // tags, and the click is ignored.
            Boolean isHeader = (Boolean) view.getTag(R.id.view_tag_holder_hf);
            RecyclerView.ViewHolder viewHolder = (RecyclerView.ViewHolder) view.getTag(R.id.view_tag_holder);
            if (null == isHeader || viewHolder == null) {
                return;
            }
            Object position = view.getTag(R.id.view_tag_position);
            ItemClickListener listener = null;
            // The flag chooses the header or the footer listener, and each listener is checked for
            // null again at click time.
            if (isHeader && headerListener != null) {
                listener = headerListener;
            } else if (!isHeader && footerListener != null) {
                listener = footerListener;
            }

            if (listener != null) {
                // The position is the header or footer index set in onBindViewHolder(); no data item is passed.
                listener.onItemClick(viewHolder, null, (Integer) position);
            }
        }
    };

}
