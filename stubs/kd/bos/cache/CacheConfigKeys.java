// Stand-in for the host platform (kd.bos): names the system property holding a sessionless cache's Redis URL.
package kd.bos.cache;

public class CacheConfigKeys {
    public static String getSessionlessConfigKey(String region) {
        return region == null ? "redis.sessionless.url" : "redis.sessionless.url." + region;
    }
}
