// Stands in for the Hyphenate IM SDK (hyphenate-chat 3.9.2), whose native libraries don't run on the JVM; only the members the app calls.
package com.hyphenate.chat;

import android.os.Parcel;
import android.os.Parcelable;

import com.hyphenate.EMCallBack;
import com.hyphenate.chat.adapter.message.EMAImageMessageBody;
import com.hyphenate.chat.adapter.message.EMAVideoMessageBody;
import com.hyphenate.chat.adapter.message.EMAVoiceMessageBody;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A chat message: sender, receiver, type, body and ext attributes. Two messages are equal when their ids are.
 * fastjson writes it through its bean getters (getBody, getChatType, getFrom, getMsgId, getMsgTime, getTo, getType,
 * getUserName, isAcked, isDelivered, isListened, isUnread), which the app reads back as EMessageEntity.
 */
public class EMMessage implements Parcelable {

    public enum Type {
        TXT, IMAGE, VIDEO, LOCATION, VOICE, FILE, CMD, CUSTOM
    }

    public enum ChatType {
        Chat, GroupChat, ChatRoom
    }

    public enum Direct {
        SEND, RECEIVE
    }

    /**
     * Ids are numbers that grow, unique in this process.
     */
    private static final AtomicLong LAST_ID = new AtomicLong(System.currentTimeMillis() * 1000);

    private String msgId = "";

    private String from = "";

    private String to = "";

    private long msgTime;

    private Type type;

    private ChatType chatType = ChatType.Chat;

    private Direct direct = Direct.SEND;

    private EMMessageBody body;

    /**
     * Attributes: String, Integer, Long, Double or Boolean; JSON values are kept as their text.
     */
    private Map<String, Object> ext = new LinkedHashMap<>();

    private boolean acked, delivered, listened, unread;

    private transient EMCallBack messageStatusCallback;

    private EMMessage() {
    }

    /**
     * A message from the logged-in user, without a body.
     */
    public static EMMessage createSendMessage(Type type) {
        EMMessage message = new EMMessage();
        message.type = type;
        message.from = EMClient.getInstance().getCurrentUser();
        message.msgId = String.valueOf(LAST_ID.incrementAndGet());
        message.msgTime = System.currentTimeMillis();
        return message;
    }

    public static EMMessage createTxtSendMessage(String content, String to) {
        EMMessage message = createSendMessage(Type.TXT);
        message.addBody(new EMTextMessageBody(content));
        message.setTo(to);
        return message;
    }

    /**
     * A missing image file still gives a message here, with a body length of 0 because
     * File.length() is 0 for a path that does not exist; the SDK instead logs an error and returns
     * null.
     */
    public static EMMessage createImageSendMessage(String imagePath, boolean sendOriginalImage, String to) {
        EMImageMessageBody body = new EMImageMessageBody(new EMAImageMessageBody(imagePath, null));
        body.setSendOriginalImage(sendOriginalImage);
        body.setFileLength(new File(imagePath).length());
        EMMessage message = createSendMessage(Type.IMAGE);
        message.addBody(body);
        message.setTo(to);
        return message;
    }

    /**
     * @param timeLength duration in seconds
     */
    public static EMMessage createVideoSendMessage(String videoPath, String thumbPath, int timeLength, String to) {
        // As with images, a missing video file still gives a message here, with a file length of
        // 0, where the SDK returns null.
        EMVideoMessageBody body = new EMVideoMessageBody(new EMAVideoMessageBody(videoPath, thumbPath));
        body.duration = timeLength;
        body.setVideoFileLength(new File(videoPath).length());
        EMMessage message = createSendMessage(Type.VIDEO);
        message.addBody(body);
        message.setTo(to);
        return message;
    }

    /**
     * @param timeLength length in seconds
     */
    public static EMMessage createVoiceSendMessage(String filePath, int timeLength, String to) {
        // A missing recording still gives a message here, with a file length of 0, where the SDK
        // returns null.
        EMVoiceMessageBody body = new EMVoiceMessageBody(new EMAVoiceMessageBody(filePath, timeLength));
        body.setFileLength(new File(filePath).length());
        EMMessage message = createSendMessage(Type.VOICE);
        message.addBody(body);
        message.setTo(to);
        return message;
    }

    public static EMMessage createFileSendMessage(String filePath, String to) {
        // A missing file still gives a message here, whose body reports a size of 0, where the SDK
        // returns null.
        EMMessage message = createSendMessage(Type.FILE);
        message.addBody(new EMNormalFileMessageBody(new File(filePath)));
        message.setTo(to);
        return message;
    }

    public static EMMessage createLocationSendMessage(double latitude, double longitude, String locationAddress,
                                                      String to) {
        EMMessage message = createSendMessage(Type.LOCATION);
        message.addBody(new EMLocationMessageBody(locationAddress, latitude, longitude));
        message.setTo(to);
        return message;
    }

    public void addBody(EMMessageBody body) {
        this.body = body;
    }

    public EMMessageBody getBody() {
        return body;
    }

    public Type getType() {
        return type;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = EMMessageBody.text(msgId);
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = EMMessageBody.text(from);
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = EMMessageBody.text(to);
    }

    public long getMsgTime() {
        return msgTime;
    }

    public void setMsgTime(long msgTime) {
        this.msgTime = msgTime;
    }

    public ChatType getChatType() {
        return chatType;
    }

    public void setChatType(ChatType chatType) {
        this.chatType = chatType;
    }

