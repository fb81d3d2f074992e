/*
 * Builds a progress dialog whose message is chosen by one of two factories and carried in the
 * fragment's arguments, so onCreateDialog reads it back from there rather than from a field.
 */
package mic.app.gastosdiarios.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import mic.app.gastosdiarios.R;

public class DialogLoading extends DialogFragment {

    public static DialogLoading initGoogle(Context context) {
        return init(context.getString(R.string.loading_google));
    }

    public static DialogLoading initServer(Context context, String email) {
        return init(context.getString(R.string.loading_server, email));
    }

    /**
     * Keeping the text in the arguments Bundle lets it survive when the system recreates the
     * fragment through the no-argument constructor.
     */
    private static DialogLoading init(String message) {
        Bundle bundle = new Bundle();
        bundle.putString("message", message);
        DialogLoading dialog = new DialogLoading();
        dialog.setArguments(bundle);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setMessage(requireArguments().getString("message"))
                .setView(new ProgressBar(requireContext()))
                .create();
    }
}
