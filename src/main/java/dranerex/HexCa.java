/*
 * Hexagonal variant of the automaton: it parses rules with six neighbours, uses a HexUniverse and
 * draws the image at twice the scale.
 */
package dranerex;

import java.awt.Graphics;

public class HexCa extends Ca
{
	public void init()
	{
		super.init();
		// Rounds an odd top row up to even, for example 5 to 6.
		if (resetBounds != null) {resetBounds.y += resetBounds.y % 2;}
	}

	protected void initRule(String value)
	{
		Rule newRule =
			new Rule
			(
				value,
				6,
				slaves ? Range.ZERO : ruleMutationRate,
				unique.newRandom()
			);
		if (newRule.states >= 2 || newRule.steps >= 1) {rule = newRule;}
	}

	protected Rule createRule() {return new Rule("n0000000.0011100.1110000.110.c212.n3n0", 6);}

	protected Universe createUniverse() {return new HexUniverse(this, unique.newRandom());}

	protected void draw(Graphics graphics)
	{
		// Doubles the drawn size: width 128 and zoom 2 give 512 pixels.
		int spareWidth = getSize().width - (width * zoom << 1);
		int spareHeight = getSize().height - (height * zoom << 1);
		if (image != null)
		{
			graphics.drawImage(image, spareWidth / 2, spareHeight / 2, width * zoom << 1, height * zoom << 1, null);
		}
    }
}
