/*
 * Shows a bottom-anchored, semi-transparent dialog offering five ways to get an import file: a
 * local preview screen, two other installed apps, a QR scanner, or a download from a typed URL.
 * show() records the context and import mode, then init() builds a fresh dialog in the static dlg
 * field, routes every button to one click listener and prefills the URL box from a saved setting.
 * The URL button leads through DnldFromUrl to the static DownLoading, whose asynchronous success
 * callback opens the preview activity on the downloaded temp file and dismisses whatever dialog
 * dlg then holds.
 */
package com.brabevia.kmeditor.kmimport;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.core.KMEditorGlobal;
import com.brabevia.kmeditor.kimport.Shareutil;
import com.brabevia.kmlib.kmapi.KMConfig;
import com.brabevia.kmlib.kmcommon.common.KMString;
import com.brabevia.kmlib.kmcommon.common.KMToast;
import com.brabevia.kmlib.kmcommon.common.KMini;
import com.brabevia.kmlib.kmcommon.net.KMHttpUtil;
import com.brabevia.kmlib.kmcommon.view.KMView;
import com.brabevia.kmlib.scan.view.MipcaActivityCapture;

public class DialogFileImport
{

	/**
	 * Replaced on every init(); DnldFromUrl reads the URL from it.
	 */
	private EditText editUrl;
	/**
	 * Static so the download callback can dismiss it. Each show() replaces it with a new dialog.
	 */
	private static Dialog dlg;
	/**
	 * Used by the click listener to start activities; the scan button casts it to Activity.
	 */
	private Context m_context;

	public void show(Context ctx, int importfilemode)
	{
		m_context = ctx;
		// Stored globally before the dialog is built, so it holds the mode from the latest show().
		KMEditorGlobal.g_importfilemode = importfilemode;
		init(m_context);
		Window window = dlg.getWindow();
		if (window != null)
		{
			WindowManager.LayoutParams lp = window.getAttributes();
			window.setGravity(Gravity.BOTTOM | Gravity.CENTER);

			lp.x = 0; // 新位置X坐标
			lp.y = 0; // 新位置Y坐标
			lp.width = WindowManager.LayoutParams.WRAP_CONTENT; // 宽度
			lp.height = WindowManager.LayoutParams.WRAP_CONTENT; // 高度
			lp.alpha = 0.89f; // 透明度

			window.setAttributes(lp);
		}
		dlg.show();
	}

	public void hide()
	{
		// dlg must be non-null here: it is set by init() and cleared to null after a successful
		// download.
		dlg.dismiss();
	}

