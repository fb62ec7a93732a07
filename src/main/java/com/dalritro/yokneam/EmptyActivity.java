package com.dalritro.yokneam;

/**
 * The page of an empty_browser=1 link, shown as BrowserActivity shows it.
 */
public class EmptyActivity extends BrowserActivity {
}
