/*
 * Runs the property panel for the label open in the label editor. It inflates a scrollable form
 * into the given container, fills its widgets from the activity's ModelLabel, and writes widget
 * changes back into that same model. Every user edit goes through one listener, which copies the
 * whole form into the label and then, based on the widget that changed, rescales, rebuilds or
 * refreshes the label view. Taps on tagged rows open dialogs or picker activities. Picked results
 * come back only when the activity passes them to doActivityResult. The label object is read from
 * the activity on each use, so panel and editor always share the same model.
 */
package com.brabevia.kmeditor.ui_attrs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.bean.BeanModel;
import com.brabevia.kmeditor.database.KMModelLabelDBExt;
import com.brabevia.kmeditor.database.KMModelLabelDBHelper;
import com.brabevia.kmeditor.datasrc.KMDatasourceLabelActvity;
import com.brabevia.kmeditor.dialog.DialogDataDefine;
import com.brabevia.kmeditor.ui.LabelEditActivity;
import com.brabevia.kmlib.dialog.DialogEditText;
import com.brabevia.kmlib.dialog.OnDialogReturn;
import com.brabevia.kmlib.kmapi.KMConfig;
import com.brabevia.kmlib.kmcommon.common.Clog;
import com.brabevia.kmlib.kmcommon.common.KMBitmap;
import com.brabevia.kmlib.kmcommon.common.KMString;
import com.brabevia.kmlib.kmcommon.common.KMToast;
import com.brabevia.kmlib.kmcommon.utils.UnitConvert;
import com.brabevia.kmlib.kmcommon.view.KMView;
import com.brabevia.kmlib.kmhelper.kmhelperGlobal;
import com.brabevia.kmlib.kmprintsdk.entity.labelEntity.ModelLabel;
import com.brabevia.kmlib.kmwidget.KMMultiCheckView;
import com.brabevia.kmlib.kmwidget.KMQuantityEdit;
import com.brabevia.kmlib.kmwidget.KMSelectView;
import com.brabevia.kmlib.kmwidget.OnValueChangedListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Each instance owns one inflated panel, and creating one replaces whatever views the body
 * container held.
 */
public class LabelEditAttrLabel {
	
    private LabelEditActivity _labelActivity;
    private LinearLayout _ll_body;
	protected ScrollView attrview ;
	private ImageView datasourceImageView;
	private TextView editLabelName;
	private TextView datasourceTextView;
	private TextView tv_colnames;
	private KMQuantityEdit qvLabelWidth; 
	private KMQuantityEdit qvLabelHeight;
	protected int padding;
	private KMMultiCheckView mcprintdirect;
	private KMSelectView sv_dpi;
	private KMSelectView svspeed;
	private KMSelectView svdensity;
	private KMMultiCheckView mcpapertype;
	private KMMultiCheckView mc_mirror;
	
	private KMQuantityEdit qvgap;
	private KMSelectView svquality;
	private KMMultiCheckView mcStyle;

	private LinearLayout ll_tail;
	private KMMultiCheckView mc_tailpos;
	private KMQuantityEdit qv_taillength;
	
	private LinearLayout ll_ring;
	private KMQuantityEdit qv_ringlength;

	private ImageView iv_clearbkg;
	private TextView backgroundimagetextTextView;
	private TextView textCreateTime;
	private TextView textUpdateTime;
	private TextView textEditPos;//创建来源
	private TextView editLabelAuthor;//标签作者

	protected int padding2;

