package com.bravivio.stub.backend;

import com.alibaba.fastjson.JSONObject;

/**
 * The answer envelope decided in OKHttpUtils: {"success", "message", "data", "other"}.
 */
public class Envelope {

    public static JSONObject ok(Object data) {
        return ok("操作成功", data);
    }

    public static JSONObject ok(String message, Object data) {
        JSONObject answer = new JSONObject();
        answer.put("success", true);
        answer.put("message", message);
        answer.put("data", data);
        return answer;
    }

    public static JSONObject fail(String message) {
        JSONObject answer = new JSONObject();
        answer.put("success", false);
        answer.put("message", message);
        return answer;
    }
}
