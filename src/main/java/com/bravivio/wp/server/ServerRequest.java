/*
 * Gathers the backend calls and page addresses the app uses. Each request puts its parameters in a
 * HashMap and hands it to the OKHttpUtils singleton, which posts it to getMainUrl() plus an API
 * path. The result comes back through the caller's SimpleHttpCallBack. Page methods only return
 * strings, built from getHtmlRoot() plus a page name and, for some pages, query parameters joined
 * by plain concatenation. Both roots come from AppConfigEntity, and the signed-in user's or
 * recruiter's id and code come from WPApplication, which yields -1 or null when nobody is signed
 * in.
 */
package com.bravivio.wp.server;

import com.bravivio.android.base.entity.AppConfigEntity;
import com.bravivio.android.base.entity.BaseEntity;
import com.bravivio.android.base.entity.SimpleHttpCallBack;
import com.bravivio.android.base.utils.OKHttpUtils;
import com.bravivio.wp.WPApplication;
import com.bravivio.wp.entity.BannerEntity;
import com.bravivio.wp.entity.JobEntity;
import com.bravivio.wp.entity.JobWantEntity;
import com.bravivio.wp.entity.RecruiterEntity;
import com.bravivio.wp.entity.UserEntity;
import com.bravivio.wp.entity.VideoEntity;
import com.bravivio.wp.utils.AppUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 服务器请求对象
 */
public class ServerRequest {

    /**
     * 获取H5 的地址
     * @return H5 根地址
     */
    public static String getHtmlRoot() {
        // Every page method appends a bare file name to this value, so it must end with a slash,
        // as the bundled asset directory passed in here does.
        return AppConfigEntity.getInstance().getH5Url("file:///android_asset/pages/");
    }

    /**
     * 获取统一的后台地址
     *
     * @return 后台地址
     */
    public static String getMainUrl() {
        // API paths below are appended with no leading slash, so this base must end with a slash,
        // as the address passed in here does.
        return AppConfigEntity.getInstance().getMainUrl("https://www.jobsite.example/wp/");
    }

    /**
     * 获取用户ID
     *
     * @return 用户标识符
     */
    public static int getUserId() {
        // Returns -1 when WPApplication holds no user entity, so -1 stands for no signed-in user
        // wherever this id is sent.
        return WPApplication.getUserEntity() != null ? WPApplication.getUserEntity().getUserId() : -1;
    }

    /**
     * 获取用户编号
     *
     * @return 用户编号
     */
    public static String getUserCode() {
        // Returns null when no user is signed in; chatSingleUrl puts this value straight into a
        // query string.
        return WPApplication.getUserEntity() != null ? WPApplication.getUserEntity().getUserCode() : null;
    }

    /**
     * 招聘者ID
     *
     * @return 招聘者ID
     */
    public static int getRecruiterId() {
        // Uses the same -1 convention as getUserId, for a missing recruiter.
        return WPApplication.getRecruiter() != null ? WPApplication.getRecruiter().getRecruiterId() : -1;
    }

    /**
     * 招聘者编号
     *
     * @return 招聘者编号
     */
    public static String getRecruiterCode() {
        // Returns null when no recruiter is signed in.
        return WPApplication.getRecruiter() != null ? WPApplication.getRecruiter().getRecruiterCode() : null;
    }

    /**
     * 选择城市地址
     *
     * @return 选择城市
     */
    public static String selectCityUrl() {
        // The from=native parameter is fixed in the address that every caller gets.
        return getHtmlRoot() + "selectArea.html?from=native";
    }

    //region 用户登录

    /**
     * 用户登录
     *
     * @param request  请求参数
     * @param callBack 回调对象
     */
    public static void login(Map<String, Object> request, final SimpleHttpCallBack<UserEntity> callBack) {
        // The caller builds the whole parameter map, and it is posted unchanged; recruiterLogin
        // follows the same pattern on its own path.
        OKHttpUtils.getInstance().post(getMainUrl() + "user/login", request, callBack);
    }

    /**
     * 招聘者登录
     *
     * @param request  请求参数
     * @param callBack 回调对象
     */
    public static void recruiterLogin(Map<String, Object> request, SimpleHttpCallBack<RecruiterEntity> callBack) {
        OKHttpUtils.getInstance().post(getMainUrl() + "recruiter/login", request, callBack);
    }

    /**
     * 发送短信
     *
     * @param userPhone 用户的手机号码
     * @param callBack  回调对象
     */
    public static void sendCode(String userPhone, SimpleHttpCallBack<Object> callBack) {
        Map<String, Object> request = new HashMap<>();
        request.put("userPhone", userPhone);
        // The phone number is the only parameter sent.
        OKHttpUtils.getInstance().post(getMainUrl() + "user/send", request, callBack);
    }