	/**
	 * Every editable widget shares this listener. Changes not flagged as made by the user return
	 * at once, so nothing is written to the model.
	 */
	OnValueChangedListener onValueChange = new OnValueChangedListener(){
		
		@Override
		public void onValueChanged(View sender, Object oldValue, Object newValue, boolean byUser) {
			if(!byUser)
				return;
			
			// All fields are copied from the form on every change, not only the one that moved, so
			// after any edit the model matches the whole panel.
			ModelLabel m_lb = _labelActivity.m_labelview.m_lb ;
			m_lb.Style_2 = mcStyle.getSelection() ;
			m_lb.Width = qvLabelWidth.getQuantity();	
			m_lb.Height =qvLabelHeight.getQuantity(); 	
			if(m_lb.printerInfo !=null)
			{
				m_lb.printerInfo.PrintDirect=UnitConvert.rotation2angle(mcprintdirect.getSelection());
			}
			m_lb.PageDpi = sv_dpi.getSelection();
			m_lb.PaperType = mcpapertype.getSelection();
			m_lb.PageGap=qvgap.getQuantity(); 
			// The speed selector is zero-based while PrintSpeed starts at 1, so selection 0 stores
			// 1 and selection 2 stores 3; showProperty subtracts 1 again.
			m_lb.PrintSpeed=svspeed.getSelection()+1; 
			m_lb.PrintQuality = svquality.getSelection() ;
			m_lb.PrintDensity = svdensity.getSelection();
			
			m_lb.printerInfo.PrintDirect=UnitConvert.rotation2angle(mcprintdirect.getSelection());
			m_lb.mirrorMode = mc_mirror.getSelection() ;
			m_lb.tailPos = mc_tailpos.getSelection() ;
			m_lb.tailLength = qv_taillength.getQuantity();
			m_lb.ringHeight = qv_ringlength.getQuantity();
			
			// The tail adds to the total width only for style 1: Width 40 and tailLength 15 give
			// TWidth 55 with style 1 and 40 with any other style.
			m_lb.TWidth = m_lb.Width + (m_lb.Style_2 ==1 ?m_lb.tailLength:0f);
			m_lb.THeight = m_lb.Height ;
			// The chosen density goes to the global helper instance as well as to the label.
			kmhelperGlobal.getInstance().setDensity(m_lb.PrintDensity);
			
			// The model is already updated at this point; the switch only picks how the editor
			// view is brought up to date.
			switch(sender.getId()){
				case R.id.editLabelWidth:
				case R.id.editLabelHeight:
					m_lb.dirty = true ;
					//  标签宽、高改变，只需要改变显示比例即可
					_labelActivity.changeViewScale(0);
					break;
				// A DPI change needs the label view rebuilt, not just rescaled.
				case R.id.sv_dpi:{
					_labelActivity.m_labelview.m_lb.PageDpi = sv_dpi.getSelection();
					_labelActivity.m_labelview.rebuild();
				}
				break;
				case R.id.mc_style:
					// Style decides which of the tail and ring rows are visible, so the panel is
					// refilled before the view is rescaled.
					showProperty();
					m_lb.dirty = true ;
					//  标签宽、高改变，只需要改变显示比例即可
					_labelActivity.changeViewScale(0);
					break;
				case R.id.qv_taillength:
				case R.id.qv_ringlength:
				case R.id.mc_tailpos:
					m_lb.dirty = true ;
					//  标签宽、高改变，只需要改变显示比例即可
					_labelActivity.changeViewScale(0);
					break;
				default:	
					//  其它参数：刷新打印方向和显示
					_labelActivity.changePrintDirection(0);
					_labelActivity.m_labelview.refresh(true);
					break;
	
			}
		}

		@Override
		public void onLimitReached(View sender) {

		}
		
	};

