// Stand-in for the Toasty library (es.dmoral.toasty): each call shows its message as a plain
// android.widget.Toast; icons and colours are not drawn.
package es.dmoral.toasty;

import android.content.Context;
import android.widget.Toast;

public class Toasty {

	public static Toast custom(Context context, CharSequence message, int iconRes, int textColor, int tintColor,
			int duration, boolean withIcon, boolean shouldTint) {
		return Toast.makeText(context, message, duration);
	}

	public static Toast error(Context context, CharSequence message, int duration, boolean withIcon) {
		return Toast.makeText(context, message, duration);
	}
}
