/*
 * Reloads the activity's webview when the user pulls to refresh, first setting the activity's
 * RefArticle flag to TRUE.
 */
package app.links;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dalritro.yokneam.WebbrowserActivity;

/**
 * Implements a SwipeRefreshLayout.OnRefreshListener that marks the activity
 * as refreshing and reloads its webview.
 */
public final class ReloadRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    public final WebbrowserActivity activity;

    public ReloadRefreshListener(WebbrowserActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onRefresh() {
        // Set before reload() so the flag is already TRUE when the reload begins.
        activity.RefArticle = Boolean.TRUE;
        activity.webView.reload();
    }
}
