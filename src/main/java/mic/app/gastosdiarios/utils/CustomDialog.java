/*
 * Wraps a plain Dialog built from a layout and styles its views through a Theme bound to the
 * dialog's decor view, which is created only once the dialog is shown. buildDialog must run before
 * setTextDialog or setButtonDialog, since both use the Theme it stores.
 */
package mic.app.gastosdiarios.utils;

import android.app.Activity;
import android.app.Dialog;
import android.widget.Button;
import android.widget.TextView;

import mic.app.gastosdiarios.R;

public class CustomDialog {

    private final Activity activity;
    private Dialog dialog;
    private Theme theme;

    public CustomDialog(Activity activity) {
        this.activity = activity;
    }

    public Dialog buildDialog(int layout, boolean cancelable) {
        dialog = new Dialog(activity);
        dialog.setContentView(layout);
        dialog.setCancelable(cancelable);
        dialog.show();
        theme = new Theme(activity, dialog.getWindow().getDecorView());
        return dialog;
    }

    public TextView setTextDialog(int id) {
        return theme.setTextView(id);
    }

    public Button setButtonDialog(int id) {
        // The id must name a Button in the current layout, or the cast throws.
        return (Button) theme.setTextView(id);
    }

    public void showDialog(int title, String message, int layout) {
        buildDialog(layout, true);
        setTextDialog(R.id.textLine1).setText(title);
        setTextDialog(R.id.textLine2).setText(message);
        setButtonDialog(R.id.buttonOk).setOnClickListener(v -> dialog.dismiss());
    }
}
