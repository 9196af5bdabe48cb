/*
 * Wraps the chat server's HTTP endpoints as static calls: most methods pack their arguments into a
 * parameter map and post it through the shared OKHttpUtils instance to a URL under mainUrl, then
 * hand the response to the caller's callback. No method returns a value, so results arrive only
 * through callbacks. Arrays and lists are flattened into indexed keys such as cgroupMembers[0].
 * The clear methods call deleteCache on the same URLs the show methods post to, and refreshUnRead
 * and the two silence methods supply their own callbacks. Most methods read mainUrl at call time,
 * while the URL fields keep the strings fixed at class initialisation.
 */
package com.bravivio.base.easemob.server;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.bravivio.android.base.AConfig;
import com.bravivio.android.base.entity.BaseEntity;
import com.bravivio.android.base.entity.BaseLocationEntity;
import com.bravivio.android.base.entity.SimpleHttpCallBack;
import com.bravivio.android.base.utils.OKHttpUtils;
import com.bravivio.base.easemob.EConfig;
import com.bravivio.base.easemob.EConstant;
import com.bravivio.base.easemob.entity.EBlackEntity;
import com.bravivio.base.easemob.entity.EChatGroupEntity;
import com.bravivio.base.easemob.entity.ECollectionEntity;
import com.bravivio.base.easemob.entity.EContactEntity;
import com.bravivio.base.easemob.entity.EUserEntity;
import com.hyphenate.chat.EMClient;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * All members are static, so mainUrl and the URL fields are shared by every caller in the process.
 */
public class ERequestHelper {

    /**
     * 主服url
     */
    public static String mainUrl="";
    /**
     * Path segment placed after mainUrl by most endpoints; the blacklist, red packet and forward
     * endpoints skip it and sit directly under mainUrl.
     */
    public static String subMainUrl="mobile/easemob/";

    /**
     * The URL fields here are built once, when the class is initialised, from the values mainUrl
     * and subMainUrl hold at that moment. Assigning mainUrl later changes only the URLs that
     * methods concatenate at call time; EConfig.initConfig puts its main URL in front of the
     * fields that are still relative then, and leaves absolute ones set by the app as they are.
     */
    public static String showTargetsUrl= mainUrl + subMainUrl + "user/showTargets";//获取多个对象数据
    /**
     * Static initialisers run in textual order and mainUrl is still empty here, so this evaluates
     * to mobile/easemob/chat/group/checkMute.
     */
    public static String checkMuteUrl=mainUrl+subMainUrl+"chat/group/checkMute";
    /**
     * Leaves out subMainUrl, so at initialisation this is mobile/bravivio/red/checkRedState.
     */
    public static String checkRedStateUrl=mainUrl+"mobile/bravivio/red/checkRedState";
    public static String countUnreadUrl=mainUrl+subMainUrl+"contact/countUnread";//统计未读条数
    public static String checkTargetUrl=mainUrl+subMainUrl+"user/checkTarget";//检测用户是否存在
    /**
     * Non-empty at initialisation; showPushTags sends nothing if this is later set to null or an
     * empty string.
     */
    public static String showPushTagsUrl=mainUrl+subMainUrl+"message/showPushTags";//获取用户标签
    public static String complainUrl="";//用户投诉接口
    public static String collectionUrl=mainUrl+subMainUrl+"collection/showCollection";//收藏接口
    public static String deleteCollectionUrl=mainUrl+subMainUrl+"collection/deleteCollection";//删除收藏
    public static String addCollectionUrl=mainUrl+subMainUrl+"collection/addCollection";//添加收藏
    public static String uploadFileUrl=mainUrl+subMainUrl+"file/uploadFile";//上传文件接口

    /**
     * 切换管理员
     * @param cgroupCode
     * @param cgroupMembers
     * @param simpleHttpCallBack
     */
    public static void addAdmin(String cgroupCode, String[] cgroupMembers, SimpleHttpCallBack simpleHttpCallBack){
        // A raw Map, so each key is a form field name and values of any type go in as they are.
        Map map = new HashMap<>();
        map.put("cgroupCode", cgroupCode);
        // With a null array only cgroupCode is sent; {"a","b"} adds cgroupMembers[0]=a and
        // cgroupMembers[1]=b.
        if (cgroupMembers != null) {
            for (int i = 0; i < cgroupMembers.length; i++) {
                map.put("cgroupMembers[" + i + "]", cgroupMembers[i]);
            }
        }
        // The path is addAnim, which pairs with the removeAnim path of removeAdmin below.
        OKHttpUtils.getInstance().post(mainUrl+subMainUrl + "chat/group/addAnim", map, simpleHttpCallBack);
    }

