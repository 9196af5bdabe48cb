/*
 * Each public start method builds an Intent whose action is a screen's class name, puts that
 * screen's fixed extras on it, and hands it to startIntent. startIntent merges the caller's
 * Bundles after those extras, lets OnIntentListener claim the Intent, and otherwise starts it. Two
 * paths skip startIntent and need no Context: forwarded share content is posted on EventBus as an
 * entity, and red packets are posted on EventBus as a tagged Intent after the same listener check.
 * The dialog helpers find the top activity and run on the main thread, and doShowProgress and
 * doHideProgress share one static progress dialog.
 */
package com.bravivio.android.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.bravivio.android.base.entity.share.ShareEntity;
import com.bravivio.android.base.entity.share.ShareImageEntity;
import com.bravivio.android.base.entity.share.ShareTextEntity;
import com.bravivio.android.base.entity.share.ShareWebEntity;
import com.bravivio.android.base.listener.OnBravivioForwardMoneyListener;
import com.bravivio.android.base.listener.OnBravivioRedTakeListener;
import com.bravivio.android.base.utils.BaseAppUtils;
import com.bravivio.android.base.utils.DialogUtils;
import com.bravivio.android.base.utils.ExitApplication;

import org.greenrobot.eventbus.EventBus;


/**
 * 跨模块跳转：以目标界面的类名作为 action 启动隐式 Intent（基础库看不到其他模块的界面类），
 * 并提供无需 Context 的提示框、进度框。
 * Extra keys are the AConstant names; the caller's Bundle is merged in after them. Every start
 * asks OnIntentListener first; an action that no screen of the program answers ends in an alert.
 */
public class AIntent {

    /**
     * 跳转拦截：返回 true 表示已自行处理，不再启动界面
     */
    public interface OnIntentListener {
        /**
         * Sees the Intent with every extra and Bundle already merged; returning false lets the
         * normal start, or for red packets the EventBus post, go ahead.
         */
        boolean onStartIntent(Intent intent);
    }

    /**
     * The browser screen's URL key; BravivioBrowserActivity.EXTRA_URL holds the same string.
     */
    private static final String EXTRA_URL = "EXTRA_URL";

    /**
     * Chat types of BravivioChatActivity.EXTRA_CHAT_TYPE.
     */
    private static final int CHAT_TYPE_SINGLE = 0;
    private static final int CHAT_TYPE_GROUP = 1;

    /**
     * Bound to the main looper when the class loads, so runnables posted from any thread run on
     * the UI thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private static OnIntentListener onIntentListener;
    /**
     * Only read and written inside runnables passed to runOnMainThread, so every access happens on
     * the main thread.
     */
    private static ProgressDialog progressDialog;

    public static void setOnIntentListener(OnIntentListener onIntentListener) {
        AIntent.onIntentListener = onIntentListener;
    }

