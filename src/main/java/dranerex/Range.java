/*
 * Holds a span of doubles, parsed from text, from which values are drawn at random; a single value
 * is a span of width zero.
 */
package dranerex;

import java.util.Random;

class Range
{

//-------------------------------------------------------------------------------------------------

static Range ZERO = new Range (0);
static Range ONE = new Range (1);
static Range ZEROTOONE = new Range (0, 1);

//-------------------------------------------------------------------------------------------------

protected double from, to;

//-------------------------------------------------------------------------------------------------

protected Range ()
{
	}

//-------------------------------------------------------------------------------------------------

Range (double value)
{
	this.from = value;
	this.to = value;
	}

//-------------------------------------------------------------------------------------------------

Range (double from, double to)
{
	this.from = from;
	this.to = to;
	}

//-------------------------------------------------------------------------------------------------

double getFrom ()
{
	return from;
	}

//-------------------------------------------------------------------------------------------------

double getTo ()
{
	return to;
	}

//-------------------------------------------------------------------------------------------------

double getValue (Random rnd)
{
	// Equal ends return from without calling rnd, so a fixed span leaves the random sequence
	// untouched; otherwise the result lies in [from, to).
	return from == to ? from : from + (to - from) * rnd.nextDouble ();
	}

//-------------------------------------------------------------------------------------------------

// throw exception if parse fails

static Range parse (String str) throws NumberFormatException
{
	String fromStr, toStr;
	String delim = null;
	int delimIndex;
	double from, to;

	try {
		fromStr = toStr = str;
		
		// A hyphen is looked for before "to", so "0.1-0.3" and "0.1 to 0.3" both give 0.1 to 0.3
		// and a bare number gives a zero-width span. A leading minus, or an exponent such as 1e-3,
		// splits the text and fails to parse.
		if (str.indexOf ("-") >= 0) {
			delim = "-";
			}
		else if (str.indexOf ("to") >= 0) {
			delim = "to";
			}
		
		if (delim != null) {
			delimIndex = str.indexOf (delim);
			fromStr = str.substring (0, delimIndex);
			toStr = str.substring (delimIndex + delim.length ());
			}

		from = new Double (fromStr.trim ()).doubleValue ();
		to = new Double (toStr.trim ()).doubleValue ();

		// Reversed ends and negative starts are refused.
		if (from > to || from < 0) {
			throw new NumberFormatException ();
			}
		
		return new Range (from, to);
		}
	catch (NumberFormatException e) {
		throw e;
		}
	}

//-------------------------------------------------------------------------------------------------

}
