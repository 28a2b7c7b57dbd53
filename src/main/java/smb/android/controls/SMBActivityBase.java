/*
 * One ProgressDialog is created when first needed and reused by showLoading and hideLoading, so
 * showing it again only changes its message. The message, confirm and input dialogs are built new
 * each time. They report back through the listener interfaces declared here.
 */
package smb.android.controls;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

/**
 * Base of the app's plain screens: a modal loading indicator, message, confirm and input dialogs.
 */
public class SMBActivityBase extends Activity {

    private ProgressDialog loadingDialog;

    public interface InputListener {
        void onInput(String text);
    }

    public interface ConfirmListener {
        void onResult(boolean confirmed);
    }

    public SMBActivityBase getActivityBase() {
        return this;
    }

    /**
     * The root view of the content set with setContentView.
     */
    public View getContentRoot() {
        // Takes the first child of the content frame. Before setContentView there is no child, so
        // this returns null.
        return ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
    }

    public void showLoading(String message) {
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(this);
            // Not cancelable, so only hideLoading closes it.
            loadingDialog.setCancelable(false);
        }
        loadingDialog.setMessage(message);
        // The message is always updated, but the dialog is not shown while the activity is
        // finishing, since its window could no longer be attached.
        if (!isFinishing()) {
            loadingDialog.show();
        }
    }

    public void hideLoading() {
        // Does nothing when the dialog was never created or is already hidden.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    public void showMessage(String title, String message) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    public void showConfirm(String title, String message, final ConfirmListener listener) {
        // Not cancelable, so the user must press a button. listener receives true or false and
        // must not be null.
        new AlertDialog.Builder(this).setTitle(title).setMessage(message).setCancelable(false)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> listener.onResult(true))
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> listener.onResult(false))
                .show();
    }

    public void showInput(String title, String message, String defaultText, final InputListener listener) {
        // Single-line, so Enter adds no line breaks. Cancel calls nothing.
        final EditText input = new EditText(this);
        input.setSingleLine();
        input.setText(defaultText);
        new AlertDialog.Builder(this).setTitle(title).setMessage(message).setView(input)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> listener.onInput(input.getText().toString()))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
