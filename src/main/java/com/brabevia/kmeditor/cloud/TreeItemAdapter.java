/*
 * Binds tree nodes to rows of lv_tree_item for BaseListAdapter. Each recycled view is inflated
 * once and its views and layout text size are cached in TreeItemHolder. Every bind then sets each
 * visual property in both branches, so a reused row keeps nothing from its previous node: the text
 * is shrunk for small nodes, the icon is hidden when there is none, the title is coloured by
 * selection, and the checkbox is hidden or shows the check state.
 */
package com.brabevia.kmeditor.cloud;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.widget.BaseListAdapter;
import com.brabevia.kmeditor.widget.TreeNode;

import java.util.List;

public class TreeItemAdapter<T> extends BaseListAdapter<T> {
  /**
   * Resolved once in the constructor so getView does not look up the colour on each bind.
   */
  private final int selectedColor;

  /**
   * Passes everything to BaseListAdapter, whose constructor can throw IllegalAccessException.
   */
  public TreeItemAdapter(
      ListView listView, Context context, List<T> values, int nodeAttachResId,
      boolean canExpand) throws IllegalAccessException {
    super(listView, context, values, nodeAttachResId, canExpand);
    selectedColor = ContextCompat.getColor(context, R.color.colorSelected);
  }

  /**
   * The check state is drawn by swapping the background drawable, not by calling setChecked on the
   * box.
   */
  private void updateCheckIcon(final CheckBox checkBox, boolean checked) {
    if (checked) {
      checkBox.setBackgroundResource(R.drawable.check);
    } else {
      checkBox.setBackgroundResource(R.drawable.checks_light);
    }
  }

  @Override
  public View getView(final TreeNode node, int position, View convertView, ViewGroup parent) {
    TreeItemHolder holder;
    if (convertView == null) {
      convertView = inflater.inflate(R.layout.lv_tree_item, parent, false);
      holder = new TreeItemHolder();
      holder.icon = convertView.findViewById(R.id.iv_tree_icon);
      holder.titleText = convertView.findViewById(R.id.tv_tree_title);
      holder.checkBox = convertView.findViewById(R.id.cb_tree_choose);
      convertView.setTag(holder);

      // The layout's text size is kept so the 0.85 shrink is applied from it and never compounds.
      holder.baseTextSize = holder.titleText.getTextSize();
    } else {
      holder = (TreeItemHolder) convertView.getTag();
    }

    if(node.isSmall()){
      // With a layout size of 40px, a small node gets 34px and a normal node gets 40px again.
      holder.titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX,holder.baseTextSize*0.85f);
    } else {
      holder.titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX,holder.baseTextSize);
    }

    // -1 marks a node without an icon; GONE lets the title take the icon's space.
    if (node.getIconRes() == -1) {
      holder.icon.setVisibility(View.GONE);
    } else {
      holder.icon.setVisibility(View.VISIBLE);
      holder.icon.setImageResource(node.getIconRes());
    }

    if (node.isSelected()) {
      holder.titleText.setTextColor(selectedColor);
    } else {
      // Opaque white in ARGB.
      holder.titleText.setTextColor(0xffffffff);
    }

    if (node.isHidden()) {
      holder.checkBox.setVisibility(View.GONE);
    } else {
      holder.checkBox.setVisibility(View.VISIBLE);
      updateCheckIcon(holder.checkBox, node.isChecked());
    }
    holder.titleText.setText(node.getTitle());
    return convertView;
  }

  private static final class TreeItemHolder {
    TextView titleText;
    float baseTextSize;
    ImageView icon;
    CheckBox checkBox;
  }
}
