/*
 * Loads a URL from the launching intent into a WebView with JavaScript enabled and cookies
 * cleared, and keeps link navigation inside the view. The toolbar title comes from the
 * "toolbarTitle" extra, otherwise from a fixed string when the isInstagram flag is set, otherwise
 * from the URL itself. A WebViewClient swaps between the WebView and a loading panel as pages
 * start, finish or report errors.
 */
package com.braravia.komaci.activity;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.braravia.komaci.R;
import com.braravia.komaci.listener.SingleClickListener;
import com.braravia.komaci.util.SingletonUtil;
import com.braravia.komaci.util.StringUtil;
import com.braravia.komaci.util.ToolbarUtil;

public class WebViewActivity extends BaseActivity
{
    private LinearLayout toolbar;
    private WebView webView;
    private boolean isInstagram;
    private String url;
    private String toolbarTitle;
    private LinearLayout urlLoadingStatePanel;
    private ProgressDialog spinner;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        // Defaults to false so a missing "isInstagram" extra gives the URL-based title.
        isInstagram = false;
        Bundle extras = this.getIntent().getExtras();
        if (extras != null)
        {
            if (extras.containsKey("isInstagram"))
            {
                isInstagram = extras.getBoolean("isInstagram");
            }

            if (extras.containsKey("url"))
            {
                url = extras.getString("url");
                Log.d("###", "url -> " + url);
            }

            if (extras.containsKey("toolbarTitle"))
            {
                toolbarTitle = extras.getString("toolbarTitle");
            }
        }

        initializeComponents();
        setupToolbar();
        loadWebUrlIntoWebView();
    }

    private void initializeComponents()
    {
        toolbar = findViewById(R.id.toolbar);
        webView = findViewById(R.id.webView);
        urlLoadingStatePanel = findViewById(R.id.panel_loading_state_url);
    }

    private void setupToolbar()
    {
        String toolbarTitle;
        if (!StringUtil.isNullOrEmpty(this.toolbarTitle))
        {
            toolbarTitle = this.toolbarTitle;
        }
        else
        {
            // Example: with no title extra and isInstagram false, the raw URL string becomes the
            // title.
            toolbarTitle = isInstagram ? SingletonUtil.getInstance().getStringValue("instagram") : url;
        }
        ToolbarUtil.setupToolbar(toolbar, toolbarTitle, R.mipmap.icon_backbutton, new SingleClickListener()
        {
            @Override
            protected void onSingleClick(View v)
            {
                WebViewActivity.this.onBackPressed();
            }
        });
    }

    private void loadWebUrlIntoWebView()
    {
        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        // All stored cookies are removed before the load, so pages open without earlier cookies
        // from this app's WebView.
        cookieManager.removeAllCookie();
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(url);
        webView.requestFocus(View.FOCUS_DOWN);
        webView.setWebViewClient(new WebViewController());
    }

    private class WebViewController extends WebViewClient
    {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // Loading in the same view and returning true keeps link taps inside this WebView
            // instead of passing them to another app.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            // The panel replaces the WebView for every page that starts, so each step of a
            // redirect chain shows it again.
            webView.setVisibility(View.GONE);
            urlLoadingStatePanel.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            webView.setVisibility(View.VISIBLE);
            urlLoadingStatePanel.setVisibility(View.GONE);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
        {
            super.onReceivedError(view, request, error);
            // An error shows the WebView again, so a failed load is not left hidden behind the
            // loading panel.
            webView.setVisibility(View.VISIBLE);
            urlLoadingStatePanel.setVisibility(View.GONE);
        }
    }
}
