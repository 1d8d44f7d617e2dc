/*
 * Reads a resource file whole, decodes it as UTF-8 and parses each line into a table from integer
 * id to text, which get looks up.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * The texts of one language, read from a UTF-8 file of lines "id=text".
 */
public final class TextSet {

	private final Hashtable texts = new Hashtable();

	public TextSet(String file) {
		String content;
		try {
			InputStream in = TextSet.class.getResourceAsStream(file);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			int b;
			while ((b = in.read()) != -1) {
				bytes.write(b);
			}
			in.close();
			content = new String(bytes.toByteArray(), "UTF-8");
		} catch (IOException e) {
			throw new RuntimeException("Missing " + file);
		}
		int start = 0;
		while (start < content.length()) {
			// Lines split on '\n' only; a trailing '\r' is removed by the trim on the text.
			int end = content.indexOf('\n', start);
			if (end < 0) {
				end = content.length();
			}
			String line = content.substring(start, end);
			int split = line.indexOf('=');
			// split > 0 skips lines with no '=' or with '=' first. A non-numeric id throws
			// NumberFormatException out of the constructor, and a repeated id keeps the last text.
			if (split > 0) {
				texts.put(new Integer(Integer.parseInt(line.substring(0, split).trim())), line.substring(split + 1).trim());
			}
			start = end + 1;
		}
	}

	public String get(int id) {
		// Returns null for an id that is not in the file.
		return (String) texts.get(new Integer(id));
	}
}
