/*
 * Shows and edits the properties of an image element and replaces its picture from several
 * sources. initView inflates the image format panel with threshold, dither-width, keep-proportion
 * and colour-mode controls, and hooks buttons that start gallery, camera, edit and crop activities
 * under distinct request codes. Results come back through doActivityResult: a gallery pick (704)
 * is loaded directly, while a camera shot (703) is written to a temp file and passed to the system
 * crop action (705), after which the cropped file is loaded. Loading scales the bitmap to fit the
 * owning label, rebuilds the element bitmap and redraws; other request codes go to the base class.
 */
package com.brabevia.kmeditor.ui_attrs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.core.KMEditorGlobal;
import com.brabevia.kmeditor.property.ImageCropActivity;
import com.brabevia.kmeditor.ui.LabelEditActivity;
import com.brabevia.kmlib.kmapi.KMConfig;
import com.brabevia.kmlib.kmcommon.common.Clog;
import com.brabevia.kmlib.kmcommon.common.KMBitmap;
import com.brabevia.kmlib.kmcommon.view.KMView;
import com.brabevia.kmlib.kmprintsdk.entity.labelEntity.ElementBase;
import com.brabevia.kmlib.kmprintsdk.entity.labelEntity.ElementImage;
import com.brabevia.kmlib.kmwidget.ImageCheckView;
import com.brabevia.kmlib.kmwidget.KMMultiCheckView;
import com.brabevia.kmlib.kmwidget.KMQuantityEdit;
import com.brabevia.kmlib.kmwidget.OnValueChangedListener;

import java.io.File;
import java.io.IOException;

public class LabelEditAttrImage extends LabelEditAttrBase {
	
	/**
	 * MIME filter used by the pick and crop intents so that only images are offered.
	 */
	private final static String IMAGE_UNSPECIFIED = "image/*";		
	private KMQuantityEdit qvthreshHold;
	private KMQuantityEdit qvditherWidth;
	private ImageCheckView keepproportion;
	private KMMultiCheckView mcColorMode;
	
	public LabelEditAttrImage(LabelEditActivity labelActivity,LinearLayout linlay_attr,ElementBase ele){
		super(labelActivity,linlay_attr,R.layout.labeledit_attrimagehead,ele);
		// When the base layout has a content field, the content button is relabelled and shown so
		// it can replace the picture.
		if (tv_content != null){
			pg_tvcontent.setText("更换图片");
			pg_tvcontent.setVisibility(View.VISIBLE);
		}
		showPageAttr();
	}

	@Override
	protected void doContent(){
		// Stores the element in KMEditorGlobal and opens the gallery under request 102;
		// doActivityResult here passes that code on to the base class.
		KMEditorGlobal.g_ele = m_ele;
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType(LabelEditAttrImage.IMAGE_UNSPECIFIED);// 开启Pictures画面Type设定为image
		intent.putExtra("return-data", true);
		_labelActivity.startActivityForResult(intent, 102);
	}
	
	@Override
	protected void initView() {
		super.initView();
		loadgraphicallist();
	}
	
