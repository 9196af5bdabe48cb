/*
 * Helpers shared across the app: image loading through size-limited thumbnail URLs, a login check
 * by role, link routing to the in-app browser, the system or the HTML root, and fixed lookups for
 * tag colours and VIP icons. displayImage passes its URL through getThumbUrl before Glide loads
 * it. openUrl calls itself again after it prefixes a relative link. The last map location is kept
 * in a static field that reads as null until setMapLocation is called.
 */
package com.bravivio.wp.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;

import com.amap.api.location.AMapLocation;
import com.bravivio.android.base.AConfig;
import com.bravivio.android.base.AIntent;
import com.bravivio.android.base.extend.glide.GlideApp;
import com.bravivio.android.base.utils.DensityUtils;
import com.bravivio.android.base.utils.FileUtils;
import com.bravivio.wp.R;
import com.bravivio.wp.WPApplication;
import com.bravivio.wp.activity.LoginActivity;
import com.bravivio.wp.server.ServerRequest;

import org.apache.commons.lang3.StringUtils;

public class AppUtils {

    /**
     * Posted on EventBus by WebJavaScript.changeCity.
     */
    public static final String EVENT_CHANGE_CITY="event_change_city";

    public static void displayImage(ImageView imageView, String imageUrl) {
        displayImage(imageView, imageUrl, -1, -1);
    }

    /**
     * Being static, one location is shared by the whole process.
     */
    private static AMapLocation mapLocation;

    public static void setMapLocation(AMapLocation mapLocation) {
        AppUtils.mapLocation = mapLocation;
    }

    public static AMapLocation getMapLocation() {
        return mapLocation;
    }

    /**
     * 加载图片
     *
     * @param imageView
     * @param imageUrl
     * @param drawableWidth
     * @param drawableHeight
     */
    public static void displayImage(ImageView imageView, String imageUrl, int drawableWidth, int drawableHeight) {
        // An empty or null URL shows the gray logo without any network load.
        if (StringUtils.isEmpty(imageUrl)) {

            imageView.setImageResource(R.mipmap.logo_gray);
        } else {
            // A size of -1 means none was given, so each such side falls back to 300 dp converted
            // to pixels before the thumbnail URL is built.
            if (drawableWidth == -1) {
                drawableWidth = DensityUtils.dip2px(300);
            }
            if (drawableHeight == -1) {
                drawableHeight = DensityUtils.dip2px(300);
            }
            imageUrl = getThumbUrl(imageUrl, drawableWidth, drawableHeight);

            Log.d("STAG", "thumbUrl:" + imageUrl);

            // Load errors fall back to the same gray logo used for empty URLs.
            GlideApp.with(imageView.getContext().getApplicationContext())
                    .load(imageUrl)
                    .dontAnimate()
                    .error(R.mipmap.logo_gray)
                    .into(imageView);
        }

    }

    public static String getThumbUrl(String imageUrl, boolean isVideo) {
        return getThumbUrl(imageUrl, DensityUtils.dip2px(100), DensityUtils.dip2px(100), isVideo);
    }

    public static String getThumbUrl(String imageUrl) {
        return getThumbUrl(imageUrl, DensityUtils.dip2px(100), DensityUtils.dip2px(100));
    }

    public static String getThumbUrl(String imageUrl, int drawableWidth, int drawableHeight) {
        return getThumbUrl(imageUrl, drawableWidth, drawableHeight, false);
    }

    public static String getThumbUrl(String imageUrl, int drawableWidth, int drawableHeight, boolean isVideo) {
        String rs;
        // Unlike displayImage, which treats -1 as unset, here 0 means unset and becomes 100 dp in
        // pixels.
        if (drawableWidth == 0) {
            drawableWidth = DensityUtils.dip2px(100);
        }
        if (drawableHeight == 0) {
            drawableHeight = DensityUtils.dip2px(100);
        }
        // Everything from the first "@" on is dropped before the processing parameter is added.
        // For example, "a.jpg@x" at width 300 and height 200 becomes
        // "a.jpg?x-oss-process=image/resize,w_300,h_200/format,png".
        String realUrl = imageUrl.split("@")[0];
        // The "?" check runs on the full input, not on realUrl. It chooses "&" when a query is
        // already there and "?" otherwise.
        if (imageUrl.contains("?")) {
            // Video URLs, or calls with isVideo set, get a snapshot request that gives only the
            // width. Images are resized to both width and height and returned as PNG.
            if (FileUtils.isVideoUrl(imageUrl) || isVideo) {
                rs = realUrl + "&x-oss-process=video/snapshot,t_3000,f_jpg,w_" + drawableWidth + ",m_fast,ar_auto";
            } else {
                rs = realUrl + "&x-oss-process=image/resize,w_" + drawableWidth + ",h_" + drawableHeight + "/format,png";
            }

        } else {
            if (FileUtils.isVideoUrl(imageUrl) || isVideo) {
                rs = realUrl + "?x-oss-process=video/snapshot,t_3000,f_jpg,w_" + drawableWidth + ",m_fast,ar_auto";
            } else {
                rs = realUrl + "?x-oss-process=image/resize,w_" + drawableWidth + ",h_" + drawableHeight + "/format,png";
            }
        }
        return rs;
    }

