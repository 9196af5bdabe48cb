/*
 * Holds one chat message in a JSON-friendly form, with type and chat type as strings and the body
 * and ext as maps, and rebuilds a Hyphenate EMMessage from it. The two static parsers fill
 * instances from JSON text with Gson; toEMMessage then resolves the type strings to enums and
 * builds the matching body. It copies the flags and ext onto the message and sets an id hashed
 * from msgId. Calling getMsgId can change state, because an empty id is replaced by a timestamp. A
 * separate static helper maps a stored conversation's type to a message chat type.
 */
package com.bravivio.base.easemob.entity.message;

import com.alibaba.fastjson.JSON;
import com.bravivio.android.base.utils.MD5Encrypt;
import com.bravivio.base.easemob.EConfig;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMCmdMessageBody;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMImageMessageBody;
import com.hyphenate.chat.EMLocationMessageBody;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMMessageBody;
import com.hyphenate.chat.EMNormalFileMessageBody;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.chat.EMVideoMessageBody;
import com.hyphenate.chat.EMVoiceMessageBody;
import com.hyphenate.chat.adapter.message.EMAImageMessageBody;
import com.hyphenate.chat.adapter.message.EMAVideoMessageBody;
import com.hyphenate.chat.adapter.message.EMAVoiceMessageBody;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * 消息实体
 */
public class EMessageEntity {

    /**
     * Gson binds these fields by name, so each field name must match the key used in the JSON.
     */
    private boolean acked;
    /**
     * body holds the payload whose keys depend on type, and ext holds extra attributes that are
     * handed to EConfig.pullAttr when the message is built.
     */
    private Map<String, Object> body, ext;
    /**
     * type and chatType must hold exact enum constant names, such as "TXT" or "GroupChat", because
     * they are resolved with Enum.valueOf.
     */
    private String chatType, from, msgId, type, to, userName;
    private long msgTime;
    private boolean delivered, listened, unread;

    /**
     * 将JSON数组转换为消息实体列表
     *
     * @param strJson
     * @return
     */
    public static List<EMessageEntity> arrayEMessageEntityFromData(String strJson) {

        // The anonymous TypeToken subclass keeps the generic element type at runtime, so Gson
        // builds EMessageEntity elements instead of plain maps.
        Type listType = new TypeToken<ArrayList<EMessageEntity>>() {
        }.getType();

        // Malformed JSON makes Gson throw rather than return a partial list.
        return new Gson().fromJson(strJson, listType);

    }

    public static EMessageEntity objectFromData(String str) {

        return new Gson().fromJson(str, EMessageEntity.class);
    }

    /**
     * 根据chatType来转换对象
     * 该方法返回类型转换以后的对象
     *
     * @return
     */
    public EMMessage.ChatType checkEMChatType() {
        // valueOf is case-sensitive: an unknown name throws IllegalArgumentException, and a null
        // chatType throws NullPointerException.
        return Enum.valueOf(EMMessage.ChatType.class, this.chatType);
    }

    /**
     * 根据type来转换对象
     * 获取好对象以后需要根据子级的type来获取相应的子级对象
     * 该方法返回对应类型的对象
     * 查看{@link EMMessage#getBody()}
     *
     * @return
     */
    public EMMessageBody checkEMMessageBody() {
        // Apart from TXT, each case turns the body map back into JSON text with fastjson and
        // parses it into a per-type entity, then copies that entity's fields onto the SDK body.
        switch (checkEMType()) {
            case TXT: {
                // A TXT body must contain a "message" key; if the key is missing, toString is
                // called on null and throws.
                return new EMTextMessageBody(this.body.get("message").toString());
            }
            case FILE: {
                EMFileEntity emFileEntity = EMFileEntity.objectFromData(JSON.toJSONString(this.body));
                // The File is built from the local path, and the remote URL, name, secret and size
                // are set afterwards, so a message can carry both its local and remote locations.
                EMNormalFileMessageBody messageBody = new EMNormalFileMessageBody(new File(emFileEntity.getLocalUrl()));
                messageBody.setRemoteUrl(emFileEntity.getRemoteUrl());
                messageBody.setFileName(emFileEntity.getFileName());
                messageBody.setSecret(emFileEntity.getSecret());
                messageBody.setFileLength(emFileEntity.getFileSize());
                return messageBody;
            }
            case IMAGE: {
                EMImageEntity emImageEntity = EMImageEntity.objectFromData(JSON.toJSONString(this.body));
                // The image body is wrapped around an adapter built from the local and thumbnail
                // URLs before the remaining fields are set on the wrapper.
                EMAImageMessageBody aImageMessageBody = new EMAImageMessageBody(emImageEntity.getLocalUrl(), emImageEntity.getThumbnailUrl());
                EMImageMessageBody messageBody = new EMImageMessageBody(aImageMessageBody);
                messageBody.setThumbnailUrl(emImageEntity.getThumbnailUrl());
                messageBody.setFileName(emImageEntity.getFileName());
                messageBody.setRemoteUrl(emImageEntity.getRemoteUrl());
                messageBody.setSecret(emImageEntity.getSecret());
                messageBody.setThumbnailSecret(emImageEntity.getThumbnailSecret());
                return messageBody;
            }
            case VIDEO: {
                EMVideoEntity emVideoEntity = EMVideoEntity.objectFromData(JSON.toJSONString(this.body));
                // The local path and thumbnail given to the adapter are set again on the wrapper
                // together with the other video fields.
                EMAVideoMessageBody aVideoMessageBody = new EMAVideoMessageBody(emVideoEntity.getLocalUrl(), emVideoEntity.getLocalThumb());
                EMVideoMessageBody messageBody = new EMVideoMessageBody(aVideoMessageBody);
                messageBody.setLocalUrl(emVideoEntity.getLocalUrl());
                messageBody.setSecret(emVideoEntity.getSecret());
                messageBody.setFileName(emVideoEntity.getFileName());
                messageBody.setRemoteUrl(emVideoEntity.getRemoteUrl());
                messageBody.setLocalThumb(emVideoEntity.getLocalThumb());
                messageBody.setThumbnailSecret(emVideoEntity.getThumbnailSecret());
                messageBody.setVideoFileLength(emVideoEntity.getVideoFileLength());
                messageBody.setThumbnailUrl(emVideoEntity.getThumbnailUrl());
                return messageBody;
            }
            case VOICE: {
                EMVoiceEntity emVoiceEntity = EMVoiceEntity.objectFromData(JSON.toJSONString(this.body));
                // The voice length only reaches the body through this adapter constructor, because
                // no setter for it follows.
                EMAVoiceMessageBody aVoiceMessageBody = new EMAVoiceMessageBody(emVoiceEntity.getLocalUrl(), emVoiceEntity.getLength());
                EMVoiceMessageBody messageBody = new EMVoiceMessageBody(aVoiceMessageBody);
                messageBody.setRemoteUrl(emVoiceEntity.getRemoteUrl());
                messageBody.setFileName(emVoiceEntity.getFileName());
                messageBody.setLocalUrl(emVoiceEntity.getLocalUrl());
                messageBody.setSecret(emVoiceEntity.getSecret());
                return messageBody;
            }
            case LOCATION: {
                EMLocationEntity locationEntity = EMLocationEntity.objectFromData(JSON.toJSONString(this.body));
                // Address, latitude and longitude go straight into the constructor, with no
                // adapter object.
                return new EMLocationMessageBody(locationEntity.getAddress(), locationEntity.getLatitude(), locationEntity.getLongitude());
            }
            case CMD: {
                EMCMDEntity emCMDEntity = EMCMDEntity.objectFromData(JSON.toJSONString(this.body));
                // Only the cmd action string is carried over from a CMD body.
                return new EMCmdMessageBody(emCMDEntity.getCmd());
            }
            // Types without a case here fall through to null, and toEMMessage passes that null
            // straight to addBody.
            default:
                return null;
        }
    }

