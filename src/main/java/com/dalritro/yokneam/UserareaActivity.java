package com.dalritro.yokneam;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Opened by UrlRouter; this part of the app gives it no content yet.
 */
public class UserareaActivity extends AppCompatActivity {
}
