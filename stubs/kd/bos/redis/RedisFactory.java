// Stand-in for the host platform (kd.bos): hands out Redis clients for a URL.
package kd.bos.redis;

public class RedisFactory {
    public static JedisClient getJedisClient(String url) {
        return new JedisClient(url);
    }
}
