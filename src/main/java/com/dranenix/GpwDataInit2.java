package com.dranenix;

/**
 * Fills GpwData's letter-triple counts for the triples that start with n..z (see GpwDataInit1).
 */
final class GpwDataInit2 {

	static void fill(GpwData d) {
		GpwDataInit1.load(d, 'n', 'z');
	}
}
