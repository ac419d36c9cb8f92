/*
 * Checks whether a string parses strictly as a date under a given SimpleDateFormat pattern; null
 * input is not a date.
 */
package com.brabevia.kmlib.kmwidget.wheelview;

import java.text.SimpleDateFormat;

public class JudgeDate
{
    public static boolean isDate(String date, String datePattern)
    {
      boolean convertSuccess = true;
      if(!isNull(date)){
    	  SimpleDateFormat formatter = new SimpleDateFormat(datePattern);
    	  // Strict parsing rejects out-of-range fields, such as month 13, instead of rolling them
    	  // over.
    	  formatter.setLenient(false);  
    	  try
          {
            formatter.format(formatter.parse(date));
          }
          catch (Exception e)
          {
            convertSuccess = false;
          }
      }else{
    	  convertSuccess = false;
      }

      return convertSuccess;
    }
    
    public static boolean isNull(String str) {
        if (str == null)
            return true;
        else
            return false;
    }	
}