    /**
     * 根据type来转换对象
     * 该方法返回对应类型的对象
     * 查看{@link EMMessage#getType()}
     *
     * @return
     */
    public EMMessage.Type checkEMType() {
        // Like checkEMChatType, an unknown or null type throws here, which stops both
        // checkEMMessageBody and toEMMessage.
        return Enum.valueOf(EMMessage.Type.class, this.type);
    }

    public Map<String, Object> getBody() {
        return body;
    }

    public String getChatType() {
        return chatType;
    }

    public Map<String, Object> getExt() {
        return ext;
    }

    public String getFrom() {
        return from;
    }

    public String getMsgId() {
        // A null or empty id is replaced by the current time in milliseconds as a decimal string
        // and stored, so later calls return the same value.
        if (StringUtils.isEmpty(this.msgId)) {
            this.msgId = String.valueOf(System.currentTimeMillis());
        }
        return msgId;
    }

    public long getMsgTime() {
        return msgTime;
    }

    public String getTo() {
        return to;
    }

    public String getType() {
        return type;
    }

    public String getUserName() {
        return userName;
    }

    public boolean isAcked() {
        return acked;
    }

    public boolean isDelivered() {
        return delivered;
    }

    public boolean isListened() {
        return listened;
    }

    public boolean isUnread() {
        return unread;
    }

    public void setAcked(boolean acked) {
        this.acked = acked;
    }

    public void setBody(Map<String, Object> body) {
        this.body = body;
    }

    public void setChatType(String chatType) {
        this.chatType = chatType;
    }

    public void setDelivered(boolean delivered) {
        this.delivered = delivered;
    }

    public void setExt(Map<String, Object> ext) {
        this.ext = ext;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void setListened(boolean listened) {
        this.listened = listened;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public void setMsgTime(long msgTime) {
        this.msgTime = msgTime;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * 将当前的实体转换为emmessage
     *
     * @return
     */
    public EMMessage toEMMessage() {
        EMMessage.Type type = checkEMType();
        // Each step resolves an enum or body in turn, so a bad type, chatType or body throws
        // before any of the later fields are set.
        EMMessage message = EMMessage.createSendMessage(type);
        message.setChatType(checkEMChatType());
        message.addBody(checkEMMessageBody());
        message.setTo(to);
        message.setAcked(acked);
        message.setDelivered(delivered);
        message.setListened(listened);
        message.setMsgTime(msgTime);
        message.setFrom(from);
        message.setUnread(unread);
        // Ext attributes are applied after the flags and before the id is assigned.
        EConfig.pullAttr(message, ext);
        // The id is the MD5 of the entity's id, so the same msgId always gives the same message
        // id; an empty msgId is first replaced by the timestamp from getMsgId.
        message.setMsgId(MD5Encrypt.MD5(getMsgId()));
        return message;
    }

    public static EMMessage.ChatType getChatType(String conversationID) {
        // The conversation type is matched against Chat, ChatRoom and GroupChat in turn.
        EMConversation conversation = EMClient.getInstance().chatManager().getConversation(conversationID);
        if (conversation.getType() == EMConversation.EMConversationType.Chat)
            return EMMessage.ChatType.Chat;
        else if (conversation.getType() == EMConversation.EMConversationType.ChatRoom)
            return EMMessage.ChatType.ChatRoom;
        else if (conversation.getType() == EMConversation.EMConversationType.GroupChat)
            return EMMessage.ChatType.GroupChat;
        // Any other conversation type falls back to a one-to-one Chat.
        return EMMessage.ChatType.Chat;
    }
}