    //endregion

    //region Banner

    public static void showBanner(final int position, SimpleHttpCallBack<List<BannerEntity>> callBack) {
        Map<String, Object> request = new HashMap<>();
        request.put("position", position);
        OKHttpUtils.getInstance().post(getMainUrl() + "system/banner", request, callBack);
    }

    //endregion

    //region 微信登录与绑定

    /**
     * 微信登录
     *
     * @param authorCode 微信提供的授权码
     * @param callBack   回调对象
     */
    public static void wxLogin(String authorCode, SimpleHttpCallBack<UserEntity> callBack) {
        Map<String, Object> request = new HashMap<>();
        request.put("authorCode", authorCode);
        // The WeChat authorization code is posted under the key authorCode; wxBind sends the same
        // key to a different path.
        OKHttpUtils.getInstance().post(getMainUrl() + "user/wxLogin", request, callBack);
    }

    /**
     * 绑定微信
     *
     * @param authorCode 微信提供的授权码
     * @param callBack   回调对象
     */
    public static void wxBind(String authorCode, SimpleHttpCallBack callBack) {
        Map<String, Object> request = new HashMap<>();
        request.put("authorCode", authorCode);
        OKHttpUtils.getInstance().post(getMainUrl() + "user/wxBind", request, callBack);
    }

    //endregion

    /**
     * 显示附近的工作
     *
     * @param page     页码
     * @param callBack 回调对象
     */
    public static void showAroundJob(int page, final SimpleHttpCallBack<List<JobEntity>> callBack) {
        Map<String, Object> request = new HashMap<>();
        request.put("page", page);
        // Without a location fix, both coordinates are sent as 0 rather than left out, so the
        // server sees latitude 0 and longitude 0.
        if (AppUtils.getMapLocation() != null) {
            request.put("longitude", AppUtils.getMapLocation().getLongitude());
            request.put("latitude", AppUtils.getMapLocation().getLatitude());
        } else {
            request.put("longitude", 0);
            request.put("latitude", 0);
        }
        OKHttpUtils.getInstance().post(getMainUrl() + "job/want/around", request, callBack);
    }

    /**
     * 按条件查询更多工作
     *
     * @param page     页码
     * @param key      查询条件
     * @param callBack 回调对象
     */
    public static void showListWant(final int page, final String key, final SimpleHttpCallBack<List<JobWantEntity>> callBack) {
        Map<String, Object> request = new HashMap<>();
        request.put("page", page);
        // key is put into the map as given, and HashMap accepts null, so a null key reaches
        // OKHttpUtils as a null value.
        request.put("key", key);
        OKHttpUtils.getInstance().post(getMainUrl() + "job/invite/listWant", request, callBack);
    }


    //region 用户视频相关

    /**
     * 获取平台视频
     *
     * @param page         页码
     * @param type         视频列表类型
     * @param startVideoId 查询视频ID
     * @param callBack     回调对象
     */
    public static void showVideo(final int page, final int type, final int startVideoId, final SimpleHttpCallBack<List<VideoEntity>> callBack) {
        Map<String, Object> request = new HashMap<>();
        request.put("page", page);
        request.put("type", type);
        // MainVideoFragment calls this with type 1 and startVideoId -1, varying only the page.
        request.put("startVideoId", startVideoId);
        OKHttpUtils.getInstance().post(getMainUrl() + "video/want/list", request, callBack);
    }

    /**
     * 用户点赞检查
     *
     * @param videoId  平台视频ID
     * @param callBack 回调对象
     */
    public static void checkPraiseVideo(final int videoId, final SimpleHttpCallBack<?> callBack) {
        Map<String, Object> request = new HashMap<>();
        request.put("videoId", videoId);
        // Checking, adding and removing a like all send only videoId and differ solely in their
        // path.
        OKHttpUtils.getInstance().post(getMainUrl() + "video/want/checkPraise", request, callBack);
    }

    /**
     * 视频点赞
     *
     * @param videoId  平台视频ID
     * @param callBack 回调对象
     */
    public static void praiseVideo(final int videoId, final SimpleHttpCallBack callBack) {
        Map<String, Object> request = new HashMap<>();
        request.put("videoId", videoId);
        OKHttpUtils.getInstance().post(getMainUrl() + "video/want/praise", request, callBack);
    }

    /**
     * 视频取消点赞
     *
     * @param videoId  平台视频ID
     * @param callBack 回调对象
     */
    public static void delPraiseVideo(final int videoId, final SimpleHttpCallBack<?> callBack) {
        Map<String, Object> request = new HashMap<>();
        request.put("videoId", videoId);
        OKHttpUtils.getInstance().post(getMainUrl() + "video/want/delPraise", request, callBack);
    }

