package com.bravivio.stub.backend;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One request as the app sends it: parameters from the query string and from the form body
 * (application/x-www-form-urlencoded or multipart/form-data), uploaded files.
 */
public class ApiRequest {

    private static final Pattern NAME = Pattern.compile("\\bname=\"([^\"]*)\"");

    private static final Pattern FILE_NAME = Pattern.compile("\\bfilename=\"([^\"]*)\"");

    private final Map<String, String> params = new LinkedHashMap<>();

    private final Map<String, Store.StoredFile> files = new LinkedHashMap<>();

    ApiRequest(HttpExchange exchange) {
        parseQuery(exchange.getRequestURI().getRawQuery());
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] body = readAll(exchange.getRequestBody());
        if (contentType != null && contentType.startsWith("multipart/form-data")) {
            parseMultipart(body, contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", ""));
        } else if (body.length > 0) {
            parseQuery(new String(body, StandardCharsets.UTF_8));
        }
    }

    /** The parameter, or null */
    public String param(String name) {
        return params.get(name);
    }

    public Map<String, String> params() {
        return Collections.unmodifiableMap(params);
    }

    /** The uploaded file of this form field, or null */
    public Store.StoredFile file(String name) {
        return files.get(name);
    }

    /** URL-encodes one path segment */
    public static String encodePath(String segment) {
        try {
            return URLEncoder.encode(segment, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private void parseQuery(String query) {
        if (query == null) return;
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) continue;
            int index = pair.indexOf('=');
            params.put(decode(index < 0 ? pair : pair.substring(0, index)), index < 0 ? "" : decode(pair.substring(index + 1)));
        }
    }

    private void parseMultipart(byte[] body, String boundary) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int partStart = start + delimiter.length;
            if (partStart + 1 < body.length && body[partStart] == '-' && body[partStart + 1] == '-') break;
            partStart += 2; // CRLF after the delimiter
            int next = indexOf(body, delimiter, partStart);
            if (next < 0) break;
            int contentStart = indexOf(body, headerEnd, partStart);
            if (contentStart < 0 || contentStart > next) break;
            String headers = new String(body, partStart, contentStart - partStart, StandardCharsets.UTF_8);
            contentStart += headerEnd.length;
            byte[] content = new byte[Math.max(0, next - 2 - contentStart)]; // CRLF before the delimiter
            System.arraycopy(body, contentStart, content, 0, content.length);
            addPart(headers, content);
            start = next;
        }
    }

    private void addPart(String headers, byte[] content) {
        String name = null;
        String fileName = null;
        String contentType = "application/octet-stream";
        for (String line : headers.split("\r\n")) {
            String lower = line.toLowerCase();
            if (lower.startsWith("content-disposition:")) {
                Matcher matcher = NAME.matcher(line);
                if (matcher.find()) name = matcher.group(1);
                matcher = FILE_NAME.matcher(line);
                if (matcher.find()) fileName = matcher.group(1);
            } else if (lower.startsWith("content-type:")) {
                contentType = line.substring(line.indexOf(':') + 1).trim();
            }
        }
        if (name == null) return;
        if (fileName != null) {
            files.put(name, new Store.StoredFile(fileName, contentType, content));
        } else {
            params.put(name, new String(content, StandardCharsets.UTF_8));
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return text;
        }
    }

    private static byte[] readAll(InputStream in) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