    /**
     * 添加黑名单
     * @param userCode
     * @param targetUserCode
     * @param targetSimpleHttpCallBack
     */
    public static void addBlack(String userCode,String targetUserCode,SimpleHttpCallBack<EBlackEntity> targetSimpleHttpCallBack){
        Map map = new HashMap<>();
        map.put("userCode", userCode);
        map.put("targetUserCode", targetUserCode);
        // Blacklist endpoints sit under mainUrl + mobile/blacklist/ and do not use subMainUrl.
        OKHttpUtils.getInstance().post(mainUrl + "mobile/blacklist/addFinalBlackList", map, targetSimpleHttpCallBack);
    }

    /**
     * 收藏
     * @param targetUserCode
     * @param collectionData 收藏数据
     * @param simpleHttpCallBack
     */
    public static void addCollection(String targetUserCode,Object collectionData,SimpleHttpCallBack simpleHttpCallBack) {
        Map<String, Object> map = new HashMap<>();
        map.put("targetUserCode", targetUserCode);
        map.put("collectionData", collectionData);
        // Posts to the addCollectionUrl field, so the URL is whatever that field holds now rather
        // than one rebuilt from the current mainUrl.
        OKHttpUtils.getInstance().post(addCollectionUrl, map, simpleHttpCallBack);

    }

    /**
     * 添加联系人
     *
     * @param sUserCode 云平台用户下code
     * @param markName 好友备注
     * @param checkMessage 验证内容
     * @param isAgree 是否同意
     * @param simpleHttpCallBack
     */
    public static void addContact(String sUserCode, String markName, String checkMessage, boolean isAgree, SimpleHttpCallBack simpleHttpCallBack) {
        Map map = new HashMap<>();
        // The requesting user comes from the Hyphenate client's current user, not from a
        // parameter, so the request carries whichever account is signed in at call time.
        map.put("pUserCode", EMClient.getInstance().getCurrentUser());
        map.put("sUserCode", sUserCode);
        map.put("markName", markName);
        map.put("checkMessage", checkMessage);
        // contactState=1 is sent only when isAgree is true; otherwise the key is left out of the
        // request.
        if(isAgree) {
            map.put("contactState", 1);
        }
        OKHttpUtils.getInstance().post(mainUrl+subMainUrl + "contact/addContact", map,simpleHttpCallBack);
    }

    /**
     * 添加群成员
     *
     * @param cgroupCode
     * @param cgroupMembers
     * @param simpleHttpCallBack
     */
    public static void addGroupUsers(String cgroupCode, String[] cgroupMembers, SimpleHttpCallBack simpleHttpCallBack) {
        Map map = new HashMap<>();
        map.put("cgroupCode", cgroupCode);
        // Same indexed encoding as addAdmin; a null array sends only cgroupCode.
        if (cgroupMembers != null) {
            for (int i = 0; i < cgroupMembers.length; i++) {
                map.put("cgroupMembers[" + i + "]", cgroupMembers[i]);
            }
        }
        OKHttpUtils.getInstance().post(mainUrl+subMainUrl + "chat/group/addGroupUser", map, simpleHttpCallBack);
    }

    /**
     * 添加禁言用户
     * @param cgroupCode
     * @param cgroupMembers
     * @param simpleHttpCallBack
     */
    public static void addMute(String cgroupCode,String[] cgroupMembers,SimpleHttpCallBack simpleHttpCallBack){
        Map map = new HashMap<>();
        map.put("cgroupCode", cgroupCode);
        // Members are flattened to cgroupMembers[i] keys in array order.
        if (cgroupMembers != null) {
            for (int i = 0; i < cgroupMembers.length; i++) {
                map.put("cgroupMembers[" + i + "]", cgroupMembers[i]);
            }
        }
        OKHttpUtils.getInstance().post(mainUrl+subMainUrl + "chat/group/addMute", map, simpleHttpCallBack);
    }

    /**
     * 同意加人好友
     *
     * @param contactId  联系人详情Id
     * @param sUserCode  备注
     * @param simpleHttpCallBack
     */
    public static void agreeContact(int contactId,String sUserCode,SimpleHttpCallBack simpleHttpCallBack){
        Map map = new HashMap<>();
        map.put("contactId", contactId);
        // The value passed as sUserCode is sent under the key markName.
        map.put("markName", sUserCode);
        OKHttpUtils.getInstance().post(mainUrl + subMainUrl + "contact/agreeContact", map, simpleHttpCallBack);
    }
    /**
     * 红包转账领取检测
     * @param forwardId 红包/转账详情Id
     * @param redStateHttpCallBack
     */
    public static void checkForwardMoneyState(int forwardId,final SimpleHttpCallBack<Integer> redStateHttpCallBack) {
        Map map = new HashMap<>();
        map.put("forwardId", forwardId);
        // Uses the five-argument post with two true flags, and its path sits under mainUrl +
        // mobile/link/forward/ without subMainUrl.
        OKHttpUtils.getInstance().post(mainUrl +"mobile/link/forward/checkForwardState", map,redStateHttpCallBack,true,true);
    }