    //endregion

    //region 兼职信息查询

    /**
     * 兼职检查
     *
     * @param callBack 回调对象
     */
    public static void checkWork(final SimpleHttpCallBack<Map<String, Object>> callBack) {
        Map<String, Object> request = new HashMap<>();
        // Posts an empty map, so this method sends no parameters of its own.
        OKHttpUtils.getInstance().post(getMainUrl() + "job/want/part/checkWork", request, callBack);
    }

    //endregion

    //region 更新用户信息

    /**
     * 更新用户信息
     *
     * @param request  请求参数
     * @param callBack 回调对象
     */
    public static void updateUser(final Map<String, Object> request, final SimpleHttpCallBack<UserEntity> callBack) {
        // The caller's map is posted unchanged, so it decides which user fields are sent.
        OKHttpUtils.getInstance().post(getMainUrl() + "user/update", request, callBack);
    }

    //endregion

    //region 支付

    /**
     * 微信支付
     *
     * @return 获取微信支付地址
     */
    public static String wxPayUrl() {
        // Returns only the address; whoever uses it makes the payment request. aliPayUrl follows
        // the same pattern.
        return getMainUrl() + "pay/wx/app";
    }

    /**
     * 支付宝支付
     *
     * @return 获取支付宝支付地址
     */
    public static String aliPayUrl() {
        return getMainUrl() + "pay/ali/app";
    }

    //endregion

    //region 根据ID获取信息

    /**
     * 根据ID获取招聘者信息
     *
     * @param recruiterId 招聘者ID
     * @param callBack    回调对象
     */
    public static void showRecruiterInfo(final int recruiterId, final SimpleHttpCallBack<RecruiterEntity> callBack) {
        Map<String, Object> request = new HashMap<>();
        request.put("recruiterId", recruiterId);
        OKHttpUtils.getInstance().post(getMainUrl() + "recruiter/info", request, callBack);
    }

    /**
     * 根据ID获取用户信息
     *
     * @param userId   用户ID
     * @param callBack 回调对象
     */
    public static void showUserInfo(final int userId, final SimpleHttpCallBack<UserEntity> callBack) {
        Map<String, Object> request = new HashMap<>();
        request.put("userId", userId);
        OKHttpUtils.getInstance().post(getMainUrl() + "user/info", request, callBack);
    }

    //endregion

    //region 聊天发送

    public static void sendChat(Map<String, Object> paramsMap, SimpleHttpCallBack<BaseEntity> simpleHttpCallBack) {
        // The caller's map is posted as it is, with no parameters added here.
        OKHttpUtils.getInstance().post(getMainUrl() + "system/sendChat", paramsMap, simpleHttpCallBack);
    }

    //endregion

    //region 一些静态页面

    /**
     * 职位搜索
     *
     * @return 地址
     */
    public static String jobSearchUrl() {
        return getHtmlRoot() + "jobSearch.html";
    }

    /**
     * 所有职位
     *
     * @return 地址
     */
    public static String jobAllUrl() {
        return getHtmlRoot() + "jobFull.html";
    }

    public static String newsListUrl() {
        return getHtmlRoot() + "newsList.html";
    }

    public static String userNoticeUrl(int type) {
        // noticeType carries the caller's int unchanged; recruiterNoticeUrl builds the same query
        // for the recruiter page.
        return getHtmlRoot() + "jobMessage.html?noticeType=" + type;
    }

    public static String userSelfUrl() {
        return getHtmlRoot() + "jobPersonal.html";
    }

    /**
     * 兼职职位
     *
     * @return 地址
     */
    public static String jobPartUrl() {
        return getHtmlRoot() + "jobPart.html";
    }

    /**
     * 周末工作
     *
     * @return 周末工作
     */
    public static String jobPartWeekendUrl() {
        return getHtmlRoot() + "jobPartWeekend.html";
    }

    public static String jobPartDayUrl() {
        return getHtmlRoot() + "jobPartDay.html";
    }

    public static String jobHolidayUrl() {
        return getHtmlRoot() + "jobHoliday.html";
    }

    public static String jobSchoolUrl() {
        return getHtmlRoot() + "jobSchool.html";
    }

    public static String jobSendUrl() {
        return getHtmlRoot() + "jobSendResume.html";
    }

    public static String jobSeeMeUrl() {
        return getHtmlRoot() + "jobSeeMe.html";
    }

    public static String jobStrategyUrl() {
        return getHtmlRoot() + "jobStrategy.html";
    }