    /**
     * 提示框（显示在当前界面上）
     */
    public static void doAlert(final String msg) {
        // The top activity is taken on the calling thread, before the hop to the main thread; with
        // no activity open the call shows nothing.
        final Activity activity = ExitApplication.getTopActivity();
        if (activity == null) {
            return;
        }
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                DialogUtils.alert(activity, "系统提醒", msg);
            }
        });
    }

    /**
     * 进度框（显示在当前界面上），用 doHideProgress 关闭；再次调用时替换前一个
     */
    public static void doShowProgress(final String msg) {
        // As in doAlert, the activity is captured first and the new dialog is bound to it.
        final Activity activity = ExitApplication.getTopActivity();
        if (activity == null) {
            return;
        }
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // The field is about to be overwritten, so the old dialog must be dismissed first;
                // if left showing it would lose its only reference and doHideProgress could no
                // longer reach it.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                progressDialog = new ProgressDialog(activity);
                progressDialog.setMessage(msg);
                // Only taps outside are ignored; the back key can still cancel the dialog, and the
                // field then points at a dismissed dialog until the next show or hide.
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();
            }
        });
    }

    /**
     * 关闭 doShowProgress 打开的进度框
     */
    public static void doHideProgress() {
        // Needs no top activity; it acts only on the stored dialog.
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // Cleared even when the dialog was not showing, so a later call never dismisses a
                // stale dialog.
                progressDialog = null;
            }
        });
    }

    /**
     * 网页
     *
     * @param args 额外参数
     */
    public static void startBrowser(Context context, String url, Bundle... args) {
        Intent intent = new Intent("BravivioBrowserActivity");
        // Set before startIntent merges the caller's Bundles, so a Bundle that carries EXTRA_URL
        // replaces this URL.
        intent.putExtra(EXTRA_URL, url);
        startIntent(context, intent, args);
    }

    /**
     * 网页，带标题
     */
    public static void startBrowser(Context context, String title, String url) {
        // The title travels through AConfig, not through the Intent, and stays there until the
        // next call replaces it.
        AConfig.setWebTitle(title);
        // The explicit empty array selects the varargs overload. Writing startBrowser(context,
        // url) here would resolve to the two-argument method, which calls back into this one and
        // recurses without end.
        startBrowser(context, url, new Bundle[0]);
    }

    /**
     * 网页，不带标题（不沿用上一个网页的标题）
     */
    public static void startBrowser(Context context, String url) {
        // Passing null overwrites any title a previous call left in AConfig.
        startBrowser(context, null, url);
    }

    /**
     * 服务器地址配置（调试包）
     */
    public static void startAppConfig(Context context) {
        startIntent(context, new Intent("BravivioAppConfigActivity"));
    }

    /**
     * 单聊
     *
     * @param userCode 对方的用户编号（即会话ID）
     */
    public static void startSingleChat(Context context, String userCode) {
        // Chat type 0 marks a single chat; group chats send 1 through the same path.
        startChat(context, userCode, CHAT_TYPE_SINGLE);
    }

    /**
     * 群聊
     *
     * @param groupCode 群编号（即会话ID）
     */
    public static void startChatGroup(Context context, String groupCode) {
        startChat(context, groupCode, CHAT_TYPE_GROUP);
    }

    private static void startChat(Context context, String conversationId, int chatType) {
        // The action is the enum's simple name, "BravivioChatActivity", which matches the chat
        // screen's class name.
        Intent intent = new Intent(AConstant.BravivioChatActivity.class.getSimpleName());
        intent.putExtra(AConstant.BravivioChatActivity.EXTRA_CONVERSATION_ID.name(), conversationId);
        intent.putExtra(AConstant.BravivioChatActivity.EXTRA_CHAT_TYPE.name(), chatType);
        startIntent(context, intent);
    }

    /**
     * 单聊会话的对方信息
     */
    public static void startChatContact(Context context, String userCode) {
        Intent intent = new Intent(AConstant.BravivioChatContactActivity.class.getSimpleName());
        intent.putExtra(AConstant.BravivioChatContactActivity.EXTRA_USER_CODE.name(), userCode);
        startIntent(context, intent);
    }

    /**
     * 用户详情
     */
    public static void startUserInfo(Context context, String userCode) {
        Intent intent = new Intent(AConstant.BravivioUserInfoActivity.class.getSimpleName());
        intent.putExtra(AConstant.BravivioUserInfoActivity.EXTRA_USER_CODE.name(), userCode);
        startIntent(context, intent);
    }

    /**
     * 用户详情，从某个会话中打开
     *
     * @param conversationId 所在会话的ID
     */
    public static void startUserInfo(Context context, String userCode, String conversationId) {
        Intent intent = new Intent(AConstant.BravivioUserInfoActivity.class.getSimpleName());
        intent.putExtra(AConstant.BravivioUserInfoActivity.EXTRA_USER_CODE.name(), userCode);
        // The conversation id is sent under the chat screen's key, so the user screen receives it
        // under the same name the chat screen uses.
        intent.putExtra(AConstant.BravivioChatActivity.EXTRA_CONVERSATION_ID.name(), conversationId);
        startIntent(context, intent);
    }

    /**
     * 添加朋友
     */
    public static void startAddContact(Context context) {
        startIntent(context, new Intent("BravivioContactAddActivity"));
    }

    /**
     * 向该用户发送好友申请
     */
    public static void startDoAddContact(Context context, String userCode) {
        // Same action as startAddContact; only the user-code extra sets this request apart.
        Intent intent = new Intent("BravivioContactAddActivity");
        // BravivioContactAddActivity.EXTRA_USER_CODE is the same "EXTRA_USER_CODE".
        intent.putExtra(AConstant.BravivioUserInfoActivity.EXTRA_USER_CODE.name(), userCode);
        startIntent(context, intent);
    }

    /**
     * 群信息
     */
    public static void startGroupInfo(Context context, String groupCode) {
        Intent intent = new Intent(AConstant.BravivioChatGroupInfoActivity.class.getSimpleName());
        intent.putExtra(AConstant.BravivioChatGroupInfoActivity.EXTRA_GROUP_CODE.name(), groupCode);
        startIntent(context, intent);
    }

    /**
     * 群的更多资料
     */
    public static void startGroupDetails(Context context, String groupCode) {
        Intent intent = new Intent("BravivioChatGroupDetailsActivity");
        // Reuses the group-info screen's key for the group code.
        intent.putExtra(AConstant.BravivioChatGroupInfoActivity.EXTRA_GROUP_CODE.name(), groupCode);
        startIntent(context, intent);
    }

    /**
     * 群成员（选择）
     */
    public static void startChatGroupUser(Context context, Bundle bundle) {
        startIntent(context, new Intent(AConstant.BravivioChatGroupUsersActivity.class.getSimpleName()), bundle);
    }

    /**
     * 选择联系人
     */
    public static void startSelectContact(Context context) {
        // startIntent skips the null Bundle, so the screen gets no extras.
        startSelectContact(context, null);
    }

    /**
     * 选择联系人
     */
    public static void startSelectContact(Context context, Bundle bundle) {
        startIntent(context, new Intent(AConstant.BravivioSelectContactActivity.class.getSimpleName()), bundle);
    }

    /**
     * 选择群
     */
    public static void startSelectGroup(Context context) {
        startIntent(context, new Intent(AConstant.BravivioSelectChatGroupActivity.class.getSimpleName()));
    }

    /**
     * 收藏
     */
    public static void startCollection(Context context, Bundle bundle) {
        startIntent(context, new Intent(AConstant.BravivioCollectionActivity.class.getSimpleName()), bundle);
    }

    /**
     * 投诉
     */
    public static void startComplainChat(Context context, Bundle bundle) {
        startIntent(context, new Intent(AConstant.BravivioComplainChatActivity.class.getSimpleName()), bundle);
    }

    /**
     * 转发消息
     */
    public static void startForward(Context context, Bundle bundle) {
        startIntent(context, new Intent(AConstant.BravivioForwardActivity.class.getSimpleName()), bundle);
    }

    /**
     * 转发一段文字
     */
    public static void startForwardText(String text) {
        ShareTextEntity shareEntity = new ShareTextEntity();
        // The same text fills both the text field and the content field.
        shareEntity.setText(text);
        shareEntity.setContent(text);
        startForwardShare(shareEntity);
    }

    /**
     * 转发一张图片
     */
    public static void startForwardImage(String imageUrl) {
        ShareImageEntity shareEntity = new ShareImageEntity();
        shareEntity.setImageUrl(imageUrl);
        // The image URL also serves as its own thumbnail.
        shareEntity.setThumbUrl(imageUrl);
        startForwardShare(shareEntity);
    }

    /**
     * 转发一个网页链接
     */
    public static void startForwardWebUrl(String title, String content, String webUrl, String thumbUrl) {
        ShareWebEntity shareEntity = new ShareWebEntity();
        shareEntity.setTitle(title);
        shareEntity.setContent(content);
        shareEntity.setWebUrl(webUrl);
        shareEntity.setThumbUrl(thumbUrl);
        startForwardShare(shareEntity);
    }

    /**
     * The chat module makes a message of the content and opens the forward screen with it
     * (EConfig.OnShareListener hears the entity on EventBus).
     */
    private static void startForwardShare(ShareEntity shareEntity) {
        // Something opens only if a subscriber is registered for the entity's type; with none
        // registered, EventBus delivers the post nowhere and the call has no visible effect.
        EventBus.getDefault().post(shareEntity);
    }

    /**
     * 分享到其他应用
     */
    public static void startShare(Context context, Bundle bundle) {
        startIntent(context, new Intent(AConstant.BravivioShareActivity.class.getSimpleName()), bundle);
    }

    /**
     * 查看大图
     */
    public static void startShowImage(Context context, String imageUrl) {
        Intent intent = new Intent("BravivioShowImageActivity");
        // The keys of BravivioShowImageActivity.
        intent.putExtra("EXTRA_IMAGES_PATH", new String[]{imageUrl});
        intent.putExtra("EXTRA_FIRST_PATH", imageUrl);
        startIntent(context, intent);
    }

    /**
     * 二维码
     *
     * @param content 二维码的内容
     */
    public static void startShowQRCode(Context context, String content, Bundle bundle) {
        Intent intent = new Intent(AConstant.BravivioShowQRCodeActivity.class.getSimpleName());
        // Added before the Bundle is merged, so a Bundle key with the same name replaces this
        // content.
        intent.putExtra("EXTRA_QR_CONTENT", content);
        startIntent(context, intent, bundle);
    }

    /**
     * 相册（选择图片/视频）
     */
    public static void startAlbum(Context context, Bundle bundle) {
        startIntent(context, new Intent(AConstant.BravivioAlbumActivity.class.getSimpleName()), bundle);
    }

    /**
     * 录制视频
     */
    public static void startRecordVideo(Context context, Bundle bundle) {
        startIntent(context, new Intent(AConstant.BravivioRecordVideoActivity.class.getSimpleName()), bundle);
    }

    /**
     * 在地图上选择位置
     */
    public static void startSelectLocationInMap(Context context, Bundle bundle) {
        startIntent(context, new Intent("BravivioMapSelAddressActivity"), bundle);
    }

    /**
     * 在地图上查看位置
     */
    public static void startLocationInMap(Context context, double lat, double lng, String address) {
        Intent intent = new Intent("BravivioMapShowAddressActivity");
        // The keys of the map module's show-address screen.
        intent.putExtra("EXTRA_POI_LAT", lat);
        intent.putExtra("EXTRA_POI_LNG", lng);
        intent.putExtra("EXTRA_POI_ADDR", address);
        startIntent(context, intent);
    }

    /**
     * 视频通话
     */
    public static void startCallVideo(Context context, String userCode, String nickName, String headImgUrl) {
        startIntent(context, buildCallIntent("BravivioCallVideoActivity", userCode, nickName, headImgUrl));
    }

    /**
     * 语音通话
     */
    public static void startCallVoice(Context context, String userCode, String nickName, String headImgUrl) {
        startIntent(context, buildCallIntent("BravivioCallVoiceActivity", userCode, nickName, headImgUrl));
    }

    /**
     * Shared by video and voice calls; the two differ only in the action.
     */
    private static Intent buildCallIntent(String action, String userCode, String nickName, String headImgUrl) {
        Intent intent = new Intent(action);
        intent.putExtra("EXTRA_USER_CODE", userCode);
        intent.putExtra("EXTRA_USER_NICK_NAME", nickName);
        intent.putExtra("EXTRA_USER_HEAD_IMG_URL", headImgUrl);
        return intent;
    }

    /**
     * 发红包
     */
    public static void startRed(Context context, Bundle bundle) {
        startIntent(context, new Intent(AConstant.BravivioRedActivity.class.getSimpleName()), bundle);
    }

    /**
     * 红包记录
     */
    public static void startRedRecord(Context context) {
        startIntent(context, new Intent("BravivioRedRecordActivity"));
    }

    /**
     * 打开红包（已领取或自己的红包显示详情）
     */
    public static void startRedInfo(int redId, int redType) {
        // Opens with the multi-red flag false and no take listener.
        startRedTake(redId, false, null);
    }

    /**
     * 打开并领取红包
     *
     * @param conversationId  红包所在的会话
     * @param isGroup         是否群红包（自己发的群红包也可以领取）
     * @param redTakeListener 领取成功监听
     */
    public static void startRedInfo(int redId, String conversationId, boolean isGroup, int redType, OnBravivioRedTakeListener redTakeListener) {
        // isGroup is the value sent as EXTRA_MULTI_RED.
        startRedTake(redId, isGroup, redTakeListener);
    }

    /**
     * Red packets open in a panel over the current screen, not in a screen of their own: the
     * request goes to the link module as an EventBus Intent tagged "BravivioRedTake".
     */
    private static void startRedTake(int redId, boolean isMultiRed, OnBravivioRedTakeListener redTakeListener) {
        String tag = AConstant.BravivioRedTake.class.getSimpleName();
        Intent intent = new Intent(tag);
        // Tagging the Intent with its own action lets BravivioBaseActivity.onEventIntent hand it
        // to onDefaultEvent, as action "BravivioRedTake", in every open screen whose isEvent is
        // true.
        intent.putExtra("EXTRA_DO_ACTION", tag);
        // The id is sent as text; for example, 42 becomes "42".
        intent.putExtra(AConstant.BravivioRedTake.EXTRA_RED_ID.name(), String.valueOf(redId));
        intent.putExtra(AConstant.BravivioRedTake.EXTRA_MULTI_RED.name(), isMultiRed);
        intent.putExtra(AConstant.BravivioRedTake.EXTRA_HIDE_HEAD.name(), false);
        // The link module reads the listener back from the Intent.
        intent.putExtra(AConstant.BravivioRedTake.EXTRA_RED_TAKE_LISTENER.name(), redTakeListener);
        // The same interception as startIntent, but no Context is involved and there is no
        // fallback alert.
        if (onIntentListener != null && onIntentListener.onStartIntent(intent)) {
            return;
        }
        // Every EventBus subscriber to Intent receives this post, including each open
        // BravivioBaseActivity.
        EventBus.getDefault().post(intent);
    }

    /**
     * 转账
     *
     * @param userCode 收款人
     */
    public static void startForwardMoney(Context context, String userCode, Bundle bundle) {
        // The recipient goes in under its fixed key before the Bundle is merged.
        Intent intent = new Intent(AConstant.BravivioForwardMoneyActivity.class.getSimpleName());
        intent.putExtra(AConstant.BravivioForwardMoneyActivity.EXTRA_USER_CODE.name(), userCode);
        startIntent(context, intent, bundle);
    }

    /**
     * 转账详情
     *
     * @param onBravivioForwardMoneyListener 确认收款后回调
     */
    public static void startForwardMoneyDetails(Context context, int forwardId, OnBravivioForwardMoneyListener onBravivioForwardMoneyListener) {
        // The listener is parked in AObject under the key's name instead of in the Intent; a
        // second call replaces the first listener.
        AObject.setObject(AConstant.BravivioForwardMoneyDetailsActivity.EXTRA_FORWARD_LISTENER.name(), onBravivioForwardMoneyListener);
        Intent intent = new Intent(AConstant.BravivioForwardMoneyDetailsActivity.class.getSimpleName());
        intent.putExtra(AConstant.BravivioForwardMoneyDetailsActivity.EXTRA_FORWARD_ID.name(), forwardId);
        startIntent(context, intent);
    }

    /**
     * Merges the caller's bundles (null ones skipped) into the extras, then asks OnIntentListener;
     * otherwise starts the screen answering the action, or alerts if none does.
     */
    private static void startIntent(Context context, Intent intent, Bundle... bundles) {
        // bundles is null only when a caller passes a null array; a single null Bundle arrives as
        // a one-element array and is skipped inside the loop.
        if (bundles != null) {
            for (Bundle bundle : bundles) {
                if (bundle != null) {
                    // Later Bundles overwrite earlier ones, and the fixed extras, on any shared
                    // key.
                    intent.putExtras(bundle);
                }
            }
        }
        // The listener sees the fully merged Intent, and a true result ends the call without
        // starting anything.
        if (onIntentListener != null && onIntentListener.onStartIntent(intent)) {
            return;
        }
        BaseAppUtils.startActionIntent(context, intent, true);
    }

    private static void runOnMainThread(Runnable runnable) {
        // On the main thread the runnable runs at once, so the dialog exists before the call
        // returns; from any other thread it is queued and runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }
}
