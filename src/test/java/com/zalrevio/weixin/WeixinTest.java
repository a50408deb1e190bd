/*
 * Robolectric tests for WeixinPlugin using the WeChat OpenSDK classes without the WeChat app
 * installed. setUp wraps the plugin's IWXAPI in a proxy that records each sendReq request before
 * forwarding every call to the real object. answer() delivers a reply as WeChat would, as a bundle
 * sent through MMessageActV2 to WXEntryActivity or WXPayEntryActivity. Pages from login, pay and
 * share stay empty until that reply arrives. The pay test also runs a local HttpServer for the
 * order URL.
 */
package com.zalrevio.weixin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.zalrevio.AppHost;
import com.zalrevio.core.wxapi.WXEntryActivity;
import com.zalrevio.core.wxapi.WXPayEntryActivity;
import com.zalrevio.plugin.WeixinPlugin;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WeixinTest {
    private WeixinPlugin plugin;
    /** Requests the plugin hands to the WeChat SDK (the WeChat app itself is absent). */
    private final List<BaseReq> sent = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // A fresh DaemonActivity and plugin are set up for each test, so the sent list starts
        // empty every time.
        plugin = AppHost.plugin(AppHost.start().get(), "WeixinPlugin");
        // The private field is reached by its name "wxapi", so renaming that field breaks setUp.
        Field field = WeixinPlugin.class.getDeclaredField("wxapi");
        field.setAccessible(true);
        final IWXAPI sdk = (IWXAPI) field.get(plugin);
        // Every method goes to the real SDK object through m.invoke, so return values stay the
        // SDK's own. sendReq is only recorded first.
        field.set(plugin, Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class[]{IWXAPI.class}, (p, m, a) -> {
            if (m.getName().equals("sendReq")) {
                sent.add((BaseReq) a[0]);
            }
            return m.invoke(sdk, a);
        }));
    }

    /** WeChat's answer as WeChat sends it: resp.toBundle into an intent for the app's entry activity. */
    private static void answer(Class<? extends Activity> entry, BaseResp resp) {
        Application app = RuntimeEnvironment.getApplication();
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = entry.getName();
        args.content = "weixin://sendresp?appid=" + WeixinPlugin.appId();
        args.bundle = bundle;
        args.launchMode = 1;
        // Clearing earlier starts makes getNextStartedActivity return the activity that
        // MMessageActV2.send starts.
        shadowOf(app).clearNextStartedActivities();
        assertTrue(MMessageActV2.send(app, args));
        // The entry activity is built from that intent and set up, and idle lets its reply reach
        // the plugin's page.
        Robolectric.buildActivity(entry, shadowOf(app).getNextStartedActivity()).setup();
        AppHost.idle();
    }

    @Test
    public void loginAnswerReachesPage() throws Exception {
        // isInstalled answers "0" because the WeChat app is absent.
        assertEquals("0", AppHost.call(plugin, "isInstalled").message());
        AppHost.Page page = AppHost.call(plugin, "login", new JSONObject().put("scope", "snsapi_userinfo").put("state", "s1"));
        assertEquals("snsapi_userinfo", ((SendAuth.Req) sent.get(0)).scope);
        // The page gets nothing until the reply comes back through WXEntryActivity.
        assertEquals(0, page.count());

        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "AUTH";
        resp.state = "s1";
        answer(WXEntryActivity.class, resp);
        // The reply's code and state reach the page as JSON.
        JSONObject json = new JSONObject(page.message());
        assertEquals("AUTH", json.getString("code"));
        assertEquals("s1", json.getString("state"));
    }

    @Test
    public void payPostsOrderThenBuildsRequest() throws Exception {
        // A one-element array lets the server's lambda read a reply that the test swaps between
        // the two pay calls.
        final String[] reply = {"{errcode:0,errmsg:'ok',data:{success:true,mch_id:'m1',prepay_id:'wx1',nonce_str:'n',timestamp:'9',app_sign:'s'}}"};
        final StringBuilder posted = new StringBuilder();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/order", ex -> {
            posted.append(okio.Okio.buffer(okio.Okio.source(ex.getRequestBody())).readUtf8());
            byte[] body = reply[0].getBytes("UTF-8");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/order";
        try {
            AppHost.Page page = AppHost.call(plugin, "pay", url, new JSONObject().put("goods", "g1"));
            // pay posts the order and builds the PayReq off the test thread, so the test waits for
            // the request to be recorded.
            AppHost.await(5000, () -> !sent.isEmpty());
            PayReq req = (PayReq) sent.get(0);
            assertEquals(WeixinPlugin.appId(), req.appId);
            assertEquals("wx1", req.prepayId);
            // packageValue is the fixed "Sign=WXPay", while prepayId comes from the order reply's
            // data.
            assertEquals("Sign=WXPay", req.packageValue);
            assertEquals("g1", new JSONObject(posted.toString()).getString("goods"));
            PayResp resp = new PayResp();
            resp.prepayId = "wx1";
            answer(WXPayEntryActivity.class, resp);
            // A successful pay reply hands the prepayId to the page.
            assertEquals("wx1", page.message());

            // A non-zero errcode makes pay fail with code -1 and errmsg as msg.
            reply[0] = "{errcode:40001,errmsg:'签名错误'}";
            final AppHost.Page failed = AppHost.call(plugin, "pay", url, new JSONObject());
            AppHost.await(5000, () -> failed.count() > 0);
            assertEquals(-1, new JSONObject(failed.message()).getInt("code"));
            assertEquals("签名错误", new JSONObject(failed.message()).getString("msg"));
        } finally {
            server.stop(0);
        }

        // payWithOrder takes prepay_id directly and makes no HTTP call, so it works after the
        // server has stopped.
        AppHost.call(plugin, "payWithOrder", new JSONObject().put("prepay_id", "wx2"));
        assertEquals("wx2", ((PayReq) sent.get(1)).prepayId);
    }

    @Test
    public void shareAnswerAndBadArgs() throws Exception {
        AppHost.Page page = AppHost.call(plugin, "shareText", new JSONObject().put("text", "hi"), 1);
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        resp.errStr = "cancel";
        answer(WXEntryActivity.class, resp);
        // A user cancel reaches the page as code -2.
        assertEquals(-2, new JSONObject(page.message()).getInt("code"));

        // no page url: the thumbnail falls back to the icon and checkArgs fails
        final AppHost.Page bad = AppHost.call(plugin, "shareWebPage", new JSONObject().put("title", "t")
                .put("description", "d").put("thumbData", "").put("webpageUrl", ""));
        // The failure arrives asynchronously, after the thumbnail fallback, so the test waits up
        // to 10 s.
        AppHost.await(10000, () -> bad.count() > 0);
        assertEquals("请检查参数", bad.message());
    }
}
