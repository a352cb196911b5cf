// Stand-in for the host platform (kd.bos): hands on to Jedis and a real redis-server.
package kd.bos.redis;

import java.net.URI;

import redis.clients.jedis.Jedis;

public class JedisClient {
    private final URI uri;

    JedisClient(String url) {
        uri = URI.create(url);
    }

    public void set(String key, String value) {
        try (Jedis jedis = new Jedis(uri)) {
            jedis.set(key, value);
        }
    }

    public String get(String key) {
        try (Jedis jedis = new Jedis(uri)) {
            return jedis.get(key);
        }
    }
}
