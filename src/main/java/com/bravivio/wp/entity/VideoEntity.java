/*
 * VideoEntity is a mutable record of one video: file, thumbnail, title, duration, date, praise
 * count and a top field. It can point to a JobEntity and a RecruiterEntity, with separate target
 * id and type fields. Accessors only read and write fields; nested objects are held by reference.
 */
package com.bravivio.wp.entity;

public class VideoEntity {

    /**
     * Null until setJob is called; the getter returns the same JobEntity, not a copy.
     */
    private JobEntity job;
    private int praiseCount;
    /**
     * recruiter and recruiterId are stored apart, so their ids may differ.
     */
    private RecruiterEntity recruiter;
    private int recruiterId;
    /**
     * targetId, targetType and targetTypeStr are three separate fields that no setter ties
     * together.
     */
    private int targetId;
    private int targetType;
    private String targetTypeStr;
    private String videoDateTime;
    /**
     * videoDuration and videoDurationStr are independent; the text is never built from the int.
     */
    private int videoDuration;
    private String videoDurationStr;
    private String videoFile;
    private int videoId;
    private String videoThumb;
    private String videoTitle;
    /**
     * videoTop is an int that defaults to 0 when unset.
     */
    private int videoTop;

    public JobEntity getJob() {
        return job;
    }

    public int getPraiseCount() {
        return praiseCount;
    }

    public RecruiterEntity getRecruiter() {
        return recruiter;
    }

    public int getRecruiterId() {
        return recruiterId;
    }

    public int getTargetId() {
        return targetId;
    }

    public int getTargetType() {
        return targetType;
    }

    public String getTargetTypeStr() {
        return targetTypeStr;
    }

    public String getVideoDateTime() {
        return videoDateTime;
    }

    public int getVideoDuration() {
        return videoDuration;
    }

    public String getVideoDurationStr() {
        return videoDurationStr;
    }

    public String getVideoFile() {
        return videoFile;
    }

    public int getVideoId() {
        return videoId;
    }

    public String getVideoThumb() {
        return videoThumb;
    }

    public String getVideoTitle() {
        return videoTitle;
    }

    public int getVideoTop() {
        return videoTop;
    }

    /**
     * setJob, setPraiseCount, setRecruiter and setVideoTop return this for chaining; the rest
     * return void.
     */
    public VideoEntity setJob(JobEntity job) {
        this.job = job;
        return this;
    }

    public VideoEntity setPraiseCount(int praiseCount) {
        this.praiseCount = praiseCount;
        return this;
    }

    public VideoEntity setRecruiter(RecruiterEntity recruiter) {
        this.recruiter = recruiter;
        return this;
    }

    public void setRecruiterId(int recruiterId) {
        this.recruiterId = recruiterId;
    }

    public void setTargetId(int targetId) {
        this.targetId = targetId;
    }

    public void setTargetType(int targetType) {
        this.targetType = targetType;
    }

    public void setTargetTypeStr(String targetTypeStr) {
        this.targetTypeStr = targetTypeStr;
    }

    public void setVideoDateTime(String videoDateTime) {
        this.videoDateTime = videoDateTime;
    }

    public void setVideoDuration(int videoDuration) {
        this.videoDuration = videoDuration;
    }

    public void setVideoDurationStr(String videoDurationStr) {
        this.videoDurationStr = videoDurationStr;
    }

    public void setVideoFile(String videoFile) {
        this.videoFile = videoFile;
    }

    public void setVideoId(int videoId) {
        this.videoId = videoId;
    }

    public void setVideoThumb(String videoThumb) {
        this.videoThumb = videoThumb;
    }

    public void setVideoTitle(String videoTitle) {
        this.videoTitle = videoTitle;
    }

    public VideoEntity setVideoTop(int videoTop) {
        this.videoTop = videoTop;
        return this;
    }



}
