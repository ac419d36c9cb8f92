/*
 * Registration screen built on the activity_comm layout; it shows the userregister_content panel.
 * On button1 it checks that the user name and password are not empty and that the password matches
 * the confirmation, then sends an asynchronous GET to utility.serverAddr. The response handler
 * hides the waiting dialog and reads the JSON "error" code. On success it sets result 1 and
 * finishes.
 */
package com.brabevia.kmeditor.ui;

import android.app.Activity;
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
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActvity extends Activity implements View.OnClickListener
{
    TextView tView;
    
    LinearLayout llcontent;
    
    EditText uEditText;
    EditText pEditText;
    EditText pwdEditText;
    
	@Override  
    protected void onCreate(Bundle savedInstanceState) 
    {
    	
         super.onCreate(savedInstanceState);
         
         setContentView(R.layout.activity_comm);

         llcontent=(LinearLayout) findViewById(R.id.content34);
          
		 tView=(TextView) findViewById(R.id.yunheadertoolselectbluetooth);
		 
		 tView.setText(getString(R.string.user_register2));
		 
		 View v=findViewById(R.id.userregister_content);
		 uEditText=(EditText) v.findViewById(R.id.EditText01);
		 // editText1 holds the password and EditText02 (pEditText) the confirmation.
		 pwdEditText=(EditText) v.findViewById(R.id.editText1);
		 
		 pEditText=(EditText) v.findViewById(R.id.EditText02);
		 v.findViewById(R.id.button1).setOnClickListener(this);
		 
		 
		 findViewById(R.id.userregister_content).setVisibility(View.VISIBLE);
		 
		 ImageView goback=(ImageView) findViewById(R.id.goback);
		 goback.setOnClickListener(new View.OnClickListener()
		 {
			@Override
			public void onClick(View v)
			{
				RegisterActvity.this.finish();
			}
		 });
    	 
    }

	@Override
	public void onClick(View v)
	{
		if(v.getId()==R.id.button1)
		{
			String uname=uEditText.getText().toString().trim();
			String upwd=pwdEditText.getText().toString().trim();
			// If either field is empty after trimming, the click does nothing and shows no
			// message.
			if(uname.length()>0 && upwd.length()>0)
			{
				String p2=pEditText.getText().toString().trim();
				// Compares trimmed values, so "abc " and "abc" count as matching.
				if(upwd.equals(p2)==false)		
				{
					 Toast.makeText(this, getString(R.string.user_login_password_check), 2000).show();	
					 return;
				}
				// Shown before the request starts; the success and failure handlers each hide it
				// first.
				DialogWaiting.Show(getResources().getString(R.string.please_wait), this, false,false,null);
				
				
				AsyncHttpClient client = new AsyncHttpClient();
				// The name and password are encoded with Uri.encode, so "a b" is sent as "a%20b".
				// The password sent is the raw field text, not the trimmed value checked above.
				client.get( utility.serverAddr+"?action=register&uid="+Uri.encode(uname)+"&pwd="+Uri.encode(pwdEditText.getText().toString()), new AsyncHttpResponseHandler() {
					
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						DialogWaiting.Hide();
						
						// onSuccess can be called for any 2xx status. A status other than 200,
						// such as 204, is still reported as a network problem.
						if(statusCode!=200)
						{
							Toast.makeText(RegisterActvity.this, R.string.please_check_network, Toast.LENGTH_SHORT).show();	
							return;
						}
						
						String jsonStr=new String(responseBody);
						try {
							
							JSONObject jsObs=new JSONObject(jsonStr);
							// If "error" is missing or not a number, getInt throws JSONException,
							// which is reported as a registration failure. Codes 1 and 2 show
							// user_register_fail, 3 shows user_register_fail2, and any other code,
							// such as 0, falls through to success.
							int errorcode=jsObs.getInt("error");
							
							if(errorcode==1 || errorcode==2)
							{
								Toast.makeText(RegisterActvity.this, R.string.user_register_fail, Toast.LENGTH_SHORT).show();	
								return;
							}
							else if(errorcode==3)
							{
								Toast.makeText(RegisterActvity.this, R.string.user_register_fail2, Toast.LENGTH_SHORT).show();	
								return;
							}
							
						} catch (JSONException e) {
							e.printStackTrace();
							
							Toast.makeText(RegisterActvity.this, R.string.user_register_fail, Toast.LENGTH_SHORT).show();	
							return;
						}
						
						// Result code 1 tells the launching activity that registration succeeded.
						setResult(1);
						RegisterActvity.this.finish();
						Toast.makeText(RegisterActvity.this, R.string.user_register_success, 2000).show();	
					}
					
					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						DialogWaiting.Hide();
						Toast.makeText(RegisterActvity.this, R.string.please_check_network, 2000).show();	
					}
				} ); 
			}
		}
	}

	
}
