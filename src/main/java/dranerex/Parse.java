/*
 * Parses comma-separated integers into AWT sizes and rectangles and rejects extra fields or bad
 * values with NumberFormatException.
 */
package dranerex;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.StringTokenizer;

public class Parse
{

/**
 * "3, 4" gives 3 by 4, while "3,4,5" or "0,4" throw NumberFormatException; a single field makes
 * nextToken throw NoSuchElementException.
 */
static Dimension parseDimension (String str)
{
	StringTokenizer st;
	int width, height;

	st = new StringTokenizer (str, ",", false);
	width = Integer.parseInt (st.nextToken ().trim ());
	height = Integer.parseInt (st.nextToken ().trim ());
	
	if (st.hasMoreTokens () || width <= 0 || height <= 0) {
		throw new NumberFormatException ();
		}
	
	return new Dimension (width, height);
	}

//-------------------------------------------------------------------------------------------------

static Rectangle parseRectangle (String str)
{
	// The position may be zero but not negative, and width and height must be positive.
	StringTokenizer st;
	int x, y, width, height;

	st = new StringTokenizer (str, ",", false);
	x = Integer.parseInt (st.nextToken ().trim ());
	y = Integer.parseInt (st.nextToken ().trim ());
	width = Integer.parseInt (st.nextToken ().trim ());
	height = Integer.parseInt (st.nextToken ().trim ());
	
	if (st.hasMoreTokens () || x < 0 || y < 0 || width <= 0 || height <= 0) {
		throw new NumberFormatException ();
		}
	
	return new Rectangle (x, y, width, height);
	}

//-------------------------------------------------------------------------------------------------

}
