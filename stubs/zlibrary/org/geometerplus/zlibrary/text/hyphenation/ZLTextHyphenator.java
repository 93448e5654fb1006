// Stand-in for the hyphenator of the zlibrary (outside code that no registry serves): the calls the
// reader makes, hyphenating by Liang's TeX patterns read from the system's hyphenation files
// (hyph_<language>.dic, /usr/share/hyphen or the folder in the "hyphen.dir" property).
package org.geometerplus.zlibrary.text.hyphenation;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public class ZLTextHyphenator {
	private static ZLTextHyphenator sInstance;

	/** Pattern letters to the values between and around them; replaced whole by load. */
	private volatile Map<String, int[]> mPatterns = new HashMap<String, int[]>();
	private volatile int mLeftMin = 2;
	private volatile int mRightMin = 3;

	public static synchronized ZLTextHyphenator Instance() {
		if (sInstance == null)
			sInstance = new ZLTextHyphenator();
		return sInstance;
	}

	public static synchronized void deleteInstance() {
		sInstance = null;
	}

	/**
	 * Reads the patterns of the language ("en", "fr"); a language without a file leaves none, so
	 * no word breaks.
	 */
	public void load(String language) {
		Map<String, int[]> patterns = new HashMap<String, int[]>();
		int leftMin = 2, rightMin = 3;
		File file = new File(System.getProperty("hyphen.dir", "/usr/share/hyphen"), "hyph_" + language + ".dic");
		if (language != null && language.length() > 0 && file.isFile()) {
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"))) {
				reader.readLine(); // the charset
				String line;
				while ((line = reader.readLine()) != null) {
					line = line.trim();
					if (line.startsWith("LEFTHYPHENMIN"))
						leftMin = Integer.parseInt(line.substring(13).trim());
					else if (line.startsWith("RIGHTHYPHENMIN"))
						rightMin = Integer.parseInt(line.substring(14).trim());
					else if (line.length() > 0 && !line.startsWith("%") && line.indexOf('/') < 0 && !line.startsWith("NEXTLEVEL"))
						addPattern(patterns, line);
				}
			} catch (Exception e) {
				patterns.clear();
			}
		}
		mLeftMin = leftMin;
		mRightMin = rightMin;
		mPatterns = patterns;
	}

	private static void addPattern(Map<String, int[]> patterns, String pattern) {
		StringBuilder letters = new StringBuilder();
		int[] values = new int[pattern.length() + 1];
		for (int i = 0; i < pattern.length(); i++) {
			char c = pattern.charAt(i);
			if (c >= '0' && c <= '9')
				values[letters.length()] = c - '0';
			else
				letters.append(c);
		}
		int[] trimmed = new int[letters.length() + 1];
		System.arraycopy(values, 0, trimmed, 0, trimmed.length);
		patterns.put(letters.toString(), trimmed);
	}

	/**
	 * Where the word data[offset, offset + length) may break: before a character whose pattern
	 * value is odd, leaving the language's least letters on each side, and after a '-'.
	 */
	public ZLTextHyphenationInfo getInfo(char[] data, int offset, int length) {
		Map<String, int[]> patterns = mPatterns;
		String word = "." + new String(data, offset, length).toLowerCase() + ".";
		int[] points = new int[word.length() + 1];
		for (int i = 0; i < word.length(); i++)
			for (int j = i + 1; j <= word.length(); j++) {
				int[] values = patterns.get(word.substring(i, j));
				if (values != null)
					for (int k = 0; k < values.length; k++)
						points[i + k] = Math.max(points[i + k], values[k]);
			}
		boolean[] mask = new boolean[length];
		for (int p = 1; p < length; p++)
			mask[p] = data[offset + p - 1] == '-'
					|| (p >= mLeftMin && length - p >= mRightMin && points[p + 1] % 2 == 1);
		return new ZLTextHyphenationInfo(mask);
	}
}
