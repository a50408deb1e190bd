package com.zalrevio.core.wxapi;

/**
 * 微信支付回调入口: WeChat sends pay answers here; they are handled as in WXEntryActivity (type 4).
 */
public class WXPayEntryActivity extends WXEntryActivity {
}
