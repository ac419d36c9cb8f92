package app.adapter.listener;

import lib.view.kit.recycler.list.adapter.listener.OnItemClickListener;

/**
 * 列表项点击 (Header/Footer 用同一接口).
 */
public interface ItemClickListener<VH, T> extends OnItemClickListener<VH, T> {
}