    /**
     * 检测群是否存在禁言
     * @param cgroupId
     * @param simpleHttpCallBack
     */
    public static void checkMute(String cgroupId,SimpleHttpCallBack simpleHttpCallBack) {
        Map<String, Object> map = new HashMap<>();
        map.put("cgroupCode", cgroupId);
        // Sends the group identifier under cgroupCode even though the parameter is named cgroupId.
        OKHttpUtils.getInstance().post(checkMuteUrl, map, simpleHttpCallBack,true,true);
    }
    /**
     * 红包领取检测
     * @param redId 红包详情Id
     * @param redStateHttpCallBack
     */
    public static void checkRedState(int redId,final SimpleHttpCallBack<Integer> redStateHttpCallBack) {
        Map<String, Object> map = new HashMap<>();
        map.put("redId", redId);
        // Unlike checkForwardMoneyState, this uses the three-argument post with no extra flags.
        OKHttpUtils.getInstance().post(checkRedStateUrl, map, redStateHttpCallBack);
    }

    /**
     * 检测IM用户是否存在
     * @param userType  目标对象类型
     * @param targetCode 目标对象code(用户code或群组code)
     * @param simpleHttpCallBack
     */
    public static void checkTarget(int userType,String targetCode,SimpleHttpCallBack simpleHttpCallBack){
        Map<String, Object> map = new HashMap<>();
        map.put("targetCode", targetCode);
        // The userType argument is sent under the key type.
        map.put("type", userType);
        OKHttpUtils.getInstance().post(checkTargetUrl, map, simpleHttpCallBack);
    }

    /**
     * 清除联系人(包括好友和非好友【群】)缓存信息
     */
    public static void clearContactCache() {
        // Passes no parameter map, only the showContact URL that showContacts posts to; the two
        // strings must stay identical.
        OKHttpUtils.getInstance(EConfig.context).deleteCache(mainUrl+subMainUrl + "contact/showContact");
    }

    /**
     * 清除群聊详情缓存信息
     */
    public static void clearGroupDetailsCache(String groupCode) {
        Map map = new HashMap<>();
        map.put("cgroupCode", groupCode);
        // Builds the same cgroupCode map that showGroupDetails and silenceGroupDetails send, so
        // the call names the exact request those methods make.
        OKHttpUtils.getInstance(EConfig.context).deleteCache(mainUrl+subMainUrl + "chat/group/showGroupDetails", map);
    }

    /**
     * Targets the URL that showMuteUser posts to; unlike the other clear methods it gets the
     * instance without a Context.
     */
    public static void clearMuteCache() {
        OKHttpUtils.getInstance().deleteCache(mainUrl+subMainUrl+"chat/group/showMuteUser");
    }

    /**
     * 清除获取目标对象的缓存信息
     */
    public static void clearTargetsCache() {
        // Uses the showTargetsUrl field that all three showTargets overloads post to.
        OKHttpUtils.getInstance(EConfig.context).deleteCache(showTargetsUrl);
    }

    /**
     * 获取群成员数量
     * @param cgroupCode 群组标识
     * @param simpleHttpCallBack
     */
    public static void countGroupUser(String cgroupCode, SimpleHttpCallBack<Integer> simpleHttpCallBack){
        Map map = new HashMap<>();
        // This endpoint takes the group code under groupCode, not cgroupCode.
        map.put("groupCode", cgroupCode);
        OKHttpUtils.getInstance().post(mainUrl+subMainUrl + "chat/group/countGroupUser", map, simpleHttpCallBack,true,true);
    }

