/*
 * Exercises XMemcacheClient against two memcached servers started once for the whole class, one
 * plain and one in SASL mode. start sets the system properties before the Spring context is built,
 * so they are in place when its client beans are created. The tests share the cacheClient bean and
 * the plain server, so each test uses its own keys. ttl reads the expiry straight from memcached
 * over a raw socket, without going through the client.
 */
package cn.com.talrevex.wolf.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.GenericXmlApplicationContext;

/**
 * XMemcacheClient against real memcached servers on loopback, built as a Spring bean the way
 * its users declare it (xmemcache-context.xml).
 */
public class XMemcacheClientTest {
	private static MemcachedServer plain;
	private static MemcachedServer sasl;
	private static GenericXmlApplicationContext context;
	private static XMemcacheClient client;

	@BeforeClass
	public static void start() throws Exception {
		plain = new MemcachedServer();
		sasl = new MemcachedServer("wolf", "s3cret");
		System.setProperty("memcached.servers", plain.address());
		System.setProperty("memcached.saslServers", sasl.address());
		System.setProperty("memcached.authInfos", "wolf:s3cret");
		context = new GenericXmlApplicationContext("classpath:xmemcache-context.xml");
		client = context.getBean("cacheClient", XMemcacheClient.class);
	}

	@AfterClass
	public static void stop() throws Exception {
		// Each field is checked for null because start may have failed partway; the context closes
		// before the servers so its clients disconnect first.
		if (context != null) {
			context.close();
		}
		if (plain != null) {
			plain.close();
		}
		if (sasl != null) {
			sasl.close();
		}
	}

