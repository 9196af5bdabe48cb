package com.bravivio.stub.backend;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * In-memory data of the backend replacement; lost when the server stops.
 */
public class Store {

    /** Uploads are served under this path of the base URL */
    public static final String FILES_PATH = "files/";

    /**
     * Latest release per package name, as the version check answers it
     * (versionName, versionCode, downloadUrl, updateInfo).
     */
    public final Map<String, JSONObject> appVersions = new ConcurrentHashMap<>();

    /**
     * Accounts of both roles by their code (the IM user name): the user's or recruiter's JSON, as the app reads it.
     */
    public final Map<String, JSONObject> accounts = new ConcurrentHashMap<>();

    private final Map<Class<?>, Object> modules = new ConcurrentHashMap<>();

    private final AtomicLong ids = new AtomicLong();

    private final Map<String, StoredFile> files = new ConcurrentHashMap<>();

    private final AtomicLong fileIds = new AtomicLong();

    /**
     * A new id for any row of the store.
     */
    public long nextId() {
        return ids.incrementAndGet();
    }

    /**
     * The tables of one module (chat, link, app…): one instance of that class per store.
     */
    @SuppressWarnings("unchecked")
    public <T> T module(Class<T> type) {
        return (T) modules.computeIfAbsent(type, key -> {
            try {
                return key.getConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /**
     * Keeps an upload; returns its path relative to the base URL ("files/id/name").
     */
    public String putFile(String name, String contentType, byte[] bytes) {
        String id = String.valueOf(fileIds.incrementAndGet());
        files.put(id, new StoredFile(name, contentType, bytes));
        return FILES_PATH + id + "/" + ApiRequest.encodePath(name);
    }

    /**
     * The upload at a path made by putFile, or null.
     */
    public StoredFile getFile(String path) {
        if (!path.startsWith(FILES_PATH)) return null;
        String rest = path.substring(FILES_PATH.length());
        int slash = rest.indexOf('/');
        return files.get(slash < 0 ? rest : rest.substring(0, slash));
    }

    public static class StoredFile {

        public final String name;

        public final String contentType;

        public final byte[] bytes;

        public StoredFile(String name, String contentType, byte[] bytes) {
            this.name = name;
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }
}
