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
		assertTrue(keys.length >= 100);
		for (String pack : new String[] { "cn", "tcn", "en", "es", "nl" }) {
			LanguageResources.getInstance(pack).load("propertity");
			for (String key : keys) {
				String value = LanguageResources.getString(key);
				assertNotEquals(pack + " lacks " + key, key, value);
				assertFalse(pack + " " + key, value.length() == 0 || value.endsWith("\r"));
			}
		}
	}
}