    /**
     * 创建群聊
     *
     * @param cgroupImage
     * @param cgroupName    群组名称
     * @param cgroupDetails 群组描述
     * @param cgroupMembers 群成员
     * @param cgroupTag     群标签
     * @param simpleHttpCallBack
     */
    public static void createChatGroup(File cgroupImage, String cgroupName, String cgroupDetails, String[] cgroupMembers, String cgroupTag, final SimpleHttpCallBack simpleHttpCallBack) {
        // Declared final so the anonymous location callback below can capture it and add the
        // location fields.
        final Map params = new HashMap<>();
        params.put("cgroupName", cgroupName);
        params.put("cgroupDetails", cgroupDetails);
        params.put("cgroupTag", cgroupTag);
        if (cgroupMembers != null) {
            for (int i = 0; i < cgroupMembers.length; i++) {
                params.put("cgroupMembers[" + i + "]", cgroupMembers[i]);
            }
        }
        // The File is put into the map as it is, even when null.
        params.put("cgroupImage", cgroupImage);
        // When a location listener is registered, the request is posted only from inside
        // onLocation, so no group is created until that callback fires.
        if(AConfig.getOnLocationListener()!=null){
            AConfig.getOnLocationListener().startLocation(new AConfig.OnLocationCallBack() {
                @Override
                public void onLocation(BaseLocationEntity locationEntity) {
                    // Latitude, longitude and address are added before posting, so they travel
                    // with the other group fields.
                    params.put("cgroupLatitude",locationEntity.getLatitude());
                    params.put("cgroupLongitude",locationEntity.getLongitude());
                    params.put("cgroupAddress",locationEntity.getAddress());
                    OKHttpUtils.getInstance().post(mainUrl+subMainUrl + "chat/group/addGroup", params, simpleHttpCallBack);
                }
            });
        }else{
            // Without a location listener the group is posted at once and has no location keys.
            OKHttpUtils.getInstance().post(mainUrl+subMainUrl + "chat/group/addGroup", params, simpleHttpCallBack);
        }
    }

    /**
     * 删除收藏
     * @param collectionId 收藏条目id
     */
    public static void deleteCollection(int collectionId,SimpleHttpCallBack simpleHttpCallBack) {
        Map<String, Object> map = new HashMap<>();
        // A single id is sent as collectionId[0], the same shape the List overload produces for a
        // one-element list.
        map.put("collectionId[0]", collectionId);
        OKHttpUtils.getInstance().post(deleteCollectionUrl, map, simpleHttpCallBack);
    }

    /**
     * 删除联系人
     * @param userCode 需删除的用户标识
     * @param simpleHttpCallBack
     */
    public static void deleteContact(String userCode, final SimpleHttpCallBack simpleHttpCallBack) {
        Map map = new HashMap<>();
        map.put("targetUserCode", userCode);
        // The user to delete is sent under targetUserCode.
        OKHttpUtils.getInstance().post(mainUrl+subMainUrl + "contact/deleteContact", map, simpleHttpCallBack);
    }

    /**
     * 删除群组
     * @param cgroupCode
     * @param simpleHttpCallBack
     */
    public static void deleteGroup(String cgroupCode,SimpleHttpCallBack simpleHttpCallBack){
        Map map = new HashMap<>();
        map.put("cgroupCode", cgroupCode);
        // Only the group code is sent.
        OKHttpUtils.getInstance().post(mainUrl+subMainUrl + "chat/group/deleteGroup", map,simpleHttpCallBack);
    }

    /**
     * 通过联系人详情Id拒绝联系人申请
     * @param contactId  联系人详情Id
     * @param simpleHttpCallBack
     */
    public static void missContact(int contactId,SimpleHttpCallBack simpleHttpCallBack){
        Map map = new HashMap<>();
        map.put("contactId", contactId);
        // Rejects by contact detail id, the same id agreeContact accepts.
        OKHttpUtils.getInstance().post(mainUrl+subMainUrl + "contact/missContact", map, simpleHttpCallBack);
    }

    /**
     * 推送未读消息(进行角标设置)
     */
    public static void refreshUnRead() {
        // The unread count request sends no parameters.
        HashMap<String, Object> map = new HashMap<>();
        OKHttpUtils.getInstance().post(countUnreadUrl, map, new SimpleHttpCallBack<BaseEntity>() {
            @Override
            public void onCallBackEntity(boolean success, String reason, BaseEntity data) {
                super.onCallBackEntity(success, reason, data);
                // Starts at 0, so a failed request still reports 0 to the listener.
                int unReadCount = 0;
                if (success)
                    unReadCount = data.getInt("W0", 0);
                // The listener is optional; with none registered the count is dropped.
                if (EConfig.getOnChatListener() != null)
                    EConfig.getOnChatListener().onNewContact(unReadCount);
            }
        });

    }

    /**
     * 删除管理员身份
     * @param cgroupCode
     * @param cgroupMembers
     * @param simpleHttpCallBack
     */
    public static void removeAdmin(String cgroupCode,String[] cgroupMembers,SimpleHttpCallBack simpleHttpCallBack){
        Map map = new HashMap<>();
        map.put("cgroupCode", cgroupCode);
        if (cgroupMembers != null) {
            for (int i = 0; i < cgroupMembers.length; i++) {
                map.put("cgroupMembers[" + i + "]", cgroupMembers[i]);
            }
        }
        // Same indexed member encoding as addAdmin.
        OKHttpUtils.getInstance().post(mainUrl+subMainUrl + "chat/group/removeAnim", map, simpleHttpCallBack);
    }

