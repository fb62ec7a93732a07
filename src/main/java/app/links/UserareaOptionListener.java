/*
 * Routes the two-item report dialog. Item 0 opens the moked appeal through
 * UrlRouter.openMokedActivity, and every other value of which starts UserareaActivity from the
 * held activity.
 */
package app.links;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.dalritro.yokneam.UserareaActivity;

/**
 * Choices of the report dialog with options=1: the moked appeal, or the personal area.
 */
public final class UserareaOptionListener implements DialogInterface.OnClickListener {
    public final Activity activity;

    public UserareaOptionListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Index 0 is the first listed item, so the dialog's item array must keep the moked appeal
        // in first place.
        if (which == 0) {
            UrlRouter.openMokedActivity(activity);
        } else {
            activity.startActivity(new Intent(activity, UserareaActivity.class));
        }
    }
}