    public static String jobVideoLikeUrl() {
        return getHtmlRoot() + "jobVideoLike.html";
    }

    public static String jobInterviewUrl() {
        return getHtmlRoot() + "jobAskMe.html";
    }

    public static String jobTeacherUrl() {
        return getHtmlRoot() + "jobTeacher.html";
    }

    public static String privacyUrl() {
        return getHtmlRoot() + "protocolPrivacy.html";
    }

    public static String firstTipUrl() {
        return getHtmlRoot() + "authority.html";
    }

    public static String jobReportUrl(int type, int id) {
        // port=job is fixed in every report link, alongside the caller's target type and id.
        return getHtmlRoot() + "report.html?targetType=" + type + "&jobId=" + id + "&port=job";
    }

    public static String jobDetailsUrl(int type, int id) {
        // JobRender opens this page for a chat job. For example, type 3 and id 42 give
        // jobDetail.html?targetType=3&jobId=42 under the H5 root.
        return getHtmlRoot() + "jobDetail.html?targetType=" + type + "&jobId=" + id;
    }

    public static String bannerInfoUrl(int bannerId) {
        return getHtmlRoot() + "bannerDetail.html?bannerId=" + bannerId;
    }

    public static String userPrivacyUrl() {
        return getHtmlRoot() + "protocolUser.html";
    }

    public static String userResumeUrl(int userId) {
        // This overload and the next address the same page, by numeric userId here and by userCode
        // there, so the query key differs with the overload.
        return getHtmlRoot() + "recruitResumeShow.html?userId=" + userId;
    }

    public static String userResumeUrl(String userCode) {
        return getHtmlRoot() + "recruitResumeShow.html?userCode=" + userCode;
    }

    public static String recruiterAddJobUrl() {
        return getHtmlRoot() + "recruitIssue.html";
    }

    public static String recruiterReceiveUrl() {
        return getHtmlRoot() + "recruitResumeReceived.html";
    }

    public static String recruiterInterviewUrl() {
        return getHtmlRoot() + "recruitInterview.html";
    }

    public static String recruiterSelfUrl() {
        return getHtmlRoot() + "recruitPersonal.html";
    }

    public static String recruiterSchoolUrl() {
        return getHtmlRoot() + "recruitSchool.html";
    }

    public static String recruiterSearchUrl() {
        return getHtmlRoot() + "recruitSearch.html";
    }

    public static String recruiterCommunityUrl() {
        return getHtmlRoot() + "recruitCommunity.html";
    }

    public static String recruiterPraiseUrl() {
        return getHtmlRoot() + "recruitVideoLike.html";
    }

    public static String resetUrl() {
        // The login type's enum ordinal is sent, so reordering that enum's constants changes the
        // type value the page receives.
        return getHtmlRoot() + "loginPwd.html?type=" + WPApplication.getLoginType().ordinal();
    }

    public static String recruiterNoticeUrl(int type) {
        return getHtmlRoot() + "recruitMessage.html?noticeType=" + type;
    }

    public static String searchVideoUrl() {
        return getHtmlRoot() + "jobVideoSearch.html";
    }

    public static String recruiterInfoUrl(String recruiterCode) {
        // The recruiter code is concatenated as is, and fullscreen=true is always appended.
        return getHtmlRoot() + "recruitInfo.html?recruiterCode=" + recruiterCode + "&fullscreen=true";
    }

    public static String chatTextUrl() {
        return getHtmlRoot() + "chatText.html";
    }

    public static String bindCompanyUrl() {
        return getHtmlRoot() + "recruitEdit.html";
    }

    public static void recruiterUnread(SimpleHttpCallBack<Map<String, Object>> simpleHttpCallBack) {
        Map<String, Object> request = new HashMap<>();
        // Posts an empty map; userUnread does the same on the user path.
        OKHttpUtils.getInstance().post(getMainUrl() + "recruiter/notice/unread", request, simpleHttpCallBack);
    }

    public static void userUnread(SimpleHttpCallBack<Map<String, Object>> simpleHttpCallBack) {
        Map<String, Object> request = new HashMap<>();
        OKHttpUtils.getInstance().post(getMainUrl() + "user/notice/unread", request, simpleHttpCallBack);
    }

    public static String chatSingleUrl(String userCode) {
        // fromUserCode comes from getUserCode(). With no signed-in user, Java string concatenation
        // writes the text null there. Both codes are inserted without URL encoding, so they must
        // already be valid in a query string.
        return getHtmlRoot() + "chatMessage.html?userCode=" + userCode + "&fromUserCode=" + getUserCode();
    }

    //endregion
}
