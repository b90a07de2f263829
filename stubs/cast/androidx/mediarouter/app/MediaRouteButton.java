/* Stand-in for androidx.mediarouter's cast button (not served here): a plain button with the word
 * Cast. See README.md. */
package androidx.mediarouter.app;

import android.content.Context;
import android.widget.Button;

public class MediaRouteButton extends Button {
    public MediaRouteButton(Context context) {
        super(context);
        setText("Cast");
    }
}