    public Direct direct() {
        return direct;
    }

    public void setDirection(Direct direct) {
        this.direct = direct;
    }

    /**
     * The other party: the receiver when the logged-in user sent the message, else the sender.
     */
    public String getUserName() {
        return from.equals(EMClient.getInstance().getCurrentUser()) ? to : from;
    }

    public boolean isAcked() {
        return acked;
    }

    public void setAcked(boolean acked) {
        this.acked = acked;
    }

    public boolean isDelivered() {
        return delivered;
    }

    public void setDelivered(boolean delivered) {
        this.delivered = delivered;
    }

    public boolean isListened() {
        return listened;
    }

    public void setListened(boolean listened) {
        this.listened = listened;
    }

    public boolean isUnread() {
        return unread;
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
    }

    /**
     * Told of the send's result by EMChatManager.sendMessage.
     */
    public void setMessageStatusCallback(EMCallBack callback) {
        this.messageStatusCallback = callback;
    }

    EMCallBack getMessageStatusCallback() {
        return messageStatusCallback;
    }

    /**
     * A copy of the attributes.
     */
    public Map<String, Object> ext() {
        return new LinkedHashMap<>(ext);
    }

    public void setAttribute(String attribute, boolean value) {
        ext.put(attribute, value);
    }

    public void setAttribute(String attribute, int value) {
        ext.put(attribute, value);
    }

    public void setAttribute(String attribute, long value) {
        ext.put(attribute, value);
    }

    public void setAttribute(String attribute, double value) {
        ext.put(attribute, value);
    }

    /**
     * A null value removes the attribute.
     */
    public void setAttribute(String attribute, String value) {
        putOrRemove(attribute, value);
    }

    public void setAttribute(String attribute, JSONObject value) {
        putOrRemove(attribute, value == null ? null : value.toString());
    }

    public void setAttribute(String attribute, JSONArray value) {
        putOrRemove(attribute, value == null ? null : value.toString());
    }

    private void putOrRemove(String attribute, String value) {
        if (value == null) {
            ext.remove(attribute);
        } else {
            ext.put(attribute, value);
        }
    }

    /**
     * The text attribute, or defaultValue when it is absent or not text.
     */
    public String getStringAttribute(String attribute, String defaultValue) {
        Object value = ext.get(attribute);
        return value instanceof String ? (String) value : defaultValue;
    }

    /**
     * The number attribute as an int, or defaultValue when it is absent or not a number.
     */
    public int getIntAttribute(String attribute, int defaultValue) {
        Object value = ext.get(attribute);
        return value instanceof Number ? ((Number) value).intValue() : defaultValue;
    }

    /**
     * The boolean attribute, or defaultValue when it is absent or not a boolean.
     */
    public boolean getBooleanAttribute(String attribute, boolean defaultValue) {
        Object value = ext.get(attribute);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    /**
     * An independent copy (own body and attributes), as the receiver's store gets it.
     */
    EMMessage copy() {
        EMMessage copy = new EMMessage();
        copy.msgId = msgId;
        copy.from = from;
        copy.to = to;
        copy.msgTime = msgTime;
        copy.type = type;
        copy.chatType = chatType;
        copy.direct = direct;
        copy.body = copyBody(body);
        copy.ext = new LinkedHashMap<>(ext);
        copy.acked = acked;
        copy.delivered = delivered;
        copy.listened = listened;
        copy.unread = unread;
        return copy;
    }

    private static EMMessageBody copyBody(EMMessageBody body) {
        if (body == null) {
            return null;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(body);
            out.close();
            return (EMMessageBody) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof EMMessage && msgId.equals(((EMMessage) o).msgId);
    }

    @Override
    public int hashCode() {
        return msgId.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(msgId);
        dest.writeString(from);
        dest.writeString(to);
        dest.writeLong(msgTime);
        dest.writeString(type == null ? null : type.name());
        dest.writeString(chatType == null ? null : chatType.name());
        dest.writeString(direct == null ? null : direct.name());
        dest.writeSerializable(body);
        dest.writeInt(ext.size());
        for (Map.Entry<String, Object> entry : ext.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeValue(entry.getValue());
        }
        dest.writeBooleanArray(new boolean[]{acked, delivered, listened, unread});
    }

    public static final Creator<EMMessage> CREATOR = new Creator<EMMessage>() {
        @Override
        public EMMessage createFromParcel(Parcel source) {
            EMMessage message = new EMMessage();
            message.msgId = source.readString();
            message.from = source.readString();
            message.to = source.readString();
            message.msgTime = source.readLong();
            String type = source.readString();
            message.type = type == null ? null : Type.valueOf(type);
            String chatType = source.readString();
            message.chatType = chatType == null ? null : ChatType.valueOf(chatType);
            String direct = source.readString();
            message.direct = direct == null ? null : Direct.valueOf(direct);
            Serializable body = source.readSerializable();
            message.body = (EMMessageBody) body;
            int size = source.readInt();
            for (int i = 0; i < size; i++) {
                String key = source.readString();
                message.ext.put(key, source.readValue(EMMessage.class.getClassLoader()));
            }
            boolean[] states = new boolean[4];
            source.readBooleanArray(states);
            message.acked = states[0];
            message.delivered = states[1];
            message.listened = states[2];
            message.unread = states[3];
            return message;
        }

        @Override
        public EMMessage[] newArray(int size) {
            return new EMMessage[size];
        }
    };
}
