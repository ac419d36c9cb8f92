/*
 * Shows and edits the printing options of the shared label held by KMEditorGlobal: density, speed,
 * quality and page gap. onCreate inflates print_setting_listmore into content34. Each tagged child
 * row then opens PropertySelectActivity with the current value and request code 1, 2 or 3.
 * onActivityResult writes the chosen "type" back into the label, and onResume refreshes the
 * summary texts. The page gap is shown with two decimals in onResume and parsed back into the
 * label in onPause.
 */
package com.brabevia.kmeditor.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.core.KMEditorGlobal;
import com.brabevia.kmeditor.property.PropertySelectActivity;
import com.brabevia.kmlib.kmprintsdk.entity.labelEntity.ModelLabel;

import java.text.DecimalFormat;

public class PrintSettingMoreActivity extends Activity
{
    ModelLabel plabel;
   
    EditText printGapEditText;
     
    LinearLayout settingMoreLayout;
    
    @Override  
    protected void onCreate(Bundle savedInstanceState) 
    {
    	
         super.onCreate(savedInstanceState);
         setContentView(R.layout.activity_printsettingmore);
         
         // Holds the shared label object itself, so the edits below change it directly.
         plabel = KMEditorGlobal.getLabel();
         
         LinearLayout cview =(LinearLayout) this.findViewById(R.id.content34);
         LayoutInflater mInflater = LayoutInflater.from(this);
		 View view = mInflater.inflate(R.layout.print_setting_listmore, null );
		 cview.addView(view);
		 
		 printGapEditText=(EditText) view.findViewById(R.id.EditText013);
         
         ImageView goback=(ImageView) findViewById(R.id.goback);
		 
		 goback.setOnClickListener(new View.OnClickListener()
		 {
			@Override
			public void onClick(View v)
			{
				PrintSettingMoreActivity.this.finish();
			}
		 });
		 
		 
		 // The inflated root must be a LinearLayout whose direct children are all LinearLayouts,
		 // since each child is cast below.
		 settingMoreLayout=(LinearLayout)view;
		 
		 int idx=settingMoreLayout.getChildCount();
		 for(int a=0;a<idx;a++)
		 {
			LinearLayout ciview=(LinearLayout)settingMoreLayout.getChildAt(a);
			
			// Rows with no tag or an empty tag get no click handler; a row's tag text is its
			// option index.
			if(ciview.getTag()==null)
				continue;
			if(ciview.getTag().toString().length()==0)
				continue;
			
			ciview.setOnClickListener(new View.OnClickListener() 
			{
				 public void onClick(View v) 
				 {      
					 // The tag must parse as an integer. 0 opens density, 1 speed and 2 quality;
					 // any other index builds an Intent but starts nothing.
					 int idx=Integer.parseInt(v.getTag().toString());
					 
					 Intent it=new Intent();
					 switch (idx)
				     {
					    case 0:
					    	
						    it.putExtra("action", "printdestiny2");
						    // Passes the title as a string resource id (an int), not as text.
						    it.putExtra("title", R.string.print_density);
						    it.putExtra("value", String.valueOf(plabel.PrintDensity));
						    it.setClass(PrintSettingMoreActivity.this, PropertySelectActivity.class);
						    // The request code tells onActivityResult which field to set: 1 is
						    // density, 2 speed and 3 quality.
						    PrintSettingMoreActivity.this.startActivityForResult(it, 1);
							break;
							
					    case 1:
					     
								    it.putExtra("action", "printspeed2");
								    it.putExtra("title", R.string.print_speed);
								    it.putExtra("value", String.valueOf(plabel.PrintSpeed));
								    it.setClass(PrintSettingMoreActivity.this, PropertySelectActivity.class);
								    PrintSettingMoreActivity.this.startActivityForResult(it, 2);
						
							break;
						 case 2:
							
							 
								it.putExtra("action", "printquantity2");
								it.putExtra("title", R.string.print_quality);
								it.putExtra("value", String.valueOf(plabel.PrintQuality));
								it.setClass(PrintSettingMoreActivity.this, PropertySelectActivity.class);
								PrintSettingMoreActivity.this.startActivityForResult(it, 3);
								break;
				     }
				 }
			 });
	    }
		 
         
    }
    
