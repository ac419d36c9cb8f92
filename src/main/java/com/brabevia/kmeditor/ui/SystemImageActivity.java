/*
 * Edits image-element defaults held in the shared PrintValues object from
 * KMEditorGlobal.gloablOther(): line width, corner radius, fill and default image, with text mode
 * and shape shown as labels. onResume fills every view from that object. A row click toggles fill,
 * opens the system image picker, or launches PropertySelectActivity for text mode. Typed width and
 * radius are checked and written back only when the user leaves through the back arrow or back
 * key, both routed to goback, and a non-numeric entry keeps the screen open. The picked image
 * comes back in onActivityResult, which stores only its file name.
 */
package com.brabevia.kmeditor.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.core.KMEditorGlobal;
import com.brabevia.kmeditor.label.PrintValues;
import com.brabevia.kmeditor.property.PropertySelectActivity;
import com.brabevia.kmlib.kmcommon.common.KMFile;
import com.brabevia.kmlib.kmcommon.common.KMString;
import com.brabevia.kmlib.kmhelper.kmhelperGlobal;

public class SystemImageActivity extends KMBaseActivity {

	/**
	 * Shared settings object; every edit on this screen writes into it directly.
	 */
	PrintValues _other;

	EditText _linewidth;
	EditText _roundradius;
	TextView _textmode;
	TextView _recttype;
	ImageView imagefill;
	TextView imgurl;
	ImageView remove;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LinearLayout ll = (LinearLayout) findViewById(R.id.content34);

		LayoutInflater mInflaterSame = LayoutInflater.from(this);

		View viewSame = mInflaterSame.inflate(R.layout.system_imagesetting, null);
		ll.addView(viewSame);
		bindEvent((LinearLayout) viewSame);

