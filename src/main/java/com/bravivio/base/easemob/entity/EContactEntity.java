/*
 * Serializable record of a contact link between two users. It holds pUser and sUser with their
 * ids, a state, a group id and a mark name. getFirstLetter reduces markNameLetter to one uppercase
 * Latin letter or "#" for indexing. getMarkName falls back to sUser's display name when no mark
 * name is set.
 */
package com.bravivio.base.easemob.entity;

import java.io.Serializable;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class EContactEntity implements Serializable {

    private String checkMessage;

    private String contactDateTime;

    private int contactId;

    private int contactState;

    private int groupId;

    private String markName;

    private String markNameLetter;

    /**
     * pUser and pUserId, and likewise sUser and sUserId, are set independently, and nothing here
     * keeps each object matched to its id.
     */
    private EUserEntity pUser;

    private int pUserId;

    private EUserEntity sUser;

    private int sUserId;

    public String getCheckMessage() {
        return checkMessage;
    }

    public void setCheckMessage(String checkMessage) {
        this.checkMessage = checkMessage;
    }

    public String getContactDateTime() {
        return contactDateTime;
    }

    public int getContactId() {
        return contactId;
    }

    public int getContactState() {
        return contactState;
    }

    /**
     * Examples: "zhang" gives "Z", "b" gives "B", "3x" or a Chinese character gives "#", and null
     * or "" gives "#" before any string work is done.
     */
    public String getFirstLetter() {
        if (StringUtils.isEmpty(markNameLetter)) {
            return "#";
        }
        String letter;
        // Both branches pick the first character and uppercase it with the default locale; the
        // single-character case only skips the substring call.
        if (this.markNameLetter.length() == 1) {
            letter = this.markNameLetter.toUpperCase();
        } else {
            letter = this.markNameLetter.substring(0, 1).toUpperCase();
        }

        // Pattern.matches must match the whole string, so only one ASCII letter passes and
        // everything else becomes "#".
        if (!Pattern.matches("[a-zA-Z]", letter)) {
            letter = "#";
        }
        return letter;
    }

    public int getGroupId() {
        return groupId;
    }

    public String getMarkName() {
        if (StringUtils.isEmpty(markName)) {
            // The fallback uses sUser only, never pUser. It returns null when both markName and
            // sUser are empty. sUser's own getUserNickName applies its mark-name and
            // group-nickname priority.
            return sUser != null ? sUser.getUserNickName() : null;
        }
        return markName;
    }

    public String getMarkNameLetter() {
        return markNameLetter;
    }

    public EUserEntity getpUser() {
        return pUser;
    }

    public int getpUserId() {
        return pUserId;
    }

    public EUserEntity getsUser() {
        return sUser;
    }

    public int getsUserId() {
        return sUserId;
    }

    public void setContactDateTime(String contactDateTime) {
        this.contactDateTime = contactDateTime;
    }

    public void setContactId(int contactId) {
        this.contactId = contactId;
    }

    public void setContactState(int contactState) {
        this.contactState = contactState;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public void setMarkName(String markName) {
        this.markName = markName;
    }

    public void setMarkNameLetter(String markNameLetter) {
        this.markNameLetter = markNameLetter;
    }

    public void setpUser(EUserEntity pUser) {
        this.pUser = pUser;
    }

    public void setpUserId(int pUserId) {
        this.pUserId = pUserId;
    }

    public void setsUser(EUserEntity sUser) {
        this.sUser = sUser;
    }

    public void setsUserId(int sUserId) {
        this.sUserId = sUserId;
    }
}
