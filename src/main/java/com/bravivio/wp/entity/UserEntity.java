/*
 * UserEntity is a mutable record of a job-seeker account: identity, contact, profile text, work
 * history and several coded fields, each paired with a text form. WelcomeActivity keeps one in
 * WPApplication and copies its getFlashImg value into ARecord under "flashImg". Accessors only
 * read and write fields; nothing is validated or computed.
 */
package com.bravivio.wp.entity;

public class UserEntity {

    private int countInterview;
    private String firstWorkDate;
    /**
     * Splash image URL, read the same way as in RecruiterEntity.
     */
    private String flashImg;
    private String inviteCode;
    /**
     * parentUserId defaults to 0 when unset, the same value an explicit 0 gives.
     */
    private int parentUserId;
    /**
     * userAge and userBirthday are set separately, and the age is never worked out from the
     * birthday.
     */
    private int userAge;
    private String userBirthday;
    private String userCode;
    private String userDateTime;
    private String userDetails;
    /**
     * userFormal and userFormalStr form an int code and a text field, and nothing keeps the two in
     * step.
     */
    private int userFormal;
    private String userFormalStr;
    private String userHeadImg;
    private String userHideName;
    private int userId;
    private String userInterest;
    private String userName;
    private String userPassword;
    private String userPhone;
    /**
     * The sex, soldier and type fields each pair an int with a String. Every setter writes one
     * field only.
     */
    private int userSex;
    private String userSexStr;
    private int userSoldier;
    private String userSoldierStr;
    private int userType;
    private String userTypeStr;
    private String userWxAccount;
    /**
     * workYear is not derived from firstWorkDate; each holds what its setter was given.
     */
    private int workYear;

    public int getCountInterview() {
        return countInterview;
    }

    public String getFirstWorkDate() {
        return firstWorkDate;
    }

    public String getFlashImg() {
        return flashImg;
    }

    public String getInviteCode() {
        return inviteCode;
    }

    public int getParentUserId() {
        return parentUserId;
    }

    public int getUserAge() {
        return userAge;
    }

    public String getUserBirthday() {
        return userBirthday;
    }

    public String getUserCode() {
        return userCode;
    }

    public String getUserDateTime() {
        return userDateTime;
    }

    public String getUserDetails() {
        return userDetails;
    }

    public int getUserFormal() {
        return userFormal;
    }

    public String getUserFormalStr() {
        return userFormalStr;
    }

    public String getUserHeadImg() {
        return userHeadImg;
    }

    public String getUserHideName() {
        return userHideName;
    }

    public int getUserId() {
        return userId;
    }

    public String getUserInterest() {
        return userInterest;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserPassword() {
        return userPassword;
    }

    public String getUserPhone() {
        return userPhone;
    }

    public int getUserSex() {
        return userSex;
    }

    public String getUserSexStr() {
        return userSexStr;
    }

    public int getUserSoldier() {
        return userSoldier;
    }

    public String getUserSoldierStr() {
        return userSoldierStr;
    }

    public int getUserType() {
        return userType;
    }

    public String getUserTypeStr() {
        return userTypeStr;
    }

    public String getUserWxAccount() {
        return userWxAccount;
    }

    public int getWorkYear() {
        return workYear;
    }

    /**
     * Only setCountInterview, setUserInterest and setWorkYear return this; all other setters
     * return void.
     */
    public UserEntity setCountInterview(int countInterview) {
        this.countInterview = countInterview;
        return this;
    }

    public void setFirstWorkDate(String firstWorkDate) {
        this.firstWorkDate = firstWorkDate;
    }

    public void setFlashImg(String flashImg) {
        this.flashImg = flashImg;
    }

    public void setInviteCode(String inviteCode) {
        this.inviteCode = inviteCode;
    }

    public void setParentUserId(int parentUserId) {
        this.parentUserId = parentUserId;
    }

    public void setUserAge(int userAge) {
        this.userAge = userAge;
    }

    public void setUserBirthday(String userBirthday) {
        this.userBirthday = userBirthday;
    }

    public void setUserCode(String userCode) {
        this.userCode = userCode;
    }

    public void setUserDateTime(String userDateTime) {
        this.userDateTime = userDateTime;
    }

    public void setUserDetails(String userDetails) {
        this.userDetails = userDetails;
    }

    public void setUserFormal(int userFormal) {
        this.userFormal = userFormal;
    }

    public void setUserFormalStr(String userFormalStr) {
        this.userFormalStr = userFormalStr;
    }

    public void setUserHeadImg(String userHeadImg) {
        this.userHeadImg = userHeadImg;
    }

    public void setUserHideName(String userHideName) {
        this.userHideName = userHideName;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    /**
     * Chainable, so it can follow setCountInterview in a single expression.
     */
    public UserEntity setUserInterest(String userInterest) {
        this.userInterest = userInterest;
        return this;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setUserPassword(String userPassword) {
        this.userPassword = userPassword;
    }

    public void setUserPhone(String userPhone) {
        this.userPhone = userPhone;
    }

    public void setUserSex(int userSex) {
        this.userSex = userSex;
    }

    public void setUserSexStr(String userSexStr) {
        this.userSexStr = userSexStr;
    }

    public void setUserSoldier(int userSoldier) {
        this.userSoldier = userSoldier;
    }

    public void setUserSoldierStr(String userSoldierStr) {
        this.userSoldierStr = userSoldierStr;
    }

    public void setUserType(int userType) {
        this.userType = userType;
    }

    public void setUserTypeStr(String userTypeStr) {
        this.userTypeStr = userTypeStr;
    }

    public void setUserWxAccount(String userWxAccount) {
        this.userWxAccount = userWxAccount;
    }

    /**
     * Returns this, which lets it end a chain begun with the other two chainable setters.
     */
    public UserEntity setWorkYear(int workYear) {
        this.workYear = workYear;
        return this;
    }


}
