/*
 * Stand-in for the host platform's IAppCache: an application's cache.
 */
package kd.bos.entity.cache;

public interface IAppCache {

    void put(String key, Object value);
}
