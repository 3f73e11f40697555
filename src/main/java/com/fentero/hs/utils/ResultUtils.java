package com.fentero.hs.utils;

import com.alibaba.fastjson.JSONObject;

/**
 * The result handed to the JS callbacks: {"code": code, "msg": msg}, without msg when there is none.
 */
public class ResultUtils {
    public static JSONObject toJson(int code) {
        JSONObject result = new JSONObject();
        result.put("code", code);
        return result;
    }

    public static JSONObject toJson(int code, Object msg) {
        JSONObject result = toJson(code);
        result.put("msg", msg);
        return result;
    }
}
