/*
 * Runs several classes' main methods with standard output captured and compares what they print.
 * run swaps System.out for a UTF-8 buffer and restores it in finally even when main throws. It
 * also turns platform line separators into "\n", so the expected strings hold on any system.
 */
package cn.com.talrevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class MainsTest {

	private static String run(Runnable main) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true, "UTF-8"));
		try {
			main.run();
		} finally {
			System.setOut(out);
		}
		return buffer.toString("UTF-8").replace(System.lineSeparator(), "\n");
	}

	@Test
	public void testPrintsLengthsCharsAndLongestRun() throws Exception {
		assertEquals("2\n2\n65535\n\u77e5\n32767\n\u77e5\n\0\n5\n", run(() -> cn.com.talrevex.Test.main(new String[0])));
	}

	@Test
	public void emptyMainsPrintNothing() throws Exception {
		assertEquals("", run(() -> Test1.main(new String[0])));
		assertEquals("", run(() -> Test3.main(new String[0])));
	}

	@Test
	public void cidrUtilsPrintsItsChecksAndTimings() throws Exception {
		String out = run(() -> CidrUtils.main(new String[0]));
		// Timings differ from run to run, so only their shape, cost:<digits>ms, is matched.
		assertTrue(out, out.matches("false\ntrue\ntrue\ntrue\nfalse\nfalse\ncost:\\d+ms\ncost:\\d+ms\n"));
	}
}
