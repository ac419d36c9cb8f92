/*
 * Base Fragment that writes a verbose log line for each main lifecycle step and then defers to the
 * framework implementation. Each line names the runtime subclass through getSimpleName, so one
 * shared logger tells subclasses apart. The view, menu, result and configuration callbacks pass
 * straight through to super without logging.
 */
package com.brabevia.kmlib.kmcommon.view;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.brabevia.kmlib.kmcommon.common.KMLog;

public class KMFragment extends Fragment {

    public final static boolean DEBUG = false;
    /**
     * Static, so every instance and subclass shares this one logger; only the class name inside
     * each message differs.
     */
    public static final KMLog Log = KMLog.getLog("KMFragment");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The log line comes before the super call, so the entry is written even if the framework
        // step throws.
        Log.v("%s.onCreate(..)", getClass().getSimpleName());
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        // The androidx Fragment calls this Activity overload from its Context overload only when
        // the host has an activity, so this line appears only in that case.
        Log.v("%s.onAttach(..)", getClass().getSimpleName());
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base androidx implementation inflates only a layout id given to the Fragment
        // constructor and otherwise returns null, so subclasses override this to supply their
        // view.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }


    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        // Guarded with vEnabled, so the message is not formatted when verbose logging is off; the
        // other callbacks here call Log.v without this check.
        if (Log.vEnabled()) Log.v("%s.onViewStateRestored(..)", getClass().getSimpleName());
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.v("%s.onSaveInstanceState(..)", getClass().getSimpleName());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        Log.v("%s.onStart()", getClass().getSimpleName());
        super.onStart();
    }

    @Override
    public void onDetach() {
        Log.v("%s.onDetach()", getClass().getSimpleName());
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        Log.v("%s.onDestroy()", getClass().getSimpleName());
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        if (Log.vEnabled()) Log.v("%s.onDestroyView()", getClass().getSimpleName());
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        Log.v("%s.onPause()", getClass().getSimpleName());
        super.onPause();
    }

    @Override
    public void onResume() {
        Log.v("%s.onResume()", getClass().getSimpleName());
        super.onResume();
    }

    @Override
    public void onStop() {
        Log.v("%s.onStop()", getClass().getSimpleName());
        super.onStop();
    }

    /**
     * The framework checks that super was called for this callback, so subclasses that override it
     * must still call super.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }


    /**
     * Results routed to this fragment arrive here; the base implementation ignores them, so
     * subclasses match requestCode themselves.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Super returns false, so the selection goes on to other handlers unless a subclass returns
     * true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onDestroyOptionsMenu() {
        super.onDestroyOptionsMenu();
    }

    /**
     * Runs when FragmentManager shows or hides the fragment, which is separate from the start,
     * stop, pause and resume calls above.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onInflate(Activity activity, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(activity, attrs, savedInstanceState);
    }

    /**
     * The same false-by-default rule applies to options items: returning true stops further
     * dispatch.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onOptionsMenuClosed(Menu menu) {
        super.onOptionsMenuClosed(menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }


}
