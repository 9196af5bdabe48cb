/*
 * Builds, checks, forwards, collects and sends Hyphenate chat messages through static helpers. The
 * get*Message factories create outgoing messages addressed to TO_NONE_USER, tag them with an
 * "action" attribute, give them a time-based id and save them in the local chat store. The
 * add*Collection methods turn such a message into an EMessageEntity and post it to the server; the
 * forward* methods put it in a Bundle and open the forward screen. The build* methods and
 * doBuildMessage first check that an image, voice or video source still exists, as a file on disk
 * or a reachable URL, and report through OnBuildMessageListener. Every send* method ends in the
 * three-argument doSendMessage, which asks the server for the conversation's targets and only then
 * sends, wires the status callbacks and posts EventBus refresh events.
 */
package com.bravivio.base.easemob;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alibaba.fastjson.JSON;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bravivio.android.base.AConstant;
import com.bravivio.android.base.AIntent;
import com.bravivio.android.base.entity.SimpleHttpCallBack;
import com.bravivio.android.base.utils.MD5Encrypt;
import com.bravivio.android.base.utils.OKHttpUtils;
import com.bravivio.base.easemob.entity.EConversationEntity;
import com.bravivio.base.easemob.entity.EFileEntity;
import com.bravivio.base.easemob.entity.ETargetEntity;
import com.bravivio.base.easemob.entity.EUserEntity;
import com.bravivio.base.easemob.entity.message.EMImageEntity;
import com.bravivio.base.easemob.entity.message.EMVideoEntity;
import com.bravivio.base.easemob.entity.message.EMVoiceEntity;
import com.bravivio.base.easemob.entity.message.EMessageEntity;
import com.bravivio.base.easemob.listener.impl.BravivioMessageCallBack;
import com.bravivio.base.easemob.server.ERequestHelper;
import com.google.gson.Gson;
import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMCmdMessageBody;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMFileMessageBody;
import com.hyphenate.chat.EMImageMessageBody;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.chat.EMVideoMessageBody;
import com.hyphenate.chat.EMVoiceMessageBody;
import com.hyphenate.chat.adapter.message.EMAImageMessageBody;
import com.hyphenate.chat.adapter.message.EMAVideoMessageBody;
import com.hyphenate.chat.adapter.message.EMAVoiceMessageBody;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;

/**
 * 消息
 */
public class EMessage {

    /**
     * 管理员用户名
     */
    public static final String ADMIN_USER = "admin";

    /**
     * NONE，禁止滥用
     */
    public static final String TO_NONE_USER = "NONE";

