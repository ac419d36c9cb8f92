/*
 * Holds a table of named font sizes, with fontTip names, fontSizes in millimetres and
 * fontSizePaund in points at matching indices, ordered largest first. Lookups scan from the
 * largest entry and stop at the first one not above the given size, so sizes between entries round
 * down. The inc and dec helpers step one entry up or down the millimetre list.
 */
package com.brabevia.kmlib.kmprintsdk.utils;

public class Fonts {
    public static String[] fontTip={ "特大号","大特号","特号","初号","小初号","大一号","一号","小一号",
            "二号","小二号","三号","四号","小四号","五号","小五号","六号","小六号","七号","八号"};
    /**
     * Each of the three arrays has 19 entries, and the scans depend on the descending order.
     */
    public static float[] fontSizes={25.305f,22.142f,18.979f,14.761f,12.653f,11.071f,9.841f,8.787f
        ,7.381f,6.326f,5.623f,4.920f,4.218f,3.690f,3.163f,2.812f,2.416f,1.845f,1.582f};

    public  static float[] fontSizePaund={72f,63f,54f,42f,36f,31.5f,28f,25f,21f,18f,16f
            ,14f,12f,10.5f,9f,8f,6.875f,5.25f,4.5f};
    public  static  String getFontSizeNameBySize(float sizeMM)
    {
        // For 10.0 mm the first entry not above it is index 6 (9.841), giving fontTip[6]. Sizes
        // below 1.582 match nothing.
        for (int i=0;i<fontSizes.length;i++)
        {
            if (fontSizes[i]<=sizeMM)
            {
                return  fontTip[i];
            }
        }
        return  "未知";
    }
    public  static  int getFontSizeIdx(float sizeMM)
    {
        for (int i=0;i<fontSizes.length;i++)
        {
            if (fontSizes[i]<=sizeMM)
            {
                return  i;
            }
        }
        // No match returns 0, the same index as the largest size.
        return  0;
    }
    public  static  String  getFontSizeNameByPaund(float paund)
    {
        // The bound uses fontSizes.length, which equals fontSizePaund.length (19).
        for (int i=0;i<fontSizes.length;i++)
        {
            if (fontSizePaund[i]<=paund)
            {
                return  fontTip[i];
            }
        }
        return  "未知";
    }

    public  static  int getFontPoundIdx(float paund)
    {
        for (int i=0;i<fontSizes.length;i++)
        {
            if (fontSizePaund[i]<=paund)
            {
                return  i;
            }
        }
        return  0;
    }

    public static float incFontSize(float sizeMM)
    {
        // Finds the entry the size rounds down to and returns the next larger one: 10.0 matches
        // 9.841 at index 6 and returns 11.071. A size at or above 25.305 stays 25.305.
        for (int i=0;i<fontSizes.length;i++)
        {
            if (fontSizes[i]<=sizeMM)
            {
                if (i>0)
                    return  fontSizes[i - 1];
                return fontSizes[0];
            }
        }
        // Sizes below every entry step to the smallest, 1.582.
        return  fontSizes[18];
    }

    public static float decFontSize(float sizeMM)
    {
        for (int i=0;i<fontSizes.length-1;i++)
        {
            // Returns the next entry below the size: 10.0 falls between 11.071 and 9.841 and gives
            // 9.841, and exactly 9.841 gives 8.787. Sizes above 25.305 or at most 1.582 fall
            // through to 1.582.
            if (fontSizes[i]>=sizeMM && fontSizes[i + 1]<sizeMM)
            {
                return  fontSizes[i + 1];
            }
        }
        return  fontSizes[18];
    }

    private static float fontSizesWindow[]={
            8f, 9f, 10f, 11f,
            12f, 14f, 16f, 18f,
            20f, 22f, 24f, 26f,
            28f, 36f, 48f, 72f,
            42f, 36f, 26f, 24f,
            22f, 18f, 16f, 15f,
            14f, 12f, 10.5f, 9f,
            7.5f, 6.5f, 5.5f, 5f,
    };
}
