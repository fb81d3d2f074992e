/*
 * Finds views under a given root and gives each the app's card or text colour from resources,
 * returning the view so callers can continue setting it up.
 */
package mic.app.gastosdiarios.utils;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import mic.app.gastosdiarios.R;

public class Theme {

    private final Context context;
    private final View root;

    public Theme(Context context, View root) {
        this.context = context;
        this.root = root;
    }

    public CardView setCardView(int id) {
        CardView cardView = root.findViewById(id);
        cardView.setCardBackgroundColor(ContextCompat.getColor(context, R.color.card));
        return cardView;
    }

    public TextView setTextView(int id) {
        // For an id not under root, findViewById gives null and the next line throws
        // NullPointerException.
        TextView textView = root.findViewById(id);
        textView.setTextColor(ContextCompat.getColor(context, R.color.text));
        return textView;
    }
}