    /**
     * 删除黑名单
     * @param blackId
     * @param targetSimpleHttpCallBack
     */
    public static void removeBlack(int blackId,SimpleHttpCallBack targetSimpleHttpCallBack){
        Map map = new HashMap<>();
        map.put("blackId", blackId);
        // Removes one entry by its blacklist record id, unlike the overload that takes user codes.
        OKHttpUtils.getInstance().post(mainUrl + "mobile/blacklist/deleteFinalBlackList", map, targetSimpleHttpCallBack);
    }

    /**
     * 踢出群成员
     * @param cgroupCode
     * @param cgroupMembers
     * @param simpleHttpCallBack
     */
    public static void removeGroupUsers(String cgroupCode, String[] cgroupMembers, SimpleHttpCallBack simpleHttpCallBack){
        Map map = new HashMap<>();
        map.put("cgroupCode", cgroupCode);
        if (cgroupMembers != null) {
            for (int i = 0; i < cgroupMembers.length; i++) {
                map.put("cgroupMembers[" + i + "]", cgroupMembers[i]);
            }
        }
        // Members to remove are flattened to cgroupMembers[i] keys; a null array sends only
        // cgroupCode.
        OKHttpUtils.getInstance().post(mainUrl+subMainUrl + "chat/group/removeGroupUser", map, simpleHttpCallBack);
    }

    /**
     * 解除禁言用户
     * @param cgroupCode 群code
     * @param cgroupMembers 禁言用户
     * @param simpleHttpCallBack
     */
    public static void removeMute(String cgroupCode,String[] cgroupMembers,SimpleHttpCallBack simpleHttpCallBack){
        Map map = new HashMap<>();
        map.put("cgroupCode", cgroupCode);
        if (cgroupMembers != null) {
            for (int i = 0; i < cgroupMembers.length; i++) {
                map.put("cgroupMembers[" + i + "]", cgroupMembers[i]);
            }
        }
        // Same encoding as addMute, posted to the matching removeMute path.
        OKHttpUtils.getInstance().post(mainUrl+subMainUrl + "chat/group/removeMute", map, simpleHttpCallBack);
    }

    /**
     * 后台管理员发送消息
     * @param conversationId
     * @param messageData
     * @param simpleHttpCallBack
     */
    public static void sendAdminMessage(String conversationId,String messageData,SimpleHttpCallBack simpleHttpCallBack){
        Map map = new HashMap<>();
        map.put("conversationId", conversationId);
        map.put("messageData", messageData);
        // Identical parameters to sendServerMessage; only the path differs.
        OKHttpUtils.getInstance().post(mainUrl+subMainUrl + "message/sendAdminMessage", map,simpleHttpCallBack);
    }

    /**
     * 踢出群成员推送
     * @param groupCode
     * @param removeUsers
     */
    public static void sendGroupRemoveUser(String groupCode, List<String> removeUsers, SimpleHttpCallBack simpleHttpCallBack){
        Map map = new HashMap<>();
        map.put("groupCode", groupCode);
        // The list is serialised with fastjson into one string, so ["u1","u2"] travels as the
        // single value ["u1","u2"] of removeUserCode.
        map.put("removeUserCode", JSON.toJSONString(removeUsers));
        OKHttpUtils.getInstance().post(mainUrl+subMainUrl + "message/sendGroupRemoveUser", map,simpleHttpCallBack);
    }

    /**
     * 通过服务端发送消息
     *
     * @param conversationId
     * @param messageData    消息包装体
     * @param simpleHttpCallBack
     */
    public static void sendServerMessage(String conversationId, String messageData,SimpleHttpCallBack simpleHttpCallBack) {
        Map map = new HashMap<>();
        map.put("conversationId", conversationId);
        map.put("messageData", messageData);
        // messageData is passed through as an already built string.
        OKHttpUtils.getInstance().post(mainUrl + subMainUrl + "message/sendMessage", map, simpleHttpCallBack);
    }

    /**
     * 通过联系人详情Id更新联系人状态
     * @param contactId 联系人详情Id
     * @param contactState 联系人状态，为-1时不提交
     * @param markName 用户备注
     * @param simpleHttpCallBack
     */
    public static void setContactState(int contactId,int contactState,String markName,String targetUserCode,SimpleHttpCallBack simpleHttpCallBack){
        Map map = new HashMap<>();
        map.put("contactId", contactId);
        // -1 means leave the state unchanged: 2 is sent as contactState=2, while -1 leaves the key
        // out and still sends contactId, targetUserCode and markName.
        if(contactState!=-1)
            map.put("contactState", contactState);
        map.put("targetUserCode",targetUserCode);
        map.put("markName",markName);
        OKHttpUtils.getInstance().post(mainUrl+subMainUrl + "contact/setContactState", map, simpleHttpCallBack);
    }