	private void loadgraphicallist(){
		LinearLayout formatLayout = (LinearLayout) attrview.findViewById(R.id.formatcontent);
		View v = LayoutInflater.from(_labelActivity).inflate(R.layout.view_element_image_format, null);
		// The image controls are inflated into the base view's formatcontent container and matched
		// to its full size.
		formatLayout.addView(v);
		v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
		
		qvthreshHold = (KMQuantityEdit) attrview.findViewById(R.id.qvthreshHold);
		qvthreshHold.setOnValueChangedListener(myValueChangedListener);
		
		qvditherWidth = (KMQuantityEdit) attrview.findViewById(R.id.qvditherWidth);
		qvditherWidth.setOnValueChangedListener(myValueChangedListener);
		
		keepproportion = (ImageCheckView) attrview.findViewById(R.id.keepproportion);
		keepproportion.setOnValueChangedListener(myValueChangedListener);
		
		mcColorMode = (KMMultiCheckView)formatLayout.findViewById(R.id.mcColorMode);
		mcColorMode.setOnValueChangedListener(new OnValueChangedListener() {
			@Override
			public void onValueChanged(View view, Object oldValue, Object newValue, boolean fromUser) {
				// Only filter values 0 to 4 are stored on the element; the save runs only for
				// changes with fromUser set, so a change reported with fromUser false updates the
				// filter without saving.
				Integer i = (Integer) newValue;
				if (i == 0 || i ==  1 || i== 2 || i == 3 || i == 4){
					((ElementImage)m_ele).imageFilter = i;
					if (fromUser) saveProperty();
				}
			}

			@Override
			public void onLimitReached(View view) {}});

		View.OnClickListener myClicker = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()){
				case R.id.ib_import:{
					Intent intent = new Intent(Intent.ACTION_PICK);
					intent.setType(LabelEditAttrImage.IMAGE_UNSPECIFIED);// 开启Pictures画面Type设定为image
					intent.putExtra("return-data", true);
					_labelActivity.startActivityForResult(intent, 704);
				};break;
				case R.id.ib_camera:{
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					// 指定调用相机拍照后照片的储存路径
					
					File dir = new File(KMConfig.getTempPath());
					// Camera output goes to a fixed temp photo file, so its directory and an empty
					// file are created first; a failure to create the file is only logged.
					if (! dir.exists()){
						dir.mkdirs();
					}
					File file = new File(KMConfig.getTempPhoto());
					if (! file.exists()){
						try {
							file.createNewFile();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					// EXTRA_OUTPUT makes the camera write to that file, which doActivityResult
					// reads back for request 703.
					intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
					intent.putExtra("return-data", true);
					_labelActivity.startActivityForResult(intent, 703);
				};break;
				case R.id.ib_edit:{
					Intent intent = new Intent();
					intent.setClass(_labelActivity, ImageCropActivity.class);
					// Edit passes the current image through KMEditorGlobal.g_bitmap under request
					// 101; crop below passes both the element and the image under 103, and both
					// results fall to the base class's doActivityResult.
					KMEditorGlobal.g_bitmap = ((ElementImage)m_ele).image;
					_labelActivity.startActivityForResult(intent, 101);
				};break;
				case R.id.ib_crop:{
					Intent intent = new Intent();
					intent.setClass(_labelActivity, ImageCropActivity.class);
					KMEditorGlobal.g_ele = m_ele;
					KMEditorGlobal.g_eleimage = ((ElementImage)m_ele).image;
					_labelActivity.startActivityForResult(intent, 103);
				};break;
				}
			}
		};
		KMView.setOnclicker(attrview,R.id.ll_colorRange,myClicker);
		KMView.setOnclicker(attrview,R.id.ib_import,myClicker);
		KMView.setOnclicker(attrview,R.id.ib_camera,myClicker);
		KMView.setOnclicker(attrview,R.id.ib_edit,myClicker);
		KMView.setOnclicker(attrview,R.id.ib_crop,myClicker);
	}
	
	@Override
	public boolean doActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK results are acted on; anything else returns false.
		switch (resultCode) {
		case Activity.RESULT_OK:
			switch (requestCode) {
			case 704:{// 如果是直接从相册获取
				// The gallery result is loaded straight from its URI and reported as handled.
				doneBackGroundImage(data.getData());
				return true;
			}
			case 703:{// 调用相机拍照后获得图片
		         
				File tempFile = new File(KMConfig.getTempPhoto());
				Clog.v("拍照返回:" + tempFile.getPath());
				// The photo is not loaded yet but goes to the crop step; after the nested switch,
				// the method returns false.
				startPhotoZoom(Uri.fromFile(tempFile));// 对照片进行裁剪的方法
	     
				break;
			}
			case 705:{// 取得裁剪后的图片
				Clog.v("裁剪返回");
				// The crop wrote to the fixed crop temp file, so the result intent's data is not
				// used.
				Uri uri = Uri.fromFile(new File(KMConfig.getTempPhotoCrop()));
				doneBackGroundImage(uri);
				
				break;
			}
			default:
				// Any other request code, such as 101, 102 or 103, is passed to the base class.
				return super.doActivityResult(requestCode, resultCode, data);
			}
			
		default:;
		}
		return false;
	}
	
	/**
	 * 裁剪图片方法实现
	 */
	private void startPhotoZoom(Uri uri) {
		// Uses the system crop action with a fixed 2:1 aspect and a 600 by 300 output, written to
		// the crop temp file rather than returned in the intent, under request 705.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, LabelEditAttrImage.IMAGE_UNSPECIFIED);
		intent.putExtra("crop", "true");
		
		// aspectX aspectY 是宽高的比例
		
		intent.putExtra("aspectX", 2);
		intent.putExtra("aspectY", 1);//宽的1/2=高
		
		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", 600);
		intent.putExtra("outputY", 300);
		
		intent.putExtra("return-data", false);

		File tempFile = new File(KMConfig.getTempPhotoCrop());
		
		// The crop file's parent directory must exist before the crop activity writes there;
		// failure to create it is only logged.
		File dir = new File(tempFile.getParentFile().getPath());
		if (! dir.exists()){
			if (! dir.mkdirs()){
				Clog.v("无法创建临时文件" + tempFile.getName());
			}
		}

		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));

		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());// 图像格式
		intent.putExtra("scale", false);
		intent.putExtra("scaleUpIfNeed", true);
		
		Clog.v("开始裁剪:" + tempFile.getPath());

		_labelActivity.startActivityForResult(intent, 705);
	}
	
	//选择背景图片后，对图片进行处理
	private void doneBackGroundImage(Uri uri)
	{
		// Any exception while loading or scaling is caught and reported to the user. This includes a null uri
		// or a bitmap that cannot be decoded, and the element then keeps its previous image.
		try {
			if (uri != null){
				Clog.v("输入图片：" + uri.toString());
			}
			// The decoded bitmap is scaled to fit the owning label before it replaces the
			// element's image.
			Bitmap bmp = KMBitmap.loadBmpFromUri(_labelActivity, uri);
			Clog.v("bmp=" + bmp.getWidth() + "," + bmp.getHeight());
			Bitmap bitmap = ElementImage.scaleMatchLabel(m_ele.m_owner, bmp);
			
			((ElementImage)m_ele).image = bitmap;
			
			// The element bitmap is rebuilt from the new image before the label view redraws.
			m_ele.buildBitmap();
			_labelActivity.m_labelview.refresh();
	
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(_labelActivity, "图片加载失败", Toast.LENGTH_SHORT).show();
		}		
	}
	
	@Override
	public void showProperty(){
		// Copies the threshold, dither width, colour filter and keep-proportion values into the
		// controls, then lets the base class show the shared fields.
		ElementImage ei = (ElementImage) m_ele;
		qvthreshHold.setQuantity(ei.threshHold);   
		qvditherWidth.setQuantity(ei.ditherWidth);          
		qvthreshHold.setQuantity(ei.threshHold);
		mcColorMode.setSelection(ei.imageFilter);
		keepproportion.setChecked(ei.keepproportion);
		super.showProperty();
	}	
	
	@Override
	protected boolean saveProperty() {
		if (chkLocked()) return false;
		ElementImage ei = (ElementImage) m_ele;
		// Threshold and dither width are truncated to ints; the colour filter is not read here
		// because its listener writes it to the element directly.
		ei.threshHold = (int) qvthreshHold.getQuantity();
		ei.ditherWidth = (int) qvditherWidth.getQuantity();
		ei.keepproportion = keepproportion.isChecked();
		return super.saveProperty();
	}
	
}