    /**
     * Runs on first display and again after PropertySelectActivity returns. Android delivers
     * onActivityResult before onResume, so the texts show the newly chosen values.
     */
    protected void onResume() 
    {
            super.onResume();
            
            TextView tv = (TextView) settingMoreLayout.findViewById(R.id.textView11);
            // Quality 0 shows the printsetting text. A value outside 0 to 3 leaves the text
            // unchanged.
            switch (plabel.PrintQuality) {
                case 0:
                    tv.setText(R.string.printsetting);
                    break;
                case 1:
                    tv.setText(R.string.low);
                    break;
                case 2:
                    tv.setText(R.string.middle);
                    break;
                case 3:
                    tv.setText(R.string.high);
                    break;
            }

            tv = (TextView) settingMoreLayout.findViewById(R.id.textView09);
            // Speeds 1 to 5 run from slowest to fastest; 0 shows printsetting. A value outside 0
            // to 5 leaves the text unchanged.
            switch (plabel.PrintSpeed) {
                case 0:
                    tv.setText(R.string.printsetting);
                    break;
                case 1:
                    tv.setText(R.string.slowest);
                    break;
                case 2:
                    tv.setText(R.string.slower);
                    break;
                case 3:
                    tv.setText(R.string.normal);
                    break;
                case 4:
                    tv.setText(R.string.Fast);
                    break;
                case 5:
                    tv.setText(R.string.fastest);
                    break;
            }
            

            loaddestiny(plabel.PrintDensity);
            
            // For example, a PageGap of 2.5 is shown as "2.50".
            DecimalFormat   decimalFormat=new DecimalFormat("0.00");//构造方法的字符格式这里如果小数不足2位,会以0补足.
            String   p=decimalFormat.format(plabel.PageGap);//format 返回的是字符串
            printGapEditText.setText(p);
            

    }
    
    @Override
  	protected void onActivityResult(int requestCode, int resultCode, Intent data)
  	{
          // A cancelled selection leaves the label unchanged. With RESULT_OK the returned Intent
          // is assumed to be non-null.
          if(resultCode!=RESULT_OK) return;
          // If the "type" extra is missing, -1 is used and stored as it is.
          int type = data.getIntExtra("type",-1);
          
          if(requestCode==1)
          {
        	 plabel.PrintDensity=type;
          }
          else if(requestCode==2)
          {
        	  plabel.PrintSpeed=type;
          }
          else if(requestCode==3)
          {
        	  plabel.PrintQuality=type;
          }
  		 
  	}
   
    @Override
    protected void onPause()
    {
        super.onPause();
        try
        {
            // Stores the typed gap when the activity leaves the foreground. For example, "3.5"
            // stores 3.5f, while empty or non-numeric text throws NumberFormatException, which is
            // caught so the previous PageGap stays.
            plabel.PageGap=Float.parseFloat(printGapEditText.getText().toString());
        }
        catch(NumberFormatException e)
        {
        }
    }

    /**
     * Density runs from 0 to 20. Levels 1, 3, 6, 12 and 20 show named strings, 0 shows
     * printsetting, and the others show the digit itself, so 7 shows "7". A value out of range
     * leaves the text unchanged.
     */
    void loaddestiny(int des)
    {
        TextView tv = (TextView) settingMoreLayout.findViewById(R.id.textView07);
        switch (des) {
            case 0:
                tv.setText(R.string.printsetting);
                break;
            case 1:
                tv.setText(R.string.Thinest);
                break;
            case 2:
                tv.setText("2");
                break;
            case 3:
                tv.setText(R.string.Thiner);
                break;
            case 4:
                tv.setText("4");
                break;
            case 5:
                tv.setText("5");
                break;
            case 6:
                tv.setText(R.string.print_des_normal);
                break;
            case 7:
                tv.setText("7");
                break;
            case 8:
                tv.setText("8");
                break;
            case 9:
                tv.setText("9");
                break;
            case 10:
                tv.setText("10");
                break;
            case 11:
                tv.setText("11");
                break;
            case 12:
                tv.setText(R.string.deep);
                break;
            case 13:
                tv.setText("13");
                break;
            case 14:
                tv.setText("14");
                break;
            case 15:
                tv.setText("15");
                break;
            case 16:
                tv.setText("16");
                break;
            case 17:
                tv.setText("17");
                break;
            case 18:
                tv.setText("18");
                break;
            case 19:
                tv.setText("19");
                break;
            case 20:
                tv.setText(R.string.deeper);
                break;
        }
    }
}