	/** Seconds to live that memcached holds for the key, read with its meta get command. */
	private static long ttl(String key) throws IOException {
		try (Socket socket = new Socket("127.0.0.1", plain.port)) {
			// The t flag of the meta get asks for the remaining seconds, answered as a line such
			// as "HD t172799", and the digits after " t" are parsed.
			socket.getOutputStream().write(("mg " + key + " t\r\n").getBytes(StandardCharsets.US_ASCII));
			String line = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII)).readLine();
			return Long.parseLong(line.substring(line.indexOf(" t") + 2));
		}
	}

	private static void assertTwoDays(String key) throws IOException {
		long ttl = ttl(key);
		// Two days is 172800 s; the lower bound allows up to 100 s to pass between the write and
		// this read.
		assertTrue(key + " lives " + ttl, ttl > 172700 && ttl <= 172800);
	}

	@Test
	public void values() {
		// The client drops the spaces, tab, ideographic space and "&nbsp;" from the key, so this
		// stores under "abcd"; setting null afterwards leaves the stored value in place.
		client.set(" a\tb\u3000c&nbsp;d ", "v", 60);
		assertEquals("v", client.get("abcd"));
		client.set("abcd", null, 60);
		assertEquals("v", client.get("a b c d"));

		client.set("str", " 42", 60);
		client.set("int", 42, 60);
		client.set("long", 42L, 60);
		client.set("date", new Date(42), 60);
		client.set("text", "x42", 60);
		// getLong trims and parses numeric strings and accepts Integer and Long values; a Date,
		// non-numeric text or a missing key all give 0.
		assertEquals(42, client.getLong("str"));
		assertEquals(42, client.getLong("int"));
		assertEquals(42, client.getLong("long"));
		assertEquals(0, client.getLong("date"));
		assertEquals(0, client.getLong("text"));
		assertEquals(0, client.getLong("missing"));

		// The multi-get leaves out missing keys and returns a stored Long as a Long.
		Map<String, Object> values = client.get(Arrays.asList("int", "long", "missing"));
		assertEquals(2, values.size());
		assertEquals(42L, values.get("long"));

		client.remove("long");
		assertNull(client.get("long"));
		client.flushAll();
		assertNull(client.get("int"));
	}

	@Test
	public void expiry() throws Exception {
		// Zero seconds and a 500 ms lifetime are both stored with a two-day expiry instead, while
		// the one-second entry expires before the 2.5 s sleep ends.
		client.set("oneSecond", "v", 1);
		client.set("zero", "v", 0);
		client.set("subSecond", "v", 500, TimeUnit.MILLISECONDS);
		assertTwoDays("zero");
		assertTwoDays("subSecond");
		Thread.sleep(2500);
		assertNull(client.get("oneSecond"));
		assertEquals("v", client.get("zero"));
	}

	@Test
	public void counters() throws Exception {
		// Counting an absent key stores the delta, 5 here, with a two-day expiry; then 5 + 5 - 4
		// gives 6.
		client.incr("hits", 5);
		assertEquals(5, client.getLong("hits"));
		assertTwoDays("hits");
		client.incr("hits", 5);
		client.decr("hits", 4);
		// memcached pads the shortened counter with a space
		assertEquals("6 ", client.get("hits"));
		assertEquals(6, client.getLong("hits"));

		client.incr("minute", 3, 1, TimeUnit.MINUTES);
		client.incr("minute", 3, 1, TimeUnit.MINUTES);
		assertEquals(6, client.getLong("minute"));
		assertTrue(ttl("minute") <= 60);
		// With a seed, the first call stores the seed itself, 100, and only later calls add to it,
		// giving 101; without a seed, two increments of 3 gave 6.
		client.incr("seeded", 1, 100, 1, TimeUnit.MINUTES);
		client.incr("seeded", 1, 100, 1, TimeUnit.MINUTES);
		assertEquals(101, client.getLong("seeded"));

		// Decrementing an absent key stores "0"; with seed 50, the first call stores 50 and the
		// second takes off 2, leaving 48.
		client.decr("down", 2);
		assertEquals("0", client.get("down"));
		assertTwoDays("down");
		client.decr("downMinute", 2, 1, TimeUnit.MINUTES);
		assertEquals("0", client.get("downMinute"));
		client.decr("downSeeded", 2, 50, 1, TimeUnit.MINUTES);
		client.decr("downSeeded", 2, 50, 1, TimeUnit.MINUTES);
		assertEquals(48, client.getLong("downSeeded"));
	}

	@Test
	public void serversAtRunTime() throws Exception {
		// Removing the only server leaves get with nothing to read from, so it returns null.
		// memcached still holds the entry, so adding the server back, alone or through addServers
		// with null weights, finds it again.
		client.set("kept", "v", 60);
		client.removeServer(plain.address());
		assertNull(client.get("kept"));
		client.addServer(plain.address());
		assertEquals("v", client.get("kept"));
		client.removeServer(plain.address());
		client.addServers(new String[] {plain.address()}, null);
		assertEquals("v", client.get("kept"));
	}

	@Test(expected = IllegalArgumentException.class)
	public void addServersNeedsAWeightPerServer() throws Exception {
		// Both this case (two servers, one weight) and an empty server list are rejected.
		client.addServers(new String[] {plain.address(), sasl.address()}, new int[] {1});
	}

	@Test(expected = IllegalArgumentException.class)
	public void addServersNeedsServers() throws Exception {
		client.addServers(new String[0], null);
	}

	@Test
	public void textAndKestrelProtocols() {
		XMemcacheClient text = context.getBean("textCacheClient", XMemcacheClient.class);
		XMemcacheClient kestrel = context.getBean("kestrelCacheClient", XMemcacheClient.class);
		// The text client reads the Kestrel client's entry, so both beans reach the same server,
		// and the text read shows the four leading flag bytes.
		text.set("textKey", "by text", 60);
		kestrel.set("kestrelKey", "by kestrel", 60);
		assertEquals("by text", text.get("textKey"));
		assertEquals("by kestrel", kestrel.get("kestrelKey"));
		// Kestrel keeps no flags, so the Kestrel commands carry them in the first four bytes of the value
		assertEquals("\0\0\0\0by kestrel", text.get("kestrelKey"));
	}

	@Test
	public void saslServerServesAuthenticatedClient() {
		XMemcacheClient authenticated = context.getBean("saslCacheClient", XMemcacheClient.class);
		authenticated.set("secret", "kept", 60);
		assertEquals("kept", authenticated.get("secret"));
	}

	@Test(expected = UnsupportedOperationException.class)
	public void attributesAreUnsupported() {
		client.putAttribute("category", "key", "value");
	}

	@Test
	public void mainCountsTwice() throws Exception {
		try (MemcachedServer server = new MemcachedServer()) {
			// Runs XMemcacheClient.main in a fresh JVM with this test's class path against a
			// server of its own, so the counter starts absent. All output is read to the end so
			// the pipe cannot fill and block the child, and only the last line is checked.
			Process main = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
					"-cp", System.getProperty("java.class.path"), "-Dmemcached.servers=" + server.address(),
					XMemcacheClient.class.getName()).redirectError(ProcessBuilder.Redirect.INHERIT).start();
			BufferedReader out = new BufferedReader(new InputStreamReader(main.getInputStream(), StandardCharsets.UTF_8));
			String line;
			String last = null;
			while ((line = out.readLine()) != null) {
				last = line;
			}
			assertEquals(0, main.waitFor());
			assertEquals("counter:2,class java.lang.String", last);
		}
	}
}