    /**
     * 获取群内管理员
     * @param cgroupId
     * @param simpleHttpCallBack
     */
    public static void showAdminUser(String cgroupId, SimpleHttpCallBack<List<EUserEntity>> simpleHttpCallBack) {
        Map map = new HashMap<>();
        map.put("cgroupCode", cgroupId);
        // Gets the instance with EConfig.context and passes both extra post flags as true.
        OKHttpUtils.getInstance(EConfig.context).post(mainUrl + subMainUrl + "chat/group/showAdminUser", map, simpleHttpCallBack, true, true);
    }

    /**
     * 获取周边群列表
     *
     * @param latitude  纬度
     * @param longitude 经度
     * @param simpleHttpCallBack
     */
    public static void showAroundGroup(double latitude, double longitude, SimpleHttpCallBack<List<EChatGroupEntity>> simpleHttpCallBack) {
        Map map = new HashMap<>();
        map.put("latitude", latitude);
        map.put("longitude", longitude);
        // Coordinates are sent as doubles under latitude and longitude to the showRoundGroup path.
        OKHttpUtils.getInstance().post(mainUrl + subMainUrl+"chat/group/showRoundGroup", map, simpleHttpCallBack);
    }

    /**
     * 黑名单列表
     * @param page 当前页码
     * @param simpleHttpCallBack
     */
    public static void showBlack(int page, SimpleHttpCallBack<List<EBlackEntity>> simpleHttpCallBack){
        Map map = new HashMap<>();
        map.put("page", page);
        // Paged by the page number; uses the blacklist base path without subMainUrl.
        OKHttpUtils.getInstance().post(mainUrl + "mobile/blacklist/showBlack", map, simpleHttpCallBack,true,true);
    }

    /**
     * 获取群聊
     * @param groupTag
     * @param simpleHttpCallBack
     */
    public static void showChatGroup(String groupTag,SimpleHttpCallBack<List<EChatGroupEntity>> simpleHttpCallBack) {
        Map map = new HashMap<>();
        map.put("groupTag", groupTag);
        // The tag is sent under groupTag to showAllGroup.
        OKHttpUtils.getInstance(EConfig.context).post(mainUrl + subMainUrl + "chat/group/showAllGroup", map, simpleHttpCallBack, true, true);
    }

    /**
     * 获取收藏数据
     * @param page
     * @param simpleHttpCallBack
     */
    public static void showCollection(int page,SimpleHttpCallBack<List<ECollectionEntity>> simpleHttpCallBack) {
        Map<String, Object> map = new HashMap<>();
        map.put("page",page);
        // Posts to the collectionUrl field with the page number and both extra flags set.
        OKHttpUtils.getInstance(EConfig.context).post(collectionUrl, map, simpleHttpCallBack,true,true);
    }

    /**
     * 获取联系人(好友和非好友【群】)
     *
     * @param context
     * @param page
     * @param cgroupTag
     * @param searchKey
     * @param simpleHttpCallBack
     */
    public static void showContacts(Context context, int page, String cgroupTag, String searchKey, SimpleHttpCallBack<List<EContactEntity>> simpleHttpCallBack) {
        Map map = new HashMap<>();
        // The cgroupTag argument is sent under the key cgroupCode.
        map.put("cgroupCode", cgroupTag);
        map.put("page", page);
        map.put("searchKey", searchKey);
        // justContact is true or false depending on whether EConfig reports the given chat
        // function as open.
        map.put("justContact", EConfig.isOpenFunction(EConstant.ChatFunctionEnum.同步加好友));
        // Uses the caller's Context rather than EConfig.context for the instance.
        OKHttpUtils.getInstance(context).post(mainUrl + subMainUrl + "contact/showContact", map, simpleHttpCallBack, true, true);
    }

    /**
     * 获取群组详情
     * @param cgroupCode
     * @param simpleHttpCallBack
     */
    public static void showGroupDetails(String cgroupCode,SimpleHttpCallBack<EChatGroupEntity> simpleHttpCallBack){
        Map map = new HashMap<>();
        map.put("cgroupCode", cgroupCode);
        // Same URL and parameter map that clearGroupDetailsCache passes to deleteCache.
        OKHttpUtils.getInstance(EConfig.context).post(mainUrl + subMainUrl + "chat/group/showGroupDetails", map, simpleHttpCallBack, true, true);
    }

    /**
     * 获取群成员
     *
     * @param page
     * @param cgroupCode
     * @param searchKey
     * @param simpleHttpCallBack
     */
    public static void showGroupUsers(int page, String cgroupCode, String searchKey, SimpleHttpCallBack<List<EUserEntity>> simpleHttpCallBack) {
        Map map = new HashMap<>();
        map.put("cgroupCode", cgroupCode);
        map.put("page", page);
        map.put("searchKey", searchKey);
        // Group code, page and search key are sent together; searchKey goes in as given, even when
        // null.
        OKHttpUtils.getInstance(EConfig.context).post(mainUrl + subMainUrl + "chat/group/showGroupUsers", map, simpleHttpCallBack, true, true);
    }

