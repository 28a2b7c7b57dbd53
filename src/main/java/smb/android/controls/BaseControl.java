/*
 * Holds a Context and one root view inflated from a layout. setContentView must be called before
 * getRootView, which returns null until then.
 */
package smb.android.controls;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

/**
 * A piece of UI built from a layout in code, not itself a View: callers place its root view in a
 * PopupWindow or a ViewFlipper.
 */
public class BaseControl {

    private final Context context;
    private View rootView;

    public BaseControl(Context context) {
        this.context = context;
    }

    public void setContentView(int layoutRes) {
        // Inflated without a parent, so the layout_ attributes of the root are not applied until
        // it is added to a container.
        rootView = LayoutInflater.from(context).inflate(layoutRes, null);
    }

    public View getRootView() {
        return rootView;
    }

    public Context getContext() {
        return context;
    }
}
