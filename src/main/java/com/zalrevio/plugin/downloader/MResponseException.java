/*
 * Carries a server error document's code and msg from parseDocument to the caller, which can
 * rebuild it as JSON.
 */
package com.zalrevio.plugin.downloader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 服务端返回的错误文档 ({"code": n != 0, "msg": ...}); toJson() is what the page gets with ERROR.
 */
public class MResponseException extends Exception {
    private final int code;

    public MResponseException(int code, String msg) {
        super(msg);
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public JSONObject toJson() {
        JSONObject object = new JSONObject();
        try {
            object.put("code", code);
            // A null message removes the key, as org.json does with null values.
            object.put("msg", getMessage());
        } catch (JSONException ignored) {
        }
        return object;
    }
}
