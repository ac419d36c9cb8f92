/*
 * Hooks that an activity supplies; BindingActivity calls them in order during onCreate.
 */
package app.base;

import android.content.Intent;

interface ActivityHelper {

    public int getLayoutId();

    public void initViews();

    public void initListeners();

    public void initData();

    public void handleIntent(Intent data);

}
