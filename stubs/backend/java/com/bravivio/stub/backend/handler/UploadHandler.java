package com.bravivio.stub.backend.handler;

import com.alibaba.fastjson.JSONObject;
import com.bravivio.stub.backend.ApiHandler;
import com.bravivio.stub.backend.ApiRequest;
import com.bravivio.stub.backend.BackendServer;
import com.bravivio.stub.backend.Envelope;
import com.bravivio.stub.backend.Store;

/**
 * "upload": keeps the multipart field "file" and answers its URL (read as EFileEntity.url by the
 * chat, handed whole to the page by BrowserActivity).
 */
public class UploadHandler implements ApiHandler {

    private final BackendServer server;

    private final Store store;

    public UploadHandler(BackendServer server, Store store) {
        this.server = server;
        this.store = store;
    }

    @Override
    public JSONObject handle(ApiRequest request) {
        Store.StoredFile file = request.file("file");
        if (file == null) {
            return Envelope.fail("请选择要上传的文件！");
        }
        JSONObject data = new JSONObject();
        data.put("url", server.getBaseUrl() + store.putFile(file.name, file.contentType, file.bytes));
        data.put("name", file.name);
        data.put("size", file.bytes.length);
        return Envelope.ok("上传成功", data);
    }
}
