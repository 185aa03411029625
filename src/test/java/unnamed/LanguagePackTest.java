/*
 * Scans the main sources for literal getString keys, loads each pack and checks that every key
 * resolves to a non-empty value without a stray carriage return. A second test writes a pack of
 * its own under the compiled classes, reads it back and loads English again afterwards.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** Every key the code asks LanguageResources for is in each of the five packs, whole. */
public class LanguagePackTest {

	private static void collectKeys(File dir, StringBuffer keys) throws Exception {
		for (File f : dir.listFiles()) {
			if (f.isDirectory()) {
				collectKeys(f, keys);
			} else if (f.getName().endsWith(".java")) {
				// Only a string literal as the first argument matches; keys built at run time are
				// not collected.
				Matcher m = Pattern.compile("getString\\(\\s*\"([^\"]+)\"").matcher(new String(Files.readAllBytes(f.toPath()), "UTF-8"));
				while (m.find())
					keys.append(m.group(1)).append(' ');
			}
		}
	}

	@Test
	public void eachPackHoldsEveryKeyTheCodeAsksFor() throws Exception {
		StringBuffer found = new StringBuffer();
		collectKeys(new File("src/main/java"), found);
		String[] keys = found.toString().trim().split(" ");
		// Guards against the scan silently finding nothing.
		assertTrue(keys.length >= 100);
		for (String pack : new String[] { "cn", "tcn", "en", "es", "nl" }) {
			LanguageResources.getInstance(pack).load("propertity");
			for (String key : keys) {
				String value = LanguageResources.getString(key);
				// A value equal to the key is taken as the key being absent from the pack.
				assertNotEquals(pack + " lacks " + key, key, value);
				// The pack written below ends its lines with \r\n; a value still ending in \r
				// would show the line end left in.
				assertFalse(pack + " " + key, value.length() == 0 || value.endsWith("\r"));
			}
		}
	}

	/** A pack longer than one 10240-byte read, whose entry and 3-byte character run across the read's end. */
	@Test
	public void anEntryRunningAcrossTheFirstReadStaysWhole() throws Exception {
		StringBuffer pad = new StringBuffer();
		// 4 bytes of "pad ", 10228 x, 2 of \r\n and 5 of "span " put "设" at byte 10239, one before
		// the 10240 boundary.
		while (pad.length() < 10228)
			pad.append('x');
		// The language directory beside the package directory, at the root of the compiled test
		// classes.
		File dir = new File(new File(LanguagePackTest.class.getResource("LanguagePackTest.class").toURI()).getParentFile().getParentFile(), "language");
		dir.mkdirs();
		// "设" takes bytes 10239..10241
		Files.write(new File(dir, "chunks.test").toPath(), ("pad " + pad + "\r\nspan 设备列表\r\nafter ok\r\n").getBytes("UTF-8"));
		try {
			LanguageResources.getInstance("test").load("chunks");
			assertEquals(pad.toString(), LanguageResources.getString("pad"));
			assertEquals("设备列表", LanguageResources.getString("span"));
			assertEquals("ok", LanguageResources.getString("after"));
		} finally {
			new File(dir, "chunks.test").delete();
			// Loads English back so later tests read English labels.
			LanguageResources.getInstance("en").load("propertity");
		}
	}
}
