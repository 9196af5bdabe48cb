package com.bravivio.android.base.activity.image;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.bravivio.android.base.R;
import com.bravivio.android.base.activity.BravivioBaseSlidingActivity;
import com.bravivio.android.base.utils.ImageUtils;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * 裁剪图片：the centre square of the given image, at most MAX_SIZE pixels a side, shown for
 * confirmation; 确定 saves it as a JPEG in the cache folder and returns its path both with
 * setResult and as an Intent posted on EventBus, whose EXTRA_DO_ACTION is the caller's action or,
 * by default, this class's simple name.
 */
public class BravivioCropImageActivity extends BravivioBaseSlidingActivity {

    /**
     * String, local path of the image to crop
     */
    public static final String EXTRA_IMAGE_PATH = "EXTRA_IMAGE_PATH";
    /**
     * String, local path of the saved square image
     */
    public static final String RESULT_IMAGE_PATH = "RESULT_IMAGE_PATH";

    private static final int MAX_SIZE = 640;

    private Bitmap croppedBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.android_base_activity_crop_image);
        setTitle("裁剪图片");

        croppedBitmap = cropSquare(getIntent().getStringExtra(EXTRA_IMAGE_PATH));
        if (croppedBitmap == null) {
            toast("图片无效！");
            finish();
            return;
        }
        ImageView imgCrop = getView(R.id.android_base_crop_img);
        imgCrop.setImageBitmap(croppedBitmap);
        getView(R.id.android_base_crop_ok).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.android_base_crop_ok) {
            saveAndReturn();
        }
    }

    /**
     * Decodes the image scaled down by a power of two while its short side stays at least
     * MAX_SIZE, cuts the centre square and scales it to MAX_SIZE when larger. Null when the file
     * cannot be decoded.
     */
    private Bitmap cropSquare(String path) {
        if (StringUtils.isEmpty(path)) return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decode(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) return null;

        int sampleSize = 1;
        while (Math.min(options.outWidth, options.outHeight) / (sampleSize * 2) >= MAX_SIZE) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap source = decode(path, options);
        if (source == null) return null;

        int side = Math.min(source.getWidth(), source.getHeight());
        Bitmap square = Bitmap.createBitmap(source, (source.getWidth() - side) / 2, (source.getHeight() - side) / 2, side, side);
        if (side > MAX_SIZE) {
            square = Bitmap.createScaledBitmap(square, MAX_SIZE, MAX_SIZE, true);
        }
        return square;
    }

    private static Bitmap decode(String path, BitmapFactory.Options options) {
        try (FileInputStream in = new FileInputStream(path)) {
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            return null;
        }
    }

    private void saveAndReturn() {
        File dir = getExternalCacheDir() != null ? getExternalCacheDir() : getCacheDir();
        File file = new File(dir, "crop_" + System.currentTimeMillis() + ".jpg");
        ImageUtils.compressImage(croppedBitmap, file.getAbsolutePath(), 90);
        if (!file.exists() || file.length() == 0) {
            toast("图片保存失败！");
            return;
        }
        Intent intent = new Intent();
        intent.putExtras(getIntent());
        intent.putExtra("EXTRA_DO_ACTION", getActionName());
        intent.putExtra(RESULT_IMAGE_PATH, file.getAbsolutePath());
        setResult(RESULT_OK, intent);
        EventBus.getDefault().post(intent);
        finish();
    }
}
