/*
 * Compiles rule text into 256-byte transition tables, one per step. Each table is indexed by a
 * cell byte made of its state times stateInc plus its neighbour count. expand first rewrites the
 * text, unrolling groups and repeats and turning slash terms into plain blocks. init then fills,
 * for each step and state, the side and corner increment flags and the next state for each count.
 * The filled table may be mutated and is then synthesized, which spreads some transitions over
 * spare states; results is the table a universe reads.
 */
package dranerex;

import java.util.Random;
import java.util.StringTokenizer;

class Rule
{

//-------------------------------------------------------------------------------------------------

int geometry;
/**
 * First byte of the last block: 9*25 with geometry 4, 4*49 otherwise. inertByte is the same number
 * as a signed byte.
 */
int inertValue;
byte inertByte;
/**
 * Number of stateInc-sized blocks the table holds.
 */
private int symbolCount;
/**
 * Count slots per state. Side count x and corner count y, each 0 to geometry, sit at
 * (geometry+1)*x+y, so a block is 5*5 or 7*7 slots.
 */
int stateInc;
private static final int TABLE_SIZE = 256;
boolean nonUniformIncrements;
/**
 * One more than the rule's states. Blocks 0 to states-2 come from the text, and the blocks from
 * states-1 up to the inert one are spare.
 */
int states;
int steps;
/**
 * unmutated holds the parsed text, mutated its random variant, unsynthesized whichever of the two
 * is in use, and results the synthesized table.
 */
byte[][] unmutated;
byte[][] mutated;
byte[][] unsynthesized;
byte[][] results;
boolean[][] sideIncrements;
boolean[][] cornerIncrements;

/**
 * Set from the number after a comma when the text has a comma or slash, and at least 2 then. While
 * it is zero, expandSlash rewrites nothing.
 */
private int groupCount = 0;

String spec;

//-------------------------------------------------------------------------------------------------

Rule (String spec, int geometry)
{
	// No mutation, so this Random is never drawn from.
	init (spec, geometry, 0, new Random ());
	}

//-------------------------------------------------------------------------------------------------

Rule (String spec, int geometry, Range mutation, Random rnd)
{
	init (spec, geometry, mutation.getValue (rnd), rnd);
	}

//-------------------------------------------------------------------------------------------------

Rule (Rule rule, byte[][] table, Range mutation, Random rnd)
{
	// Rebuilds from a given table with the source's settings. The increment arrays are the
	// source's own, so synthesize writes its spare-block copies into them too.
	this.geometry = rule.geometry;
	this.inertValue = rule.inertValue;
	this.inertByte = rule.inertByte;
	this.symbolCount = rule.symbolCount;
	this.stateInc = rule.stateInc;
	this.nonUniformIncrements = rule.nonUniformIncrements;
	
	this.states = rule.states;
	this.steps = rule.steps;
	
	unmutated = new byte [steps][TABLE_SIZE];
	
	this.sideIncrements = rule.sideIncrements;
	this.cornerIncrements = rule.cornerIncrements;
	
	for (int i = 0; i < steps; i++) {
		System.arraycopy (table [i], 0, unmutated [i], 0, TABLE_SIZE);
		}
	
	applyMutation (mutation.getValue (rnd), rnd);
	synthesize ();
	}

//-------------------------------------------------------------------------------------------------

private void applyMutation (double mutation, Random rnd)
{
	// A rate of 0 or less, or 1 or more, means no mutation, and unsynthesized is then unmutated
	// itself.
	if (mutation <= 0.0 || mutation >= 1.0) {
		unsynthesized = unmutated;
		return;
		}
	
	if (mutated == null) {
		mutated = createTable ();
		}
	
	int i, j;
	int width = states - 1;
	int bound = stateInc * width;
	byte mutateTo;
	// A redraw picks the old state once in width tries, so the draw rate is raised by
	// width/(width-1) to make real changes happen at the asked rate. With 2 states and rate 0.3,
	// 0.6 of entries are redrawn and half of those change; a rate of 0.5 or more redraws every
	// entry.
	double adjustedMutation = mutation * width / (width - 1);
	
	for (i = 0; i < steps; i++) {
		// Entry 0, state 0 with no neighbours, is never mutated.
		mutated [i] [0] = unmutated [i] [0];
		
		for (j = 1; j < bound; j++) {
			if (rnd.nextDouble () >= adjustedMutation) {
				mutated [i] [j] = unmutated [i] [j];
				continue;
				}
			
			// The mask keeps the draw non-negative before the modulus.
			mutateTo = (byte)((rnd.nextInt () & 0xffff) % width);
			mutated [i] [j] = (byte)(stateInc * mutateTo);
			}
		}

	unsynthesized = mutated;
	}

//-------------------------------------------------------------------------------------------------

private String readGroup (StringTokenizer st)
{
	// Called just after an opening parenthesis. Returns the text up to the matching close with
	// inner parentheses kept, or an empty string when the group never closes.
	int n = 1;
	String tok;
	StringBuffer sb = new StringBuffer ();
	
	while (st.hasMoreTokens () && n > 0) {
		tok = st.nextToken ();
	
		if (tok.equals ("(")) {
			n++;
			}
		else if (tok.equals (")")) {
			n--;
			}

		if (n != 0) {
			sb.append (tok);
			}
		}
	
	return n == 0 ? sb.toString () : "";
	}

//-------------------------------------------------------------------------------------------------

private String expand (String spec)
{
	// Reads terms joined by +, each a parenthesised group, N*term, or plain text passed through
	// expandSlash; any error returns an empty string. "2*(a+b)+c" becomes "a+b+a+b+c".
	StringTokenizer st;
	String output, tok = null, expr = null, group;
	int n;

	output = "";
	st = new StringTokenizer (spec, "*+()", true);
	
	while (st.hasMoreTokens ()) {
		tok = st.nextToken ();
		
		if (tok.equals ("*") || tok.equals ("+") || tok.equals (")")) {
			return "";
			}
		
		if (tok.equals ("(")) {
			group = readGroup (st);
			
			if (group.length () == 0 || (expr = expand (group)).length () == 0) {
				return "";
				}
			
			if (output.length () > 0) {
				output += "+";
				}
			
			output += expr;

			// After a group only + may follow.
			if (st.hasMoreTokens () && !st.nextToken ().equals ("+")) {
				return "";
				}
			}
		else if (st.hasMoreTokens ()) {
			expr = st.nextToken ();

			if (expr.equals ("(") || expr.equals (")")) {
				return "";
				}
			else if (expr.equals ("+")) {
				if (output.length () > 0) {
					output += "+";
					}
				
				output += expandSlash (tok);
				}
			else if (expr.equals ("*")) {
				n = 0;
				
				try {
					// A count that is zero or not a number rejects the whole text.
					n = Integer.valueOf (tok.trim ()).intValue ();
					}
				catch (Exception e) {
					}
				
				if (n == 0 || !st.hasMoreTokens ()) {
					return "";
					}
				
				expr = st.nextToken ();

				if (expr.equals ("*") || expr.equals ("+") || expr.equals (")")) {
					return "";
					}

				if (expr.equals ("(")) {
					group = readGroup (st);
					
					if (group.length () == 0 || (expr = expand (group)).length () == 0) {
						return "";
						}
					}

				if (output.length () > 0) {
					output += "+";
					}
				
				expr = expandSlash (expr);
				output += expr;
				
				// The expanded term is appended n times in all.
				for (int i = 1; i < n; i++) {
					output += "+" + expr;
					}
		
				if (st.hasMoreTokens () && !st.nextToken ().equals ("+")) {
					return "";
					}
				}
			else {
				return "";
				}
			}
		else {
			if (output.length () > 0) {
				output += "+";
				}
			
			output += expandSlash (tok);
			}
		}
	
	return output;
	}

//-------------------------------------------------------------------------------------------------

private String expandSlash (String gen)
{
	// Rewrites "before/after" into blocks. State 0 gets n, with 1 at each count marked before the
	// slash and 0 elsewhere. State 1 gets c, with 1 where marked after the slash and otherwise 0,
	// or 2 when groupCount exceeds 2. With groupCount 4, states 2 and 3 follow as n blocks going
	// to 3 and to 0.
	int slash = gen.indexOf ('/');
	
	if (groupCount == 0 || slash < 0) {
		return gen;
		}
	
	char[] marks = new char [stateInc];
	markCells (marks, gen.substring (0, slash));
	
	char[] edges = new char [stateInc];
	markCells (edges, gen.substring (slash + 1));
	
	char c = groupCount > 2 ? '2' : '0';
	
	for (int i = 0; i < stateInc; i++) {
		// marks holds 0 or 1, so adding '0' turns each entry into a digit.
		marks [i] += '0';
		edges [i] = edges [i] != 0 ? '1' : c;
		}
	
	StringBuffer sb = new StringBuffer ();
	
	sb.append ('n');
	sb.append (marks);
	sb.append ('c');
	sb.append (edges);
	
	if (groupCount > 2) {
		char[] ch = new char [stateInc];
		
		for (int j = 2; j < groupCount - 1; j++) {
			for (int k = 0; k < stateInc; k++) {
				ch [k] = (char)('0' + j + 1);
				}
			
			sb.append ('n');
			sb.append (ch);
			}
		
		for (int i = 0; i < stateInc; i++) {
			ch [i] = '0';
			}

		sb.append ('n');
		sb.append (ch);
		}
	
	return sb.toString ();
	}

//-------------------------------------------------------------------------------------------------

private void markCells (char[] marked, String tiling)
{
	// Marks slots (geometry+1)*x+y, where x is the side count and y the corner count. Each digit,
	// or capital letter from A for 10 and up, is a total x+y. Lowercase letters after it name x,
	// with a as 0, and each marks one pair; without a valid letter, every pair with that total is
	// marked. "3ab" marks (0,3) and (1,2), while "3" alone marks four pairs when geometry is 6.
	char[] ch = tiling.toCharArray ();
	int x, y, index, offset;
	int width = geometry + 1;
	
	int n = 0;
	
	while (n < ch.length) {
		if ((index = ch [n] - '0') < 0 || index > 9) {
			index = ch [n] - 'A' + 10;
			}
		
		// Totals above 2*geometry, and characters that are neither digits nor capitals, are
		// skipped.
		if (index < 0 || index > 2 * geometry) {
			n++;
			continue;
			}
		
		offset = (n + 1 < ch.length ? ch [n + 1] - 'a' : width);
		x = offset;
		y = index - offset;

		if (x >= 0 && x <= geometry && y >= 0 && y <= geometry) {
			while (x >= 0 && x <= geometry && y >= 0 && y <= geometry) {
				marked [width * x + y] = 1;

				if (++n + 1 < ch.length) {
					offset = ch [n + 1] - 'a';
					}
				else {
					offset = width;
					}
				
				x = offset;
				y = index - offset;
				}
			
			n++;
			continue;
			}
		
		for (x = 0; x <= geometry; x++) {
			y = index - x;
			
			if (y < 0 || y > geometry) {
				continue;
				}
			
			marked [width * x + y] = 1;
			}
		
		n++;
		}
	}

//-------------------------------------------------------------------------------------------------

private void init (String spec, int geometry, double mutationValue, Random rnd)
{
	int i, j, k, n;
	char c;
	byte mark;
	String expr;
	StringTokenizer st, sst;
	int comma, incPos;
	boolean corner = false, side = false;
	
	int[] count;
	char[] x;
		
	this.spec = spec;
	this.geometry = geometry;

	// Any geometry other than 4 gets the hexagonal constants.
	if (geometry == 4) {
		this.inertValue = 225;
		this.inertByte = (byte)-31;
		this.symbolCount = 10;
		this.stateInc = 25;
		}
	else {
		this.inertValue = 196;
		this.inertByte = (byte)-60;
		this.symbolCount = 5;
		this.stateInc = 49;
		}
	
	// A comma or slash turns on slash rewriting. The number after the comma is cut from the text,
	// and a missing or bad number leaves the minimum of 2.
	if (spec.indexOf (',') >= 0 || spec.indexOf ('/') >= 0) {
		comma = spec.indexOf (',');
		
		if (comma >= 0) {
			try {
				groupCount = Integer.valueOf (spec.substring (comma + 1).trim ()).intValue ();
				}
			catch (Exception e) {
				}
			
			spec = spec.substring (0, comma);
			}
		
		if (groupCount < 2) {
			groupCount = 2;
			}
		}
	
	spec = expand (spec);

	// Only a and d give side without corner or corner without side; c sets both flags and n sets
	// neither.
	nonUniformIncrements = (spec.indexOf ('a') >= 0 || spec.indexOf ('d') >= 0);
	
	n = 0;
	count = new int [TABLE_SIZE];
	x = spec.toCharArray ();
	
	while (n < x.length) {
		count [x [n] & 0xff]++;
		n++;
		}
	
	// Ends as the highest digit from 2 to 8 used anywhere in the text, plus 2, and at least 3:
	// digits 0 to 2 give 4.
	states = 2;
	
	for (i = 3; i <= 9; i++) {
		if (count [(i - 1 + '0')] != 0) {
			states = i;
			}
		}
	
	this.states = states + 1;
	
	if (geometry == 6 && this.states > 5) {
		this.states = 5;
		}
	
	// One step per + in the expanded text.
	this.steps = count ['+'] + 1;

	unmutated = createTable ();
	
	sideIncrements = new boolean [steps][TABLE_SIZE];
	cornerIncrements = new boolean [steps][TABLE_SIZE];
	
	i = 0;
	st = new StringTokenizer (spec, "+", false);
	
	while (st.hasMoreTokens ()) {
		j = 0;
		expr = st.nextToken ().trim ();
		// Each step alternates a letter and its digit run, one pair per state j.
		sst = new StringTokenizer (expr, "cnad", true);

		while (sst.hasMoreTokens () && j < states) {
			incPos = stateInc * j;
			expr = sst.nextToken ().trim ();
			
			if (expr.length () > 0) {
				c = expr.charAt (0);
				corner = c == 'c' || c == 'd';
				side = c == 'c' || c == 'a';
				
				// The flags fill the whole block, so a cell's increments depend only on its state,
				// whatever its count.
				for (k = 0; k < stateInc; k++) {
					sideIncrements [i] [incPos + k] = side;
					cornerIncrements [i] [incPos + k] = corner;
					}
				}
			
			if (sst.hasMoreTokens ()) {
				expr = sst.nextToken ().trim ();

				if (expr.length () > 0) {
					x = expr.toCharArray ();
					
					k = 0;
					n = 0;
					mark = 0;
					
					while (n < x.length && k < stateInc) {
						c = x [n];
						
						// Each valid digit sets the next count in order, and other characters such
						// as dots are skipped. The last digit fills the rest of the block, so "01"
						// sends count 0 to state 0 and every higher count to state 1.
						if (c >= '0' && c - '0' < symbolCount) {
							mark = (byte)((c - '0') * stateInc);
							unmutated [i] [incPos + k++] = mark;
							}

						n++;
						}
					
					while (k < stateInc) {
						unmutated [i] [incPos + k++] = mark;
						}
					}
				}
			
			j++;
			}	

		i++;
		}
	
	applyMutation (mutationValue, rnd);
	synthesize ();
	}

//-------------------------------------------------------------------------------------------------

private byte[][] createTable ()
{
	// Zero-filled except the inert block, which maps to inertByte so inert cells stay inert
	// whatever their count.
	byte[][] newTable = new byte[steps][TABLE_SIZE];
	int s = 0;
	int index;
	
	while (s < steps) {
		for (index = 0; index < stateInc; index++) {
			newTable [s] [inertValue + index] = inertByte;
			}
		
		s++;
		}
		
	return newTable;
	}

//-------------------------------------------------------------------------------------------------

void doMutation (double mutationValue, Random rnd)
{
	// Mutates again from the parsed table, never from an earlier mutation, and rebuilds results.
	applyMutation (mutationValue, rnd);
	synthesize ();
	}

//-------------------------------------------------------------------------------------------------

// spreads transitions into state 1 over the spare states up to symbolCount

private void synthesize ()
{
	int s, stateArea, index;
	byte borrow;
	
	byte[] borrowed;
	int borrowedStates, my, y;
	
	// Spare blocks between the rule states and the inert block. With none, results is the
	// unsynthesized table itself.
	int synthesizeStates = symbolCount - states;

	if (synthesizeStates == 0) {
		results = unsynthesized;
		return;
		}

	borrowed = new byte [stateInc];
	stateArea = 0;
	
	// Collects the counts at which state 0 turns into state 1 in any step; stateArea counts them
	// once per step.
	for (s = 0; s < steps; s++) {
		for (y = 0; y < stateInc; y++) {
			if (unsynthesized [s] [y] != stateInc) {
				continue;
				}
			
			borrowed [y] = (byte)stateInc;
			stateArea++;
			}
		}
	
	// Each run of borrowedStates+1 such counts keeps its first on state 1 and sends the others to
	// the spare states in turn. With states 3, two spares and four counts, y is 3 and they go to
	// 1, 2, 3 and 1.
	borrowedStates = stateArea - 1 < synthesizeStates ? stateArea - 1 : synthesizeStates;
	y = borrowedStates + 1;
	results = createTable ();

	my = 0;

	for (s = 0; s < stateInc; s++) {
		if (borrowed [s] == 0) {
			continue;
			}
		
		if (my++ % y != 0) {
			borrowed [s] = (byte)(stateInc * (states + ((my - 1) % y) - 2));
			}
		}

	for (s = 0; s < steps; s++) {
		System.arraycopy (unsynthesized [s], 0, results [s], 0, TABLE_SIZE);

		// Each spare block copies state 1's flags and row, with its transitions to state 1 pointed
		// at itself. A spare cell thus behaves as state 1 does, but stays in its own state
		// wherever state 1 would stay.
		for (y = states - 1; y < (states - 1) + borrowedStates; y++) {
			System.arraycopy (sideIncrements [s], stateInc, sideIncrements [s], stateInc * y, stateInc);
			System.arraycopy (cornerIncrements [s], stateInc, cornerIncrements [s], stateInc * y, stateInc);
			System.arraycopy (results [s], stateInc, results [s], stateInc * y, stateInc);

			for (index = 0; index < stateInc; index++) {
				borrow = results [s] [stateInc * y + index];

				if (borrow != stateInc) {
					continue;
					}

				results [s] [stateInc * y + index] = (byte)(stateInc * y);
				}
			}

		// State 0's transitions into state 1 are then redirected through borrowed.
		for (y = 0; y < stateInc; y++) {
			if (results [s] [y] == stateInc) {
				results [s] [y] = borrowed [y];
				}
			}
		}
	}

//-------------------------------------------------------------------------------------------------

}
