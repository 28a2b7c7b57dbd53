/*
 * Does the same job as SMBActivityBase for screens based on the support library. It has its own
 * loading dialog, created when first needed, and its own ConfirmListener of the same shape. The
 * input dialog reuses SMBActivityBase.InputListener. onKeyDown always goes through handleKeyDown,
 * so subclasses override that method to catch keys.
 */
package smb.android.controls;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * Support FragmentActivity base: loading, alert, confirm and input dialogs, and key handling
 * through handleKeyDown.
 */
public class SMBFragmentActivity extends FragmentActivity {
    private ProgressDialog loadingDialog;

    public interface ConfirmListener {
        void onResult(boolean confirmed);
    }

    public Activity getActivityContext() {
        return this;
    }

    public void showLoading(String message) {
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(this);
            loadingDialog.setCancelable(false);
        }
        loadingDialog.setMessage(message);
        // Unlike the plain base class, the dialog is shown even while the activity is finishing.
        loadingDialog.show();
    }

    public void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * The arguments come message first, then title.
     */
    public void showAlert(String message, String title) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    public void showConfirm(String title, String message, final ConfirmListener listener) {
        // A null listener is allowed. The dialog still closes on either button.
        new AlertDialog.Builder(this).setTitle(title).setMessage(message).setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) listener.onResult(true);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) listener.onResult(false);
                    }
                }).show();
    }

    public void showInputDialog(String title, String message, String defaultText, final SMBActivityBase.InputListener listener) {
        final EditText input = new EditText(this);
        // This field is not set to single-line, so text over several lines can be entered.
        input.setText(defaultText);
        new AlertDialog.Builder(this).setTitle(title).setMessage(message).setView(input)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) listener.onInput(input.getText().toString());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    /** Subclasses see every key press here first; the default is the Activity's own handling. */
    protected boolean handleKeyDown(int keyCode, KeyEvent event) {
        // Calls the Activity's onKeyDown directly and skips the override below, so the call does
        // not loop back here.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // When handleKeyDown returns true, the key is consumed.
        return handleKeyDown(keyCode, event);
    }
}