	/**
	 * The two fixed ids are handled first; every other view is handled by its numeric tag.
	 */
	View.OnClickListener onClick = new View.OnClickListener(){
		@Override
		public void onClick(View view) {
			int vid = view.getId();
			if(vid == R.id.img_clearbkg){
	        	AlertDialog.Builder builder = new AlertDialog.Builder(_labelActivity);
	        	builder.setTitle(R.string.system_prompt);
	        	builder.setMessage(R.string.Sure_to_delete_it);
	        	builder.setNeutralButton(R.string.cancel, null); 
	        	// Only the Confirm button clears the background image; Cancel closes the dialog
	        	// with nothing changed.
	        	builder.setNegativeButton(R.string.Confirm, new DialogInterface.OnClickListener() {
	    			@Override
	    			public void onClick(DialogInterface dialog, int which) {
	    				LabelEditAttrLabel.this.backgroundimagetextTextView.setText("");
	    				_labelActivity.m_labelview.m_lb.setBkgImage(null) ;
	    				iv_clearbkg.setVisibility(View.GONE);
	    				_labelActivity.refreshCurrentAttr();
	    				_labelActivity.m_labelview.refresh(true);
	    			}
	    		});
	        	builder.show();  
	        	return;
			}else if(vid == R.id.imgbtn1){
				_labelActivity.m_labelview.m_lb.datasrc.clear();
				_labelActivity.m_labelview.m_lb.dataUrl = "";
				datasourceTextView.setText("");
				datasourceImageView.setVisibility(View.GONE);
	
				return;
			}	
			
			// A negative tag means the view is untagged, and it is ignored. Tags 1, 3, 4 and 5 are
			// handled below; any other value does nothing.
			int x = KMView.ViewTag(view);
			if(x<0)
				return;
			Intent intent = new Intent();
			switch(x){
				case 1://名称	
					new DialogEditText(_labelActivity, "名称", _labelActivity.m_labelview.m_lb.LabelName, new OnDialogReturn(){

						@Override
						public boolean onPositiveReturn(String s) {
							// When the name is unchanged nothing is looked up or saved, and the
							// callback returns true.
							if(!_labelActivity.m_labelview.m_lb.LabelName.equals(s)){
								// 检测名称是否已存在
								String modelid = _labelActivity.m_labelview.m_lb.ModelId;
								// An empty modelid on the result means no stored model has this
								// name, and an equal modelid means it is this same label. Only a
								// different id blocks the rename.
								BeanModel b = KMModelLabelDBHelper.GetModelInfoByName(s);
								Clog.v("保存："+modelid+"-->"+b.modelid);

								// 检测名称是否存在，如果不存在或相等，就不管; 相等，可能是首次保存，  不相等则说明另存，必须换名称
								if(b.modelid.length()>0 
									&& !b.modelid.equals(modelid)
								){
									KMToast.show(R.string.label_name_already_exists);
									return false;
								}

								// 保存成功后更新名称
								if(KMModelLabelDBExt.saveLableToFile(_labelActivity.m_labelview.m_lb, modelid, s, R.id.rdXLSD)
										== null ){
									KMToast.show(R.string.Save_label_failed);
									return false;
								}
								else{
									KMToast.show("标签"+s+"保存成功");
								}
								
								// The name field and title change only after a successful save, so
								// a failed save leaves both showing the old name.
								editLabelName.setText(s);
								_labelActivity.setTitle(s, false);
							}
							return true;
						} 
						
					}).show();
					break;
				case 3://数据源 
					// This picker uses request code 77, for which doActivityResult returns false,
					// leaving the result to the caller.
					intent.putExtra("action", "SELECT_FILE");
		            intent.putExtra("url",_labelActivity.m_labelview.m_lb.dataUrl);
					intent.setClass(_labelActivity,KMDatasourceLabelActvity.class);
					_labelActivity.startActivityForResult(intent, 77);
					break;
	
				case 4: //选择列
					new DialogDataDefine(_labelActivity, _labelActivity.m_labelview.m_lb,new OnDialogReturn(){

						@Override
						public boolean onPositiveReturn(String s) {
							// The dialog returns the chosen columns as one string. It is split
							// into the label's field-name list and shown unchanged.
							_labelActivity.m_labelview.m_lb.datafieldName = KMString.StrToStrList(s);
							tv_colnames.setText(s);
							_labelActivity.m_labelview.refresh(true);
							return true;
						} 
						
					}).show();
					break;
					
				case 5: //背景图
					// Request code 3 matches the background-image branch in doActivityResult.
					intent = new Intent(Intent.ACTION_PICK);
					intent.setType("image/*");// 相片类型  
					intent.putExtra("return-data", true);
					_labelActivity.startActivityForResult((intent), 3);
					break;
			}
		}

	};
	
