package com.bravivio.stub.backend.handler;

import com.alibaba.fastjson.JSONObject;
import com.bravivio.stub.backend.ApiHandler;
import com.bravivio.stub.backend.ApiRequest;
import com.bravivio.stub.backend.Envelope;
import com.bravivio.stub.backend.Store;

/**
 * "appshare/version?pkg=": the latest release of the package (BaseRequest.checkVersionUrl);
 * fails with a message when none is known.
 */
public class VersionHandler implements ApiHandler {

    private final Store store;

    public VersionHandler(Store store) {
        this.store = store;
    }

    @Override
    public JSONObject handle(ApiRequest request) {
        String pkg = request.param("pkg");
        JSONObject version = pkg == null ? null : store.appVersions.get(pkg);
        if (version == null) {
            return Envelope.fail("当前已是最新版本！");
        }
        return Envelope.ok("发现新版本", version);
    }
}
