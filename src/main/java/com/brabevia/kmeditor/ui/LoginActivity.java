/*
 * Login screen. It sends the trimmed username and password as URL-encoded query parameters of an
 * asynchronous HTTP GET and reads the integer "error" field of the JSON reply. Error codes 1, 2
 * and 3 each show their own failure message; any other value counts as success. On success the
 * user id is stored in the private "UserInfo" preferences, result code 1 is returned to the caller
 * and the screen closes. A waiting dialog covers the request and is hidden in both the success and
 * failure callbacks.
 */
package com.brabevia.kmeditor.ui;

import com.brabevia.kmlib.kmapi.KMConfig;

import android.app.Activity;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.tool.utility;
import com.brabevia.kmlib.dialog.DialogWaiting;
import com.brabevia.kmlib.kmcommon.common.KMToast;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity implements View.OnClickListener
{
	LinearLayout llcontent;
	TextView tView;
	EditText uEditText,pwdEditText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.activity_comm);
		// The screen uses a shared layout. The login block inside it is made visible and its
		// fields are looked up under it.
		llcontent = (LinearLayout) findViewById(R.id.content34);
		tView=(TextView) findViewById(R.id.yunheadertoolselectbluetooth);
		tView.setText(getString(R.string.user_login2));
		View v=findViewById(R.id.userlogin_content);
		uEditText = (EditText) v.findViewById(R.id.EditText01);
		pwdEditText = (EditText) v.findViewById(R.id.editText1);
		v.findViewById(R.id.button1).setOnClickListener(this);

		findViewById(R.id.userlogin_content).setVisibility(View.VISIBLE);
		((ImageView)findViewById(R.id.goback)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view) {
				finish();
			}
		});
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.button1:
			String username = uEditText.getText().toString().trim();
			String password = pwdEditText.getText().toString().trim();
			// If either trimmed field is empty, the tap does nothing and sends no request.
			if (username.length() > 0 && password.length() > 0)
			{
				// Shown before the request and not cancelable, so the user cannot start a second
				// request while this one runs.
				DialogWaiting.Show(getResources().getString(R.string.please_wait), LoginActivity.this, false, false, null);
				AsyncHttpClient client = new AsyncHttpClient();
				String serverAddr = utility.serverAddr;
				// Both credentials go through Uri.encode, so characters such as & or spaces cannot
				// break the query string. The full address is resolved by KMConfig.serverUrl.
				String Requrl = KMConfig.serverUrl("http://203.0.113.10:8085/loginOnOthers?uLogin=" + Uri.encode(username) + "&uPswd=" + Uri.encode(password));
				client.get(Requrl, new AsyncHttpResponseHandler()
				{
					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						DialogWaiting.Hide();
						// Other success codes are treated like a network problem.
						if (statusCode == 200)
						{
							String str = new String(responseBody);
							try {
								JSONObject Json=new JSONObject(str);
								// A reply that is not JSON or has no "error" key throws
								// JSONException. That case is reported as a login failure.
								int error=Json.getInt("error");
								if (error==1)
								{
									Toast.makeText(LoginActivity.this, R.string.user_login_fail, Toast.LENGTH_SHORT).show();
									return;
								}else if (error==2) {
									Toast.makeText(LoginActivity.this, R.string.user_login_fail2, Toast.LENGTH_SHORT).show();
									return;
								}else if (error==3) {
									Toast.makeText(LoginActivity.this, R.string.user_login_fail3, Toast.LENGTH_SHORT).show();
									return;
								}

								// commit() writes the preferences synchronously, so the UserID is
								// saved before the result is set. The value comes from the field
								// again, not from the trimmed username variable.
								SharedPreferences sp = LoginActivity.this.getSharedPreferences("UserInfo", MODE_PRIVATE);
								SharedPreferences.Editor edit=sp.edit();

								edit.putString("UserID", uEditText.getText().toString());
								edit.commit();
							}
							catch (JSONException e) {
								e.printStackTrace();
								Toast.makeText(LoginActivity.this, R.string.user_login_fail, Toast.LENGTH_SHORT).show();
								return;
							}
							// Result code 1 tells the calling screen that the login succeeded.
							setResult(1);
							finish();
							KMToast.show(R.string.user_login_success, 1);
						}
						else
						{
							Toast.makeText(LoginActivity.this, R.string.please_check_network, Toast.LENGTH_SHORT).show();
							return;
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
						DialogWaiting.Hide();
						Toast.makeText(LoginActivity.this, R.string.please_check_network, Toast.LENGTH_LONG).show();
						return;
					}
				});
			}
			break;

		default:
			break;
		}
	}
}
