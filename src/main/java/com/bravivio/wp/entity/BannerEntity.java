/*
 * Plain holder with a getter and setter per field. bannerId is an int, so it reads 0 until set,
 * and whether bannerUrl is empty decides which of the two values the home page uses on a click.
 */
package com.bravivio.wp.entity;

/**
 * 轮播图：图片，点击时打开的链接（没有时打开按 bannerId 的详情页）
 */
public class BannerEntity {

    private int bannerId;
    private String bannerImage;
    private String bannerUrl;

    public int getBannerId() {
        return bannerId;
    }

    public void setBannerId(int bannerId) {
        this.bannerId = bannerId;
    }

    public String getBannerImage() {
        return bannerImage;
    }

    public void setBannerImage(String bannerImage) {
        this.bannerImage = bannerImage;
    }

    public String getBannerUrl() {
        return bannerUrl;
    }

    public void setBannerUrl(String bannerUrl) {
        this.bannerUrl = bannerUrl;
    }
}
