/*
 * Routes the two-item report dialog. Item 0 hands a WhatsApp send link for the moked number to
 * UrlRouter.handleLink, and any other value opens the full appeal through openMokedActivity.
 */
package app.links;

import android.app.Activity;
import android.content.DialogInterface;

import com.dalritro.yokneam.R;

/**
 * Choices of the report dialog with options=3: a quick appeal as a WhatsApp chat with the moked,
 * or the full appeal form.
 */
public final class WhatsAppOptionListener implements DialogInterface.OnClickListener {
    public final Activity activity;

    public WhatsAppOptionListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == 0) {
            // Going through handleLink gives this link the same WhatsApp handling as a link from a
            // page. The number comes from the moked_whatsapp string resource.
            UrlRouter.handleLink(activity,
                    "whatsapp://send?phone=" + activity.getString(R.string.moked_whatsapp), "");
        } else {
            UrlRouter.openMokedActivity(activity);
        }
    }
}
