/*
 * Routes the two-item report dialog. Item 0 opens the moked appeal through
 * UrlRouter.openMokedActivity, and every other value of which starts ToshavCenterActivity from the
 * held activity.
 */
package app.links;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.dalritro.yokneam.ToshavCenterActivity;

/**
 * Choices of the report dialog with options=2: the moked appeal, or the resident's center.
 */
public final class ReportOptionListener implements DialogInterface.OnClickListener {
    public final Activity activity;

    public ReportOptionListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which is the clicked item's index in the dialog's list order, so the item array must
        // list the moked appeal first.
        if (which == 0) {
            UrlRouter.openMokedActivity(activity);
        } else {
            activity.startActivity(new Intent(activity, ToshavCenterActivity.class));
        }
    }
}
