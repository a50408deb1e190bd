/*
 * Opens a second Cordova window. start passes the url and WebConfig as extras; onCreate trims the
 * plugin list and picks the engine before init builds the web view; initView then wires the nav
 * bar, float return button, progress bar and load-fail view, each found by name. Progress bar
 * visibility follows Cordova's page messages in onMessage, and load errors go to the load-fail
 * view when the config asks for it.
 */
package com.zalrevio.plugin.cordova_webview;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalrevio.core.utils.ResFinder;
import com.zalrevio.core.utils.SystemHelper;
import com.zalrevio.library_cordova_webview.bean.WebConfig;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.engine.SystemWebChromeClient;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewEngine;

import java.util.Iterator;
import java.util.List;

/**
 * 第二个 web 窗口: loads the url with the plugins of config.xml, dressed by WebConfig
 * (layout activity_cordova_web: nav bar, progress bar, float return button, load-fail view).
 */
public class CordovaWebActivity extends CordovaActivity {
    private static final String EXTRA_URL = "url";
    private static final String EXTRA_CONFIG = "webConfig";

    private WebConfig config;
    /**
     * Url of the last failed load, reloaded when the load-fail view is tapped.
     */
    private String failingUrl;

    public static void start(Activity activity, String url, WebConfig config) {
        Intent intent = new Intent(activity, CordovaWebActivity.class);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_CONFIG, config);
        activity.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing config gives WebConfig's defaults.
        config = getIntent().getParcelableExtra(EXTRA_CONFIG);
        if (config == null) {
            config = new WebConfig();
        }
        // Order matters: super.onCreate has read config.xml into pluginEntries, preferences and
        // launchUrl, and init builds the plugin manager and the engine from them, so the trim and
        // the engine choice must come between the two.
        usePlugins(config.getUsePlugin());
        SystemHelper.autoSetWebViewEngine(preferences);
        init();
        // initView needs the views from createViews, which init calls.
        initView();
        String url = getIntent().getStringExtra(EXTRA_URL);
        // A url without scheme is a page beside config.xml's launch page.
        if (Uri.parse(url).getScheme() == null) {
            url = launchUrl.substring(0, launchUrl.lastIndexOf('/') + 1) + url.replaceFirst("^/+", "");
        }
        loadUrl(url);
    }

    /**
     * With a list that is not empty, only the plugins it names stay: a service name, or an id
     * (the plugin's class, android-package in config.xml).
     */
    private void usePlugins(WebConfig.UsePlugin use) {
        List<String> ids = use.getPluginIds();
        List<String> services = use.getPluginServices();
        // When both lists are empty, every plugin from config.xml is kept.
        if (ids.isEmpty() && services.isEmpty()) {
            return;
        }
        Iterator<PluginEntry> it = pluginEntries.iterator();
        while (it.hasNext()) {
            PluginEntry entry = it.next();
            // An entry stays when either its service or its class is listed; for example, services
            // [Camera] keep the Camera entry whatever ids holds.
            if (!services.contains(entry.service) && !ids.contains(entry.pluginClass)) {
                it.remove();
            }
        }
    }

    /** The web view goes under the load-fail view and the float button of the layout. */
    @Override
    protected void createViews() {
        // A generated id keeps the web view's id apart from the layout's own ids.
        appView.getView().setId(ResFinder.generateViewId());
        // The layout must hold every view looked up by name below: web_content, nav_bar, nav_back,
        // nav_title, float_return, load_fail and web_progress.
        setContentView(ResFinder.layoutId(this, "activity_cordova_web"));
        FrameLayout content = view("web_content");
        content.addView(appView.getView(), 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        appView.getView().requestFocusFromTouch();
    }

    private void initView() {
        View.OnClickListener back = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back steps through page history first and closes the window only at the start of
                // the history.
                if (appView.canGoBack()) {
                    appView.backHistory();
                } else {
                    finish();
                }
            }
        };
        WebConfig.NavBar bar = config.getNavBar();
        if (bar != null) {
            View nav = view("nav_bar");
            nav.setVisibility(View.VISIBLE);
            // Each colour falls back when it is missing or cannot be parsed: white bar, grey
            // button, black title.
            nav.setBackgroundColor(color(bar.getBarColor(), Color.WHITE));
            TextView backButton = view("nav_back");
            backButton.setTextColor(color(bar.getBarButtonColor(), Color.GRAY));
            backButton.setOnClickListener(back);
            TextView title = view("nav_title");
            title.setText(bar.getBarTitle());
            title.setTextColor(color(bar.getBarTitleColor(), Color.BLACK));
            // The font size is taken in scaled pixels.
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, bar.getBarFontSize());
        }
        if (config.isShowFloatReturn()) {
            TextView floatReturn = view("float_return");
            floatReturn.setVisibility(View.VISIBLE);
            floatReturn.setTextColor(color(config.getFloatReturnColor(), Color.BLACK));
            floatReturn.setOnClickListener(back);
        }
        view("load_fail").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setVisibility(View.GONE);
                // failingUrl is set before this view is shown, so a tap reloads the page that
                // failed.
                appView.loadUrl(failingUrl);
            }
        });
        final ProgressBar progress = view("web_progress");
        if (config.isProgressHide()) {
            progress.setVisibility(View.GONE);
        } else {
            progress.setProgressTintList(ColorStateList.valueOf(color(config.getProgressColor(), Color.GREEN)));
            // Only the system WebView takes this chrome client; the subclass keeps Cordova's own
            // handling through super and adds the bar update.
            if (appView.getView() instanceof SystemWebView) {
                ((SystemWebView) appView.getView()).setWebChromeClient(new SystemWebChromeClient((SystemWebViewEngine) appView.getEngine()) {
                    @Override
                    public void onProgressChanged(WebView view, int newProgress) {
                        super.onProgressChanged(view, newProgress);
                        progress.setProgress(newProgress);
                    }
                });
            }
        }
        // Built-in zoom with the on-screen buttons hidden leaves pinch zoom only.
        if (config.isSupportZoom() && appView.getView() instanceof WebView) {
            WebSettings settings = ((WebView) appView.getView()).getSettings();
            settings.setSupportZoom(true);
            settings.setBuiltInZoomControls(true);
            settings.setDisplayZoomControls(false);
        }
    }

    @Override
    public Object onMessage(String id, Object data) {
        // The bar shows on page start and hides on page finish; with progressHide it stays gone.
        if (!config.isProgressHide() && ("onPageStarted".equals(id) || "onPageFinished".equals(id))) {
            view("web_progress").setVisibility("onPageStarted".equals(id) ? View.VISIBLE : View.GONE);
        }
        return super.onMessage(id, data);
    }

    @Override
    public void onReceivedError(int errorCode, String description, String failingUrl) {
        // Without the load-fail view, Cordova's default error handling runs.
        if (!config.isShowLoadFailView()) {
            super.onReceivedError(errorCode, description, failingUrl);
            return;
        }
        this.failingUrl = failingUrl;
        view("load_fail").setVisibility(View.VISIBLE);
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T view(String name) {
        // The cast follows the caller's variable type, so each name must match the view class used
        // for it.
        return (T) ResFinder.findViewById(this, name);
    }

    private static int color(String value, int fallback) {
        try {
            // Any runtime exception from parsing, as for "#12" or null, gives the fallback.
            return Color.parseColor(value);
        } catch (RuntimeException e) {
            return fallback;
        }
    }
}