	/**
	 * Inflates the panel, puts it in place of the body's content, looks up each widget and
	 * attaches listeners. It then switches the editor to element-attribute status and fills the
	 * form from the label.
	 */
	public LabelEditAttrLabel(LabelEditActivity activity, LinearLayout ll_body){
		_labelActivity = activity;
		_ll_body = ll_body;
		attrview = (ScrollView)LayoutInflater.from(activity).inflate(R.layout.view_label_property, null);
		_ll_body.removeAllViews();
		_ll_body.addView(attrview);
		editLabelName = (TextView) attrview.findViewById(R.id.editLabelName);  
		datasourceTextView = (TextView) attrview.findViewById(R.id.tv_datasource);
		tv_colnames =(TextView) attrview.findViewById(R.id.tv_colnames);
		
		qvLabelWidth =  (KMQuantityEdit)attrview.findViewById(R.id.editLabelWidth);
		qvLabelHeight = (KMQuantityEdit)attrview.findViewById(R.id.editLabelHeight);
		qvLabelWidth.setOnValueChangedListener(onValueChange);
		qvLabelHeight.setOnValueChangedListener(onValueChange);
		mcprintdirect = ((KMMultiCheckView)attrview.findViewById(R.id.mcprintdirect)) ; 
		mcprintdirect.setOnValueChangedListener(onValueChange);
		
		sv_dpi = ((KMSelectView)attrview.findViewById(R.id.sv_dpi)) ; 
		
		mcpapertype=(KMMultiCheckView)attrview.findViewById(R.id.mcpapertype) ;
		qvgap = (KMQuantityEdit)attrview.findViewById(R.id.qv_gap);
		svdensity = (KMSelectView) attrview.findViewById(R.id.sv_density);
		svspeed = (KMSelectView)attrview.findViewById(R.id.sv_speed);
		svquality = (KMSelectView)attrview.findViewById(R.id.sv_quality);
		mc_mirror = (KMMultiCheckView)attrview.findViewById(R.id.mc_mirror);
		sv_dpi.setOnValueChangedListener(onValueChange);
		mcpapertype.setOnValueChangedListener(onValueChange);

		qvgap.setOnValueChangedListener(onValueChange);
		svdensity.setOnValueChangedListener(onValueChange);
		svspeed.setOnValueChangedListener(onValueChange);
		svquality.setOnValueChangedListener(onValueChange);
		mcStyle =(KMMultiCheckView)attrview.findViewById(R.id.mc_style); 
		
		ll_tail = (LinearLayout)attrview.findViewById(R.id.ll_tail);

		mc_tailpos = (KMMultiCheckView)attrview.findViewById(R.id.mc_tailpos);
		qv_taillength = (KMQuantityEdit)attrview.findViewById(R.id.qv_taillength);
		qv_taillength.setOnValueChangedListener(onValueChange);
		mc_tailpos.setOnValueChangedListener(onValueChange);
		ll_ring = (LinearLayout)attrview.findViewById(R.id.ll_ring);

		qv_ringlength = (KMQuantityEdit)attrview.findViewById(R.id.qv_ringlength);
		qv_ringlength.setOnValueChangedListener(onValueChange);

		iv_clearbkg = (ImageView) attrview.findViewById(R.id.img_clearbkg);  
		iv_clearbkg.setOnClickListener(onClick);
		backgroundimagetextTextView = (TextView)attrview.findViewById(R.id.tvbkgimgname);
		
		textCreateTime = (TextView)attrview.findViewById(R.id.textCreateTime);
		textUpdateTime = (TextView)attrview.findViewById(R.id.textUpdateTime);
		textEditPos = (TextView)attrview.findViewById(R.id.textEditPos);
		editLabelAuthor = (TextView) attrview.findViewById(R.id.editLabelAuthor);

		// 为带标记的子控件绑定点击事件
		LinearLayout ly = (LinearLayout) attrview.findViewById(R.id.ll_scrollbody);
		// Only two levels under ll_scrollbody are scanned. Direct children that are LinearLayouts
		// are opened, and any of their children with a non-negative tag gets the shared click
		// listener; deeper views are not reached.
		int num =ly.getChildCount();
		for(int i=0;i<num; ++i){
			View child = ly.getChildAt(i);
			if(child instanceof  LinearLayout ){
				LinearLayout ly2 = (LinearLayout) child;
				for(int j=0;j<ly2.getChildCount(); ++j){
					View child2 = ly2.getChildAt(j);
					int x = KMView.ViewTag(child2) ;
					if(x>=0)
						child2.setOnClickListener(onClick);
				}
			}
		}
		
		mc_tailpos.setOnValueChangedListener(onValueChange);
		qv_taillength.setOnValueChangedListener(onValueChange);

		mcStyle.setOnValueChangedListener(onValueChange);
		mc_mirror.setOnValueChangedListener(onValueChange);
		
		_labelActivity.changeEditorStatus(LabelEditActivity.EDITERSTATUS.BS_ELEMENTATTRS, true);

		// The form is filled last, after every widget has been looked up.
		showProperty() ;
	} 
	
