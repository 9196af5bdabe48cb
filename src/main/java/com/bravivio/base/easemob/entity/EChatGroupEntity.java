/*
 * Group-chat model parsed from JSON with Gson. It extends EUserEntity, so it inherits the user
 * fields, and isOwner reads the user code from there. It adds group details, a location, member
 * counts, membership flags and a list of members. Static factories build one instance or a list
 * from JSON text. Some getters derive values: the full image URL, an all-mute flag, and whether
 * the signed-in chat user owns the group.
 */
package com.bravivio.base.easemob.entity;

import com.bravivio.base.easemob.server.ERequestHelper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.hyphenate.chat.EMClient;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class EChatGroupEntity extends EUserEntity {

    private String cgroupAddress;

    private int cgroupCount;

    private String cgroupDateTime;

    private String cgroupDetails;

    private int cgroupId;

    private String cgroupImage;

    private double cgroupLatitude;

    private double cgroupLongitude;

    private String cgroupName;

    /**
     * Only the value 1 has a meaning in this class, through isAllMute.
     */
    private int cgroupState;

    private String cgroupTag;

    /**
     * admin and joined describe the current user's relation to the group and are filled from JSON
     * or the setters; nothing here derives them.
     */
    private boolean admin;

    private boolean joined;

    private int userId;

    /**
     * These three counts are stored as delivered and are never recomputed from joinGroup.
     */
    private int countAdmin;

    private int countMute;

    private int countUser;


    /**
     * Gson leaves this null when the JSON has no such key, so callers must handle null as well as
     * an empty list.
     */
    private List<EUserEntity> joinGroup;

    private EUserEntity currUser;

    /**
     * The anonymous TypeToken keeps the generic element type, so Gson builds EChatGroupEntity
     * objects instead of maps. Null or empty input gives null rather than an empty list.
     */
    public static List<EChatGroupEntity> arrayEChatGroupEntityFromData(String str) {
        Type listType = new TypeToken<ArrayList<EChatGroupEntity>>() {
        }.getType();
        return new Gson().fromJson(str, listType);
    }

    /**
     * JSON keys must match the field names exactly, such as cgroupName or countUser, because no
     * naming annotations are used.
     */
    public static EChatGroupEntity objectFromData(String str) {
        return new Gson().fromJson(str, EChatGroupEntity.class);
    }

    public String getCgroupAddress() {
        return cgroupAddress;
    }

    public int getCgroupCount() {
        return cgroupCount;
    }

    public String getCgroupDateTime() {
        return cgroupDateTime;
    }

    public String getCgroupDetails() {
        return cgroupDetails;
    }

    public int getCgroupId() {
        return cgroupId;
    }

    public String getCgroupImage() {
        return cgroupImage;
    }

    public String getCgroupImageUrl() {
        return ERequestHelper.mainUrl + cgroupImage;
    }

    public double getCgroupLatitude() {
        return cgroupLatitude;
    }

    public double getCgroupLongitude() {
        return cgroupLongitude;
    }

    public String getCgroupName() {
        return cgroupName;
    }

    public int getCgroupState() {
        return cgroupState;
    }

    public String getCgroupTag() {
        return cgroupTag;
    }

    public int getCountAdmin() {
        return countAdmin;
    }

    public int getCountMute() {
        return countMute;
    }

    public int getCountUser() {
        return countUser;
    }

    public EUserEntity getCurrUser() {
        return currUser;
    }

    public List<EUserEntity> getJoinGroup() {
        return joinGroup;
    }

    public int getUserId() {
        return userId;
    }

    public boolean isAdmin() {
        return admin;
    }

    /**
     * cgroupState 1 gives true; any other value, including the default 0, gives false.
     */
    public boolean isAllMute() {
        return this.cgroupState == 1;
    }

    public boolean isJoined() {
        return joined;
    }

    /**
     * getUserCode comes from EGroupUserEntity and never returns null or empty, because it
     * substitutes "NONE". The result is compared with the user currently logged in to the
     * Hyphenate client.
     */
    public boolean isOwner() {
        return getUserCode().equals(EMClient.getInstance().getCurrentUser());
    }

    public void setAdmin(boolean admin) {
        this.admin = admin;
    }

    public void setCgroupAddress(String cgroupAddress) {
        this.cgroupAddress = cgroupAddress;
    }

    public void setCgroupCount(int cgroupCount) {
        this.cgroupCount = cgroupCount;
    }

    public void setCgroupDateTime(String cgroupDateTime) {
        this.cgroupDateTime = cgroupDateTime;
    }

    public void setCgroupDetails(String cgroupDetails) {
        this.cgroupDetails = cgroupDetails;
    }

    public void setCgroupId(int cgroupId) {
        this.cgroupId = cgroupId;
    }

    public void setCgroupImage(String cgroupImage) {
        this.cgroupImage = cgroupImage;
    }

    public void setCgroupLatitude(double cgroupLatitude) {
        this.cgroupLatitude = cgroupLatitude;
    }

    public void setCgroupLongitude(double cgroupLongitude) {
        this.cgroupLongitude = cgroupLongitude;
    }

    public void setCgroupName(String cgroupName) {
        this.cgroupName = cgroupName;
    }

    public void setCgroupState(int cgroupState) {
        this.cgroupState = cgroupState;
    }

    public void setCgroupTag(String cgroupTag) {
        this.cgroupTag = cgroupTag;
    }

    public void setCountAdmin(int countAdmin) {
        this.countAdmin = countAdmin;
    }

    public void setCountMute(int countMute) {
        this.countMute = countMute;
    }

    public void setCountUser(int countUser) {
        this.countUser = countUser;
    }

    public void setCurrUser(EUserEntity currUser) {
        this.currUser = currUser;
    }

    public void setJoinGroup(List<EUserEntity> joinGroup) {
        this.joinGroup = joinGroup;
    }

    public void setJoined(boolean joined) {
        this.joined = joined;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }
}
