package dranerex;

public class RuleExport
{

//-------------------------------------------------------------------------------------------------

static String toString (Rule t, byte[][] table)
{
	// Writes tables in the syntax init reads: steps joined by '+', bands 0..states-2 joined by
	// '.'. Each band is a letter from its first position's increments, then its digits in
	// '.'-separated groups of geometry+1.
	StringBuffer sb = new StringBuffer ();
	int nLast, nn, cellState, n, n1, n3;
	
	int geometry = t.geometry;
	int rangeSize = t.stateInc;
	int states = t.states;
	int steps = t.steps;
	
	boolean[][] sideIncrements = t.sideIncrements;
	boolean[][] cornerIncrements = t.cornerIncrements;
	
	byte[] cells;

	for (int s = 0; s < steps; s++) {
		if (s != 0) {
			sb.append ('+');
			}

		for (int y = 0; y < states - 1; y++) {
			n = rangeSize * y;
			
			if (y != 0) {
				sb.append ('.');
				}

			if (sideIncrements [s] [n]) {
				if (cornerIncrements [s] [n]) {
					sb.append ('c');
					}
				else {
					sb.append ('a');
					}
				}
			else {
				if (cornerIncrements [s] [n]) {
					sb.append ('d');
					}
				else {
					sb.append ('n');
					}
				}

			cells = table [s];

			nn = n + rangeSize - 1;
			
			// Drops a trailing run of equal values except its first. init repeats the last digit
			// to fill the band, so the table reads back the same.
			while (nn > n) {
				if (cells [nn - 1] != cells [nn]) {
					break;
					}
				
				nn--;
				}
			
			nLast = nn;
			nn = geometry + 1;
			
			for (n1 = 0; n1 <= (nLast - n) / nn; n1++) {
				if (n1 != 0) {
					sb.append ('.');
					}
			
				for (n3 = 0; n3 < nn; n3++) {
					if (nn * n1 + n3 <= nLast - n) {
						cellState = (int)(cells [n + nn * n1 + n3] & 0xff);
						sb.append ((char)('0' + (cellState / rangeSize)));
						}		
					}
				}
			}
		}
	
	return sb.toString ();
	}

//-------------------------------------------------------------------------------------------------

}
