/*
 * Builds the overlay view once in the constructor and afterwards only toggles its visibility. show
 * and setLoaded(false) make it visible, and setLoaded(true) hides it with GONE so it takes no
 * layout space. A new overlay is visible from the start, since views default to VISIBLE.
 */
package app.links;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * A loading overlay: a spinner and a message over a dimmed background. Callers add view to a
 * RelativeLayout.
 */
public final class LoadingDialog {
    public final View view;

    public LoadingDialog(Activity activity, String message) {
        LinearLayout layout = new LinearLayout(activity);
        // RelativeLayout params with MATCH_PARENT in both directions make the overlay cover the
        // whole RelativeLayout it is added to.
        layout.setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setBackgroundColor(0xB0000000);
        layout.addView(new ProgressBar(activity));
        TextView text = new TextView(activity);
        text.setText(message);
        text.setTextColor(Color.WHITE);
        layout.addView(text);
        view = layout;
    }

    public void show() {
        setVisible(true);
    }

    public void setVisible(boolean visible) {
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Inverts the flag; a null Boolean throws NullPointerException on unboxing.
     */
    public void setLoaded(Boolean loaded) {
        setVisible(!loaded);
    }
}
