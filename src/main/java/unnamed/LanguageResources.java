package unnamed;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

/**
 * Single shared instance holding strings read from "/language/<baseName>.<extension>" on the
 * classpath.
 */
public final class LanguageResources
{
	private String baseName;
	private String extension;
	private boolean loaded;
	private Hashtable strings;
	private static LanguageResources instance = null;

	private LanguageResources(String extension)
	{
		this.extension = extension;
		this.loaded = false;
	}

	/**
	 * Skips reloading only for the same String object, since it compares references. A key ends at
	 * the first space, tab or '#'. Its value runs to the next newline or '$' and loses its last
	 * character, if it has one.
	 */
	public final void load(String baseName)
	{
		if ((baseName == this.baseName) && (this.loaded))
			return;
		if (this.strings == null)
			this.strings = new Hashtable();
		else {
			this.strings.clear();
		}

		InputStream resourceStream = getClass().getResourceAsStream("/language/" + baseName + "." + this.extension);

		try {
			// Read as characters, so a UTF-8 character split between two reads is decoded whole.
			InputStreamReader reader = new InputStreamReader(resourceStream, "UTF-8");
			char[] buffer = new char[10240];
			int charsRead = reader.read(buffer);

			StringBuffer currentBuffer = new StringBuffer();
			String key = null;
			// Kept across reads, since an entry may run on into the next one.
			int state = 0;

			while (true)
			{
				String chunk = new String(buffer, 0, charsRead);

				for (int i = 0; i < chunk.length(); i++) {
					char currentChar = chunk.charAt(i);

					if ((state == 0) && ((currentChar == ' ') || (currentChar == '\t') || (currentChar == '#'))) {
						key = currentBuffer.toString();
						currentBuffer.delete(0, currentBuffer.length());
						state = 1;
					} else { if ((state != 1) || ((currentChar != '\n') && (currentChar != '$'))) {
							currentBuffer.append(currentChar); continue;
						}
						if ((key != null) && (key.length() > 0))
							this.strings.put(key, currentBuffer.toString().substring(0, Math.max(0, currentBuffer.toString().length() - 1)));
						key = null;
						currentBuffer.delete(0, currentBuffer.length());
						state = 0;
					}
				}

				if ((charsRead = reader.read(buffer)) <= 0)
				{
					break;
				}

			}

			// A final entry with no closing newline or '$' is kept whole.
			if ((key != null) && (key.length() > 0)) this.strings.put(key, currentBuffer.toString());
		} catch (Exception e) {
			System.out.println("获取资源文件出错");
			e.printStackTrace();
		} finally {
			try {
				resourceStream.close();
			} catch (Exception e) {
			}
		}
		this.baseName = baseName;
		this.loaded = true;
	}

	/**
	 * Returns the key itself when no value is found. getInstance must have run first.
	 */
	public static String getString(String key)
	{
		Object value = instance.strings.get(key);
		if (value == null) {
			return key;
		}
		return (String)value;
	}

	/**
	 * A different extension String marks the instance unloaded, so the next load reads the file
	 * again.
	 */
	public static LanguageResources getInstance(String extension)
	{
		if (instance != null) {
			if (instance.extension != extension) {
				instance.extension = extension;
				instance.loaded = false;
			}
		} else {
			instance = new LanguageResources(extension);
		}

		return instance;
	}
}
