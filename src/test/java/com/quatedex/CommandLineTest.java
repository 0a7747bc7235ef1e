/*
 * Runs the main methods of MethodFactory, Base64Util and com.quatedex.test.Test with standard
 * output captured, and checks the exact lines they print, in that order.
 */
package com.quatedex;

import static org.junit.Assert.assertEquals;

import com.quatedex.authorization.servlet.factory.MethodFactory;
import com.quatedex.authorization.util.Base64Util;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class CommandLineTest {

	@Test
	public void mainsPrintTheirResults() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Autoflush puts each println into the buffer at once; the finally block restores the real
		// stream even if a main throws.
		System.setOut(new PrintStream(printed, true));
		try {
			MethodFactory.main(new String[0]);
			Base64Util.main(new String[0]);
			com.quatedex.test.Test.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// Joining with the platform separator and a trailing empty string expects every line, the
		// last included, to end with a line separator.
		assertEquals(String.join(System.lineSeparator(),
				"class com.quatedex.authorization.servlet.method.impl.Upload",
				"MDA6NTA6NTY6QkQ6N0Y6NEM=",
				"00:50:56:BD:7F:4C",
				"5", ""), printed.toString());
	}
}
