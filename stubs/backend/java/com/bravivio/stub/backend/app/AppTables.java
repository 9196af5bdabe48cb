package com.bravivio.stub.backend.app;

import com.alibaba.fastjson.JSONObject;
import com.bravivio.stub.backend.ApiRequest;
import com.bravivio.stub.backend.Store;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The app's tables in the backend replacement (store.module(AppTables.class)). Job seekers and
 * recruiters are the shared Store.accounts, by code (the IM user name): a job seeker's JSON has
 * userId/userCode/userPhone…, a recruiter's recruiterId/recruiterCode/recruiterPhone…, each with
 * its password as the app sends it (MD5 hex) when one is set. Every app handler runs while holding
 * this object's lock.
 */
public class AppTables {

    /** Rows per page of every paged list */
    public static final int PAGE_SIZE = 10;

    /**
     * The last code "user/send" made for a phone, until a login by code uses it. No SMS is sent:
     * the start prints it, tests read it here.
     */
    public final Map<String, String> codes = new HashMap<>();

    /** 轮播图: bannerId, bannerImage, bannerUrl, position (0 job seeker home, 1 recruiter home) */
    public final List<JSONObject> banners = new ArrayList<>();

    /** 职位, as JobEntity reads it (without the nested recruiter; recruiterId names it) */
    public final List<JSONObject> jobs = new ArrayList<>();

    /**
     * 平台视频, as VideoEntity reads it (without the nested job and recruiter: targetId is the
     * job's id, recruiterId the recruiter's); the newest last
     */
    public final List<JSONObject> videos = new ArrayList<>();

    /** 求职需求: userId, jobName, jobSalaryMin, jobSalaryMax, city */
    public final List<JSONObject> jobWants = new ArrayList<>();

    /** Codes of the accounts that praised a video, by videoId */
    public final Map<Integer, Set<String>> praises = new HashMap<>();

    /** 兼职打卡提醒 by job seeker code: title, message, url */
    public final Map<String, JSONObject> works = new HashMap<>();

    /** Unread notices by account code */
    public final Map<String, Integer> unreadNotices = new HashMap<>();

    /** Chats the server sent for someone (system/sendChat): fromUser, toUser, content */
    public final List<JSONObject> chats = new ArrayList<>();

    /**
     * The job seeker making the request (final param userCode), or null
     */
    public static JSONObject user(Store store, ApiRequest request) {
        JSONObject account = request.param("userCode") == null ? null : store.accounts.get(request.param("userCode"));
        return account != null && account.containsKey("userId") ? account : null;
    }

    /**
     * The recruiter making the request (final param recruiterCode), or null
     */
    public static JSONObject recruiter(Store store, ApiRequest request) {
        JSONObject account = request.param("recruiterCode") == null ? null : store.accounts.get(request.param("recruiterCode"));
        return account != null && account.containsKey("recruiterId") ? account : null;
    }

    /**
     * The account of the role (key "userPhone" or "recruiterPhone") with the phone, or null
     */
    public static JSONObject byPhone(Store store, String phoneKey, String phone) {
        for (JSONObject account : store.accounts.values()) {
            if (phone != null && phone.equals(account.getString(phoneKey))) {
                return account;
            }
        }
        return null;
    }

    /**
     * The account of the role (key "userId" or "recruiterId") with the id, or null
     */
    public static JSONObject byId(Store store, String idKey, int id) {
        for (JSONObject account : store.accounts.values()) {
            if (account.containsKey(idKey) && account.getIntValue(idKey) == id) {
                return account;
            }
        }
        return null;
    }

    /**
     * A new job seeker with the phone, stored in the accounts
     */
    public static JSONObject newUser(Store store, String phone) {
        int id = (int) store.nextId();
        JSONObject user = new JSONObject();
        user.put("userId", id);
        user.put("userCode", "u" + id);
        user.put("userPhone", phone);
        user.put("userName", "用户" + phone.substring(Math.max(0, phone.length() - 4)));
        user.put("userHideName", user.getString("userName"));
        store.accounts.put(user.getString("userCode"), user);
        return user;
    }

    /**
     * A new recruiter with the phone (no company bound yet), stored in the accounts
     */
    public static JSONObject newRecruiter(Store store, String phone) {
        int id = (int) store.nextId();
        JSONObject recruiter = new JSONObject();
        recruiter.put("recruiterId", id);
        recruiter.put("recruiterCode", "r" + id);
        recruiter.put("recruiterPhone", phone);
        recruiter.put("recruiterName", "招聘者" + phone.substring(Math.max(0, phone.length() - 4)));
        store.accounts.put(recruiter.getString("recruiterCode"), recruiter);
        return recruiter;
    }

    /**
     * A job seeker as the app reads it: without the password
     */
    public JSONObject userJson(JSONObject user) {
        JSONObject json = new JSONObject(new HashMap<>(user));
        json.remove("userPassword");
        return json;
    }

    /**
     * A recruiter as the app reads it: without the password, with jobNames = the names of the
     * recruiter's jobs (one list tab each)
     */
    public JSONObject recruiterJson(JSONObject recruiter) {
        JSONObject json = new JSONObject(new HashMap<>(recruiter));
        json.remove("recruiterPassword");
        Set<String> jobNames = new LinkedHashSet<>();
        for (JSONObject job : jobs) {
            if (job.getIntValue("recruiterId") == recruiter.getIntValue("recruiterId") && job.getString("jobName") != null) {
                jobNames.add(job.getString("jobName"));
            }
        }
        json.put("jobNames", new ArrayList<>(jobNames));
        return json;
    }

    /**
     * A job with its recruiter nested
     */
    public JSONObject jobJson(Store store, JSONObject job) {
        JSONObject json = new JSONObject(new HashMap<>(job));
        JSONObject recruiter = byId(store, "recruiterId", job.getIntValue("recruiterId"));
        if (recruiter != null) {
            json.put("recruiter", recruiterJson(recruiter));
        }
        return json;
    }

    public JSONObject job(int jobId) {
        for (JSONObject job : jobs) {
            if (job.getIntValue("jobId") == jobId) return job;
        }
        return null;
    }

    public JSONObject video(int videoId) {
        for (JSONObject video : videos) {
            if (video.getIntValue("videoId") == videoId) return video;
        }
        return null;
    }

    /**
     * One page (1-based, PAGE_SIZE rows) of a list
     */
    public static <T> List<T> page(List<T> rows, int page) {
        int from = Math.max(0, (page - 1) * PAGE_SIZE);
        if (from >= rows.size()) return new ArrayList<>();
        return new ArrayList<>(rows.subList(from, Math.min(rows.size(), from + PAGE_SIZE)));
    }

    /**
     * The int param, or def when absent or not a number
     */
    public static int intParam(ApiRequest request, String name, int def) {
        try {
            return Integer.parseInt(request.param(name));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static double doubleParam(ApiRequest request, String name) {
        try {
            return Double.parseDouble(request.param(name));
        } catch (NullPointerException | NumberFormatException e) {
            return 0;
        }
    }
}
