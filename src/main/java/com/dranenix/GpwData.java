package com.dranenix;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * The letter-triple counts come from gpwdata.txt, which is shipped beside this class: "abc count"
 * lines counted over the words of a word list.
 */
class GpwData {
	static short[][][] tris = null;
	static long[] sigma;
	
	/**
	 * Builds the shared static table on each construction; sigma is the total of all 26^3 trigraph
	 * counts.
	 */
	GpwData() {	
		tris = new short[26][26][26];
		sigma = new long[1];
		load(this, 'a', 'z');
		for(int i=0;i<26;i++)
			for(int j=0;j<26;j++)
				for(int k=0;k<26;k++)
					sigma[0]+=tris[i][j][k];

	}
	void set(int i, int j, int k, short val) {
		tris[i][j][k]=val;
	}
	long get(int i, int j, int k) {
		return tris[i][j][k];
	}
	long getSigma() {
		return sigma[0];
	}

	/** Sets the counts of the triples whose first letter is in first..last. */
	static void load(GpwData d, char first, char last) {
		InputStream in = GpwData.class.getResourceAsStream("gpwdata.txt");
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
