/*
 * Shows the title each loaded page reports in the title TextView inside the activity's headerView,
 * and keeps the previous text when the page gives none.
 */
package app.links;

import android.text.TextUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import com.dalritro.yokneam.R;
import com.dalritro.yokneam.WebbrowserActivity;

/**
 * Implements a WebChromeClient to extract the title from the loaded page and
 * show it in the activity's title view.
 */
public final class TitleChromeClient extends WebChromeClient {
    public final WebbrowserActivity activity;

    public TitleChromeClient(WebbrowserActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        super.onReceivedTitle(view, title);
        // TextUtils.isEmpty is true for both null and "", so an untitled page never blanks the
        // header; headerView must contain a view with id R.id.title, or setText is called on null.
        if (!TextUtils.isEmpty(title)) {
            ((TextView) activity.headerView.findViewById(R.id.title)).setText(title);
        }
    }
}
