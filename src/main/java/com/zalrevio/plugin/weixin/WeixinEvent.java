package com.zalrevio.plugin.weixin;

/**
 * 微信回调事件: an answer from WeChat, posted on EventBus by the wxapi entry activities for
 * WeixinPlugin. type 1 login (resp JSONObject on success), 2 mini program (String), 3 share,
 * 4 pay (String); code is WeChat's errCode (0 = success).
 */
public class WeixinEvent {
    private final int type;
    private final int code;
    private final Object resp;

    public WeixinEvent(int type, int code, Object resp) {
        this.type = type;
        this.code = code;
        this.resp = resp;
    }

    public int getType() {
        return type;
    }

    public int getCode() {
        return code;
    }

    public Object getResp() {
        return resp;
    }
}
