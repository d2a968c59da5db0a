/*
 * Steps a hexagonal cellular automaton kept as bytes: each cell is two equal bytes, each row is
 * 2*width+1 bytes, and odd rows are shifted one byte to the right. A cell byte indexes the rule
 * table. Its value is the cell's state times 49, plus 7 for each side neighbour and 1 for each
 * corner neighbour that added to it. One advance sweeps the grid once. Each sampled cell adds its
 * increments to its twelve neighbours, and the cell two rows ahead is first passed through the
 * transition table, so counting and transition share one pass. The same bytes feed a
 * MemoryImageSource directly as palette indices.
 */
package dranerex;

import java.awt.Rectangle;
import java.awt.image.FilteredImageSource;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;
import java.awt.image.ReplicateScaleFilter;
import java.util.Random;

class HexUniverse extends Universe
{

//-------------------------------------------------------------------------------------------------

HexUniverse (Ca ca, Random rnd)
{
	super (ca, rnd);
}

//-------------------------------------------------------------------------------------------------

protected void advanceUniform (Rule rule)
{
	// Uses the current step's tables. Here the side flag alone decides both kinds of increment,
	// because with no a or d in the rule text every state's side and corner flags are equal.
	byte[] results = rule.results [step];
	boolean[] side = rule.sideIncrements [step];
	byte[] cells = this.cells;

	int w = 2 * this.width + 1;
	int i, x;
	int n1, n2, n3, n4, n5, n6, n7, n8, n9, n10, n11, last;
	
	// The sweep only converts cells from 4*w+2 onward, so rows 0 to 3 and the first cell of row 4
	// go through the table here.
	int borderEnd = w * 4;

	i = 0;

	// normalize border
	while (i <= borderEnd) {
		cells [i] = cells [i + 1] = results [cells [i] & 0xff];
		i += 2;
	}
	
	x = 2;
	
	// Offsets from the sampled byte i: x is i-2w; n1 to n4 are i-w-3, i-w-1, i-w+1 and i-w+3; n5
	// and n6 are i-2 and i+2; n7 to n10 are i+w-3, i+w-1, i+w+1 and i+w+3; n11 is i+2w. The six
	// touching hexes n2, n3, n5, n6, n8 and n9 get +7, and the other six get +1.
	n1 = w - 1;
	n2 = n1 + 2;
	n3 = n2 + 2;
	n4 = n3 + 2;
	
	n5 = 2 * w;
	n6 = n5 + 4;
	
	n7 = 3 * w - 1;
	n8 = n7 + 2;
	n9 = n8 + 2;
	n10 = n9 + 2;
	
	n11 = 4 * w + 2;
	
	// Samples stop two rows above the bottom, so the bottom two rows are never sampled and n11
	// stays inside the array.
	last = w * (this.height - 2) - 2;
	
	i = 2 * w + 2;

	while (i <= last) {
		// In sweep order i is the last cell that adds to x, so x's count is complete here and its
		// twin byte can copy it. n11 has had no add yet this generation, so it is turned into its
		// next state before its first +1.
		if (side [cells [i] & 0xff]) {
			cells [x + 1] = ++cells [x];
			cells [n1]++;
			cells [n2] += 7;
			cells [n3] += 7;
			cells [n4]++;
			cells [n5] += 7;
			cells [n6] += 7;
			cells [n7]++;
			cells [n8] += 7;
			cells [n9] += 7;
			cells [n10]++;
			cells [n11] = results [cells [n11] & 0xff];
			cells [n11]++;
		} else {
			cells [x + 1] = cells [x];
			cells [n11] = results [cells [n11] & 0xff];
		}

		x += 2;
		
		n1 += 2;
		n4 += 2;
		n7 += 2;
		n10 += 2;
		n11 += 2;

		i += 2;
		
		n2 += 2;
		n3 += 2;
		n5 += 2;
		n6 += 2;
		n8 += 2;
		n9 += 2;
	}
	
	// normalize border
	while (x <= last) {
		cells [x + 1] = cells [x];
		x += 2;
		}

	// Stepping round rule.steps cycles multi-step rules through their tables, and newPixels tells
	// image consumers that the bytes changed.
	generation++;
	step = (step + 1) % rule.steps;
	
	if (memoryImageSource != null) {
		memoryImageSource.newPixels ();
		}
	}

//-------------------------------------------------------------------------------------------------

protected void advanceNonUniform (Rule rule)
{
	// The sweep of advanceUniform, but side (+7) and corner (+1) increments are tested apart.
	byte[] results = rule.results [step];
	boolean[] side = rule.sideIncrements [step];
	boolean[] corner = rule.cornerIncrements [step];
	byte[] cells = this.cells;

	byte inc7, inc1;

	int w = 2 * this.width + 1;
	int i, x, sample;
	int n1, n2, n3, n4, n5, n6, n7, n8, n9, n10, n11, last;

	int borderEnd = w * 4;

	i = 0;

	// normalize border
	while (i <= borderEnd) {
		cells [i] = cells [i + 1] = results [cells [i] & 0xff];
		i += 2;
	}

	x = 2;

	n1 = w - 1;
	n2 = n1 + 2;
	n3 = n2 + 2;
	n4 = n3 + 2;

	n5 = 2 * w;
	n6 = n5 + 4;

	n7 = 3 * w - 1;
	n8 = n7 + 2;
	n9 = n8 + 2;
	n10 = n9 + 2;

	n11 = 4 * w + 2;

	last = w * (this.height - 2) - 2;

	i = 2 * w + 2;

	while (i <= last) {
		sample = cells [i] & 0xff;

		// Each increment is either 0 or its full amount, so the adds need no branch, and a state
		// with only the corner flag set still adds 1 to its six corner neighbours.
		inc1 = (byte)(corner [sample] ? 1 : 0);
		inc7 = (byte)(side [sample] ? 7 : 0);

		cells [x + 1] = cells [x] += inc1;
		cells [n1] += inc1;
		cells [n2] += inc7;
		cells [n3] += inc7;
		cells [n4] += inc1;
		cells [n5] += inc7;
		cells [n6] += inc7;
		cells [n7] += inc1;
		cells [n8] += inc7;
		cells [n9] += inc7;
		cells [n10] += inc1;
		cells [n11] = results [cells [n11] & 0xff];
		cells [n11] += inc1;

		x += 2;

		n1 += 2;
		n2 += 2;
		n3 += 2;
		n4 += 2;
		n5 += 2;
		n6 += 2;
		n7 += 2;
		n8 += 2;
		n9 += 2;
		n10 += 2;
		n11 += 2;

		i += 2;
	}

	// normalize border
	while (x <= last) {
		cells [x + 1] = cells [x];
		x += 2;
		}

	generation++;
	step = (step + 1) % rule.steps;

	if (memoryImageSource != null) {
		memoryImageSource.newPixels ();
		}
	}

//-------------------------------------------------------------------------------------------------

protected void halfAdvance (Rule rule)
{
	// Runs only the counting half of the sweep, with step 0's flags. Nothing goes through the
	// transition table and step and generation are left alone, so the cells only gain their
	// neighbour counts on top of what they hold.
	boolean[] side = rule.sideIncrements [0];
	boolean[] corner = rule.cornerIncrements [0];
	byte[] cells = this.cells;

	byte inc7, inc1;

	int w = 2 * this.width + 1;
	int i, x;
	int sample, last, i3, i4, i5, i6, i7, i8, i9, i10, i11, i12, i13;

	x = 2;

	i3 = w - 1;
	i4 = i3 + 2;
	i5 = i4 + 2;
	i6 = i5 + 2;

	i7 = 2 * w;
	i8 = i7 + 4;

	i9 = 3 * w - 1;
	i10 = i9 + 2;
	i11 = i10 + 2;
	i12 = i11 + 2;

	i13 = 4 * w + 2;

	last = w * (this.height - 2) - 2;
	i = 2 * w + 2;

	while (i <= last) {
		sample = cells [i] & 0xff;
	
		inc1 = (byte)(corner [sample] ? 1 : 0);
		inc7 = (byte)(side [sample] ? 7 : 0);
	
		cells [x + 1] = cells [x] += inc1;
		x += 2;
	
		cells [i3] += inc1;
		i3 += 2;
		cells [i4] += inc7;
		i4 += 2;
		cells [i5] += inc7;
		i5 += 2;
		cells [i6] += inc1;
		i6 += 2;
	
		cells [i7] += inc7;
		i7 += 2;
		cells [i8] += inc7;
		i8 += 2;
	
		cells [i9] += inc1;
		i9 += 2;
		cells [i10] += inc7;
		i10 += 2;
		cells [i11] += inc7;
		i11 += 2;
		cells [i12] += inc1;
		i12 += 2;
	
		cells [i13] += inc1;
		i13 += 2;
		
		i += 2;
		}
	
	while (x <= last) {
		cells [x + 1] = cells [x];
		x += 2;
		}
	}

//-------------------------------------------------------------------------------------------------

protected byte[] createCells ()
{
	// Two bytes per cell plus one spare byte per row, which the one-byte shift of odd rows uses.
	return new byte [(2 * width + 1) * height];
	}

//-------------------------------------------------------------------------------------------------

protected void setupInertBorders (byte inertByte)
{
	// Makes the first two and last two rows inert. In each row between them it also makes inert
	// the two leftmost bytes and the four rightmost bytes, which include the spare byte.
	byte[] cells = this.cells;
	
	int w = 2 * width + 1;
	int x, y, index, lastRow, secondLastRow, rightBorder;

	lastRow = w * (height - 1);
	secondLastRow = lastRow - w;
	
	for (x = 0; x < w; x++) {
		cells [x] = inertByte;
		cells [w + x] = inertByte;
		cells [secondLastRow + x] = inertByte;
		cells [lastRow + x] = inertByte;
		}
	
	for (y = 2; y < height - 2; y++) {
		index = w * y;
		cells [index] = inertByte;
		cells [index + 1] = inertByte;
		
		rightBorder = index + (w - 4);
		cells [rightBorder] = inertByte;
		cells [rightBorder + 1] = inertByte;
		cells [rightBorder + 2] = inertByte;
		cells [rightBorder + 3] = inertByte;
		}
	}

//-------------------------------------------------------------------------------------------------

protected void initializeCells (Ca ca, Random rnd)
{
	byte[][] formation;

	// The interior without the one-cell side border and the two-row top and bottom borders. A
	// resetBounds that overlaps it narrows it; one that misses it is ignored.
	Rectangle extent = new Rectangle (1, 2, width - 2, height - 4);

	if (ca.resetBounds != null && extent.intersects (ca.resetBounds)) {
		extent = extent.intersection (ca.resetBounds);
		}

	if ((formation = ca.resetFormation) == null) {
		formation = convertRandom (rnd, extent.width, extent.height);
		}
	
	byte[] cells = this.cells;
	int w = 2 * width + 1;
	
	byte[] normalize = this.normalize;
	int states = ca.rule.states - 2;
	byte value;
	
	// Maps a formation value v from 1 to 128 to a live state times 49, cycling through states 1 to
	// rule.states-2. With rule.states 5, v=1 gives 49, v=3 gives 147 and v=4 wraps back to 49.
	for (int i = 0; i < 128; i++) {
		normalize [i + 1] = (byte)(49 * (i % states) + 49);
		}
	
	int y, formationHeight, formationWidth, xOffset, yOffset, index;

	// A formation larger than the extent is cropped and a smaller one is centred: extent x 1,
	// width 10 and formation width 4 give xOffset 4.
	formationHeight = formation.length > extent.height ? extent.height : formation.length;
	formationWidth = formation [0].length > extent.width ? extent.width : formation [0].length;

	xOffset = extent.x + (extent.width - formationWidth) / 2;
	yOffset = extent.y + (extent.height - formationHeight) / 2;
	
	int s;
	
	// Rounding the start row up to an even number makes the first formation row land on an
	// unshifted row.
	y = yOffset + yOffset % 2; 	
	
	for (int i = 0; i < formationHeight; i++) {
		// Column c starts at byte 2c, plus one on odd rows, and both bytes of the cell get the
		// value.
		index = (w * (y + i)) + xOffset + xOffset + (y + i) % 2;
		s = 0;
		
		while (s < formationWidth) {
			value = normalize [formation [i] [s] & 0xff];
			cells [index + s + s] = value;
			cells [index + s + s + 1] = value;
			s++;
			}
		}
	}

//-------------------------------------------------------------------------------------------------

MemoryImageSource createMemoryImageSource (IndexColorModel colorModel)
{
	// Shows 2*width pixels of each 2*width+1 byte row, so the last byte of each row is left out;
	// every byte indexes colorModel.
	return new MemoryImageSource (2 * width, height, colorModel, cells, 0, 2 * width + 1);
	}

//-------------------------------------------------------------------------------------------------

void setupZoom (Ca ca)
{
	// The source is 2*width by height pixels, so pixels repeat zoom times across and 2*zoom times
	// down. Width 100, height 80 and zoom 2 give a 200 by 80 source shown at 400 by 320.
	ReplicateScaleFilter replicateFilter =
		new ReplicateScaleFilter (2 * ca.zoom * width, 2 * ca.zoom * height);

	ca.setImageSource (new FilteredImageSource (memoryImageSource, replicateFilter));
	}

//-------------------------------------------------------------------------------------------------

}