    public static boolean checkLogin(Context context) {
        // LoginType.招聘端 without a recruiter record, or LoginType.求職端 without a user entity, opens
        // LoginActivity and returns false; every other state returns true.
        if (WPApplication.getLoginType() == WPApplication.LoginType.招聘端 && WPApplication.getRecruiter() == null) {
            context.startActivity(new Intent(context, LoginActivity.class));
            return false;
        }
        if (WPApplication.getLoginType() == WPApplication.LoginType.求职端 && WPApplication.getUserEntity() == null) {
            context.startActivity(new Intent(context, LoginActivity.class));
            return false;
        }
        return true;
    }

    /**
     * 获取标签颜色
     *
     * @return 颜色值
     */
    public static String[] getTagColors() {
        // Each call builds a new array, so a caller can change it without affecting other callers.
        return new String[]{"#f19bdf", "#5eea78", "#ee856c", "#5ae9c7", "#f8604a", "#8ada4d", "#c85395", "#273d5e",
                "#ec5962", "#dff682", "#bb7322",
                "#e8a658", "#783503", "#eccf2d", "#4a96b2", "#20b042",
                "#f3974a", "#60e3be", "#e9fb3a", "#72ddc7", "#79b015",
                "#a3d02c", "#e52bf0", "#656a24", "#f1de23", "#57dcf0",
                "#7ad793", "#5fc814", "#f38e1b", "#1cd08a", "#b013c2",
                "#f079b2", "#92a32f", "#5cbfa4", "#bd4294", "#6763e0",
                "#47e013", "#ea75fb", "#739e93", "#3c7c47", "#7f5ca5",
                "#db275e", "#756aec", "#5a7bde", "#f7622e", "#c2aec5",
                "#37baa0", "#93f44b", "#193db2", "#9cd434", "#88c3f3",
                "#e4cd65", "#39ea20", "#b0c7b8", "#7ac372", "#762b52",
                "#ad7ef3", "#8f799b", "#f3854b", "#4150d5"};
    }

    /**
     * 跳转链接，自动识别是否带域名
     * @param context
     * @param url
     * @param title
     * @param args
     */
    public static void openUrl(Context context, String url, String title, Bundle... args) {
        // Absolute http, https and file links go to the in-app browser under the given title, with
        // args passed through.
        if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("file://")) {
            //如果是一个http://或https://或本地文件 开头
            AConfig.setWebTitle(title);
            AIntent.startBrowser(context, url, args);
        } else if (url.matches("[a-zA-Z0-9_]+://.*")) {
            //如果是一个其他协议，交给系统处理
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            context.startActivity(intent);
        } else {
            //识别为一个非域名的链接
            openUrl(context, ServerRequest.getHtmlRoot() + url, title, args);
        }
    }

    /**
     * 获取VIP图标
     *
     * @param vipLv VIP等级
     * @return 等级0-5返回图标ID，其他返回1
     */
    public static int getVIPIcon(int vipLv) {
        // Levels 0 to 5 map to icons lv1 to lv6, one number higher in the name; any other level
        // returns 1.
        int rs = -1;
        switch (vipLv) {
            case 0:
                rs = R.mipmap.lv1;
                break;
            case 1:
                rs = R.mipmap.lv2;
                break;
            case 2:
                rs = R.mipmap.lv3;
                break;
            case 3:
                rs = R.mipmap.lv4;
                break;
            case 4:
                rs = R.mipmap.lv5;
                break;
            case 5:
                rs = R.mipmap.lv6;
                break;
            default:
                rs = 1;
                break;
        }
        return rs;
    }

}
