/*
 * Wraps an xmemcached client behind the CacheClient interface: Spring sets the string and number
 * properties, then afterPropertiesSet calls initClient, which parses the comma-separated server
 * and credential lists and builds the single shared memcachedClient. Every cache call depends on
 * that field, so it must run after initialization; before it, the field is null. Reads, writes and
 * counter calls catch and log every exception, so callers see null, 0 or nothing rather than an
 * error. Expiry values all pass through getValidExpiryTime, and the hash-style attribute methods
 * are not supported.
 */
package cn.com.talrevex.wolf.cache;

import cn.com.talrevex.wolf.utils.NumberUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.rubyeye.xmemcached.KeyProvider;
import net.rubyeye.xmemcached.MemcachedClient;
import net.rubyeye.xmemcached.MemcachedClientBuilder;
import net.rubyeye.xmemcached.MemcachedSessionLocator;
import net.rubyeye.xmemcached.XMemcachedClientBuilder;
import net.rubyeye.xmemcached.auth.AuthInfo;
import net.rubyeye.xmemcached.command.BinaryCommandFactory;
import net.rubyeye.xmemcached.command.KestrelCommandFactory;
import net.rubyeye.xmemcached.command.TextCommandFactory;
import net.rubyeye.xmemcached.transcoders.SerializingTranscoder;
import net.rubyeye.xmemcached.utils.AddrUtil;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;

/**
 * 基于xmemcached 的封装，可以支持属性注入
 */
public class XMemcacheClient implements InitializingBean,CacheClient {
	private static Logger logger = LoggerFactory.getLogger(XMemcacheClient.class);

	/**
	 * Used only as a label in the "already initialized" log message.
	 */
	private final String CACHE_NAME = XMemcacheClient.class.getName();

    private static final int CACHE_NO_EXPIRY = 0;  //永久有效期
    private static final int COUNTER_DEFAULT_INIT_VALUE = 0;

    //连接池中连接数
    private int connectionPoolSize;

    //连接超时时间，默认1分钟
    private int connectionTimeout = MemcachedClient.DEFAULT_CONNECT_TIMEOUT;

    //请求超时时间，默认1000ms
    private int operationTimeout = 1000;

    //默认过期时间，两天
    private static final int DEFAULT_EXP = 2 * 24 * 60 * 60;

    /**
     * Optional; when it is left null, initClient keeps the builder's own default locator.
     */
    private MemcachedSessionLocator sessionLocator;

    /**
     * Null until initClient runs; the timeout setters and server add/remove methods read this
     * shared instance.
     */
    private MemcachedClient memcachedClient;

    /**
     * 如果生产环境的MC服务器有多台，则各地址使用英文逗号分隔
     */
    private String servers;

    /**
     * 多台MC服务器的认证信息，各认证信息之间使用英文逗号分隔，认证信息按照服务器的顺序
     * 每组认证信息中采用英文冒号分隔用户名和密码，例如：abc:abc
     */
    private String authInfos;

    /**
     * 控制xmemcached是否监控连接的有效性，默认false不监控，不过可以设置healSessionIntervalInSecond
     * 第一次出现无法连接或异常后，等下次进行重试连接,重试连接是单独一个线程
     */
    private boolean enableHeartBeat;

    /**
     * TEXT、BINARY（默认）、KESTREL
     */
    private String protocol;
	/**
	 * 返回对应key的value
	 */
	@Override
	public <T> T get(String key) {
		// Keys are stripped of all whitespace here, and the key provider set in initClient trims
		// them again.
		key = getStringNoBlank(key);
		try {
			return memcachedClient.get(key);
		} catch (IllegalArgumentException x) {
			logger.error(x.getMessage() + ",key is:" + key);
		} catch (Exception x) {
			logger.error(
					"memcachedClient get(String) error,key:" + key, x);
		}
		// Reached only after a logged failure, so null means either a missing key or an error.
		return null;
	}

	@Override
	public long getLong(String key) {
		key = getStringNoBlank(key);
		try {
			// A counter value may come back as a String, Integer or Long, so each type is
			// converted separately below.
			Object obj = memcachedClient.get(key);
			if (obj == null) {
				return 0;
			}
			if (obj instanceof String) {
				// Text that is not a number gives the fallback argument 0.
				return NumberUtils.parseLong((String) obj, 0);
			} else if (obj instanceof Integer) {
				return (Integer) obj;
			} else if (obj instanceof Long) {
				return (Long) obj;
			} else {
				// Any other stored type counts as 0 rather than raising an error.
				return 0;
			}
		} catch (IllegalArgumentException x) {
			logger.error(x.getMessage() + ",key is:" + key);
		} catch (Exception x) {
			logger.error(
					"memcachedClient get(String) error,key:" + key, x);
		}
		return 0;
	}