    /**
     * 获取禁言用户
     * @param cgroupCode
     * @param simpleHttpCallBack
     */
    public static void showMuteUser(String cgroupCode,SimpleHttpCallBack <List<EUserEntity>> simpleHttpCallBack){
        Map map = new HashMap<>();
        map.put("cgroupCode",cgroupCode);
        // Same URL that clearMuteCache passes to deleteCache.
        OKHttpUtils.getInstance(EConfig.context).post(mainUrl + subMainUrl + "chat/group/showMuteUser", map, simpleHttpCallBack, true, true);

    }

    /**
     * 获取未处理申请联系人(好友和群)
     * @param simpleHttpCallBack
     */
    public static void showNewContacts(SimpleHttpCallBack<List<EContactEntity>> simpleHttpCallBack) {
        // No parameters; the server works out pending requests for the caller on its side.
        HashMap map = new HashMap<>();
        OKHttpUtils.getInstance().post(mainUrl + subMainUrl +  "contact/checkContact", map, simpleHttpCallBack);
    }

    /**
     * 获取用户标签
     * @param simpleHttpCallBack
     */
    public static void showPushTags(SimpleHttpCallBack<List<String>> simpleHttpCallBack){
        // StringUtils.isEmpty is true for null and for an empty string; in both cases the method
        // returns without posting and the callback is never called.
        if(StringUtils.isEmpty(showPushTagsUrl))return;
        HashMap<String, Object> map = new HashMap<>();
        OKHttpUtils.getInstance().post(showPushTagsUrl, map, simpleHttpCallBack,true,true);

    }

    /**
     * 获取目标对象信息(用户和群组统一)
     * @param context
     * @param cboundCode 服务器用户标识或eMob群组标识数组集合[.cboundCode]
     * @param simpleHttpCallBack
     */
    public static void showTargets(Context context, List<String> cboundCode, OKHttpUtils.HttpCallBack simpleHttpCallBack) {
        Map map = new HashMap<>();
        // Each code becomes code[i]; the list must not be null because size() is called on it, and
        // an empty list sends an empty map.
        for (int i = 0; i < cboundCode.size(); i++) {
            map.put("code[" + i + "]", cboundCode.get(i));
        }
        OKHttpUtils.getInstance(context).post(showTargetsUrl, map, simpleHttpCallBack);
    }
    /**
     * 获取用户信息
     * @param targetUserCode
     * @param simpleHttpCallBack
     */
    public static void showUserInfo(String targetUserCode, SimpleHttpCallBack<EUserEntity> simpleHttpCallBack) {
        // Delegates with isRefresh set to true, the value the five-argument post receives as its
        // last flag.
        showUserInfo(targetUserCode,true,simpleHttpCallBack);
    }

    /**
     * 获取群详情
     * @param cgroupCode
     */
    public static void silenceGroupDetails(final String cgroupCode){
        Map map = new HashMap<>();
        map.put("cgroupCode", cgroupCode);
        // The empty anonymous callback discards the response, and this call adds a third false
        // flag to the two true ones.
        OKHttpUtils.getInstance(EConfig.context).post(mainUrl + subMainUrl + "chat/group/showGroupDetails", map, new SimpleHttpCallBack() {}, true, true, false);
    }

    /**
     * 获取用户详情，更新缓存
     * @param targetUserCode
     */
    public static void silenceUserInfo(final String targetUserCode){
        Map map = new HashMap<>();
        map.put("targetUserCode", targetUserCode);
        // Same request as showUserInfo, but with flags true, false, false and an empty callback
        // that ignores the result.
        OKHttpUtils.getInstance(EConfig.context).post(mainUrl + subMainUrl + "user/showUserInfo", map, new SimpleHttpCallBack() {}, true, false,false);
    }

    /**
     * 更新群信息
     * @param cgroupCode
     * @param cgroupImage
     * @param cgroupName
     * @param cgroupDetails
     * @param simpleHttpCallBack
     */
    public static void updateGroup(String cgroupCode, File cgroupImage, String cgroupName, String cgroupDetails, SimpleHttpCallBack simpleHttpCallBack){
        // Passes -1 as cgroupState, so the full overload leaves that key out.
        updateGroup(cgroupCode,cgroupImage,cgroupName,cgroupDetails,-1 ,simpleHttpCallBack) ;
    }

