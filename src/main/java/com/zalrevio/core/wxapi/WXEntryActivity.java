/*
 * Hands each intent from WeChat to the SDK's handleIntent with this activity as handler, then
 * closes at once. Each answer in onResp becomes a WeixinEvent on the default EventBus, carrying
 * the SDK's errCode and a payload: type 1 login, 2 mini program, 3 message sending, 4 payment.
 */
package com.zalrevio.core.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.zalrevio.plugin.WeixinPlugin;
import com.zalrevio.plugin.weixin.WeixinEvent;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 微信回调入口: WeChat starts this activity with its answer (login, mini program, share); the
 * answer goes to WeixinPlugin as a WeixinEvent and the activity closes.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handle(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent in step with the newest answer when the activity is reused.
        setIntent(intent);
        handle(intent);
    }

    private void handle(Intent intent) {
        WXAPIFactory.createWXAPI(this, WeixinPlugin.appId()).handleIntent(intent, this);
        // The activity sets no view, so it closes right after handing the intent on.
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        final WeixinEvent event;
        switch (resp.getType()) {
            case ConstantsAPI.COMMAND_SENDAUTH:
                // Success sends the auth JSON; any other errCode sends errStr instead.
                event = new WeixinEvent(1, resp.errCode, resp.errCode == BaseResp.ErrCode.ERR_OK ? auth((SendAuth.Resp) resp) : resp.errStr);
                break;
            case ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM:
                // The mini program's extMsg is sent whatever the errCode.
                event = new WeixinEvent(2, resp.errCode, ((WXLaunchMiniProgram.Resp) resp).extMsg);
                break;
            case ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX:
                event = new WeixinEvent(3, resp.errCode, resp.errStr);
                break;
            case ConstantsAPI.COMMAND_PAY_BY_WX:
                event = new WeixinEvent(4, resp.errCode, resp.errCode == BaseResp.ErrCode.ERR_OK ? ((PayResp) resp).prepayId : resp.errStr);
                break;
            // Other answer types post no event.
            default:
                return;
        }
        EventBus.getDefault().post(event);
    }

    private static JSONObject auth(SendAuth.Resp resp) {
        JSONObject json = new JSONObject();
        try {
            // org.json drops a key whose value is null, so absent fields leave no key; after an
            // exception, the keys already put are kept.
            json.put("code", resp.code).put("state", resp.state).put("lang", resp.lang).put("country", resp.country);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
