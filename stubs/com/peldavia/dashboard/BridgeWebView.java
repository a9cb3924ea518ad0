package com.peldavia.dashboard;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * Stand-in for JsBridge's BridgeWebView, which no registry serves: the privacy dialog only loads
 * a page into it, so a plain WebView does that work.
 */
public class BridgeWebView extends WebView {

    public BridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
