/*
 * Sets a view's visibility only when it differs and reports whether it changed; a null view
 * returns false.
 */
package app.util2;

import android.view.View;

public class ViewUtils {

    /**
     * 设置Visibility 如果和之前不一致
     * @param view
     * @param visibility
     * @return true 设置了
     */
    public static boolean setVisibilityIfChanged(View view, int visibility) {
        if(null==view){
            return false;
        }
        int beforeVisibility=view.getVisibility();
        if (beforeVisibility==visibility){
            return false;
        }
        view.setVisibility(visibility);
        return true;
    }

}