	private void init(Context ctx)
	{
		dlg = new Dialog(ctx, R.style.RoundCornerDialog);
		View view = LayoutInflater.from(ctx).inflate(R.layout.dialog_import, null);
		{
			KMView.setOnclicker(view, R.id.ib_local, onClicker);
			KMView.setOnclicker(view, R.id.ib_mm, onClicker);
			KMView.setOnclicker(view, R.id.ib_qq, onClicker);
			KMView.setOnclicker(view, R.id.ib_scan, onClicker);
			KMView.setOnclicker(view, R.id.ib_url, onClicker);
			editUrl = (EditText) view.findViewById(R.id.editUrl);
			// Falls back to an empty box when no LASTEXCELLURL value is stored.
			editUrl.setText(KMini.getInstance().getString("LASTEXCELLURL", ""));
		}

		dlg.setContentView(view);
		// 点击屏幕以外的任何地方,dialog消失
		dlg.setCancelable(true);
		dlg.setCanceledOnTouchOutside(true);
		dlg.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface arg0)
			{
				dlg.dismiss();
			}
		});
		dlg.show();
	}

	private void DnldFromUrl()
	{
		String url = editUrl.getText().toString();
		// Empty text shows a toast and returns, leaving the dialog open without starting a
		// download.
		if (TextUtils.isEmpty(url))
		{
			KMToast.show("请填写URL地址", Toast.LENGTH_LONG).show();
			return;
		}
		KMToast.show("下载" + url + "到本地，并作为数据源", Toast.LENGTH_LONG).show();

		DownLoading(m_context, url);
	}

	private View.OnClickListener onClicker = new View.OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			switch (v.getId())
			{
				case R.id.ib_mm:
					// Opens the other app's launcher activity by explicit component in a new task;
					// if that activity is absent a toast is shown instead, and the dialog is
					// hidden either way.
					Intent nav = new Intent(Intent.ACTION_MAIN);
					ComponentName cn = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
					try
					{
						nav.addCategory(Intent.CATEGORY_LAUNCHER);
						nav.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						nav.setComponent(cn);
						m_context.startActivity(nav);
					} catch (ActivityNotFoundException e)
					{
						KMToast.show("检查到您手机没有安装微信，请安装后使用该功能", Toast.LENGTH_LONG);
					}
					hide();
					break;
				case R.id.ib_qq:
					if (Shareutil.checkApkExist(m_context, "com.tencent.mobileqq"))
					{
						Intent LaunchIntent = m_context.getPackageManager().getLaunchIntentForPackage("com.tencent.mobileqq");
						m_context.startActivity(LaunchIntent);
					} else
					{
						KMToast.show("检查到您手机没有安装QQ，请安装后使用该功能", Toast.LENGTH_SHORT);
					}
					hide();
					break;
				case R.id.ib_scan:
					// Requires m_context to be an Activity. The scan result returns to it with
					// request code VV_IMPORTFILE_SCANCODE.
					Intent intent = new Intent();
					intent.putExtra("from", "MainActivity");
					intent.putExtra("action", "edit");
					// 跳转到扫描界面扫描二维码
					intent.setClass(m_context, MipcaActivityCapture.class);
					((Activity) m_context).startActivityForResult(intent, KMConfig.VV_IMPORTFILE_SCANCODE);
					hide();
					break;
				case R.id.ib_url:
					// The dialog stays open here and is dismissed only when the download succeeds.
					DnldFromUrl();
					break;
				case R.id.ib_local:
					// The explicit class selects the activity; no file path is passed here, unlike
					// the download path.
					Intent localintent = new Intent(Intent.ACTION_CALL);
					localintent.setClass(m_context, KMFileImportPreviewActivity.class);
					m_context.startActivity(localintent);
					hide();
					break;
			}
		}
	};

	public static void DownLoading(final Context ctx, final String url)
	{
		String tmpname = null;
		// Uses the text from the last dot of the URL's path as the extension: ".../data.xlsx" gives
		// "<uuid>.xlsx". With no dot in the last path segment, ".xls" is used.
		String path = Uri.parse(url).getPath();
		if (path == null)
			path = "";
		// Uri.getPath drops the query, so ".../a.xlsx?v=1" still gives ".xlsx".
		int lastspot = path.lastIndexOf(".");
		// The dot must come after the last slash: for "/v1.2/data" the dot is in a folder name, so
		// ".xls" is used.
		if (lastspot >= 0 && lastspot > path.lastIndexOf("/"))
		{
			tmpname = KMString.genUUID() + path.substring(lastspot);
		} else
		{
			tmpname = KMString.genUUID() + ".xls";
		}
		// 临时文件路径
		final String localpath = KMConfig.getTempPath() + tmpname;
		KMHttpUtil req = new KMHttpUtil();

		req.asyncDownload(url, KMConfig.getTempPath(), tmpname, new KMHttpUtil.RequestListener()
		{
			@Override
			public void onSuccess(String json)
			{
				KMToast.show("下载完成", Toast.LENGTH_LONG);
				Intent intent = new Intent(Intent.ACTION_CALL);
				intent.setClass(ctx, KMFileImportPreviewActivity.class);
				intent.putExtra("data", localpath);
				intent.putExtra("istmp", true);
				intent.putExtra("url", url);
				ctx.startActivity(intent);
				// Dismisses whichever dialog the static field holds now and clears it, so a second
				// success cannot dismiss it again.
				if (dlg != null)
				{
					dlg.dismiss();
					dlg = null;
				}
			}

			@Override
			public void onFailed(int status, String resp)
			{
				// On failure the dialog stays open, so the URL can be edited and retried.
				KMToast.show(KMString.getStringById(ctx, R.string.data_down_fail) + ":" + resp);
			}

			@Override
			public void onProgress(long downloaded, long total)
			{
			}
		});
	}
}
