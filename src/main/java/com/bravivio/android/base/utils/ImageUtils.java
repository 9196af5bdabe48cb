package com.bravivio.android.base.utils;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.graphics.drawable.DrawableCompat;

import com.bravivio.android.base.AConfig;
import com.bravivio.android.base.extend.glide.GlideApp;

import org.apache.commons.lang3.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片工具
 */
public class ImageUtils {

    /**
     * Tints the drawable in place (callers may ignore the result) and returns it; null stays null.
     */
    public static Drawable tintDrawable(Drawable drawable, ColorStateList colors) {
        if (drawable == null) {
            return null;
        }
        Drawable wrapped = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTintList(wrapped, colors);
        return wrapped;
    }

    /**
     * Loads the url with the application context, the default image standing in while loading,
     * on error and for a null model. An empty url leaves the view as it is.
     */
    public static void displayImage(ImageView imageView, String url) {
        if (imageView == null || StringUtils.isEmpty(url)) {
            return;
        }
        int defaultImage = AConfig.getDefaultImage();
        GlideApp.with(imageView.getContext().getApplicationContext())
                .load(url)
                .dontAnimate()
                .placeholder(defaultImage)
                .error(defaultImage)
                .fallback(defaultImage)
                .into(imageView);
    }

    /**
     * Like displayImage, but the load follows the lifecycle of the view's screen, and an empty
     * url shows the default image.
     */
    public static void glideImage(ImageView imageView, String url) {
        if (imageView == null) {
            return;
        }
        int defaultImage = AConfig.getDefaultImage();
        GlideApp.with(imageView)
                .load(url)
                .placeholder(defaultImage)
                .error(defaultImage)
                .fallback(defaultImage)
                .into(imageView);
    }

    /**
     * A BitmapDrawable's own bitmap, otherwise the drawable drawn at its intrinsic size (at least
     * 1x1); null stays null.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int width = Math.max(drawable.getIntrinsicWidth(), 1);
        int height = Math.max(drawable.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Re-encodes as JPEG, lowering the quality in steps of 10 until it fits in maxKb kilobytes
     * (or quality 10 is reached), and decodes the result.
     */
    public static Bitmap compressImage(Bitmap bitmap, int maxKb) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int quality = 100;
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        while (out.size() > maxKb * 1024 && quality > 10) {
            quality -= 10;
            out.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
        byte[] bytes = out.toByteArray();
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * Writes the bitmap as JPEG at the given quality (0-100), creating missing folders. A null
     * bitmap writes nothing.
     */
    public static void compressImage(Bitmap bitmap, String path, int quality) {
        writeBitmap(bitmap, path, Bitmap.CompressFormat.JPEG, quality);
    }

    /**
     * Local paths become "file://" URLs; anything that already has a scheme is returned as is.
     */
    public static String formatImagePath(String path) {
        if (StringUtils.isEmpty(path) || path.contains("://")) {
            return path;
        }
        return "file://" + path;
    }

    /**
     * 视频第一帧；无法读取时为 null
     */
    public static Bitmap getVideoFirstImage(String videoPath) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoPath);
            return retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Draws the view into a bitmap. A view that was never laid out (e.g. just inflated) is first
     * measured at its layout-param size, or its content size, and laid out. Null when the size is
     * zero.
     */
    public static Bitmap getViewShot(View view) {
        if (view.getWidth() <= 0 || view.getHeight() <= 0) {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            int widthSpec = params != null && params.width > 0
                    ? View.MeasureSpec.makeMeasureSpec(params.width, View.MeasureSpec.EXACTLY)
                    : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            int heightSpec = params != null && params.height > 0
                    ? View.MeasureSpec.makeMeasureSpec(params.height, View.MeasureSpec.EXACTLY)
                    : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            view.measure(widthSpec, heightSpec);
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        if (view.getWidth() <= 0 || view.getHeight() <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * GIF by file header
     */
    public static boolean isGif(String path) {
        return path != null && FileUtils.isGifImage(new File(path));
    }

    /**
     * Writes the bitmap as PNG, creating missing folders.
     */
    public static void saveBitmap(Bitmap bitmap, String path) {
        writeBitmap(bitmap, path, Bitmap.CompressFormat.PNG, 100);
    }

    private static void writeBitmap(Bitmap bitmap, String path, Bitmap.CompressFormat format, int quality) {
        if (bitmap == null) {
            return;
        }
        File file = new File(path);
        if (file.getParentFile() != null && !file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(format, quality, out);
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
