package com.dranenix;

//-----------------------------------------------------------------------------
// Class:        GpwWindow
//
// Description:  Generates pronounceable passwords from trigraph frequencies.
//-----------------------------------------------------------------------------
class GpwWindow
{

	int npw = 1;
	int pwl = 8;

	static final String alphabet = "abcdefghijklmnopqrstuvwxyz";
	static GpwData data = null;
	//-------------------------------------------------------------------------
	// Function:     generate
	//
	// Description:  Generates one pronounceable password of up to pwl
	//               lowercase letters.
	//-------------------------------------------------------------------------
	public static String generate(int pwl) {
		// Not synchronized, so concurrent first calls may each build the table.
		if(data==null)
			data = new GpwData(); // trigraph table is built on first use
		StringBuffer pw_buf = new StringBuffer(pwl);

		long chr1;
		long chr2;

		long sum1 = 0;

		long choice;
		int i,j,k;

		// Generate three starting letter
		choice = (long) LPCommon.instance.get_random(0,(int)(data.getSigma()-1));
		// Select a starting triplet proportional to the count
		for (i = 0; i < 26 && sum1 <= choice; i++)
			for (j = 0; j < 26 && sum1 <= choice; j++)
				for (k = 0; k < 26; k++)
					if ((sum1 += data.get(i,j,k)) > choice)
					{
						pw_buf.append(alphabet.charAt(i));
						pw_buf.append(alphabet.charAt(j));
						pw_buf.append(alphabet.charAt(k));
						// break out of all 3 loops...
						i = j = k = 26;
					}

		// Now pick the rest of the characters conditional on the
		// previous two
		for (i = 3; i < pwl; i++)
		{
			// Choose a third character conditional on the first two
			chr1 = alphabet.indexOf(pw_buf.charAt(i-2));
			chr2 = alphabet.indexOf(pw_buf.charAt(i-1));

			// Compute the total probability;
			for (j = 0, sum1 = 0; j < 26; j++)
				sum1 += data.get( (int)chr1, (int)chr2, j);

			// The result can be shorter than pwl when the last two letters have no recorded
			// continuation.
			if (!(sum1 > 0))
				break; // no continuation for this pair, stop here

			// Make a random choice according to weight of sum1
			choice = (long) LPCommon.instance.get_random(0,(int) (sum1-1));
			// Select a character proportional to the count
			for (j = 0, sum1 = 0; j < 26 && sum1 <= choice; j++)
				if ((sum1 += data.get((int)chr1, (int)chr2, j)) > choice)
				{
					pw_buf.append(alphabet.charAt(j));
					// break out of loop
					j = 26;
				}
		}

		return pw_buf.toString();
	}
}