    /**
     * 修改群成员昵称
     * @param userGNickName
     * @param cgroupCode
     * @param simpleHttpCallBack
     */
    public static void updateUserGNickName(String userGNickName,String cgroupCode,SimpleHttpCallBack simpleHttpCallBack){
        Map map = new HashMap<>();
        map.put("cgroupCode", cgroupCode);
        map.put("userGNickName", userGNickName);
        // The group code and the member's new group nickname are sent together to updateGNickName.
        OKHttpUtils.getInstance().post(mainUrl+subMainUrl + "chat/group/updateGNickName", map, simpleHttpCallBack);
    }

    /**
     * 文件上传请求
     *
     * @param filePath
     * @param httpCallBack
     */
    public static void uploadFile(String filePath, OKHttpUtils.HttpCallBack httpCallBack) {
        Map<String, Object> map = new HashMap<>();
        // The path is wrapped in a File under key file; the path is not checked for existence
        // here.
        map.put("file", new File(filePath));
        OKHttpUtils.getInstance().post(uploadFileUrl, map, httpCallBack);
    }

    /**
     * 获取用户信息
     * @param targetUserCode
     * @param isRefresh
     * @param simpleHttpCallBack
     */
    public static void showUserInfo(String targetUserCode,boolean isRefresh,SimpleHttpCallBack<EUserEntity> simpleHttpCallBack){
        Map map = new HashMap<>();
        map.put("targetUserCode", targetUserCode);
        // isRefresh is forwarded as the post's fifth argument, with the fourth fixed at true.
        OKHttpUtils.getInstance(EConfig.context).post(mainUrl + subMainUrl + "user/showUserInfo", map, simpleHttpCallBack, true, isRefresh);
    }

    /**
     * 更新群信息
     * @param cgroupCode
     * @param cgroupImage
     * @param cgroupName
     * @param cgroupDetails
     * @param cgroupState
     * @param simpleHttpCallBack
     */
    public static void updateGroup(String cgroupCode, File cgroupImage, String cgroupName, String cgroupDetails, int cgroupState, SimpleHttpCallBack simpleHttpCallBack) {
        Map map = new HashMap<>();
        map.put("cgroupCode", cgroupCode);
        map.put("cgroupName", cgroupName);
        map.put("cgroupDetails", cgroupDetails);
        map.put("cgroupImage", cgroupImage);
        // -1 is the sentinel for not changing the state; any other value, 0 included, is sent.
        if(cgroupState!=-1){
            map.put("cgroupState", cgroupState);
        }
        OKHttpUtils.getInstance().post(mainUrl+subMainUrl + "chat/group/updateGroup", map, simpleHttpCallBack);
    }

    /**
     * 删除收藏
     * @param collectionIds 收藏条目id
     */
    public static void deleteCollection(List<Integer> collectionIds,SimpleHttpCallBack simpleHttpCallBack) {
        Map map = new HashMap<>();
        // For ids [4, 9] this sends collectionId[0]=4 and collectionId[1]=9; the list must not be
        // null.
        for (int i = 0; i < collectionIds.size(); i++) {
            map.put("collectionId[" + i + "]", collectionIds.get(i));
        }
        OKHttpUtils.getInstance().post(deleteCollectionUrl, map, simpleHttpCallBack);
    }

    /**
     * 删除黑名单
     * @param userCode
     * @param targetUserCode
     * @param targetSimpleHttpCallBack
     */
    public static void removeBlack(String userCode,String targetUserCode,SimpleHttpCallBack targetSimpleHttpCallBack){
        Map map = new HashMap<>();
        map.put("targetUserCode", targetUserCode);
        map.put("userCoe", userCode);
        // Posts to the removeBlack path by user codes, unlike the overload that deletes by
        // blacklist id.
        OKHttpUtils.getInstance().post(mainUrl + "mobile/blacklist/removeBlack", map, targetSimpleHttpCallBack);
    }

    /**
     * 获取目标对象信息
     *
     * @param conversationId 会话名称
     * @param cboundCode   服务器用户标识或eMob群组标识(单个)
     */
    public static void showTargets(Context context, String conversationId, String cboundCode, OKHttpUtils.HttpCallBack simpleHttpCallBack) {
        Map<String, Object> map = new HashMap<>();
        // conversationId may be null when reached through the three-argument overload; the key is
        // still put with a null value.
        map.put("conversationId", conversationId);
        map.put("code[0]", cboundCode);
        OKHttpUtils.getInstance(context).post(showTargetsUrl, map, simpleHttpCallBack);
    }

    /**
     * 获取目标对象信息
     *
     * @param cboundCode   服务器用户标识或eMob群组标识
     */
    public static void showTargets(Context context, String cboundCode, OKHttpUtils.HttpCallBack simpleHttpCallBack) {
        // Delegates with a null conversationId and the single code placed at code[0].
        showTargets(context,null,cboundCode,simpleHttpCallBack);
    }

}
