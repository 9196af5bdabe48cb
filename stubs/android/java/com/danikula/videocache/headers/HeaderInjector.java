// Stand-in for AndroidVideoCache's HeaderInjector (com.danikula.videocache.headers), which no registry serves.
package com.danikula.videocache.headers;

import java.util.Map;

/**
 * Headers added to the request that fetches a video into the cache.
 */
public interface HeaderInjector {

    Map<String, String> addHeaders(String url);
}