	public Map<String,Object> get(Collection<String> keys){
		// Unlike the single-key get, keys are passed as given, and the result stays null if the
		// call fails.
		Map<String,Object> value = null;
		try {
			value = memcachedClient.get(keys);
		} catch (Exception e) {
			logger.error("memcachedClient get(Collection<String>) error", e);
		}
		return value;
	}

	@Override
	public void set(String key, Object value, int expSeconds) {
		set(key, value, expSeconds, TimeUnit.SECONDS);
	}

	/**
	 * 添加缓存
	 * 
	 * @param key
	 * @param value
	 */
	@Override
	public void set(String key, Object value, int expiry, TimeUnit unit) {
		// A null value is silently dropped rather than stored or used to remove the entry.
		if (value == null) {
			return;
		}
		key = getStringNoBlank(key);
		// For example, expiry 0 or -5 in seconds becomes 172800 (two days), so an entry written
		// here always expires.
		int exp = getValidExpiryTime(expiry, unit);
		try {
			memcachedClient.set(key, exp, value);
		} catch (Exception x) {
			logger.error(
					"memcachedClient set() error,key:" + key, x);
		}
	}

	@Override
	public void incr(String key, long delta) {
		// On a missing key the counter is created with the value delta, so incr("k", 1) on an
		// empty key leaves 1.
		incr(key, delta, delta, DEFAULT_EXP, TimeUnit.SECONDS);
	}

	@Override
	public void incr(String key, long delta, long expiry, TimeUnit unit) {
		// Also starts a missing counter at delta, while the decr overloads start at
		// COUNTER_DEFAULT_INIT_VALUE.
		incr(key, delta, delta, expiry, unit);
	}

	@Override
	public void incr(String key, long delta, long initValue, long expiry, TimeUnit unit) {
		// The key is not run through getStringNoBlank here; only the key provider's trim applies.
		int exp = getValidExpiryTime(expiry, unit);
		try{
			// The new count is only logged, never returned.
			long count = memcachedClient.incr(key, delta, initValue, MemcachedClient.DEFAULT_OP_TIMEOUT, exp);
			logger.debug("key:{},afterInce:{}",key,count);
		}catch (Exception x) {
			// The message includes the current value, fetched by another get call.
			logger.error(
					"memcachedClient incr() error,key:" + key + get(key), x);
		}
	}

	@Override
	public void decr(String key, long delta) {
		// A missing key is created at 0, not at minus delta.
		decr(key, delta, COUNTER_DEFAULT_INIT_VALUE, DEFAULT_EXP, TimeUnit.SECONDS);
	}

	@Override
	public void decr(String key, long delta, long expiry, TimeUnit unit) {
		decr(key, delta, COUNTER_DEFAULT_INIT_VALUE, expiry, unit);
	}

	@Override
	public void decr(String key, long delta, long initValue, long expiry, TimeUnit unit) {
		int exp = getValidExpiryTime(expiry, unit);
		try{
			// Any failure is logged and swallowed, and the resulting value is not returned.
			memcachedClient.decr(key, delta, initValue, MemcachedClient.DEFAULT_OP_TIMEOUT, exp);
		}catch (Exception x) {
			logger.error(
					"memcachedClient decr() error,key:" + key, x);
		}
	}

	/**
	 * 移除指定key的缓存
	 */
	@Override
	public void remove(String key) {
		key = getStringNoBlank(key);
		try {
			memcachedClient.delete(key);
		} catch (Exception x) {
			logger.error(
					"memcachedClient delete() error,key:" + key, x);
		}
	}

	public void setSessionLocator(MemcachedSessionLocator sessionLocator) {
		this.sessionLocator = sessionLocator;
	}

	public int getConnectionPoolSize() {
		return connectionPoolSize;
	}

	/** 连接池连接数，不大于0时使用xmemcached的默认值 */
	public void setConnectionPoolSize(int connectionPoolSize) {
		this.connectionPoolSize = connectionPoolSize;
	}

	public int getConnectionTimeout() {
		return connectionTimeout;
	}

