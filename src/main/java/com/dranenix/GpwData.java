package com.dranenix;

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
		GpwDataInit1.fill(this);
		GpwDataInit2.fill(this);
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
}
