// Stand-in for the Toasty library (es.dmoral.toasty), which no registry serves; only the members the app calls.
package es.dmoral.toasty;

import android.content.Context;
import android.widget.Toast;

/**
 * Plain toasts; the caller shows the returned Toast.
 */
public class Toasty {

    /**
     * A toast with the given text and duration (Toast.LENGTH_SHORT / LENGTH_LONG), not yet shown.
     */
    public static Toast normal(Context context, CharSequence message, int duration) {
        return Toast.makeText(context, message, duration);
    }
}