	/** 连接超时时间，默认60000ms */
	public void setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
		// After initialization the new timeout is pushed to the live client; before it, initClient
		// applies the field.
		if (memcachedClient != null) {
			memcachedClient.setConnectTimeout(connectionTimeout);
		}
	}

	public int getOperationTimeout() {
		return operationTimeout;
	}

	/** 请求超时时间，默认1000ms */
	public void setOperationTimeout(int operationTimeout) {
		this.operationTimeout = operationTimeout;
		// Same pattern as setConnectionTimeout: takes effect at once if the client already exists.
		if (memcachedClient != null) {
			memcachedClient.setOpTimeout(operationTimeout);
		}
	}

	public String getServers() {
		return servers;
	}

	public void setServers(String servers) {
		this.servers = servers;
	}

	public String getAuthInfos() {
		return authInfos;
	}

	public void setAuthInfos(String authInfos) {
		this.authInfos = authInfos;
	}

	/**
	 * Removes every whitespace character, ideographic spaces and literal "&nbsp;" text, e.g. " a
	 * b\t" becomes "ab". Null and "" are returned unchanged.
	 */
	public static String getStringNoBlank(String str) {
		if (str != null && !"".equals(str)) {
			return str.replaceAll("\\s*|\t|\r|\n", "").replaceAll("\u3000", "")
					.replaceAll("&nbsp;", "");
		} else {
			return str;
		}
	}

	private void initClient() throws IOException {
		// Makes repeated initialization a no-op, so the first set of properties wins.
		if (memcachedClient != null) {
			logger.info(CACHE_NAME + " already initialized");
			return;
		}
		String[] servers = StringUtils.split(getServers(), ",");
		// Credentials are matched to servers by position: the i-th credential goes with the i-th
		// server.
		String[] authInfos = StringUtils.split(getAuthInfos(), ",");

		List<InetSocketAddress> addressList = new ArrayList<InetSocketAddress>();
		Map<InetSocketAddress, AuthInfo> authInfoMap = new HashMap<InetSocketAddress, AuthInfo>();

		int i = 0;
		for (String server : servers) {
			InetSocketAddress address = AddrUtil.getOneAddress(server);
			addressList.add(address);

			// A server with no matching credential entry is added without authentication.
			if (authInfos != null && authInfos.length > i) {
				String authInfo = authInfos[i];
				String[] userAndPassword = authInfo.split(":");
				// An entry without a colon is skipped; only parts 0 (user) and 1 (password) are
				// used.
				if (userAndPassword.length >= 2) {
					authInfoMap.put(address,
							AuthInfo.plain(userAndPassword[0], userAndPassword[1]));
					logger.info("auth " + server
							+ " with username:" + userAndPassword[0]);
				}
			}
			i++;
		}

		MemcachedClientBuilder builder = new XMemcachedClientBuilder(addressList);
		builder.setAuthInfoMap(authInfoMap);

		if (sessionLocator != null) {
			builder.setSessionLocator(sessionLocator);
		}

		SerializingTranscoder transcoder = new SerializingTranscoder();
		// Values whose serialized form is larger than 1024 bytes are compressed before storing.
		transcoder.setCompressionThreshold(1024); // 超过1k的话压缩缓存
		builder.setTranscoder(transcoder);

		// Blank means binary protocol; a value other than the three names leaves the builder's
		// default command factory.
		if (StringUtils.isBlank(protocol) || protocol.equals("BINARY")) {
			builder.setCommandFactory(new BinaryCommandFactory());
		} else if (protocol.equals("TEXT")) {
			builder.setCommandFactory(new TextCommandFactory());
		} else if (protocol.equals("KESTREL")) {
			builder.setCommandFactory(new KestrelCommandFactory());
		}

		// Trims every key before it is sent, so " a " and "a" address the same entry.
		builder.setKeyProvider(new KeyProvider() {
			public String process(String key) {
				if (key == null) {
					return null;
				} else {
					return key.trim();
				}
			}
		});
		builder.setHealSessionInterval(MemcachedClient.DEFAULT_HEAL_SESSION_INTERVAL);
		//可以通过多线程的情况下设置此项
		if(connectionPoolSize > 0) {
			builder.setConnectionPoolSize(connectionPoolSize);
		}
		try {
			// Timeouts and heartbeat are applied to the built client rather than to the builder.
			memcachedClient = builder.build();
			memcachedClient.setConnectTimeout(connectionTimeout);
			memcachedClient.setOpTimeout(operationTimeout);
			memcachedClient.setEnableHeartBeat(enableHeartBeat);

			logger.info(addressList + " initialized{}");
		} catch (IOException e) {
			logger.error("Initialize " + this.getClass() + " error", e);
			// Rethrown so afterPropertiesSet fails and the bean is not left half-built.
			throw e;
		}
	}

	public void addServer(String... servers) throws IOException {
		if (servers == null || servers.length == 0) {
			throw new IllegalArgumentException("servers can't be null");
		}
		// Hosts are joined with single spaces into one host-list string; the trailing space is
		// then removed.
		StringBuilder hostList = new StringBuilder();
		for (String server : servers) {
			hostList.append(server).append(" ");
		}
		hostList.deleteCharAt(hostList.length() - 1);
		// Requires an initialized client; memcachedClient is null before afterPropertiesSet.
		memcachedClient.addServer(hostList.toString());
		logger.info("Memcached server(s) added: [" + hostList + "]");
	}

	public void addServers(String[] servers, int[] weights) throws IOException {
		if ((servers == null) || (servers.length == 0)) {
			throw new IllegalArgumentException("servers can't be null");
		}
		// Extra weights beyond the server count are ignored; fewer weights than servers are
		// rejected.
		if ((weights != null) && (weights.length < servers.length)) {
			throw new IllegalArgumentException(
					"weights can't be less than servers");
		}
		for (int i = 0; i < servers.length; i++) {
			InetSocketAddress address = AddrUtil.getOneAddress(servers[i]);
			// 未指定权重时使用xmemcached的默认权重1
			memcachedClient.addServer(address, weights != null ? weights[i] : 1);
		}
	}

	public void removeServer(String... servers) {
		if (servers == null || servers.length == 0) {
			throw new IllegalArgumentException("servers can't be null");
		}
		// Builds the same space-separated host list as addServer.
		StringBuilder hostList = new StringBuilder();
		for (String server : servers) {
			hostList.append(server).append(" ");
		}
		hostList.deleteCharAt(hostList.length() - 1);
		memcachedClient.removeServer(hostList.toString());
		logger.info("Memcached server(s) removed: [" + hostList + "]");
	}

	private int getValidExpiryTime(long expiry, TimeUnit unit) {
		// For example, 90 minutes gives 5400 seconds; zero or negative results fall back to two
		// days.
		int exp = (int) unit.toSeconds(expiry);
		if (exp <= 0) {
			// 默认2天过期
			exp = DEFAULT_EXP;
		}
		return exp;
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		// Spring calls this after all setters, so servers, credentials, protocol and timeouts must
		// be set before it.
		initClient();
	}

	@Override
	public void putAttribute(String category, String key, Object value) {
		// Hash-style attribute storage is not offered by this client; all four attribute methods
		// throw.
		throw new UnsupportedOperationException();
	}

	@Override
	public void putAttribute(String category, String key, Object value, int exp) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Map<String, Object> getAttribute(String category) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Object getAttribute(String category, String key) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Manual smoke test that builds a client from the memcached.servers system property and prints
	 * a few reads and counter updates.
	 */
	public static void main(String[] args) throws Exception {
		XMemcacheClient client = new XMemcacheClient();
		client.setServers(System.getProperty("memcached.servers", "203.0.113.10:11311"));
		client.afterPropertiesSet();

		Object o = client.get("cacheKeyRouterSeq_X12014031201000595");
		if (o != null) {
			System.out.println(o.getClass());
		} else {
			System.out.println("o is null");
		}
		System.out.println((Object) client.get("1test_3"));
		System.out.println((Object) client.get("1test_4"));
		System.out.println((Object) client.get("1test_5"));
		System.out.println((Object) client.get("1test_6"));
		
		
		String mapKey = "map12123";
		System.out.println((Object) client.get(mapKey));
		
		System.out.println("-------------------");
		String key = "appleRepeatRequest_123211114abcda12345121abcdfe122f";
		long count = client.getLong(key);
		System.out.println(count);
		// The counter is incremented twice, two seconds apart, with a 30-second expiry, then read
		// back raw to show its stored type.
		client.incr(key, 1, 30, TimeUnit.SECONDS);
		Thread.sleep(2000);
		client.incr(key, 1, 30, TimeUnit.SECONDS);
		Object re = client.get(key);
		System.out.println("counter:" + re + "," + re.getClass());

		System.exit(0);
	}

	@Override
	public void flushAll() {
		try{
			// Clears every entry on the connected servers; failures are only logged.
			memcachedClient.flushAll();
		}catch (Exception e) {
			logger.error(e.getMessage(),e);
		}
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public void setEnableHeartBeat(boolean enableHeartBeat) {
		this.enableHeartBeat = enableHeartBeat;
	}
}
