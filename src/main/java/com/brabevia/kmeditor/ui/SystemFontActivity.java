/*
 * Edits the bold, italic, underline and size settings of the shared font object from
 * KMEditorGlobal.gloablFont(). onCreate inflates the settings rows into the content container and
 * wires their clicks through bindEvent. onResume repaints the three toggle images and the size
 * label from that font each time the screen comes back. The toggle rows write into the font fields
 * at once. The size row opens PropertySelectActivity with the current index, and the label is read
 * again from the font on the next onResume.
 */
package com.brabevia.kmeditor.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.core.KMEditorGlobal;
import com.brabevia.kmeditor.font.font;
import com.brabevia.kmeditor.property.PropertySelectActivity;
import com.brabevia.kmlib.kmcommon.draws.DrawsFont;
import com.brabevia.kmlib.kmhelper.kmhelperGlobal;

public class SystemFontActivity extends KMBaseActivity {

	ImageView _bold;
	ImageView _italic;
	ImageView _underline;
	TextView _tvfontsize;

	/**
	 * Shared font object; the toggles change its fields directly and nothing is copied back on
	 * finish.
	 */
	font _font;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		((TextView) findViewById(R.id.yuntextView1)).setText(R.string.font_attributes);
		LinearLayout ll = (LinearLayout) findViewById(R.id.content34);

		LayoutInflater mInflaterSame = LayoutInflater.from(this);

		View viewSame = mInflaterSame.inflate(R.layout.system_font, null);
		ll.addView(viewSame);
		bindEvent((LinearLayout) viewSame);

		_bold = (ImageView) findViewById(R.id.imageView07);
		_italic = (ImageView) findViewById(R.id.imageView08);
		_underline = (ImageView) findViewById(R.id.imageView09);
		_tvfontsize = (TextView) findViewById(R.id.textView07);

		ImageView goback = (ImageView) findViewById(R.id.goback);
		goback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		// Assigned last in onCreate; it is read only in onResume and in click handlers, and both
		// run after onCreate.
		_font = KMEditorGlobal.gloablFont();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The flag is inverted because backgroundtranselect treats index 0 as "on": Bold 1 gives
		// index 0, which paints teal and sets tag "1".
		backgroundtranselect((_font.Bold) == 1 ? 0 : 1, _bold);
		backgroundtranselect((_font.Italic) == 1 ? 0 : 1, _italic);
		backgroundtranselect((_font.UnderLine) == 1 ? 0 : 1, _underline);

		// FontIndex is used as a direct index into DrawsFont.fontTip, so it must be inside that
		// array's range.
		String fsizetips = DrawsFont.fontTip[_font.FontIndex];
		_tvfontsize.setText(fsizetips);
	}

	/**
	 * Each direct child must be a LinearLayout whose tag is an integer string. Untagged children
	 * and tag "-1" get no listener, and a non-numeric tag throws NumberFormatException.
	 */
	void bindEvent(LinearLayout ll) {
		int length = ll.getChildCount();
		for (int i = 0; i < length; i++) {
			LinearLayout cl = (LinearLayout) ll.getChildAt(i);
			if (cl.getTag() == null)
				continue;

			String tagProperty = cl.getTag().toString();
			int tagId = Integer.parseInt(tagProperty);
			if (tagId == -1)
				continue;

			cl.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent selectedint = new Intent();

					// Reads the tag again from the clicked view instead of using the loop
					// variable.
					int tagId = Integer.parseInt(arg0.getTag().toString());
					String btnAction = "";
					switch (tagId)
					{
					case 1:// font size
						btnAction = "fontsize";
						selectedint.putExtra("action", btnAction);
						selectedint.putExtra("title", R.string.font_size);
						selectedint.putExtra("value", String.valueOf(_font.FontIndex));
						break;
					case 2:// bold
					{
						// The image tag mirrors the shown state. For example, tag "1" (on) gives
						// tagId 1, so Bold becomes 0, and backgroundtranselect(1) paints white and
						// sets tag "0".
						tagId = Integer.parseInt(_bold.getTag().toString());
						_font.Bold = tagId == 0 ? 1 : 0;
						backgroundtranselect(tagId, _bold);
						// The return skips the launch below, so a toggle never opens the selector.
						return;
					}
					case 3:// italic
					{
						tagId = Integer.parseInt(_italic.getTag().toString());
						_font.Italic = tagId == 0 ? 1 : 0;
						backgroundtranselect(tagId, _italic);
						return;
					}
					case 4:// underline
					{
						tagId = Integer.parseInt(_underline.getTag().toString());
						_font.UnderLine = tagId == 0 ? 1 : 0;
						backgroundtranselect(tagId, _underline);
						return;
					}
					}
					// Reached by the font-size row and by any tag other than 2 to 4; an unknown
					// tag starts the selector with no extras.
					selectedint.setClass(kmhelperGlobal.getInstance().theActivity, PropertySelectActivity.class);
					kmhelperGlobal.getInstance().theActivity.startActivity(selectedint);
				}
			});
		}
	}

	/**
	 * Index 0 paints the on state and sets tag "1"; any other value paints the off state and sets
	 * tag "0", so the tag always matches the image.
	 */
	void backgroundtranselect(int index, ImageView obj) {
		if (index == 0) {
			obj.setImageResource(R.drawable.pcircle_teal);
			obj.setTag("1");
			obj.setPadding(padding, padding, padding, padding);
		} else {
			obj.setImageResource(R.drawable.pcircle_white);
			obj.setTag("0");
			obj.setPadding(padding2, padding2, padding2, padding2);
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_systemlabel;
	}
}