    /**
     * 加入收藏
     */
    public static void addCollection(String conversationId, String messageAction, Object entity) {
        // Wraps the entity as a Gson-JSON text message with this action, then builds an
        // EMessageEntity from the message's fastjson form; setExt then puts the message's
        // attribute map, including action, on the entity explicitly.
        EMMessage eMessage = getOtherMessage(messageAction, entity, null);
        EMessageEntity mEntity = EMessageEntity.objectFromData(JSON.toJSONString(eMessage));
        mEntity.setExt(eMessage.ext());
        // The collection is posted under conversationId, and the server's message is shown as a
        // long toast whether the request succeeded or not.
        ERequestHelper.addCollection(conversationId, JSON.toJSONString(mEntity), new SimpleHttpCallBack() {
            @Override
            public void onCallBack(boolean isSuccess, String message, Object attr) {
                super.onCallBack(isSuccess, message, attr);
                Toasty.normal(EConfig.context, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * 加入收藏
     */
    public static void addImageCollection(String conversationId, String imageUrl) {
        // The image message uses the given URL as local path, thumbnail and remote URL alike, so
        // collecting an image needs no download or existence check.
        EMMessage eMessage = getImageMessage(imageUrl);
        EMessageEntity mEntity = EMessageEntity.objectFromData(JSON.toJSONString(eMessage));
        mEntity.setExt(eMessage.ext());
        ERequestHelper.addCollection(conversationId, JSON.toJSONString(mEntity), new SimpleHttpCallBack() {
            @Override
            public void onCallBack(boolean isSuccess, String message, Object attr) {
                super.onCallBack(isSuccess, message, attr);
                Toasty.normal(EConfig.context, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * 加入收藏
     */
    public static void addLocationCollection(String conversationId, String content, double latitude, double longitude,
                                             String thumbnailUrl) {
        EMMessage emMessage = getLocationMessage(content, latitude, longitude);
        // mapUrl is set before the message is serialized, so the thumbnail address ends up in ext
        // and therefore in the collected payload.
        emMessage.setAttribute("mapUrl", thumbnailUrl);
        EMessageEntity mEntity = EMessageEntity.objectFromData(JSON.toJSONString(emMessage));
        mEntity.setExt(emMessage.ext());
        ERequestHelper.addCollection(conversationId, JSON.toJSONString(mEntity), new SimpleHttpCallBack() {
            @Override
            public void onCallBack(boolean isSuccess, String message, Object attr) {
                super.onCallBack(isSuccess, message, attr);
                Toasty.normal(EConfig.context, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * 加入收藏
     */
    public static void addTextCollection(String conversationId, String content) {
        // Text is collected as a TXT message whose action is "text", with no check on the content.
        EMMessage emMessage = getTextMessage(content);
        EMessageEntity mEntity = EMessageEntity.objectFromData(JSON.toJSONString(emMessage));
        mEntity.setExt(emMessage.ext());
        ERequestHelper.addCollection(conversationId, JSON.toJSONString(mEntity), new SimpleHttpCallBack() {
            @Override
            public void onCallBack(boolean isSuccess, String message, Object attr) {
                super.onCallBack(isSuccess, message, attr);
                Toasty.normal(EConfig.context, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * 加入收藏
     */
    public static void addVideoCollection(String conversationId, String content, String thumbnailUrl) {
        // The video path and thumbnail are taken as given; unlike buildVideoMessage, nothing
        // checks that either still exists.
        EMMessage eMessage = getVideoMessage(content, thumbnailUrl);
        EMessageEntity mEntity = EMessageEntity.objectFromData(JSON.toJSONString(eMessage));
        mEntity.setExt(eMessage.ext());
        ERequestHelper.addCollection(conversationId, JSON.toJSONString(mEntity), new SimpleHttpCallBack() {
            @Override
            public void onCallBack(boolean isSuccess, String message, Object attr) {
                super.onCallBack(isSuccess, message, attr);
                Toasty.normal(EConfig.context, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * 加入收藏
     */
    public static void addVoiceCollection(String conversationId, String content, int duration) {
        // duration is passed through unchanged as the voice body's length.
        EMMessage eMessage = getVoiceMessage(content, duration);
        EMessageEntity mEntity = EMessageEntity.objectFromData(JSON.toJSONString(eMessage));
        mEntity.setExt(eMessage.ext());
        ERequestHelper.addCollection(conversationId, JSON.toJSONString(mEntity), new SimpleHttpCallBack() {
            @Override
            public void onCallBack(boolean isSuccess, String message, Object attr) {
                super.onCallBack(isSuccess, message, attr);
                Toasty.normal(EConfig.context, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * 构建图片消息，检测图片是否可用，如果是网络图片则下载之
     */
    public static void buildImageMessage(final String imageUrl, final OnBuildMessageListener onBuildMessageListener) {
        // A null listener is rejected up front because every branch reports its result only
        // through it.
        if (onBuildMessageListener == null) {
            throw new RuntimeException("回调接口：onBuildMessageListener不可为空！");
        }
        // Only the scheme decides the branch: an http or https address is downloaded, anything
        // else is treated as a local file path.
        if (imageUrl.startsWith("http://") || imageUrl.startsWith("https://")) {
            AIntent.doShowProgress("请稍后……");
            // Glide downloads the image into its file cache through the application context, so
            // the message is built from a local copy rather than from the remote URL; submit()
            // starts the load without any view.
            Glide.with(EConfig.context.getApplicationContext())
                    .asFile()
                    .load(imageUrl)
                    .listener(new RequestListener<File>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<File> target,
                                                    boolean isFirstResource) {
                            AIntent.doHideProgress();
                            onBuildMessageListener.onBuildFail("图片已被删除或已经失效！");
                            // Returning false lets Glide carry on with its default handling of the
                            // target after this listener has run.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(File resource, Object model, Target<File> target, DataSource dataSource,
                                                       boolean isFirstResource) {
                            AIntent.doHideProgress();
                            // resource is the cached file, so the resulting IMAGE message points
                            // at a path on this device, not at the original URL.
                            EMMessage imageMessage = getImageMessage(resource.getAbsolutePath());
                            onBuildMessageListener.onBuildSuccess(imageMessage);
                            return false;
                        }
                    }).submit();
        } else {
            File file = new File(imageUrl);
            // A local path that no longer exists fails at once, synchronously on the caller's
            // thread.
            if (!file.exists()) {
                onBuildMessageListener.onBuildFail("图片已被删除或已经失效！");
                return;
            }
            EMMessage imageMessage = getImageMessage(imageUrl);
            onBuildMessageListener.onBuildSuccess(imageMessage);
        }
    }

    /**
     * 构建视频消息，检测视频是否可用，如果是网络视频则检测URL地址是否可用
     */
    public static void buildVideoMessage(final String videoUrl, final String videoThumb,
                                         final OnBuildMessageListener onBuildMessageListener) {
        if (onBuildMessageListener == null) {
            throw new RuntimeException("回调接口：onBuildMessageListener不可为空！");
        }
        if (videoUrl.startsWith("http://") || videoUrl.startsWith("https://")) {
            AIntent.doShowProgress("请稍后……");
            // The reachability check does network I/O, so it runs on a new thread; both listener
            // methods are then called on that thread, not on the caller's.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean reachable = OKHttpUtils.getInstance().ping(videoUrl);
                    AIntent.doHideProgress();
                    if (!reachable) {
                        onBuildMessageListener.onBuildFail("视频已被删除或已失效！");
                    } else {
                        // A reachable remote video is not returned as a VIDEO message: the VIDEO
                        // message is serialized with fastjson and carried as the body of a text
                        // message whose action is "video". Both helper calls save a message
                        // locally.
                        String videoJson = JSON.toJSONString(getVideoMessage(videoUrl, videoThumb));
                        EMMessage emMessage = getOtherJsonDataMessage("video", videoJson, null);
                        onBuildMessageListener.onBuildSuccess(emMessage);
                    }
                }
            }).start();
        } else {
            File file = new File(videoUrl);
            if (!file.exists()) {
                onBuildMessageListener.onBuildFail("视频已被删除或已失效！");
                return;
            }
            // A local file keeps the VIDEO type, with path and thumbnail exactly as given.
            EMMessage videoMessage = getVideoMessage(videoUrl, videoThumb);
            onBuildMessageListener.onBuildSuccess(videoMessage);
        }
    }

    /**
     * 构建语音消息，检测语音是否可用，如果是网络语音则检测URL地址是否可用
     */
    public static void buildVoiceMessage(final String voiceUrl, final int length,
                                         final OnBuildMessageListener onBuildMessageListener) {
        if (onBuildMessageListener == null) {
            throw new RuntimeException("回调接口：onBuildMessageListener不可为空！");
        }
        if (voiceUrl.startsWith("http://") || voiceUrl.startsWith("https://")) {
            AIntent.doShowProgress("请稍后……");
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // As for video, a reachable remote voice becomes a text message whose body is
                    // the fastjson form of the VOICE message and whose action is "voice".
                    boolean reachable = OKHttpUtils.getInstance().ping(voiceUrl);
                    AIntent.doHideProgress();
                    if (!reachable) {
                        onBuildMessageListener.onBuildFail("语音已被删除或已失效！");
                    } else {
                        EMMessage voiceMessage = getOtherJsonDataMessage("voice", JSON
                                .toJSONString(getVoiceMessage(voiceUrl, length)), null);
                        onBuildMessageListener.onBuildSuccess(voiceMessage);
                    }
                }
            }).start();
        } else {
            File file = new File(voiceUrl);
            if (!file.exists()) {
                onBuildMessageListener.onBuildFail("语音已被删除或已失效！");
                return;
            }
            // A local voice file keeps the VOICE type with the original length.
            EMMessage voiceMessage = getVoiceMessage(voiceUrl, length);
            onBuildMessageListener.onBuildSuccess(voiceMessage);
        }
    }

    /**
     * 构建消息，主要用来规范消息发送前的检测工作
     */
    public static void doBuildMessage(EMMessage emMessage, OnBuildMessageListener onBuildMessageListener) {
        if (onBuildMessageListener == null) {
            throw new RuntimeException("回调接口：onBuildMessageListener不可为空！");
        }
        // Dispatches on body type; each media branch reduces the body to one usable address and
        // rebuilds the message from it through the matching build method, so the listener receives
        // a new message, not emMessage itself.
        if (emMessage.getType() == EMMessage.Type.IMAGE) {
            EMImageMessageBody imgBody = (EMImageMessageBody) emMessage.getBody();
            // 获取可用的图片地址
            String checkImageUrl = EMImageEntity.checkImageUrl(imgBody);
            buildImageMessage(checkImageUrl, onBuildMessageListener);
        } else if (emMessage.getType() == EMMessage.Type.VOICE) {
            EMVoiceMessageBody voiceBody = (EMVoiceMessageBody) emMessage.getBody();
            // 获取可用的语音地址
            String checkVoiceUrl = EMVoiceEntity.checkVoiceUrl(voiceBody);
            // The voice length is read from the original body so the rebuilt message keeps it.
            buildVoiceMessage(checkVoiceUrl, voiceBody.getLength(), onBuildMessageListener);
        } else if (emMessage.getType() == EMMessage.Type.VIDEO) {
            EMVideoMessageBody videoMessageBody = (EMVideoMessageBody) emMessage.getBody();
            // 获取可用的视频及缩略图地址
            String videoUrl = EMVideoEntity.checkVideoUrl(videoMessageBody);
            String videoThumbUrl = EMVideoEntity.checkVideoThumbUrl(videoMessageBody);
            // Both the video address and its thumbnail address are checked separately before
            // rebuilding.
            buildVideoMessage(videoUrl, videoThumbUrl, onBuildMessageListener);
        } else {
            // 其他类型数据，包括文字、位置等
            onBuildMessageListener.onBuildSuccess(emMessage);
        }
    }

    /**
     * 发送消息，并刷新聊天界面
     */
    public static void doSendMessage(EMMessage emMessage) {
        // isRefresh true means that, once sent, the chat screen is also sent an append-message
        // event.
        doSendMessage(emMessage, true);
    }

    /**
     * 转发图片消息
     */
    public static void forwardImageMessage(String imageUrl) {
        // Forwarding waits for the build check; on success the message is parceled under the
        // forward screen's EXTRA_MESSAGE key and that screen is started from EConfig.context.
        buildImageMessage(imageUrl, new OnBuildMessageListener() {
            @Override
            public void onBuildFail(String msg) {
                AIntent.doAlert("转发失败：" + msg);
            }

            @Override
            public void onBuildSuccess(EMMessage imageMessage) {
                Bundle bundle = new Bundle();
                bundle.putParcelable(AConstant.BravivioForwardActivity.EXTRA_MESSAGE.name(), imageMessage);
                AIntent.startForward(EConfig.context, bundle);
            }
        });
    }

    /**
     * 转发位置消息
     */
    public static void forwardLocationMessage(String address, double latitude, double longitude,
                                              String thumbnailUrl) {
        final EMMessage emMessage = getLocationMessage(address, latitude, longitude);
        // A remote thumbnail goes straight into mapUrl; a local one is uploaded first so that the
        // forwarded message carries a URL.
        if (thumbnailUrl.startsWith("http://") || thumbnailUrl.startsWith("https://")) {
            emMessage.setAttribute("mapUrl", thumbnailUrl);
            Bundle bundle = new Bundle();
            bundle.putParcelable(AConstant.BravivioForwardActivity.EXTRA_MESSAGE.name(), emMessage);
            AIntent.startForward(EConfig.context, bundle);
        } else {
            ERequestHelper.uploadFile(thumbnailUrl, new SimpleHttpCallBack() {
                @Override
                public void onCallBack(boolean isSuccess, String message, Object attr) {
                    super.onCallBack(isSuccess, message, attr);
                    // The upload response in attr is parsed as an EFileEntity and its URL becomes
                    // mapUrl.
                    if (isSuccess) {
                        EFileEntity fileEntity = JSON.parseObject(attr.toString(), EFileEntity.class);
                        emMessage.setAttribute("mapUrl", fileEntity.getUrl());
                    }
                    // A failed upload still forwards, just without mapUrl, so the forward screen
                    // opens once the upload callback arrives either way.
                    Bundle bundle = new Bundle();
                    bundle.putParcelable(AConstant.BravivioForwardActivity.EXTRA_MESSAGE.name(), emMessage);
                    AIntent.startForward(EConfig.context, bundle);
                }
            });
        }
    }

    /**
     * 转发其他消息
     */
    public static void forwardOtherMessage(String messageAction, Object entity) {
        // Forwards with no extra attributes.
        forwardOtherMessage(messageAction, entity, null);
    }

    /**
     * 转发文字消息
     */
    public static void forwardTextMessage(String content) {
        // Text needs no existence check, so it is forwarded immediately.
        EMMessage emMessage = getTextMessage(content);
        Bundle bundle = new Bundle();
        bundle.putParcelable(AConstant.BravivioForwardActivity.EXTRA_MESSAGE.name(), emMessage);
        AIntent.startForward(EConfig.context, bundle);
    }

    /**
     * 转发视频消息
     */
    public static void forwardVideoMessage(String fileUrl, String videoThumb) {
        buildVideoMessage(fileUrl, videoThumb, new OnBuildMessageListener() {
            @Override
            public void onBuildFail(String msg) {
                AIntent.doAlert("转发失败！" + msg);
            }

            @Override
            public void onBuildSuccess(EMMessage videoMessage) {
                Bundle bundle = new Bundle();
                bundle.putParcelable(AConstant.BravivioForwardActivity.EXTRA_MESSAGE.name(), videoMessage);
                AIntent.startForward(EConfig.context, bundle);
            }
        });
    }

    /**
     * 转发语音消息
     */
    public static void forwardVoiceMessage(String voiceUrl, int length) {
        // The failure reason from buildVoiceMessage is not shown; a fixed alert replaces it.
        buildVoiceMessage(voiceUrl, length, new OnBuildMessageListener() {
            @Override
            public void onBuildFail(String msg) {
                AIntent.doAlert("语音不存在，转发失败！");
            }

            @Override
            public void onBuildSuccess(EMMessage voiceMessage) {
                Bundle bundle = new Bundle();
                bundle.putParcelable(AConstant.BravivioForwardActivity.EXTRA_MESSAGE.name(), voiceMessage);
                AIntent.startForward(EConfig.context, bundle);
            }
        });
    }

    @NonNull
    private static EMMessage getImageMessage(String url) {
        // The same string serves as local path, thumbnail and remote URL, and its MD5 hash is used
        // as file name and thumbnail secret, e.g. a path p gives fileName MD5(p).
        EMAImageMessageBody emaImageMessageBody = new EMAImageMessageBody(url, url);
        EMImageMessageBody emImageMessageBody = new EMImageMessageBody(emaImageMessageBody);
        emImageMessageBody.setThumbnailUrl(url);
        emImageMessageBody.setFileName(MD5Encrypt.MD5(url));
        emImageMessageBody.setRemoteUrl(url);
        emImageMessageBody.setThumbnailSecret(MD5Encrypt.MD5(url));
        // The id is replaced by the current millisecond count as a decimal string, e.g. a clock
        // reading of 1234 ms gives id "1234".
        EMMessage emMessage = EMMessage.createSendMessage(EMMessage.Type.IMAGE);
        emMessage.setAttribute("action", "image");
        emMessage.addBody(emImageMessageBody);
        emMessage.setMsgId(String.valueOf(System.currentTimeMillis()));
        // Addressed to TO_NONE_USER rather than a real user, then stored in the local chat store
        // before it is returned.
        emMessage.setTo(TO_NONE_USER);
        EMClient.getInstance().chatManager().saveMessage(emMessage);
        return emMessage;
    }

    /**
     * 创建定位消息
     * content：地址
     * latitude：纬度
     * longitude：经度
     */
    @NonNull
    public static EMMessage getLocationMessage(String content, double latitude, double longitude) {
        // createLocationSendMessage already receives TO_NONE_USER as recipient; setTo below sets
        // the same value again.
        EMMessage emMessage = EMMessage.createLocationSendMessage(latitude, longitude, content, TO_NONE_USER);
        emMessage.setTo(TO_NONE_USER);
        emMessage.setAttribute("action", "location");
        emMessage.setMsgId(String.valueOf(System.currentTimeMillis()));
        EMClient.getInstance().chatManager().saveMessage(emMessage);
        return emMessage;
    }

    /**
     * 获取“selfFrom” UserName，没有则取消息的发送人
     */
    public static String getMsgFrom(EMMessage emMessage) {
        // selfFrom is written by doSendMessage just before sending and keeps the current user even
        // after from has been rewritten to ADMIN_USER or the conversation id; when it is null or
        // empty, StringUtils.isEmpty sends the lookup back to getFrom.
        String from = emMessage.getStringAttribute("selfFrom", "");
        if (StringUtils.isEmpty(from)) {
            from = emMessage.getFrom();
        }
        return from;
    }

    /**
     * 获取消息中的UserName
     */
    public static String getMsgUserName(EMMessage emMessage) {
        // Returns the SDK's own user name for the message, without the selfFrom fallback that
        // getMsgFrom applies.
        return emMessage.getUserName();
    }

    @NonNull
    public static EMMessage getOtherJsonDataMessage(String messageAction, String jsonData, Map<String, Object> attributes) {
        // jsonData is used verbatim as the text body, unlike getOtherMessage, which serializes an
        // object with Gson first; the caller's attributes are pulled in after action is set.
        EMMessage emMessage = EMMessage.createTxtSendMessage(jsonData, TO_NONE_USER);
        emMessage.setTo(TO_NONE_USER);
        emMessage.setAttribute("action", messageAction);
        emMessage.setMsgId(String.valueOf(System.currentTimeMillis()));
        EConfig.pullAttr(emMessage, attributes);
        EMClient.getInstance().chatManager().saveMessage(emMessage);
        return emMessage;
    }

    @NonNull
    public static EMMessage getOtherMessage(String messageAction, Object entity, Map<String, Object> attributes) {
        // Gson turns the entity into the text body, e.g. an object with field a=1 becomes {"a":1};
        // the action attribute tells readers what kind of data that text holds.
        Gson gson = new Gson();
        EMMessage emMessage = EMMessage.createTxtSendMessage(gson.toJson(entity), TO_NONE_USER);
        emMessage.setTo(TO_NONE_USER);
        emMessage.setAttribute("action", messageAction);
        emMessage.setMsgId(String.valueOf(System.currentTimeMillis()));
        EConfig.pullAttr(emMessage, attributes);
        EMClient.getInstance().chatManager().saveMessage(emMessage);
        return emMessage;
    }

    @NonNull
    private static EMMessage getTextMessage(String content) {
        // Builds an empty outgoing TXT message and adds the text body to it, rather than using
        // createTxtSendMessage with a recipient.
        EMTextMessageBody emTextMessageBody = new EMTextMessageBody(content);
        EMMessage emMessage = EMMessage.createSendMessage(EMMessage.Type.TXT);
        emMessage.setAttribute("action", "text");
        emMessage.addBody(emTextMessageBody);
        emMessage.setMsgId(String.valueOf(System.currentTimeMillis()));
        emMessage.setTo(TO_NONE_USER);
        EMClient.getInstance().chatManager().saveMessage(emMessage);
        return emMessage;
    }

    @NonNull
    private static EMMessage getVideoMessage(String filePath, String videoThumb) {
        // filePath and videoThumb each fill both the local and the remote slot; secrets and the
        // file name are MD5 hashes of those strings.
        EMAVideoMessageBody emaVideoMessageBody = new EMAVideoMessageBody(filePath, videoThumb);
        EMVideoMessageBody emVideoMessageBody = new EMVideoMessageBody(emaVideoMessageBody);
        emVideoMessageBody.setLocalUrl(filePath);
        emVideoMessageBody.setSecret(MD5Encrypt.MD5(filePath));
        emVideoMessageBody.setFileName(MD5Encrypt.MD5(filePath));
        emVideoMessageBody.setRemoteUrl(filePath);
        emVideoMessageBody.setLocalThumb(videoThumb);
        emVideoMessageBody.setThumbnailSecret(MD5Encrypt.MD5(videoThumb));
        emVideoMessageBody.setThumbnailUrl(videoThumb);
        EMMessage emMessage = EMMessage.createSendMessage(EMMessage.Type.VIDEO);
        emMessage.setAttribute("action", "video");
        emMessage.addBody(emVideoMessageBody);
        emMessage.setMsgId(String.valueOf(System.currentTimeMillis()));
        emMessage.setTo(TO_NONE_USER);
        EMClient.getInstance().chatManager().saveMessage(emMessage);
        return emMessage;
    }

    @NonNull
    private static EMMessage getVoiceMessage(String voiceUrl, int length) {
        // length enters only through the EMAVoiceMessageBody constructor; the body is then held as
        // EMFileMessageBody, so only file-level setters are used on it.
        EMAVoiceMessageBody emaVoiceMessageBody = new EMAVoiceMessageBody(voiceUrl, length);
        EMFileMessageBody emVoiceMessageBody = new EMVoiceMessageBody(emaVoiceMessageBody);
        emVoiceMessageBody.setRemoteUrl(voiceUrl);
        emVoiceMessageBody.setFileName(MD5Encrypt.MD5(voiceUrl));
        emVoiceMessageBody.setLocalUrl(voiceUrl);
        emVoiceMessageBody.setSecret(MD5Encrypt.MD5(voiceUrl));
        EMMessage emMessage = EMMessage.createSendMessage(EMMessage.Type.VOICE);
        emMessage.setAttribute("action", "voice");
        emMessage.addBody(emVoiceMessageBody);
        emMessage.setMsgId(String.valueOf(System.currentTimeMillis()));
        emMessage.setTo(TO_NONE_USER);
        EMClient.getInstance().chatManager().saveMessage(emMessage);
        return emMessage;
    }

    /**
     * 消息构建工具的接口
     */
    public interface OnBuildMessageListener {

        /**
         * Receives a user-facing reason when the file is missing, the download fails or the URL is
         * unreachable.
         */
        void onBuildFail(String msg);

        /**
         * Receives the message to use from here on, which for media is a rebuilt message and, for
         * a reachable remote voice or video, a text message.
         */
        void onBuildSuccess(EMMessage emMessage);
    }

    /**
     * 仅仅发送一个事件消息
     *
     * @param chatType   聊天类型  单聊、群聊
     * @param actionName 事件名称
     * @param to         发送目标，仅限用户或群ID
     */
    public static void sendActionMessage(EMMessage.ChatType chatType, String actionName, String to) {
        // Sends a CMD message with no extra attributes.
        sendActionMessage(chatType, actionName, to, null);
    }

    /**
     * 发送其他类型消息，事件名称同时作为消息数据
     *
     * @param chatType   聊天类型  单聊、群聊
     * @param to         发送目标，仅限用户或群ID
     * @param actionName 事件名称
     */
    public static void sendOtherMessage(EMMessage.ChatType chatType, String to, String actionName) {
        // actionName doubles as the payload, so the body is that string in Gson's JSON form, that
        // is wrapped in double quotes.
        sendOtherMessage(chatType, to, actionName, actionName, null);
    }

    /**
     * 发送文字消息
     *
     * @param chatType 聊天类型  单聊、群聊
     * @param to       发送目标，仅限用户或群ID
     * @param content  文字内容
     */
    public static void sendTextMessage(EMMessage.ChatType chatType, String to, String content,
                                       Map<String, Object> attributes) {
        // to and chatType decide the routing; the message goes through the refreshing send with no
        // status callback of its own.
        EMMessage emMessage = EMMessage.createTxtSendMessage(content, to);
        emMessage.setChatType(chatType);
        EConfig.pullAttr(emMessage, attributes);
        EMessage.doSendMessage(emMessage);
    }

    /**
     * 视频呼叫
     */
    public static void startCallVideo(final Context context, final String userCode) {
        // Fetches the callee's profile first so the call screen can show the nickname and head
        // image; the progress dialog is hidden however the lookup ends.
        AIntent.doShowProgress("请稍后……");
        ERequestHelper.showUserInfo(userCode, false, new SimpleHttpCallBack<EUserEntity>() {
            @Override
            public void onCallBackEntity(boolean isSuccess, String message, EUserEntity data) {
                super.onCallBackEntity(isSuccess, message, data);
                AIntent.doHideProgress();
                if (isSuccess) {
                    AIntent.startCallVideo(context, userCode, data.getUserNickName(), data.getUserHeadImgUrl());
                } else {
                    // On failure no call screen opens and the server's message is shown instead.
                    AIntent.doAlert(message);
                }
            }
        });
    }

    /**
     * 语音呼叫
     */
    public static void startCallVoice(final Context context, final String userCode) {
        // Same flow as startCallVideo, ending in the voice call screen.
        AIntent.doShowProgress("请稍后……");
        ERequestHelper.showUserInfo(userCode, false, new SimpleHttpCallBack<EUserEntity>() {
            @Override
            public void onCallBackEntity(boolean isSuccess, String message, EUserEntity data) {
                super.onCallBackEntity(isSuccess, message, data);
                AIntent.doHideProgress();
                if (isSuccess) {
                    AIntent.startCallVoice(context, userCode, data.getUserNickName(), data.getUserHeadImgUrl());
                } else {
                    AIntent.doAlert(message);
                }
            }
        });
    }

    public static void doSendMessage(EMMessage emMessage, EMCallBack messageCallBack) {
        // Refreshes the chat screen and passes the caller's callback to the send.
        doSendMessage(emMessage, true, messageCallBack);
    }

    public static void forwardOtherMessage(String actionName, Object entity, Map<String, Object> attributes) {
        // Same as the two-argument form, but the given attributes are pulled into the message
        // before it is forwarded.
        EMMessage emMessage = getOtherMessage(actionName, entity, attributes);
        Bundle bundle = new Bundle();
        bundle.putParcelable(AConstant.BravivioForwardActivity.EXTRA_MESSAGE.name(), emMessage);
        AIntent.startForward(EConfig.context, bundle);
    }

    /**
     * 仅仅发送一个事件消息
     *
     * @param chatType   聊天类型  单聊、群聊
     * @param actionName 事件名称
     * @param to         发送目标，仅限用户或群ID
     */
    public static void sendActionMessage(EMMessage.ChatType chatType, String actionName, String to, Map<String, Object> attributes) {
        // A CMD message carries actionName in its body; doSendMessage later posts no refresh event
        // for this type.
        EMMessage emMessage = EMMessage.createSendMessage(EMMessage.Type.CMD);
        emMessage.setChatType(chatType);
        EConfig.pullAttr(emMessage, attributes);
        EMCmdMessageBody cmdMessageBody = new EMCmdMessageBody(actionName);
        // The recipient is set after pullAttr has applied the attributes, then the body is added.
        emMessage.setTo(to);
        emMessage.addBody(cmdMessageBody);
        doSendMessage(emMessage);
    }

    /**
     * 发送其他类型消息
     *
     * @param chatType   聊天类型  单聊、群聊
     * @param to         发送目标，仅限用户或群ID
     * @param actionName 事件名称
     * @param jsonData   消息数据，以JSON格式传输
     */
    public static void sendOtherMessage(EMMessage.ChatType chatType, String to,
                                        String actionName, Object jsonData) {
        // No extra attributes; jsonData is serialized by the five-argument form.
        sendOtherMessage(chatType, to, actionName, jsonData, null);
    }

    /**
     * 发送消息
     */
    public static void doSendMessage(EMMessage emMessage, boolean isRefresh) {
        // No status callback of the caller's own; only the callbacks registered in EConfig are
        // told of the result.
        doSendMessage(emMessage, isRefresh, null);
    }

    /**
     * 发送其他类型消息
     *
     * @param chatType   聊天类型  单聊、群聊
     * @param to         发送目标，仅限用户或群ID
     * @param actionName 事件名称
     * @param jsonData   消息数据，以JSON格式传输
     */
    public static void sendOtherMessage(EMMessage.ChatType chatType, String to, String actionName,
                                        Object jsonData, Map<String, Object> attributes) {
        // Gson serializes jsonData whatever its type, so a String is sent as a quoted JSON string
        // and an object as a JSON object.
        Gson gson = new Gson();
        String otherJsonData = gson.toJson(jsonData);
        EMMessage emMessage = EMMessage.createTxtSendMessage(otherJsonData, to);
        emMessage.setChatType(chatType);
        emMessage.setAttribute("action", actionName);
        EConfig.pullAttr(emMessage, attributes);
        EMessage.doSendMessage(emMessage);
    }

    public static void doSendMessage(final EMMessage emMessage, final boolean isRefresh, final EMCallBack emCallBack) {
        // The send time is reset to now, so a message built earlier, e.g. during doBuildMessage or
        // forwarding, is stamped with the moment it is handed here.
        emMessage.setMsgTime(System.currentTimeMillis());
        // isGroup is worked out once, before the asynchronous lookup, and read later inside both
        // callbacks.
        boolean isGroup = EMConversation.msgType2ConversationType(emMessage.getMsgId(),
                emMessage.getChatType()) == EMConversation.EMConversationType.GroupChat;
        // 获得会话id
        String conversationId = EConversationEntity.getConversionId(emMessage);
        // Sending waits for the server's target list for this conversation; the send itself, the
        // status callback and the refresh events all happen inside this callback.
        ERequestHelper.showTargets(EConfig.context, conversationId, new SimpleHttpCallBack<List<ETargetEntity>>() {
            // 只处理第一次回调
            boolean isFirst = true;

            @Override
            public void onCallBackEntity(boolean success, String message, List<ETargetEntity> data) {
                super.onCallBackEntity(success, message, data);
                // isFirst is cleared only by a successful call, so a failed lookup leaves the next
                // success free to send, and any later success is ignored, so the message goes out
                // once. An empty target list ends here: nothing is sent and neither emCallBack nor
                // the registered callbacks are ever called.
                if (success && isFirst) {
                    isFirst = false;
                    if (data.size() == 0) {
                        return;
                    }
                    // Only the first target's isServer flag is consulted.
                    boolean isServerGroupUser = data.get(0).isServer();
                    // from becomes ADMIN_USER only in a group chat where that flag holds; selfFrom
                    // below still records the current user so getMsgFrom can recover the sender.
                    if (isServerGroupUser && isGroup) {
                        // 服务端群成员->群，将发送人填写为管理员
                        emMessage.setFrom(ADMIN_USER);
                    }
                    emMessage.setAttribute("selfFrom", EMClient.getInstance().getCurrentUser());
                    // Each status event goes first to the caller's emCallBack, if any, and then to
                    // every callback registered in EConfig.
                    emMessage.setMessageStatusCallback(new EMCallBack() {

                        @Override
                        public void onError(int code, String error) {
                            if (emCallBack != null) {
                                emCallBack.onError(code, error);
                            }
                            // The sending flag is cleared and the stored copy is updated on
                            // failure as well as on success.
                            emMessage.setAttribute("sending", false);
                            EMClient.getInstance().chatManager().updateMessage(emMessage);
                            for (BravivioMessageCallBack bravivioMessageCallBack : EConfig.getMsgCallBacks()) {
                                bravivioMessageCallBack.onError(emMessage, code, error);
                            }
                            Log.d("STAG", "消息发送失败：" + error);
                        }

                        @Override
                        public void onProgress(int progress, String status) {
                            if (emCallBack != null) {
                                emCallBack.onProgress(progress, status);
                            }
                            for (BravivioMessageCallBack bravivioMessageCallBack : EConfig.getMsgCallBacks()) {
                                bravivioMessageCallBack.onProgress(emMessage, progress, status);
                            }
                        }

                        @Override
                        public void onSuccess() {
                            if (emCallBack != null) {
                                emCallBack.onSuccess();
                            }
                            for (BravivioMessageCallBack bravivioMessageCallBack : EConfig.getMsgCallBacks()) {
                                bravivioMessageCallBack.onSuccess(emMessage);
                            }

                            // When that chat function is open and the chat is a group, the sent
                            // message is also posted to the server as EMessageEntity JSON; the
                            // response is not acted upon.
                            if (EConfig.isOpenFunction(EConstant.ChatFunctionEnum.群成员无上限) && isGroup) {
                                EMessageEntity mEntity = EMessageEntity.objectFromData(JSON.toJSONString(emMessage));
                                mEntity.setExt(emMessage.ext());
                                ERequestHelper.sendServerMessage(conversationId, JSON.toJSONString(mEntity), new SimpleHttpCallBack() {
                                    @Override
                                    public void onCallBack(boolean success, String message, Object attr) {
                                        super.onCallBack(success, message, attr);
                                    }
                                });

                                // 服务端群成员->群，本地的信息需要反转来源及去向
                                if (isServerGroupUser) {
                                    // For a server group member the local copy is flipped: from
                                    // becomes the conversation id and to the current user, so it
                                    // reads as coming from the group.
                                    emMessage.setFrom(conversationId);
                                    emMessage.setTo(EMClient.getInstance().getCurrentUser());
                                }
                            }

                            // Voice messages alone trigger the send-success sound.
                            if (emMessage.getType() == EMMessage.Type.VOICE) {
                                EConfig.playVoiceSendSuccess();
                            }
                            // The flag is cleared after any flip above, so updateMessage persists
                            // the rewritten from and to as well.
                            emMessage.setAttribute("sending", false);
                            EMClient.getInstance().chatManager().updateMessage(emMessage);
                            // The global send listener, if set, hears of each successful send
                            // together with its conversation id.
                            if (EConfig.getOnSendMessageListener() != null) {
                                EConfig.getOnSendMessageListener().onSendMessage(conversationId, emMessage);
                            }
                            Log.d("STAG", "消息发送成功！");
                        }
                    });

                    // sendMessage hands the message to the SDK; results arrive through the status
                    // callback attached above.
                    EMClient.getInstance().chatManager().sendMessage(emMessage);
                    // CMD messages skip both events; other messages post the refresh string event
                    // and, when isRefresh is true, an Intent whose EXTRA_DO_ACTION names
                    // ACTION_APPEND_MESSAGE and which carries the message itself.
                    if (emMessage.getType() != EMMessage.Type.CMD) {
                        EventBus.getDefault().post("action_refresh_conversation");
                        if (isRefresh) {
                            Intent intent = new Intent();
                            intent.putExtra("EXTRA_DO_ACTION", "ACTION_APPEND_MESSAGE");
                            intent.putExtra("ACTION_APPEND_MESSAGE", emMessage);
                            EventBus.getDefault().post(intent);
                        }
                    }
                }
            }
        });
    }

    /**
     * 发送文字消息
     *
     * @param chatType 聊天类型  单聊、群聊
     * @param to       发送目标，仅限用户或群ID
     * @param content  文字内容
     */
    public static void sendTextMessage(EMMessage.ChatType chatType, String to, String content,
                                       Map<String, Object> attributes, EMCallBack emCallBack) {
        // Same as the four-argument form, but the caller's callback goes with the send and hears
        // each status before the registered callbacks do.
        EMMessage emMessage = EMMessage.createTxtSendMessage(content, to);
        emMessage.setChatType(chatType);
        EConfig.pullAttr(emMessage, attributes);
        EMessage.doSendMessage(emMessage, emCallBack);
    }

}
