// Stand-in for AndroidVideoCache's HttpProxyCacheServer (com.danikula.videocache), which no registry serves; only the members the app calls.
package com.danikula.videocache;

import android.content.Context;
import android.net.Uri;

import com.danikula.videocache.headers.HeaderInjector;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Video cache: a video that is wholly in the cache directory is played from there; any other is
 * played from its URL while a copy is fetched into the cache in the background. The least recently
 * used files go when the directory grows past its maximum size.
 */
public class HttpProxyCacheServer {

    private final File cacheDirectory;

    private final long maxCacheSize;

    private final HeaderInjector headerInjector;

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private final Set<String> fetching = Collections.synchronizedSet(new HashSet<String>());

    private HttpProxyCacheServer(Builder builder) {
        cacheDirectory = builder.cacheDirectory;
        maxCacheSize = builder.maxCacheSize;
        headerInjector = builder.headerInjector;
    }

    /**
     * The URL the player should use: file:// of the cached copy, or the URL itself until the copy
     * is complete
     */
    public String getProxyUrl(String url) {
        File file = cacheFile(url);
        if (file.exists()) {
            file.setLastModified(System.currentTimeMillis());
            return Uri.fromFile(file).toString();
        }
        if (fetching.add(url)) {
            executor.execute(() -> {
                try {
                    fetch(url, file);
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    fetching.remove(url);
                }
            });
        }
        return url;
    }

    private File cacheFile(String url) {
        String path = Uri.parse(url).getLastPathSegment();
        String extension = path != null && path.lastIndexOf('.') > 0 ? path.substring(path.lastIndexOf('.')) : "";
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes(StandardCharsets.UTF_8));
            return new File(cacheDirectory, String.format("%032x", new BigInteger(1, digest)) + extension);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private void fetch(String url, File file) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        for (Map.Entry<String, String> header : headerInjector.addHeaders(url).entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            return;
        }
        cacheDirectory.mkdirs();
        File part = new File(file.getPath() + ".download");
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
            byte[] buffer = new byte[8192];
            int length;
            while ((length = in.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
        } finally {
            connection.disconnect();
        }
        part.renameTo(file);
        trim();
    }

    /**
     * Deletes the least recently used files until the directory fits its maximum size
     */
    private void trim() {
        File[] files = cacheDirectory.listFiles();
        if (files == null) return;
        long total = 0;
        for (File file : files) {
            total += file.length();
        }
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        for (int i = 0; i < files.length && total > maxCacheSize; i++) {
            total -= files[i].length();
            files[i].delete();
        }
    }

    public static final class Builder {

        private File cacheDirectory;

        private long maxCacheSize = 512L * 1024 * 1024;

        private HeaderInjector headerInjector = url -> Collections.emptyMap();

        public Builder(Context context) {
            cacheDirectory = new File(context.getCacheDir(), "video-cache");
        }

        public Builder headerInjector(HeaderInjector headerInjector) {
            this.headerInjector = headerInjector;
            return this;
        }

        public Builder maxCacheSize(long maxCacheSize) {
            this.maxCacheSize = maxCacheSize;
            return this;
        }

        public Builder cacheDirectory(File cacheDirectory) {
            this.cacheDirectory = cacheDirectory;
            return this;
        }

        public HttpProxyCacheServer build() {
            return new HttpProxyCacheServer(this);
        }
    }
}
