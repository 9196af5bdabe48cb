package com.bravivio.stub.backend.app;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bravivio.stub.backend.ApiHandler;
import com.bravivio.stub.backend.BackendServer;
import com.bravivio.stub.backend.Store;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Registers every URL of the app's ServerRequest, and loads the seed (stubs/backend/seed.json,
 * relative to the working directory; skipped when absent): the accounts, jobs, videos, banners,
 * wanted jobs, clock-in reminders and notice counts that only the web pages could create.
 */
public class AppApi {

    /** Seed fields that hold a file (seed/…) or a path under the base URL */
    private static final List<String> MEDIA_FIELDS = Arrays.asList("bannerImage", "videoFile", "videoThumb", "userHeadImg", "recruiterHeadImg", "flashImg");

    public static void register(BackendServer server) {
        final Store store = server.getStore();
        final AppTables tables = store.module(AppTables.class);
        AccountHandlers accounts = new AccountHandlers(store, tables);
        ContentHandlers contents = new ContentHandlers(store, tables);
        NoticeHandlers notices = new NoticeHandlers(store, tables);

        register(server, tables, "user/send", accounts::send);
        register(server, tables, "user/login", accounts::userLogin);
        register(server, tables, "recruiter/login", accounts::recruiterLogin);
        register(server, tables, "user/info", accounts::userInfo);
        register(server, tables, "recruiter/info", accounts::recruiterInfo);
        register(server, tables, "user/update", accounts::userUpdate);
        register(server, tables, "user/wxBind", accounts::wxBind);
        register(server, tables, "user/wxLogin", accounts::wxLogin);

        register(server, tables, "system/banner", contents::banner);
        register(server, tables, "job/want/around", contents::around);
        register(server, tables, "job/invite/listWant", contents::listWant);
        register(server, tables, "video/want/list", contents::videos);
        register(server, tables, "video/want/checkPraise", contents::checkPraise);
        register(server, tables, "video/want/praise", contents::praise);
        register(server, tables, "video/want/delPraise", contents::delPraise);
        register(server, tables, "job/want/part/checkWork", contents::checkWork);

        register(server, tables, "user/notice/unread", notices::userUnread);
        register(server, tables, "recruiter/notice/unread", notices::recruiterUnread);
        register(server, tables, "system/sendChat", notices::sendChat);

        File seed = new File("stubs/backend/seed.json");
        if (seed.isFile()) {
            synchronized (tables) {
                loadSeed(server, tables, seed);
            }
        }
    }

    /**
     * Each handler runs while holding the tables' lock.
     */
    private static void register(BackendServer server, final AppTables tables, String path, final ApiHandler handler) {
        server.register(path, request -> {
            synchronized (tables) {
                return handler.handle(request);
            }
        });
    }

    private static void loadSeed(BackendServer server, AppTables tables, File file) {
        Store store = server.getStore();
        JSONObject seed;
        try {
            seed = JSON.parseObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (JSONObject row : rows(seed, "accounts")) {
            media(server, file, row);
            JSONObject account = row.containsKey("userPhone") ? AppTables.newUser(store, row.getString("userPhone"))
                    : AppTables.newRecruiter(store, row.getString("recruiterPhone"));
            account.putAll(row);
        }
        JSONArray jobs = new JSONArray();
        for (JSONObject row : rows(seed, "jobs")) {
            JSONObject recruiter = AppTables.byPhone(store, "recruiterPhone", (String) row.remove("recruiterPhone"));
            row.put("jobId", (int) store.nextId());
            row.put("recruiterId", recruiter.getIntValue("recruiterId"));
            tables.jobs.add(row);
            jobs.add(row);
        }
        for (JSONObject row : rows(seed, "videos")) {
            media(server, file, row);
            JSONObject recruiter = AppTables.byPhone(store, "recruiterPhone", (String) row.remove("recruiterPhone"));
            JSONObject job = jobs.getJSONObject((Integer) row.remove("job"));
            row.put("videoId", (int) store.nextId());
            row.put("recruiterId", recruiter.getIntValue("recruiterId"));
            row.put("targetId", job.getIntValue("jobId"));
            row.put("targetType", job.getIntValue("targetType"));
            row.put("targetTypeStr", job.getString("targetTypeStr"));
            tables.videos.add(row);
        }
        for (JSONObject row : rows(seed, "banners")) {
            media(server, file, row);
            row.put("bannerId", (int) store.nextId());
            tables.banners.add(row);
        }
        for (JSONObject row : rows(seed, "jobWants")) {
            JSONObject user = AppTables.byPhone(store, "userPhone", (String) row.remove("userPhone"));
            row.put("userId", user.getIntValue("userId"));
            tables.jobWants.add(row);
        }
        for (JSONObject row : rows(seed, "works")) {
            JSONObject user = AppTables.byPhone(store, "userPhone", (String) row.remove("userPhone"));
            tables.works.put(user.getString("userCode"), row);
        }
        for (JSONObject row : rows(seed, "unreadNotices")) {
            JSONObject account = row.containsKey("userPhone") ? AppTables.byPhone(store, "userPhone", row.getString("userPhone"))
                    : AppTables.byPhone(store, "recruiterPhone", row.getString("recruiterPhone"));
            String code = account.containsKey("userCode") ? account.getString("userCode") : account.getString("recruiterCode");
            tables.unreadNotices.put(code, row.getIntValue("count"));
        }
    }

    private static List<JSONObject> rows(JSONObject seed, String name) {
        JSONArray rows = seed.getJSONArray(name);
        return rows == null ? new ArrayList<JSONObject>() : rows.toJavaList(JSONObject.class);
    }

    /**
     * seed/… → the file is stored and served; a path → under the base URL
     */
    private static void media(BackendServer server, File seed, JSONObject row) {
        for (String field : MEDIA_FIELDS) {
            String value = row.getString(field);
            if (value == null || value.isEmpty() || value.startsWith("http")) continue;
            if (value.startsWith("seed/")) {
                File media = new File(seed.getParentFile(), value);
                try {
                    value = server.getStore().putFile(media.getName(), URLConnection.guessContentTypeFromName(media.getName()), Files.readAllBytes(media.toPath()));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
            row.put(field, server.getBaseUrl() + value);
        }
    }
}
