package cn.m4399.operate.support.app;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.m4399.operate.support.AlContext;

/**
 * A page of an {@link AbsActivity}. On view creation {@link #prepare()} decides whether the page can
 * be shown (if not, the host closes), then the {@link #layoutId()} layout becomes
 * {@link #rootView} and {@link #loadContent()} fills it.
 */
public class AbsFragment extends Fragment {
    protected View rootView;

    /**
     * @return the new fragment with the arguments, or null if the class can't be instantiated.
     */
    public static AbsFragment create(Class<? extends AbsFragment> clazz, Bundle args) {
        try {
            // Needs an accessible no-arg constructor.
            AbsFragment fragment = clazz.newInstance();
            fragment.setArguments(args);
            return fragment;
        } catch (Exception e) {
            // This log takes {0}-style placeholders.
            AlContext.supportLog.e("create fragment {0} failed: {1}", clazz, e);
            return null;
        }
    }

    protected int layoutId() {
        return 0;
    }

    protected boolean prepare() {
        return true;
    }

    protected void loadContent() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When the page cannot be shown, the host finishes and no view is created.
        if (!prepare()) {
            close();
            return null;
        }
        // A layoutId of 0 leaves rootView null, and the view helpers below then throw.
        rootView = layoutId() != 0 ? inflater.inflate(layoutId(), container, false) : null;
        loadContent();
        return rootView;
    }

    /**
     * @return true if the fragment consumed the back press.
     */
    public boolean onBackPressed() {
        return false;
    }

    /**
     * Called when the host activity finishes.
     */
    public void onActivityFinish() {
    }

    public void close() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    public void replace(AbsFragment fragment, boolean addToBackStack) {
        ((AbsActivity) getActivity()).replaceFragment(fragment, addToBackStack);
    }

    protected <T extends View> T findView(int id) {
        // Valid only after onCreateView has inflated a layout.
        return rootView.findViewById(id);
    }

    protected void setText(int id, int textRes) {
        ((TextView) findView(id)).setText(textRes);
    }

    protected void setOnClick(int id, View.OnClickListener listener) {
        findView(id).setOnClickListener(listener);
    }

    protected void setOrientation(int orientation) {
        // Requires the fragment to be attached.
        getActivity().setRequestedOrientation(orientation);
    }
}
