package com.bravivio.stub.backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bravivio.stub.backend.handler.UploadHandler;
import com.bravivio.stub.backend.handler.VersionHandler;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stands in for the app's backend (the main URL of ServerRequest / ERequestHelper / LRequestHelper,
 * BaseRequest.checkVersionUrl and the upload URL): a small HTTP server on 127.0.0.1 with an in-memory
 * {@link Store}. Every answer is the envelope of OKHttpUtils ({@link Envelope}). One {@link ApiHandler}
 * per URL path, relative to {@link #getBaseUrl()}; a new URL is one more {@link #register} call.
 * Stored uploads are served back under "files/".
 */
public class BackendServer {

    private final HttpServer server;

    private final ExecutorService executor;

    private final Store store = new Store();

    public BackendServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "backend");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/" + Store.FILES_PATH, this::serveFile);
        register("appshare/version", new VersionHandler(store));
        register("upload", new UploadHandler(this, store));
        com.bravivio.stub.backend.link.LinkApi.register(this);
        com.bravivio.stub.backend.chat.ChatApi.register(this);
        com.bravivio.stub.backend.app.AppApi.register(this);
    }

    public BackendServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /**
     * "http://127.0.0.1:port/": the app's main URL
     */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public Store getStore() {
        return store;
    }

    /**
     * Answers requests to exactly this path (relative to the base URL, any method).
     */
    public void register(final String path, final ApiHandler handler) {
        server.createContext("/" + path, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    if (!exchange.getRequestURI().getPath().equals("/" + path)) {
                        send(exchange, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
                        return;
                    }
                    JSONObject answer;
                    try {
                        answer = handler.handle(new ApiRequest(exchange));
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                        send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
                        return;
                    }
                    send(exchange, 200, "application/json;charset=utf-8", JSON.toJSONString(answer).getBytes(StandardCharsets.UTF_8));
                } finally {
                    exchange.close();
                }
            }
        });
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        try {
            Store.StoredFile file = store.getFile(exchange.getRequestURI().getPath().substring(1));
            if (file == null) {
                send(exchange, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 200, file.contentType, file.bytes);
            }
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        if ("HEAD".equalsIgnoreCase(exchange.getRequestMethod())) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            exchange.sendResponseHeaders(code, -1);
            return;
        }
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
