/*
 * Wraps the inflated activity_main layout and looks up the three views MainActivity uses, once, in
 * the constructor, exposing them as final fields. inflate is the only way to build one. It
 * inflates without attaching to a parent, so the caller must hand getRoot() to setContentView or
 * another parent.
 */
package com.misalia.y2mate.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.misalia.y2mate.R;

/**
 * The binding of layout activity_main that the data-binding compiler would make, with only what
 * MainActivity uses.
 */
public final class ActivityMainBinding {
    private final LinearLayout rootView;
    public final ImageButton btnMore;
    public final EditText inputUrl;
    public final WebView webView;

    private ActivityMainBinding(LinearLayout rootView) {
        this.rootView = rootView;
        // findViewById returns null for an id the layout lacks, so a missing view shows up later
        // as a null field rather than failing here.
        this.btnMore = rootView.findViewById(R.id.btn_more);
        this.inputUrl = rootView.findViewById(R.id.input_url);
        this.webView = rootView.findViewById(R.id.webView);
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        // The cast throws ClassCastException if the layout's root is not a LinearLayout.
        return new ActivityMainBinding((LinearLayout) inflater.inflate(R.layout.activity_main, null, false));
    }

    public LinearLayout getRoot() {
        return this.rootView;
    }
}
