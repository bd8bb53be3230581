package com.dranenix;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Fills GpwData's letter-triple counts for the triples that start with a..m from gpwdata.txt,
 * which is shipped beside this class: "abc count" lines counted over the words of a word list.
 */
final class GpwDataInit1 {

	static void fill(GpwData d) {
		load(d, 'a', 'm');
	}

	/** Sets the counts of the triples whose first letter is in first..last. */
	static void load(GpwData d, char first, char last) {
		InputStream in = GpwDataInit1.class.getResourceAsStream("gpwdata.txt");
		if (in == null)
			throw new IllegalStateException("gpwdata.txt is missing");
		try {
			BufferedReader r = new BufferedReader(new InputStreamReader(in, "US-ASCII"));
			String line;
			while ((line = r.readLine()) != null) {
				if (line.length() < 5 || line.charAt(0) == '#' || line.charAt(0) < first || line.charAt(0) > last)
					continue;
				d.set(line.charAt(0) - 'a', line.charAt(1) - 'a', line.charAt(2) - 'a', Short.parseShort(line.substring(4).trim()));
			}
			r.close();
		} catch (IOException e) {
			throw new IllegalStateException("gpwdata.txt: " + e);
		}
	}
}
