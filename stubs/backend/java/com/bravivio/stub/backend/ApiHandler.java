package com.bravivio.stub.backend;

import com.alibaba.fastjson.JSONObject;

/**
 * Answers one URL of the backend with an {@link Envelope}.
 */
public interface ApiHandler {

    JSONObject handle(ApiRequest request);
}
