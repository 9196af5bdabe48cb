package com.bravivio.stub.backend.app;

import com.alibaba.fastjson.JSONObject;
import com.bravivio.stub.backend.ApiRequest;
import com.bravivio.stub.backend.Envelope;
import com.bravivio.stub.backend.Store;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Jobs and videos: system/banner, job/want/around, job/invite/listWant, video/want/list,
 * video/want/checkPraise, video/want/praise, video/want/delPraise, job/want/part/checkWork.
 */
public class ContentHandlers {

    private final Store store;

    private final AppTables tables;

    public ContentHandlers(Store store, AppTables tables) {
        this.store = store;
        this.tables = tables;
    }

    /**
     * position → the banners there
     */
    public JSONObject banner(ApiRequest request) {
        int position = AppTables.intParam(request, "position", -1);
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject banner : tables.banners) {
            if (banner.getIntValue("position") == position) rows.add(banner);
        }
        return Envelope.ok(rows);
    }

    /**
     * page, longitude, latitude (0, 0 without a fix): the jobs of the city (final param city),
     * nearest first, each with its distance in metres (0 without a fix)
     */
    public JSONObject around(ApiRequest request) {
        double longitude = AppTables.doubleParam(request, "longitude");
        double latitude = AppTables.doubleParam(request, "latitude");
        String city = request.param("city");
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject job : tables.jobs) {
            if (StringUtils.isNotEmpty(city) && !city.equals(job.getString("jobCity"))) continue;
            JSONObject row = tables.jobJson(store, job);
            boolean located = longitude != 0 || latitude != 0;
            row.put("distance", located ? distance(latitude, longitude, job.getDoubleValue("jobAddressLat"), job.getDoubleValue("jobAddressLng")) : 0);
            rows.add(row);
        }
        rows.sort(Comparator.comparingInt(row -> row.getIntValue("distance")));
        return Envelope.ok(AppTables.page(rows, AppTables.intParam(request, "page", 1)));
    }

    /**
     * Great-circle distance in metres
     */
    private static int distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return (int) Math.round(6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)));
    }

    /**
     * page, key (a job name; empty for all): for a recruiter, the job seekers' wanted jobs of the
     * city (final param city), newest first, each with its job seeker
     */
    public JSONObject listWant(ApiRequest request) {
        if (AppTables.recruiter(store, request) == null) return Envelope.fail("请先登录！");
        String key = request.param("key");
        String city = request.param("city");
        List<JSONObject> rows = new ArrayList<>();
        for (int i = tables.jobWants.size() - 1; i >= 0; i--) {
            JSONObject want = tables.jobWants.get(i);
            if (StringUtils.isNotEmpty(key) && !key.equals(want.getString("jobName"))) continue;
            if (StringUtils.isNotEmpty(city) && !city.equals(want.getString("city"))) continue;
            JSONObject user = AppTables.byId(store, "userId", want.getIntValue("userId"));
            if (user == null) continue;
            JSONObject row = new JSONObject(new HashMap<>(want));
            row.put("user", tables.userJson(user));
            rows.add(row);
        }
        return Envelope.ok(AppTables.page(rows, AppTables.intParam(request, "page", 1)));
    }

    /**
     * page, type, startVideoId (left out: the player shows it first): the videos, pinned
     * (videoTop 1) first, then newest first, each with its praise count, job and recruiter
     */
    public JSONObject videos(ApiRequest request) {
        int startVideoId = AppTables.intParam(request, "startVideoId", -1);
        List<JSONObject> rows = new ArrayList<>();
        for (int i = tables.videos.size() - 1; i >= 0; i--) {
            JSONObject video = tables.videos.get(i);
            if (video.getIntValue("videoId") == startVideoId) continue;
            JSONObject row = new JSONObject(new HashMap<>(video));
            row.put("praiseCount", praisers(video.getIntValue("videoId")).size());
            JSONObject job = tables.job(video.getIntValue("targetId"));
            if (job != null) row.put("job", tables.jobJson(store, job));
            JSONObject recruiter = AppTables.byId(store, "recruiterId", video.getIntValue("recruiterId"));
            if (recruiter != null) row.put("recruiter", tables.recruiterJson(recruiter));
            rows.add(row);
        }
        rows.sort(Comparator.comparingInt(row -> -row.getIntValue("videoTop")));
        return Envelope.ok(AppTables.page(rows, AppTables.intParam(request, "page", 1)));
    }

    /**
     * videoId → 1 when the caller praised it, else 0
     */
    public JSONObject checkPraise(ApiRequest request) {
        String caller = caller(request);
        if (caller == null) return Envelope.fail("请先登录！");
        return Envelope.ok(praisers(AppTables.intParam(request, "videoId", -1)).contains(caller) ? 1 : 0);
    }

    /**
     * videoId: the caller praises it once → the new count
     */
    public JSONObject praise(ApiRequest request) {
        String caller = caller(request);
        if (caller == null) return Envelope.fail("请先登录！");
        int videoId = AppTables.intParam(request, "videoId", -1);
        if (tables.video(videoId) == null) return Envelope.fail("视频不存在！");
        Set<String> praisers = praisers(videoId);
        if (!praisers.add(caller)) return Envelope.fail("您已经点过赞了！");
        tables.praises.put(videoId, praisers);
        return Envelope.ok("点赞成功！", praisers.size());
    }

    /**
     * videoId: takes back the caller's praise → the new count
     */
    public JSONObject delPraise(ApiRequest request) {
        String caller = caller(request);
        if (caller == null) return Envelope.fail("请先登录！");
        Set<String> praisers = praisers(AppTables.intParam(request, "videoId", -1));
        if (!praisers.remove(caller)) return Envelope.fail("您还没有点赞！");
        return Envelope.ok("已取消点赞！", praisers.size());
    }

    /**
     * The signed-in job seeker's clock-in reminder (title, message, url); fails when there is none
     */
    public JSONObject checkWork(ApiRequest request) {
        JSONObject user = AppTables.user(store, request);
        JSONObject work = user == null ? null : tables.works.get(user.getString("userCode"));
        if (work == null) return Envelope.fail("暂无打卡提醒");
        return Envelope.ok(work);
    }

    private Set<String> praisers(int videoId) {
        Set<String> praisers = tables.praises.get(videoId);
        return praisers != null ? praisers : new HashSet<String>();
    }

    /**
     * The code of the signed-in account of either role, or null
     */
    private String caller(ApiRequest request) {
        JSONObject user = AppTables.user(store, request);
        if (user != null) return user.getString("userCode");
        JSONObject recruiter = AppTables.recruiter(store, request);
        return recruiter != null ? recruiter.getString("recruiterCode") : null;
    }
}
