/*
 * Writes a rule table back as the rule text init reads: steps joined by +, and each rule state's
 * block as a letter for its increment flags followed by its next-state digits.
 */
package dranerex;

public class RuleExport
{

//-------------------------------------------------------------------------------------------------

static String toString (Rule rule, byte[][] table)
{
	StringBuffer sb = new StringBuffer ();
	int last, groupSize, cellState, n, group, i;
	
	int geometry = rule.geometry;
	int stateInc = rule.stateInc;
	int states = rule.states;
	int steps = rule.steps;
	
	boolean[][] sideIncrements = rule.sideIncrements;
	boolean[][] cornerIncrements = rule.cornerIncrements;
	
	byte[] stepTable;

	for (int s = 0; s < steps; s++) {
		if (s != 0) {
			sb.append ('+');
			}

		for (int y = 0; y < states - 1; y++) {
			n = stateInc * y;
			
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

			stepTable = table [s];

			// Drops the trailing run of equal entries except its first, since init repeats a
			// block's last digit to fill it.
			last = n + stateInc - 1;
			
			while (last > n) {
				if (stepTable [last - 1] != stepTable [last]) {
					break;
					}
				
				last--;
				}
			
			// Digits go in groups of geometry+1, one group per side count, split by dots that init
			// skips. A block of 0 followed by all 1 writes "01".
			groupSize = geometry + 1;
			
			for (group = 0; group <= (last - n) / groupSize; group++) {
				if (group != 0) {
					sb.append ('.');
					}
			
				for (i = 0; i < groupSize; i++) {
					if (groupSize * group + i <= last - n) {
						cellState = stepTable [n + groupSize * group + i] & 0xff;
						// The digit is the target state, which is the entry divided by stateInc.
						sb.append ((char)('0' + (cellState / stateInc)));
						}		
					}
				}
			}
		}
	
	return sb.toString ();
	}

//-------------------------------------------------------------------------------------------------

}
