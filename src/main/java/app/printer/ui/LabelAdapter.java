/*
 * List adapter that shows each LabelItem as a vertical card: a 500-pixel-high image, a caption,
 * and six buttons that zoom and pan that image inside its row. The row at selectedIndex gets a
 * cyan caption and the others gray. getView builds the view tree only for a row without a recycled
 * view. After that it only refreshes the bitmap, caption and highlight, and resets zoom and scroll
 * when the row switches to another item. setItems redraws the list, but setItem and
 * setSelectedIndex do not call notifyDataSetChanged.
 */
package app.printer.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import app.screen.ScreenUtil;

import java.util.List;

public class LabelAdapter extends BaseAdapter {

    private Context context;
    private List<LabelItem> items;
    /**
     * Defaults to 0, so the first row is highlighted until another index is set.
     */
    private int selectedIndex;

    public LabelAdapter(List<LabelItem> items, Context context) {
        this.items = items;
        this.context = context;
    }

    private Button createButton(Context context, String title, LayoutParams lp) {
        Button button = new Button(context);
        button.setText(title);
        button.setLayoutParams(lp);
        // Keeps the buttons from taking focus, which inside a ListView row would block the row's
        // own item clicks.
        button.setFocusable(false);
        return button;
    }

    @Override
    public LabelItem getItem(int position) {
        // Throws when items is null, while getCount treats null as an empty list.
        return items.get(position);
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }


    /**
     * Replaces the entry in place without notifying the list, so visible rows keep the old label
     * until they are redrawn.
     */
    public void setItem(int viewIndex, LabelItem labelItem) {
        items.set(viewIndex, labelItem);
    }

    public void setItems(List<LabelItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if (items == null) return 0;
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LabelItem labelItem = items.get(position);
        final View contentView;
        // Example: row 0, subIndex 2 and text "A" give 标签【1-2】：A, while subIndex 0 gives just
        // 标签【1】 with the sub-index left out.
        String title = "标签【" + (labelItem.row + 1);
        if (labelItem.subIndex != 0) {
            title += "-" + labelItem.subIndex;
        }
        title += "】";

        // Null or empty text adds no colon part.
        if (labelItem.text != null && !labelItem.text.equals("")) {
            title += "：" + labelItem.text;
        }

        if (convertView == null) {
            //直接生成View
            contentView = new LinearLayout(context);
            contentView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            LinearLayout llContainer = (LinearLayout) contentView;
            llContainer.setOrientation(LinearLayout.VERTICAL);

            llContainer.setPadding(0, 0, 0, 5);

            final ImageView imageView = new ImageView(context);
            // Fixed at 500 pixels whatever the bitmap size, so zoom and scroll act inside this
            // frame.
            imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 500));
            llContainer.addView(imageView);
            TextView textView = new TextView(context);
            LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            textView.setBackgroundColor(position != selectedIndex ? Color.GRAY : Color.CYAN);
            textView.setText(title);
            textView.setLayoutParams(lp);
            llContainer.addView(textView);

            //创建子View
            LinearLayout llButtons = new LinearLayout(context);
            llButtons.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            llContainer.addView(llButtons);

            LayoutParams lpAdd = new LayoutParams(ScreenUtil.dpToPx(40.0f), ScreenUtil.dpToPx(40.0f));
            Button biggerBtn = createButton(context, "+", lpAdd);
            llButtons.addView(biggerBtn);
            biggerBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Each press multiplies the scale by 1.1, and a step that would reach 5 is
                    // ignored: from 1.0, sixteen presses give about 4.59, and the seventeenth,
                    // about 5.05, is refused.
                    float width = imageView.getScaleX() * 1.1f;
                    if (width < 5.0f) {
                        imageView.setScaleX(width);
                        imageView.setScaleY(width);
                    }
                }
            });
            Button smallerBtn = createButton(context, "-", lpAdd);
            llButtons.addView(smallerBtn);
            smallerBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Each press multiplies by 0.9 and a step at or below 0.3 is ignored: from
                    // 1.0, eleven presses give about 0.31, and the twelfth, about 0.28, is
                    // refused.
                    float width = imageView.getScaleX() * 0.9f;
                    if (width > 0.3f) {
                        imageView.setScaleX(width);
                        imageView.setScaleY(width);
                    }
                }
            });

            Button leftBtn = createButton(context, "←", lpAdd);
            llButtons.addView(leftBtn);
            leftBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Scrolling the view's content by +20 pixels moves the image left; the other
                    // arrows use the same 20-pixel step in their own directions.
                    imageView.scrollBy(20, 0);
                }
            });
            Button rightBtn = createButton(context, "→", lpAdd);
            llButtons.addView(rightBtn);
            rightBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    imageView.scrollBy(-20, 0);
                }
            });
            Button upBtn = createButton(context, "↑", lpAdd);
            llButtons.addView(upBtn);
            upBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    imageView.scrollBy(0, 20);
                }
            });
            Button downBtn = createButton(context, "↓", lpAdd);
            llButtons.addView(downBtn);
            downBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    imageView.scrollBy(0, -20);
                }
            });
            imageView.setImageBitmap(labelItem.bitmap);
            // The tag records which item this image shows, so a recycled row can tell whether it
            // has switched labels.
            imageView.setTag(labelItem);
        } else {
            //找到已生成的View并更新
            contentView = convertView;
            LinearLayout llContainer = (LinearLayout) contentView;
            // The direct children are the image, the caption and the button row; the button row
            // matches neither branch, so buttons and their listeners, bound to this same image
            // view, are reused as they are.
            for (int i = 0; i < llContainer.getChildCount(); i++) {
                View child = llContainer.getChildAt(i);
                if (child instanceof ImageView) {
                    ImageView imageView = (ImageView) child;
                    imageView.setImageBitmap(labelItem.bitmap);
                    // Zoom and scroll are reset only when the row now shows another label.
                    if (imageView.getTag() != labelItem) {
                        imageView.setTag(labelItem);
                        imageView.setScaleX(1.0f);
                        imageView.setScaleY(1.0f);
                        imageView.scrollTo(0, 0);
                    }
                } else if (child instanceof TextView) {
                    TextView textView = (TextView) child;
                    textView.setText(title);
                    textView.setBackgroundColor(position == selectedIndex ? Color.CYAN : Color.GRAY);
                }
            }
        }
        return contentView;
    }
}
