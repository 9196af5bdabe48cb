/*
 * Provides file helpers: human-readable sizes, extension parsing, image/video detection by
 * extension or GIF header, mapping picked Uris to local paths, and opening a file in another app.
 * getPath resolves file, document and content Uris. Document Uris are split by provider authority
 * and then read through getDataColumn, which queries the _data column. isImageUrl and isVideoUrl
 * strip query, fragment and @ parts through getUrlExtName before matching lower-case extensions.
 * openFile depends on a FileProvider registered as packageName + ".fileprovider".
 */
package com.bravivio.android.base.utils;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * 文件工具
 */
public class FileUtils {

    /**
     * Entries are lower case. getUrlExtName lowercases before lookup, so "PHOTO.JPG" matches.
     */
    private static final List<String> IMAGE_EXT = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp");

    private static final List<String> VIDEO_EXT = Arrays.asList("mp4", "3gp", "mov", "avi", "mkv", "flv", "wmv", "m4v", "webm", "rmvb");

    /**
     * 文件大小显示：1536 gives "1.5KB".
     */
    public static String formatSize(long size) {
        DecimalFormat format = new DecimalFormat("#.##");
        // Each unit starts at 1024 of the one before. Exactly 1024 becomes "1KB", because "#.##"
        // drops trailing zeros, and 2621440 becomes "2.5MB".
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024L * 1024) {
            return format.format(size / 1024d) + "KB";
        } else if (size < 1024L * 1024 * 1024) {
            return format.format(size / 1024d / 1024d) + "MB";
        }
        // Anything from 1024^3 up stays in GB, so 2 TB prints as "2048GB".
        return format.format(size / 1024d / 1024d / 1024d) + "GB";
    }

    /**
     * Text after the last dot of the name, without the dot; "" when there is none.
     */
    public static String getFileExtName(String fileName) {
        if (fileName == null) {
            return "";
        }
        // getName drops the directory part first, so a dot in a folder name is ignored.
        // "a.b/readme" gives "", and "x/photo.tar.gz" gives "gz".
        String name = new File(fileName).getName();
        int index = name.lastIndexOf('.');
        return index < 0 ? "" : name.substring(index + 1);
    }

    /**
     * Local file path for a picked Uri (file, document or content Uri); null when it has none.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        // A file Uri already carries the path.
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if (DocumentsContract.isDocumentUri(context, uri)) {
            String docId = DocumentsContract.getDocumentId(uri);
            // Document ids have the form "type:rest", for example "primary:DCIM/a.jpg" or
            // "image:42". split[0] is the type and split[1] the remainder.
            String[] split = docId.split(":");
            String authority = uri.getAuthority();
            if ("com.android.externalstorage.documents".equals(authority)) {
                // Only the primary volume is mapped to a path. Other volumes fall through to null.
                if ("primary".equalsIgnoreCase(split[0]) && split.length > 1) {
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }
            } else if ("com.android.providers.downloads.documents".equals(authority)) {
                // Download ids of the form "raw:/storage/..." already contain the path after the
                // prefix.
                if (docId.startsWith("raw:")) {
                    return docId.substring("raw:".length());
                }
                try {
                    // A numeric id is appended to the public downloads Uri. Any other id fails
                    // parseLong and gives null.
                    Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.parseLong(docId));
                    return getDataColumn(context, contentUri, null, null);
                } catch (NumberFormatException e) {
                    return null;
                }
            } else if ("com.android.providers.media.documents".equals(authority) && split.length > 1) {
                Uri contentUri;
                // The id's type selects the MediaStore table, and any type other than image, video
                // or audio searches the generic files table.
                if ("image".equals(split[0])) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(split[0])) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(split[0])) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                } else {
                    contentUri = MediaStore.Files.getContentUri("external");
                }
                // Looks up the row whose _ID equals the numeric part of the document id.
                return getDataColumn(context, contentUri, MediaStore.MediaColumns._ID + "=?", new String[]{split[1]});
            }
            return null;
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            // Any other content Uri is queried directly for its _data column.
            return getDataColumn(context, uri, null, null);
        }
        return null;
    }

    /**
     * The _data column of the first matching row, or null when the provider has none.
     */
    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        String column = MediaStore.MediaColumns.DATA;
        // try-with-resources closes the cursor. A null cursor or an empty result gives null.
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{column}, selection, selectionArgs, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(column);
                return index < 0 ? null : cursor.getString(index);
            }
        } catch (RuntimeException e) {
            // Provider failures are logged and turned into a null path instead of being thrown.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Checks the file header ("GIF87a" / "GIF89a"), so a GIF saved without an extension is found too.
     */
    public static boolean isGifImage(File file) {
        if (file == null || !file.isFile()) {
            return false;
        }
        // Only the first four bytes are read. Both GIF87a and GIF89a begin with "GIF8".
        byte[] header = new byte[4];
        try (InputStream in = new FileInputStream(file)) {
            // A file shorter than four bytes, or a short read, counts as not a GIF.
            if (in.read(header) != header.length) {
                return false;
            }
        } catch (IOException e) {
            return false;
        }
        return "GIF8".equals(new String(header));
    }

    /**
     * 是否为图片路径（按扩展名）
     */
    public static boolean isImageUrl(String url) {
        return IMAGE_EXT.contains(getUrlExtName(url));
    }

    /**
     * 是否为视频路径（按扩展名，忽略 ? 与 @ 之后的部分）
     */
    public static boolean isVideoUrl(String url) {
        return VIDEO_EXT.contains(getUrlExtName(url));
    }

    private static String getUrlExtName(String url) {
        if (url == null) {
            return "";
        }
        String path = url.split("[?#@]", -1)[0];
        return getFileExtName(path).toLowerCase(Locale.ROOT);
    }

    /**
     * Opens the file in another app through the app's FileProvider (authority
     * packageName + ".fileprovider"), with the MIME type taken from the extension.
     */
    public static void openFile(Context context, File file) {
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(getFileExtName(file.getName()).toLowerCase(Locale.ROOT));
        if (mimeType == null) {
            mimeType = "*/*";
        }
        // FileProvider.getUriForFile throws IllegalArgumentException when the file is outside the
        // provider's configured paths.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, mimeType);
        // Lets the receiving app read the content Uri without storage permission.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The chooser also covers the case where no app can open the type.
        Intent chooser = Intent.createChooser(intent, "打开文件");
        if (!(context instanceof Activity)) {
            // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }
}
