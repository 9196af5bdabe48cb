/*
 * RecruiterEntity is a mutable record of a recruiter account: company details, counters,
 * membership, personal fields, balance and score, the flash image URL and a list of job names.
 * WelcomeActivity keeps one in WPApplication and copies its getFlashImg value into ARecord under
 * "flashImg". The accessors only read and write fields; no setter validates or derives anything.
 */
package com.bravivio.wp.entity;

import java.util.ArrayList;
import java.util.List;

public class RecruiterEntity {

    private String birthDay;
    private String companyLicense;
    private String companyName;
    private int countCollect;
    private int countInterview;
    private int countSend;
    /**
     * URL read by WelcomeActivity for the splash image. A null or empty value makes openStart skip
     * the image.
     */
    private String flashImg;
    private String memberDateTime;
    /**
     * memberType and memberTypeStr are set separately, and nothing links the code to its text.
     */
    private int memberType;
    private String memberTypeStr;
    private String recruiterCode;
    private String recruiterDateTime;
    private String recruiterHeadImg;
    /**
     * recruiterId is an int that defaults to 0 until it is set.
     */
    private int recruiterId;
    private String recruiterName;
    private String recruiterPassword;
    private String recruiterPayPassword;
    private String recruiterPhone;
    private String recruiterPosition;
    /**
     * recruiterSex and recruiterSexStr are independent fields, like memberType and memberTypeStr.
     */
    private int recruiterSex;
    private String recruiterSexStr;
    /**
     * sumBalance and sumScore are doubles stored exactly as passed, with no rounding or range
     * check.
     */
    private double sumBalance;
    private double sumScore;

    /**
     * Starts as an empty ArrayList, so getJobNames is not null unless setJobNames stores null.
     */
    private List<String> jobNames = new ArrayList<>();

    public String getBirthDay() {
        return birthDay;
    }

    public String getCompanyLicense() {
        return companyLicense;
    }

    public String getCompanyName() {
        return companyName;
    }

    public int getCountCollect() {
        return countCollect;
    }

    public int getCountInterview() {
        return countInterview;
    }

    public int getCountSend() {
        return countSend;
    }

    public String getFlashImg() {
        return flashImg;
    }

    /**
     * Returns the list held in the field, not a copy, so adding to it changes this recruiter.
     */
    public List<String> getJobNames() {
        return jobNames;
    }

    public String getMemberDateTime() {
        return memberDateTime;
    }

    public int getMemberType() {
        return memberType;
    }

    public String getMemberTypeStr() {
        return memberTypeStr;
    }

    public String getRecruiterCode() {
        return recruiterCode;
    }

    public String getRecruiterDateTime() {
        return recruiterDateTime;
    }

    public String getRecruiterHeadImg() {
        return recruiterHeadImg;
    }

    public int getRecruiterId() {
        return recruiterId;
    }

    public String getRecruiterName() {
        return recruiterName;
    }

    public String getRecruiterPassword() {
        return recruiterPassword;
    }

    public String getRecruiterPayPassword() {
        return recruiterPayPassword;
    }

    public String getRecruiterPhone() {
        return recruiterPhone;
    }

    public String getRecruiterPosition() {
        return recruiterPosition;
    }

    public int getRecruiterSex() {
        return recruiterSex;
    }

    public String getRecruiterSexStr() {
        return recruiterSexStr;
    }

    public double getSumBalance() {
        return sumBalance;
    }

    public double getSumScore() {
        return sumScore;
    }

    public void setBirthDay(String birthDay) {
        this.birthDay = birthDay;
    }

    /**
     * Only setCompanyLicense and setJobNames return this for chaining; the other setters return
     * void.
     */
    public RecruiterEntity setCompanyLicense(String companyLicense) {
        this.companyLicense = companyLicense;
        return this;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public void setCountCollect(int countCollect) {
        this.countCollect = countCollect;
    }

    public void setCountInterview(int countInterview) {
        this.countInterview = countInterview;
    }

    public void setCountSend(int countSend) {
        this.countSend = countSend;
    }

    public void setFlashImg(String flashImg) {
        this.flashImg = flashImg;
    }

    /**
     * Keeps the caller's list reference as is, so later changes to that list appear here too.
     */
    public RecruiterEntity setJobNames(List<String> jobNames) {
        this.jobNames = jobNames;
        return this;
    }

    public void setMemberDateTime(String memberDateTime) {
        this.memberDateTime = memberDateTime;
    }

    public void setMemberType(int memberType) {
        this.memberType = memberType;
    }

    public void setMemberTypeStr(String memberTypeStr) {
        this.memberTypeStr = memberTypeStr;
    }

    public void setRecruiterCode(String recruiterCode) {
        this.recruiterCode = recruiterCode;
    }

    public void setRecruiterDateTime(String recruiterDateTime) {
        this.recruiterDateTime = recruiterDateTime;
    }

    public void setRecruiterHeadImg(String recruiterHeadImg) {
        this.recruiterHeadImg = recruiterHeadImg;
    }

    public void setRecruiterId(int recruiterId) {
        this.recruiterId = recruiterId;
    }

    public void setRecruiterName(String recruiterName) {
        this.recruiterName = recruiterName;
    }

    public void setRecruiterPassword(String recruiterPassword) {
        this.recruiterPassword = recruiterPassword;
    }

    public void setRecruiterPayPassword(String recruiterPayPassword) {
        this.recruiterPayPassword = recruiterPayPassword;
    }

    public void setRecruiterPhone(String recruiterPhone) {
        this.recruiterPhone = recruiterPhone;
    }

    public void setRecruiterPosition(String recruiterPosition) {
        this.recruiterPosition = recruiterPosition;
    }

    public void setRecruiterSex(int recruiterSex) {
        this.recruiterSex = recruiterSex;
    }

    public void setRecruiterSexStr(String recruiterSexStr) {
        this.recruiterSexStr = recruiterSexStr;
    }

    public void setSumBalance(double sumBalance) {
        this.sumBalance = sumBalance;
    }

    public void setSumScore(double sumScore) {
        this.sumScore = sumScore;
    }
}