	/**
	 * Copies the current label into every widget, shows or hides the style rows, then asks the
	 * activity to refresh its current attributes.
	 */
	public void showProperty()
	{	
		ModelLabel m_lb = _labelActivity.m_labelview.m_lb ;  
		editLabelName.setText(m_lb.LabelName);
		datasourceTextView.setText(TextUtils.isEmpty(m_lb.dataUrl) ? "未设置数据源" :m_lb.dataUrl );
		tv_colnames.setText(m_lb.datafieldName.toString());
		qvLabelWidth.setQuantity(m_lb.Width); 
		qvLabelHeight.setQuantity(m_lb.Height); 

		mcStyle.setSelection(m_lb.Style_2);
		mc_tailpos.setSelection(m_lb.tailPos);
		qv_taillength.setQuantity(m_lb.tailLength);
		// A ring height below 10 is raised to 10 in the model itself, not only in the field: 4
		// becomes 10, while 12 stays 12.
		if(m_lb.ringHeight < 10)
			m_lb.ringHeight = 10f;
		qv_ringlength.setQuantity(m_lb.ringHeight);
		
		// Style 0 hides both extra rows, 1 shows the tail row and 2 shows the ring row. Any other
		// value leaves both rows as they were.
		switch(m_lb.Style_2){
		case 0:
			ll_tail.setVisibility(View.GONE);
			ll_ring.setVisibility(View.GONE);
			break;
		case 1:
			ll_tail.setVisibility(View.VISIBLE);
			ll_ring.setVisibility(View.GONE);
			break;
		case 2:
			ll_tail.setVisibility(View.GONE);
			ll_ring.setVisibility(View.VISIBLE);
			break;
		}
		String filename = _labelActivity.m_labelview.m_lb.backGroundBMPFile ;
		// With no file set, the clear icon is hidden and a placeholder text is shown in place of a
		// name.
		if( TextUtils.isEmpty(filename) ){
			iv_clearbkg.setVisibility(View.GONE);
			filename = "未设置背景图";
		}else {
			iv_clearbkg.setVisibility(View.VISIBLE);
		}
		backgroundimagetextTextView.setText(filename); 
		
		sv_dpi.setvalue(m_lb.PageDpi);
 
		mcpapertype.setSelection(m_lb.PaperType);
		// The stored angle is turned back into the selector's index, the reverse of the
		// rotation2angle call in the value listener.
		mcprintdirect.setSelection(UnitConvert.angle2rotation(m_lb.printerInfo.PrintDirect)) ;

		qvgap.setQuantity(m_lb.PageGap); 
		svdensity.setSelection(m_lb.PrintDensity);
		svspeed.setSelection(m_lb.PrintSpeed-1);
		svquality.setSelection(m_lb.PrintQuality);

		mc_mirror.setSelection(m_lb.mirrorMode);	
		
		textCreateTime.setText(m_lb.CreateTime);//创建时间
		textUpdateTime.setText(m_lb.UpdateTime);//修改时间
		textEditPos.setText(m_lb.UpdatePos);
		editLabelAuthor.setText(m_lb.LabelAuthor);
		
		_labelActivity.refreshCurrentAttr();  
	}
 

	/**
	 * Returns true only for a request it handled. A result other than RESULT_OK returns false
	 * before the intent is read.
	 */
	public boolean doActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode != Activity.RESULT_OK)
			return false;
		
		switch (requestCode) {
		case 1://纸型
			// If the intent has no type extra, -1 is stored as the paper type.
			int outPaperType = data.getIntExtra("type", -1);
			_labelActivity.m_labelview.m_lb.PaperType = outPaperType;
			break;
		case 3://背景图
			doneBackGroundImage(data.getData());
			break;
		default:
			return false;
		}
		return true ;
	}
	

	/**
	 * Loads the picked image, saves it as JPEG at quality 80 in the template directory under a new
	 * short UUID name prefixed "bg", then points the label at that file. If the image cannot be
	 * loaded, the uri is logged and the label is left unchanged.
	 */
	void doneBackGroundImage(Uri uri){
		Bitmap bmp = KMBitmap.loadBmpFromUri(_labelActivity, uri);
		if(bmp==null){
			Clog.v("无法装入背景图:"+uri.toString());
			return ;
		}

		String path = KMConfig.chkexistTemplatePath() ;
		String name = KMString.genShortUUID("bg")+".jpg";
		File file = new File(path,name );  
		if(file.exists())  {
			file.delete();
		} 
		try {    
			// The stream is closed in finally even if compress or flush throws. An IOException
			// skips all the updates below, so the label keeps its previous background.
			FileOutputStream out = new FileOutputStream(file);
			try {
				bmp.compress(Bitmap.CompressFormat.JPEG, 80, out);
				out.flush();    
			} finally {
				out.close();
			}
			  
			backgroundimagetextTextView.setText(name);
			_labelActivity.m_labelview.m_lb.setBkgImage(path+name);
			iv_clearbkg.setVisibility(View.VISIBLE);
			// Width and height stay editable once a background image is set.
			qvLabelWidth.setEnabled(true);
			qvLabelHeight.setEnabled(true);
			_labelActivity.m_labelview.refresh(true);
 
		} catch (IOException e) {  
			e.printStackTrace();  
		}  
	}
}
