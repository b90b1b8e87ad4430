package fr.zalritia.rovercash;

import android.content.Context;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * A text toast carries its view, a TextView with the id android.R.id.message, as the framework
 * gives it to apps that target API 29 (the app's ToastPopup restyles that view); Robolectric's own
 * toast has none.
 */
@Implements(Toast.class)
public class TextToast extends ShadowToast {

    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        Toast toast = ShadowToast.makeText(context, text, duration);
        TextView view = new TextView(context);
        view.setId(android.R.id.message);
        view.setText(text);
        toast.setView(view);
        return toast;
    }
}
