/*
 * Plain holder with a getter and setter per field. The poster appears twice: as the number userId
 * and as a full UserEntity in user, which stays null unless set, so code that needs only the id
 * can use userId.
 */
package com.bravivio.wp.entity;

/**
 * 求职者发布的求职需求：想做的职位、期望薪资（K），以及发布的求职者
 */
public class JobWantEntity {

    private String jobName;
    private double jobSalaryMax;
    private double jobSalaryMin;
    private UserEntity user;
    private int userId;

    public String getJobName() {
        return jobName;
    }

    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    public double getJobSalaryMax() {
        return jobSalaryMax;
    }

    public void setJobSalaryMax(double jobSalaryMax) {
        this.jobSalaryMax = jobSalaryMax;
    }

    public double getJobSalaryMin() {
        return jobSalaryMin;
    }

    public void setJobSalaryMin(double jobSalaryMin) {
        this.jobSalaryMin = jobSalaryMin;
    }

    public UserEntity getUser() {
        return user;
    }

    public void setUser(UserEntity user) {
        this.user = user;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }
}
