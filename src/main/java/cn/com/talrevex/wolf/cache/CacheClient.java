package cn.com.talrevex.wolf.cache;

import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Common cache operations. XMemcacheClient throws UnsupportedOperationException from all four
 * hash-style attribute methods, so callers relying on them need another implementation.
 */
public interface CacheClient {
    <T> T get(String key);

    long getLong(String key);

    /**
     * In XMemcacheClient an expiry of zero or less becomes two days, so no expiry value here means
     * "never expire".
     */
    void set(String key, Object value, int expSeconds);

    void set(String key, Object value, int expiry, TimeUnit unit);

    void remove(String key);

    void flushAll();

    /**
     * hash 方式设置
     * @param category
     * @param key
     * @param value
     */
    void putAttribute(String category, String key, Object value);

    /**
     *  hash 方式设置
     * @param category
     * @param key
     * @param value
     * @param exp
     */
    void putAttribute(String category, String key, Object value, int exp);

    /**
     *  hash 方式获取
     * @param category
     * @return
     */
    Map<String, Object> getAttribute(String category);

    /**
     *  hash 方式获取单个属性
     * @param category
     * @param key
     * @return
     */
    Object getAttribute(String category, String key);

    /**
     * 默认两天过期
     */
    void incr(String key, long delta);

    /**
     * 如果key不存在，则默认从0开始
     */
    void incr(String key, long delta, long expiry, TimeUnit unit);

    /**
     * 如果key不存在，则以initValue初始化
     */
    void incr(String key, long delta, long initValue, long expiry, TimeUnit unit);

    /**
     * 默认两天过期
     */
    void decr(String key, long delta);
    /**
     * 如果key不存在，则默认从0开始
     */
    void decr(String key, long delta, long expiry, TimeUnit unit);

    /**
     * 如果key不存在，则以initValue初始化
     */
    void decr(String key, long delta, long initValue, long expiry, TimeUnit unit);


}
