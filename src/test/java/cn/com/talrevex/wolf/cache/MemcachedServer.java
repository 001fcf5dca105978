/*
 * Starts memcached as a child process for tests and blocks until it accepts connections. The
 * constructor picks a port, builds a SASL password database and config when given a user, launches
 * the process and polls the port. close stops the process and waits for it to end.
 */
package cn.com.talrevex.wolf.cache;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * A real memcached process on a free loopback port, from Debian's memcached package; with
 * credentials, in SASL mode with a sasldb made by saslpasswd2 (package sasl2-bin).
 */
class MemcachedServer implements AutoCloseable {
	final int port;
	private final Process process;

	MemcachedServer() throws Exception {
		this(null, null);
	}

	MemcachedServer(String user, String password) throws Exception {
		// Binding to port 0 lets the system choose a free port; the socket is then closed so
		// memcached can bind to it.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		ProcessBuilder builder = new ProcessBuilder("memcached", "-l", "127.0.0.1", "-p", String.valueOf(port),
				"-U", "0", "-u", System.getProperty("user.name")).inheritIO();
		if (user != null) {
			File dir = Files.createTempDirectory("memcached-sasl").toFile();
			File db = new File(dir, "sasldb2");
			// With -p, saslpasswd2 reads the password from standard input, which is fed through
			// the pipe and closed below so the tool sees the end of input.
			Process passwd = new ProcessBuilder("saslpasswd2", "-a", "memcached", "-c", "-p", "-f", db.getPath(), user)
					.inheritIO().redirectInput(ProcessBuilder.Redirect.PIPE).start();
			try (OutputStream in = passwd.getOutputStream()) {
				in.write(password.getBytes(StandardCharsets.UTF_8));
			}
			if (passwd.waitFor() != 0) {
				throw new IOException("saslpasswd2 failed");
			}
			Files.write(new File(dir, "memcached.conf").toPath(),
					("mech_list: plain\nsasldb_path: " + db.getPath() + "\n").getBytes(StandardCharsets.UTF_8));
			builder.environment().put("SASL_CONF_PATH", dir.getPath());
			builder.command().add("-S");
		}
		process = builder.start();
		// Polls every 50 ms for up to 101 attempts and stops early if memcached has exited; on
		// failure the process is stopped before the error is rethrown.
		for (int i = 0; ; i++) {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				return;
			} catch (IOException e) {
				if (i == 100 || !process.isAlive()) {
					close();
					throw e;
				}
				Thread.sleep(50);
			}
		}
	}

	String address() {
		return "127.0.0.1:" + port;
	}

	@Override
	public void close() throws InterruptedException {
		process.destroy();
		process.waitFor();
	}
}
