/*
 * Robolectric tests for CordovaWebViewPlugin. show starts a CordovaWebActivity configured from
 * JSON params: its nav bar title, a hidden progress bar, a load-fail view and a limited plugin
 * list. Calling hide from the plugin inside that window finishes it and passes hide's arguments to
 * the subscribeCallback page of the opening plugin. The second test checks the messages for an
 * empty URL and for hide called outside such a window.
 */
package com.zalrevio.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.zalrevio.AppHost;
import com.zalrevio.core.activity.DaemonActivity;
import com.zalrevio.core.utils.ResFinder;
import com.zalrevio.plugin.CordovaWebViewPlugin;
import com.zalrevio.plugin.cordova_webview.CordovaWebActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CordovaWebViewTest {

    @Test
    public void showOpensConfiguredWindowAndHideHandsParamsToSubscriber() throws Exception {
        DaemonActivity daemon = AppHost.start().get();
        CordovaWebViewPlugin plugin = AppHost.plugin(daemon, "CordovaWebViewPlugin");
        AppHost.Page subscriber = AppHost.call(plugin, "subscribeCallback");
        // org.json accepts these unquoted keys and single-quoted strings.
        JSONObject params = new JSONObject("{navBar:{barTitle:'详情',barFontSize:20},progressHide:true,"
                + "showLoadFailView:true,usePlugin:{pluginServices:['CordovaWebViewPlugin']}}");
        final AppHost.Page shown = AppHost.call(plugin, "show", "detail.html", params);
        AppHost.await(5000, () -> shown.count() > 0);
        assertTrue(shown.ok());

        Intent intent;
        // Skips activities started earlier, such as during startup, until the CordovaWebActivity
        // intent is found. If none is found, the loop fails with an exception.
        do {
            intent = shadowOf(daemon).getNextStartedActivity();
        } while (!CordovaWebActivity.class.getName().equals(intent.getComponent().getClassName()));
        CordovaWebActivity web = Robolectric.buildActivity(CordovaWebActivity.class, intent).setup().get();
        AppHost.idle();
        assertEquals("https://localhost/detail.html", AppHost.appView(web).getUrl());
        TextView title = (TextView) ResFinder.findViewById(web, "nav_title");
        assertEquals("详情", title.getText().toString());
        assertTrue(title.isShown());
        assertEquals(View.GONE, ResFinder.findViewById(web, "web_progress").getVisibility());
        // Only the plugins named in usePlugin are loaded in the window, so MicCore is absent
        // there.
        assertNull(AppHost.plugin(web, "MicCore"));

        // Simulates a failed page load, which must make the load_fail view visible.
        web.onMessage("onReceivedError", new JSONObject("{errorCode:-2,description:'x',url:'https://localhost/detail.html'}"));
        assertEquals(View.VISIBLE, ResFinder.findViewById(web, "load_fail").getVisibility());

        AppHost.Page hidden = AppHost.call(AppHost.plugin(web, "CordovaWebViewPlugin"), "hide", "done", 1);
        assertTrue(hidden.ok());
        assertTrue(web.isFinishing());
        // hide's arguments reach the subscriber as a JSON array string.
        assertEquals("[\"done\",1]", subscriber.message());
    }

    @Test
    public void showWithoutUrlAndHideOutsideWindowFail() throws Exception {
        CordovaWebViewPlugin plugin = AppHost.plugin(AppHost.start().get(), "CordovaWebViewPlugin");
        AppHost.Page shown = AppHost.call(plugin, "show", "");
        assertFalse(shown.ok());
        // The Chinese message is compared word for word.
        assertEquals("url不能为空", shown.message());
        AppHost.Page hidden = AppHost.call(plugin, "hide");
        assertFalse(hidden.ok());
        assertEquals("not support", hidden.message());
    }
}