		ImageView goback = (ImageView) findViewById(R.id.goback);
		goback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				goback();
			}
		});
		_other = KMEditorGlobal.gloablOther();

		_linewidth = (EditText) findViewById(R.id.editText21);
		_roundradius = (EditText) findViewById(R.id.editText1);
		_textmode = (TextView) findViewById(R.id.textView07);
		_recttype = (TextView) findViewById(R.id.textView09);
		imgurl = (TextView) findViewById(R.id.textView51);
		imagefill = (ImageView) findViewById(R.id.imageView2511);

		remove = (ImageView) findViewById(R.id.imageView1);
		remove.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty string is what onResume treats as "no image", which hides the remove
				// button.
				_other.defaultimageurl = "";
				imgurl.setText("");
				remove.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * The back key is consumed and routed through goback, so typed values are checked and saved
	 * just as with the back arrow.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goback();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
	
	void goback()
	{
		String str_width = _linewidth.getText().toString().trim();
		// Empty text passes and keeps the old value; only non-empty, non-float text shows a toast
		// and blocks leaving.
		if(str_width.length()>0&&!KMString.isFloat(str_width)){
			Toast.makeText(this, R.string.width_padding_type, Toast.LENGTH_SHORT).show();
			return ;
		}
		
		String str_radius = _roundradius.getText().toString().trim();
		if(str_radius.length()>0&&!KMString.isFloat(str_radius)){
			Toast.makeText(this, R.string.Fillet_radius_must_be_numeric_type, Toast.LENGTH_SHORT).show();
			return ;
		}
		
		// an empty field keeps the current value
		if (str_width.length() > 0)
			_other.lineWidth = Math.round(Float.parseFloat(str_width) * 100) / (float) 100;
		// Rounds to two decimals like the width, e.g. 1.234 becomes 123.4, then 123, then 1.23.
		if (str_radius.length() > 0)
			_other.roundradius = Math.round(Float.parseFloat(str_radius) * 100) / (float) 100;
		// Reached only after both fields pass the checks above.
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The fields are reset from _other on every resume, so unsaved typing is replaced after
		// returning from the picker or the selector.
		_linewidth.setText(KMString.formatDouble2(_other.lineWidth));
		_roundradius.setText(KMString.formatDouble2(_other.roundradius));

		// Values outside 0 to 2 leave the label's previous text in place; the shape switch below
		// does the same for values outside 0 to 3.
		switch (_other.textmode) {
		case 0:
			_textmode.setText(R.string.Single);
			break;
		case 1:
			_textmode.setText(R.string.Vertical);
			break;
		case 2:
			_textmode.setText(R.string.multiple);
			break;
		default:
			break;
		}

		switch (_other.recttype) {
		case 0:
			_recttype.setText(R.string.shape_Rectangle);
			break;
		case 1:
			_recttype.setText(R.string.shape_Rounded_rectangle);
			break;
		case 2:
			_recttype.setText(R.string.shape_Ellipse);
			break;
		case 3:
			_recttype.setText(R.string.shape_Circular);
			break;
		default:
			break;
		}

		imgurl.setText(_other.defaultimageurl);
		
		// defaultimageurl must be non-null here because length() is called on it.
		if(_other.defaultimageurl.length()>0)
			remove.setVisibility(View.VISIBLE);
		else
			remove.setVisibility(View.GONE);
		
		// Same inversion as the toggle logic: fill 1 maps to index 0, which is painted as on.
		backgroundtranselect((_other.fill) == 1 ? 0 : 1);
	}

	/**
	 * Children need LinearLayout type and an integer tag; untagged children and tag "-1" are
	 * skipped, and a non-numeric tag throws NumberFormatException.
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
					String btnAction = "";
					int tagId = Integer.parseInt(arg0.getTag().toString());
					
					switch (tagId) {
					case 1: // text mode

						btnAction = "textmode";
						selectedint.putExtra("action", btnAction);
						selectedint.putExtra("title", R.string.text_mode);
						selectedint.putExtra("value", String.valueOf(_other.textmode));
						break;
					case 7:// pick the default image

						// Request code 2 must match the check in onActivityResult, or the picked
						// image is ignored.
						Intent intent_motopic = new Intent(Intent.ACTION_PICK);
						intent_motopic.setType("image/*");
						intent_motopic.putExtra("return-data", true);
						startActivityForResult(intent_motopic, 2);
						return;
					case 8:// toggle fill

						// -1 makes backgroundtranselect read the current tag and flip the state.
						backgroundtranselect(-1);
						return;
					default:
						break;
					}
					// Reached by text mode and by any tag other than 7 or 8, which launch the
					// selector.
					selectedint.setClass(kmhelperGlobal.getInstance().theActivity, PropertySelectActivity.class);
					kmhelperGlobal.getInstance().theActivity.startActivity(selectedint);
				}
			});
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_systemimage;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The path returned by getRealFilePath must be non-null for the
		// next line.
		if (resultCode == RESULT_OK && requestCode == 2) {

			String localfile = KMFile.getRealFilePath(this, data.getData(), null);
			 
	    	// Keeps only the text after the last '/', so "/x/y/pic.png" gives "pic.png"; with no
	    	// '/', lastIndexOf returns -1 and the whole string is kept.
	    	String filename =localfile.substring(localfile.lastIndexOf("/")+1,localfile.length());

	    	imgurl.setText(filename);
			
			_other.defaultimageurl = filename;
			
			remove.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Index 0 sets fill on and tag "1"; any other value sets fill off and tag "0". For example,
	 * tag "1" read through -1 gives index 1, so fill becomes 0. Unlike a purely visual toggle,
	 * this also writes _other.fill.
	 */
	void backgroundtranselect(int index)
	{
		// -1 toggles the current state
		if(index==-1)
		{
			index = Integer.parseInt(imagefill.getTag().toString()) ;
		}
		
		if (index == 0) {
			imagefill.setImageResource(R.drawable.pcircle_teal);
			imagefill.setTag("1");
			_other.fill = 1;
			imagefill.setPadding(padding, padding, padding, padding);
		} else {
			imagefill.setImageResource(R.drawable.pcircle_white);
			imagefill.setTag("0");
			_other.fill = 0;
			imagefill.setPadding(padding2, padding2, padding2, padding2);
		}
		
	}
}
