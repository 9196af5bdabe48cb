/*
 * JobEntity is a mutable record of one job posting: its location, age range, salary figures, text
 * fields, head count and owning recruiter. Its fields are read and written only through plain
 * getters and setters; no setter checks, converts or derives a value. Unset fields keep Java
 * defaults: 0 for int, 0.0 for double and null for String and RecruiterEntity.
 */
package com.bravivio.wp.entity;

public class JobEntity {

    private int countPush;
    private String dataError;
    private int dataState;
    private int distance;
    private String industryName;
    private String jobAddress;
    /**
     * Latitude and longitude are separate doubles; 0.0 in both can mean a real point or simply
     * that neither was set.
     */
    private double jobAddressLat;
    private double jobAddressLng;
    /**
     * jobAgeMin and jobAgeMax are stored as given, so nothing keeps min at or below max.
     */
    private int jobAgeMax;
    private int jobAgeMin;
    private String jobArea;
    private String jobCity;
    private String jobDateTime;
    private String jobDetails;
    /**
     * jobFormal and jobFormalStr are set on their own, and neither setter updates the other field.
     */
    private int jobFormal;
    private String jobFormalStr;
    private int jobId;
    private String jobName;
    /**
     * The hourly, min and max salary doubles and the text fields jobSalaryInfo, jobSalaryTypeStr
     * and jobSalaryUnit are independent. No setter computes one from another.
     */
    private double jobSalaryHour;
    private String jobSalaryInfo;
    private double jobSalaryMax;
    private double jobSalaryMin;
    private String jobSalaryTypeStr;
    private String jobSalaryUnit;
    private String jobTitle;
    private int personCount;
    /**
     * recruiter holds a whole RecruiterEntity while recruiterId holds a bare id, and nothing here
     * keeps the two equal.
     */
    private RecruiterEntity recruiter;
    private int recruiterId;
    /**
     * targetType and targetTypeStr follow the same pattern as jobFormal: an int code and a text
     * field set separately.
     */
    private int targetType;
    private String targetTypeStr;

    public int getCountPush() {
        return countPush;
    }

    public String getDataError() {
        return dataError;
    }

    public int getDataState() {
        return dataState;
    }

    public int getDistance() {
        return distance;
    }

    public String getIndustryName() {
        return industryName;
    }

    public String getJobAddress() {
        return jobAddress;
    }

    public double getJobAddressLat() {
        return jobAddressLat;
    }

    public double getJobAddressLng() {
        return jobAddressLng;
    }

    public int getJobAgeMax() {
        return jobAgeMax;
    }

    public int getJobAgeMin() {
        return jobAgeMin;
    }

    public String getJobArea() {
        return jobArea;
    }

    public String getJobCity() {
        return jobCity;
    }

    public String getJobDateTime() {
        return jobDateTime;
    }

    public String getJobDetails() {
        return jobDetails;
    }

    public int getJobFormal() {
        return jobFormal;
    }

    public String getJobFormalStr() {
        return jobFormalStr;
    }

    public int getJobId() {
        return jobId;
    }

    public String getJobName() {
        return jobName;
    }

    public double getJobSalaryHour() {
        return jobSalaryHour;
    }

    public String getJobSalaryInfo() {
        return jobSalaryInfo;
    }

    public double getJobSalaryMax() {
        return jobSalaryMax;
    }

    public double getJobSalaryMin() {
        return jobSalaryMin;
    }

    public String getJobSalaryTypeStr() {
        return jobSalaryTypeStr;
    }

    public String getJobSalaryUnit() {
        return jobSalaryUnit;
    }

    public String getJobTitle() {
        return jobTitle;
    }

    public int getPersonCount() {
        return personCount;
    }

    /**
     * Returns the stored reference itself, so changes made through it show up in this job; it is
     * null until setRecruiter is called.
     */
    public RecruiterEntity getRecruiter() {
        return recruiter;
    }

    public int getRecruiterId() {
        return recruiterId;
    }

    public int getTargetType() {
        return targetType;
    }

    public String getTargetTypeStr() {
        return targetTypeStr;
    }

    /**
     * Only setCountPush, setJobSalaryTypeStr and setJobTitle return this for chaining. The other
     * setters return void and end a chain.
     */
    public JobEntity setCountPush(int countPush) {
        this.countPush = countPush;
        return this;
    }

    public void setDataError(String dataError) {
        this.dataError = dataError;
    }

    public void setDataState(int dataState) {
        this.dataState = dataState;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public void setIndustryName(String industryName) {
        this.industryName = industryName;
    }

    public void setJobAddress(String jobAddress) {
        this.jobAddress = jobAddress;
    }

    public void setJobAddressLat(double jobAddressLat) {
        this.jobAddressLat = jobAddressLat;
    }

    public void setJobAddressLng(double jobAddressLng) {
        this.jobAddressLng = jobAddressLng;
    }

    public void setJobAgeMax(int jobAgeMax) {
        this.jobAgeMax = jobAgeMax;
    }

    public void setJobAgeMin(int jobAgeMin) {
        this.jobAgeMin = jobAgeMin;
    }

    public void setJobArea(String jobArea) {
        this.jobArea = jobArea;
    }

    public void setJobCity(String jobCity) {
        this.jobCity = jobCity;
    }

    public void setJobDateTime(String jobDateTime) {
        this.jobDateTime = jobDateTime;
    }

    public void setJobDetails(String jobDetails) {
        this.jobDetails = jobDetails;
    }

    public void setJobFormal(int jobFormal) {
        this.jobFormal = jobFormal;
    }

    public void setJobFormalStr(String jobFormalStr) {
        this.jobFormalStr = jobFormalStr;
    }

    public void setJobId(int jobId) {
        this.jobId = jobId;
    }

    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    public void setJobSalaryHour(double jobSalaryHour) {
        this.jobSalaryHour = jobSalaryHour;
    }

    public void setJobSalaryInfo(String jobSalaryInfo) {
        this.jobSalaryInfo = jobSalaryInfo;
    }

    public void setJobSalaryMax(double jobSalaryMax) {
        this.jobSalaryMax = jobSalaryMax;
    }

    public void setJobSalaryMin(double jobSalaryMin) {
        this.jobSalaryMin = jobSalaryMin;
    }

    /**
     * Returns this so it can be chained, like setCountPush.
     */
    public JobEntity setJobSalaryTypeStr(String jobSalaryTypeStr) {
        this.jobSalaryTypeStr = jobSalaryTypeStr;
        return this;
    }

    public void setJobSalaryUnit(String jobSalaryUnit) {
        this.jobSalaryUnit = jobSalaryUnit;
    }

    /**
     * Returns this, the last of the three chainable setters in this class.
     */
    public JobEntity setJobTitle(String jobTitle) {
        this.jobTitle = jobTitle;
        return this;
    }

    public void setPersonCount(int personCount) {
        this.personCount = personCount;
    }

    public void setRecruiter(RecruiterEntity recruiter) {
        this.recruiter = recruiter;
    }

    public void setRecruiterId(int recruiterId) {
        this.recruiterId = recruiterId;
    }

    public void setTargetType(int targetType) {
        this.targetType = targetType;
    }

    public void setTargetTypeStr(String targetTypeStr) {
        this.targetTypeStr = targetTypeStr;
    }


}
