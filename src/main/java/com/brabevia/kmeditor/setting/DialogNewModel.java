/*
 * Collects the settings for a new label in a dialog anchored to the bottom of the screen, then
 * hands them to LabelEdit2Activity. The constructor works out a default numbered name from the
 * persisted LABELCOUNT counter. onCreate inflates the layout, wires the views through init, and
 * hides the form body while the name field is edited with the keyboard up. onClick handles the
 * segmented choices and the buttons: paper and direction taps update paperType and printDirect
 * along with their highlight backgrounds. Confirm resolves the name and launches the editor
 * through newAndeditLabel, and preview renders a shape bitmap from the same size and tail fields.
 */
package com.brabevia.kmeditor.setting;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.dialog.DialogShowBitmap;
import com.brabevia.kmeditor.ui.LabelEdit2Activity;
import com.brabevia.kmlib.kmapi.KMConfig;
import com.brabevia.kmlib.kmcommon.common.KMini;
import com.brabevia.kmlib.kmcommon.utils.Base64Utils;
import com.brabevia.kmlib.kmcommon.view.KMView;
import com.brabevia.kmlib.kmprintsdk.entity.labelEntity.ModelLabel;
import com.brabevia.kmlib.kmwidget.KMMultiCheckView;
import com.brabevia.kmlib.kmwidget.KMQuantityEdit;

public class DialogNewModel extends Dialog implements View.OnClickListener {

	/**
	 * Host Activity, cast in the constructor and used to observe the keyboard, launch the editor
	 * and show the preview; creating the dialog with a non-Activity context makes that cast throw
	 * ClassCastException.
	 */
	private Activity context;
	private EditText et_name;
	RelativeLayout ll_body;
	private KMQuantityEdit et_tag_width, et_tag_height;
	/**
	 * Default name, computed once at construction without bumping the counter, so opening and then
	 * cancelling the dialog leaves LABELCOUNT unchanged.
	 */
	private String tempName;

	/**
	 * 方向：0：正常，1：右转，2：反转，3：左转
	 */
	private int printDirect = 0;

	private LinearLayout ll_interstitial_paper, ll_black_label_paper, ll_continuous_paper, ll_fixed_hole_paper;
	private int paperType = 2; // 纸张类型:0:连续纸;1:黑标纸;2:间隙纸
	/**
	 * Direction segments: the selected one is filled and the others are outlined or transparent,
	 * with rounded drawables on the two end segments.
	 */
	private LinearLayout ll_normal, ll_turn_right, ll_reversal, ll_turn_left;

	/**
	 * Tail controls: the switch toggles the tail section, and its state, the tail position
	 * selection and the tail length are read both on confirm and on preview.
	 */
	private Switch switchHasTail;

	private KMQuantityEdit qv_taillength;

	private KMMultiCheckView mctailpos;

