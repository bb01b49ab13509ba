/*
 * Stand-in for the host platform's AppCache: one in-memory cache per application, all of them in
 * ALL.
 */
package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppCache implements IAppCache {
    public static final Map<String, Map<String, Object>> ALL = new ConcurrentHashMap<>();
    private final Map<String, Object> entries;

    private AppCache(Map<String, Object> entries) {
        this.entries = entries;
    }

    public static IAppCache get(String appId) {
        return new AppCache(ALL.computeIfAbsent(appId, key -> new ConcurrentHashMap<>()));
    }

    @Override
    public void put(String key, Object value) {
        entries.put(key, value);
    }
}