	public DialogNewModel(Context context) {
		super(context, R.style.RoundCornerDialog);
		this.context = (Activity) context;
		tempName = getDefName(false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout must be set before init, since init looks up every view by id.
		setContentView(R.layout.dialog_newmodel);

		init();

		Window window = getWindow();
		if (window != null) {
			WindowManager.LayoutParams lp = window.getAttributes();
			lp.width = WindowManager.LayoutParams.MATCH_PARENT;
			lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
			window.setAttributes(lp);
			window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		}

		// hide the body while the name field is being edited with the keyboard open
		KeyboardVisibilityObserver s = new KeyboardVisibilityObserver(context);
		s.observe(new KeyboardVisibilityObserver.KeyboardStateListener() {
			@Override
			public void onKeyboardStateChanged(boolean visible) {
				if (et_name.hasFocus() && visible) {
					ll_body.setVisibility(View.GONE);
				} else if (ll_body.getVisibility() != View.VISIBLE) {
					ll_body.setVisibility(View.VISIBLE);
				}
			}
		}, context);
	}

	public void init() {
		ll_body = findViewById(R.id.ll_body);

		et_name = findViewById(R.id.et_name);
		et_name.setText(tempName);
		// Selecting the prefilled default lets the first keystroke replace it.
		et_name.selectAll();
		et_name.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int arg1, KeyEvent arg2) {
				// Returning false leaves the IME action unconsumed, so the keyboard's default
				// handling still runs.
				return false;
			}
		});

		et_tag_width = findViewById(R.id.et_tag_width);
		et_tag_height = findViewById(R.id.et_tag_height);
		// Starting size, read back as floats on confirm and truncated to int for the preview.
		et_tag_width.setQuantity(80);
		et_tag_height.setQuantity(50);

		// paper
		ll_interstitial_paper = (LinearLayout) KMView.setOnclicker(this, R.id.ll_interstitial_paper, this);
		ll_black_label_paper = (LinearLayout) KMView.setOnclicker(this, R.id.ll_black_label_paper, this);
		ll_continuous_paper = (LinearLayout) KMView.setOnclicker(this, R.id.ll_continuous_paper, this);
		ll_fixed_hole_paper = (LinearLayout) KMView.setOnclicker(this, R.id.ll_fixed_hole_paper, this);
		// direction
		ll_normal = (LinearLayout) KMView.setOnclicker(this, R.id.ll_normal, this);
		ll_turn_right = (LinearLayout) KMView.setOnclicker(this, R.id.ll_turn_right, this);
		ll_reversal = (LinearLayout) KMView.setOnclicker(this, R.id.ll_reversal, this);
		ll_turn_left = (LinearLayout) KMView.setOnclicker(this, R.id.ll_turn_left, this);

		LinearLayout ll_tail = (LinearLayout) findViewById(R.id.ll_tail);
		final ScrollView ll_scroll = (ScrollView) findViewById(R.id.ll_scroll);
		// The tail section starts hidden and is shown only while the switch is on.
		ll_tail.setVisibility(View.GONE);
		switchHasTail = (Switch) findViewById(R.id.switch_hastail);
		switchHasTail.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
				LinearLayout ll_tail = (LinearLayout) findViewById(R.id.ll_tail);
				if (arg1) {
					ll_tail.setVisibility(View.VISIBLE);

					// Posting defers the scroll until after the current pass, so fullScroll runs
					// once the newly visible tail is laid out and can reach its bottom.
					Handler mHandler = new Handler();
					mHandler.post(new Runnable() {
						public void run() {
							ll_scroll.fullScroll(ScrollView.FOCUS_DOWN);
						}
					});
				} else
					ll_tail.setVisibility(View.GONE);
			}
		});
		qv_taillength = (KMQuantityEdit) findViewById(R.id.et_tail_length);
		qv_taillength.setQuantity(40.f);

		mctailpos = (KMMultiCheckView) findViewById(R.id.mctailpos);

		LinearLayout ll_preview = (LinearLayout) KMView.setOnclicker(this, R.id.ll_preview, this);
		// The preview entry is visible only when KMConfig.bDEBUG is true; iv_preview also routes
		// to previewLabelShape.
		ll_preview.setVisibility(KMConfig.bDEBUG ? View.VISIBLE : View.GONE);
		KMView.setOnclicker(this, R.id.ll_cancel, this);
		KMView.setOnclicker(this, R.id.ll_confirm, this);

		// Touch feedback is layered on top of the click listeners set just above.
		KMView.ViewSetOnTouch(this, R.id.ll_cancel, onMyTouch);
		KMView.ViewSetOnTouch(this, R.id.ll_confirm, onMyTouch);

		KMView.setOnclicker(this, R.id.iv_preview, this);
	}

	View.OnTouchListener onMyTouch = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Dark while pressed, colorBody if the finger moves, and colorBody2 on release or
			// cancel.
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				v.setBackgroundResource(R.color.colorBlack);
				break;
			case MotionEvent.ACTION_MOVE:
				v.setBackgroundResource(R.color.colorBody);
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				v.setBackgroundResource(R.color.colorBody2);
				break;
			default:
				break;
			}
			// Returning false keeps the event unconsumed, so the same tap still reaches onClick.
			return false;
		}
	};

	private String getDefName(boolean bincrease) {
		KMini kmini = KMini.getInstance();
		// The counter defaults to 1 when it was never stored. With a stored 5 and bincrease true,
		// this returns the name ending in 5 and persists 6, so the returned name is always the
		// value before the increment.
		int c = kmini.getInt("LABELCOUNT", 1);
		com.brabevia.kmlib.kmcommon.common.Clog.v("LABELCOUNT:" + c);

		if (bincrease) {
			kmini.putInt("LABELCOUNT", c + 1);
			kmini.commit();
		}

		return "标签_" + String.valueOf(c);
	}

	@Override
	public void onClick(View view) {
		// Dispatches taps from the views wired in init; ids not matched here fall through with no
		// effect.
		switch (view.getId()) {
		case R.id.ll_interstitial_paper:
			ll_continuous_paper.setBackgroundResource(R.drawable.mc_blue_stroke_left);
			ll_black_label_paper.setBackgroundResource(R.drawable.mc_blue_stroke_middle);
			ll_interstitial_paper.setBackgroundResource(R.drawable.mc_blue_solid_right);
			// Gap paper is also the initial selection, matching the field's default of 2.
			paperType = 2;
			break;

		case R.id.ll_black_label_paper:
			ll_continuous_paper.setBackgroundResource(R.drawable.mc_blue_stroke_left);
			ll_black_label_paper.setBackgroundResource(R.drawable.mc_blue_solid_middle);
			ll_interstitial_paper.setBackgroundResource(R.drawable.mc_blue_stroke_right);
			paperType = 1;
			break;

		case R.id.ll_continuous_paper:
			ll_continuous_paper.setBackgroundResource(R.drawable.mc_blue_solid_left);
			ll_black_label_paper.setBackgroundResource(R.drawable.mc_blue_stroke_middle);
			ll_interstitial_paper.setBackgroundResource(R.drawable.mc_blue_stroke_right);
			paperType = 0;
			break;

		case R.id.ll_fixed_hole_paper:
			ll_continuous_paper.setBackgroundResource(R.drawable.rectroundright_frame_colorheader);
			ll_black_label_paper.setBackgroundColor(Color.TRANSPARENT);
			ll_interstitial_paper.setBackgroundResource(R.drawable.rectroundleft_fill_colorheader);
			break;

		case R.id.ll_normal:
			ll_normal.setBackgroundResource(R.drawable.rectroundleft_fill_colorheader);
			ll_turn_right.setBackgroundColor(Color.TRANSPARENT);
			ll_reversal.setBackgroundColor(Color.TRANSPARENT);
			ll_turn_left.setBackgroundResource(R.drawable.rectroundright_frame_colorheader);
			printDirect = 0;
			break;

		case R.id.ll_turn_right:
			ll_normal.setBackgroundResource(R.drawable.rectroundleft_frame_colorheader);
			ll_turn_right.setBackgroundResource(R.color.colorHeader);
			ll_reversal.setBackgroundColor(Color.TRANSPARENT);
			ll_turn_left.setBackgroundResource(R.drawable.rectroundright_frame_colorheader);
			printDirect = 1;
			break;

		case R.id.ll_reversal:
			ll_normal.setBackgroundResource(R.drawable.rectroundleft_frame_colorheader);
			ll_turn_right.setBackgroundColor(Color.TRANSPARENT);
			ll_reversal.setBackgroundResource(R.color.colorHeader);
			ll_turn_left.setBackgroundResource(R.drawable.rectroundright_frame_colorheader);
			printDirect = 2;
			break;

		case R.id.ll_turn_left:
			ll_normal.setBackgroundResource(R.drawable.rectroundleft_frame_colorheader);
			ll_turn_right.setBackgroundColor(Color.TRANSPARENT);
			ll_reversal.setBackgroundColor(Color.TRANSPARENT);
			ll_turn_left.setBackgroundResource(R.drawable.rectroundright_fill_colorheader);
			printDirect = 3;
			break;

		case R.id.ll_cancel:
			dismiss();
			break;

		case R.id.iv_preview:
			previewLabelShape();
			break;

		case R.id.ll_confirm:
			String name = et_name.getText().toString();

			// using the default name consumes it so the next label gets a new number
			if (TextUtils.isEmpty(name)) {
				name = getDefName(true);
			} else if (name.equals(getDefName(false))) {
				name = getDefName(true);
			}

			// No bitmap is passed here, so newAndeditLabel sends no img extra.
			newAndeditLabel(name, et_tag_width.getQuantity(), et_tag_height.getQuantity(),
					switchHasTail.isChecked(), mctailpos.getSelection(), qv_taillength.getQuantity(), null);

			dismiss();
			break;
		}
	}

	private void newAndeditLabel(String name, float width, float height, boolean hastail, int tailpos, float taillen,
			Bitmap bitmap) {
		// Builds the "new" intent. Width and height travel as strings, tail length stays a float,
		// and rotation, paper type and style are ints, so the receiver must read each one with the
		// matching getter.
		Intent intent = new Intent(context, LabelEdit2Activity.class);

		intent.putExtra("from", "MainActivity");
		intent.putExtra("action", "new");
		intent.putExtra("name", name);
		// img carries the bitmap as Base64 text only when one is supplied.
		if (bitmap != null) {
			String base = Base64Utils.bitmapToBase64(bitmap, false);
			intent.putExtra("img", base);
		}

		intent.putExtra("width", String.valueOf(width));
		intent.putExtra("height", String.valueOf(height));
		intent.putExtra("rotation", this.printDirect);
		intent.putExtra("papertype", this.paperType);
		// style is 1 when the label has a tail and 0 when it has none.
		intent.putExtra("style", hastail ? 1 : 0);
		intent.putExtra("tailpos", tailpos);
		intent.putExtra("taillength", taillen);

		context.startActivity(intent);
	}

	private void previewLabelShape() {
		// Width and height are cast to int, so 80.7 becomes 80, while the tail length stays a
		// float; the style argument uses the same 1/0 mapping as the intent.
		Bitmap bitmap = ModelLabel.buildLabelStyleBitmap((int) et_tag_width.getQuantity(),
				(int) et_tag_height.getQuantity(), switchHasTail.isChecked() ? 1 : 0, mctailpos.getSelection(),
				qv_taillength.getQuantity(), 0);
		DialogShowBitmap.Show(context, bitmap);
	}
}
