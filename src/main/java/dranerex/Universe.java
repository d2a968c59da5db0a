/*
 * Keeps a cellular automaton grid as one byte per cell, in which the cell's state (0 or a multiple
 * of 25) and the weighted sum of its eight neighbours are added together, and shows that same
 * array through a colour palette. resetCells clears the grid, puts the inert byte on the frame,
 * lays down a formation or random pattern, adds the starting neighbour sums with halfAdvance and
 * rebuilds the palette and image source. advance rewrites the grid in place in a single sweep,
 * moving through the rule's steps in turn, and tells the image source to repaint.
 */
package dranerex;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.image.FilteredImageSource;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;
import java.awt.image.ReplicateScaleFilter;
import java.util.Random;

class Universe {

    protected byte[]       cells             = new byte[ 1 ];
    protected int          width             = 1;
    protected int          height            = 1;
    private byte[]         red               = new byte [256];
    private byte[]         green             = new byte [256];
    private byte[]         blue              = new byte [256];
    /**
     * Maps a formation or random byte to a starting cell state; filled by initializeCells.
     */
    protected byte[]       normalize         = new byte [256];
    protected MemoryImageSource memoryImageSource = null;
    private Range          saturation        = new Range( 0.80, 1.0 );
    private Range          brightness        = new Range( 0.90, 1.0 );
    /**
     * Per byte value: whether it gets a colour, its slot among the colours, and the shuffled hue
     * order of those slots.
     */
    private byte[]         used              = new byte [256];
    private int[]          colorOrder        = new int  [256];
    private int[]          colorIndex        = new int  [256];
    private int            colorCount;
    /**
     * Cached random pattern, reallocated only when the requested size changes.
     */
    private byte[][]       randomRows        = new byte[ 1 ][ 1 ];
    private int            randomRowCount    = 1;
    private int            randomColumns     = 1;
    long                   lastResetTime;
    int generation = 0;
    /**
     * Index of the rule step whose tables the next advance uses; it wraps modulo rule.steps.
     */
    protected int step = 0;

    Universe( Ca ca, Random random ) {
	resetCells( ca, random );
    }

    void advanceUniform( final Rule rule ) {
	final byte[] results = rule.results[ step ];
	final boolean[] increments = rule.sideIncrements[ step ];
	final byte[] cells = this.cells;
	int sample = 0;

	// Cells 0 through 2*width+1 never take the d9 position in the sweep below, so they are mapped
	// to their new states here first.
	for ( int loc = 0; loc <= width + width + 1; ++ loc ) {
	    sample = cells[ loc ] & 255;
	    cells[ loc ] = results[ sample ];
	}
	// Offsets of the eight neighbours of the cell at index
	int d1 = 0, d2 = d1 + 1, d3 = d2 + 1, d4 = d1 + width,
	    d6 = d4 + 2, d7 = d4 + width, d8 = d7 + 1, d9 = d8 + 1;
	// d9 starts at 2*width+2 and ends at width*height-1, so together with the first loop every
	// cell is mapped exactly once; with width 4 and height 4 that is cells 0..9 here and 10..15 in
	// the sweep. The centre at index is the earliest cell in scan order that adds to d9, so
	// mapping d9 before adding to it reads only the previous generation's sum.
	for ( int index = width + 1; index <= width * (height - 1) - 2; ++ index ) {
	    // The test reads the full byte at index, which now holds the cell's new state plus the
	    // increments already added by neighbours swept before it.
	    if ( increments[ ( cells[ index ] & 255 ) ] ) {
		++ cells[ d1++ ];
		cells[ d2++ ] += 5;
		++ cells[ d3++ ];
		cells[ d4++ ] += 5;
		cells[ d6++ ] += 5;
		++ cells[ d7++ ];
		cells[ d8++ ] += 5;
		cells[ d9 ] = results[ ( cells[ d9 ] & 255 ) ];
		++ cells[ d9++ ];
	    } else {
		cells[ d9 ] = results[ ( cells[ d9 ] & 255 ) ];
		++ d1; ++ d2; ++d3; ++ d4; ++ d6; ++ d7; ++ d8; ++ d9;
	    }
	}
	++ generation;
	// Each step has its own result and increment tables, so a rule with several steps cycles
	// through them generation by generation.
	step = ( step + 1 ) % rule.steps;
	if ( memoryImageSource != null ) {
	    memoryImageSource.newPixels();
        }
    }

    // The sweep of advanceUniform, but side (+5) and corner (+1) increments are tested apart.
    void advanceNonUniform( final Rule rule ) {
	final byte[] results = rule.results[ step ];
	final boolean[] increments = rule.sideIncrements[ step ];
	final boolean[] diagonalIncrements = rule.cornerIncrements[ step ];
	final byte[] cells = this.cells;
	int sample = 0;
	byte inc1, inc5;

	for ( int loc = 0; loc <= width + width + 1; ++ loc ) {
	    sample = cells[ loc ] & 255;
	    cells[ loc ] = results[ sample ];
	}
	int d1 = 0, d2 = d1 + 1, d3 = d2 + 1, d4 = d1 + width,
	    d6 = d4 + 2, d7 = d4 + width, d8 = d7 + 1, d9 = d8 + 1;
	// Here the corner and side increments are looked up separately and may each be zero, so every
	// neighbour gets an add on every pass.
	for ( int index = width + 1; index <= width * (height - 1) - 2; ++ index ) {
	    sample = cells[ index ] & 255;
	    inc1 = diagonalIncrements[ sample ] ? (byte) 1 : (byte) 0;
	    inc5 = increments[ sample ] ? (byte) 5 : (byte) 0;
	    cells[ d1++ ] += inc1;
	    cells[ d2++ ] += inc5;
	    cells[ d3++ ] += inc1;
	    cells[ d4++ ] += inc5;
	    cells[ d6++ ] += inc5;
	    cells[ d7++ ] += inc1;
	    cells[ d8++ ] += inc5;
	    cells[ d9 ] = results[ ( cells[ d9 ] & 255 ) ];
	    cells[ d9++ ] += inc1;
	}
	++ generation;
	step = ( step + 1 ) % rule.steps;
	if ( memoryImageSource != null ) {
	    memoryImageSource.newPixels();
        }
    }

    void advance( final Rule rule ) {
	if ( rule.nonUniformIncrements ) {
	    advanceNonUniform( rule );
	} else {
	    advanceUniform( rule );
	}
    }

    // Fill a reusable h by w array with random bytes.
    protected byte[][] convertRandom( Random random, int w, int h ) {
	// The array is kept between calls so that repeated resets of the same size do not allocate.
	if ( randomColumns != w || randomRowCount != h ) {
	    randomColumns = w;
	    randomRowCount = h;
	    randomRows = new byte[ h ][ w ];
	}
	for ( int row = 0; row < h; ++ row ) {
	    random.nextBytes( randomRows[ row ] );
	}
	return randomRows;
    }

    // Add the neighbour increments of every interior cell, using step 0 of the rule.
    protected void halfAdvance( Rule rule ) {
	final boolean[] increments = rule.sideIncrements[ 0 ];
	final boolean[] diagonalIncrements = rule.cornerIncrements[ 0 ];
	final byte[] cells = this.cells;
	int d1 = 0, d2 = d1 + 1, d3 = d2 + 1, d4 = d1 + width,
	    d6 = d4 + 2, d7 = d4 + width, d8 = d7 + 1, d9 = d8 + 1;
	byte inc1, inc5;
	// Unlike advance, no cell is mapped through results: the cells hold bare states, and this pass
	// only adds the neighbour sums that the first advance expects. Step 0 is used because
	// resetCells sets step to 0.
	for ( int index = width + 1; index <= width * (height - 1) - 2; ++ index ) {
	    int oldSample = this.cells[ index ] & 255;
	    inc1 = diagonalIncrements[ oldSample ] ? (byte) 1 : (byte) 0;
	    inc5 = increments[ oldSample ] ? (byte) 5 : (byte) 0;
	    cells[ d1++ ] += inc1;
	    cells[ d2++ ] += inc5;
	    cells[ d3++ ] += inc1;
	    cells[ d4++ ] += inc5;
	    cells[ d6++ ] += inc5;
	    cells[ d7++ ] += inc1;
	    cells[ d8++ ] += inc5;
	    cells[ d9++ ] += inc1;
	}
    }

    // Set up the initial state of the Ca data. Reset the Ca to a pattern
    // given by Ca.resetFormation.
    protected void initializeCells( Ca ca, Random random ) {
	int states = ( ca.rule.states - 2 );
	int i, row = 0, column = 0, loc = 0, sample = 0;
	int xOffset = 0, yOffset = 0, formationHeight = 0, formationWidth = 0;
	byte[][] formation = null;
	final byte[] cells = this.cells;
	Rectangle extent = new Rectangle( 1, 1, width - 2, height - 2 );
	final byte[] normalize = this.normalize;
	
	// Limit the reset zone to the reset bounds.
	if ( ca.resetBounds != null && extent.intersects( ca.resetBounds ) ) {
	    extent = extent.intersection( ca.resetBounds );
	}

	if ( ( formation = ca.resetFormation ) == null ) {
	    formation = convertRandom( random, extent.width, extent.height );
	}

	// States are spaced 25 apart, above the largest neighbour sum 4*5 + 4*1 = 24. With 4 states,
	// states is 2, so samples 1,2,3,4 map to 25,50,25,50. Fewer than 3 states divides by zero.
	for ( i = 0; i < 128; ++ i ) {
	    // Only entries 1 through 128 are written here, so a pattern byte of 0 or above 128 takes
	    // whatever those entries already hold.
	    normalize[ 1 + i ] = (byte) ( 25 + ( ( i % states ) * 25 ) );
	}

	// The formation is clipped to the extent and centred in it; with an extent 10 wide and a
	// formation 4 wide, xOffset is extent.x + 3.
	formationHeight = ( formation.length > extent.height ) ?
	    extent.height : formation.length;
	formationWidth = ( formation[ 0 ].length > extent.width ) ?
	    extent.width : formation[ 0 ].length;
	xOffset = extent.x + ( ( extent.width - formationWidth ) / 2 );
	yOffset = extent.y + ( ( extent.height- formationHeight ) / 2 );
	for ( row = 0; row < formationHeight; ++ row ) {
	    loc = xOffset + ( ( yOffset + row ) * width );
	    for ( column = 0; column < formationWidth; ++ column ) {
		sample = formation[ row ][ column ] & 255;
		cells[ loc + column ] = normalize[ sample ];
	    }
	}
    }

    final void resetCells( Ca ca, Random random ) {
	int w = ca.width;
	int h = ca.height;

	// The array is reallocated only on a size change; the image source wraps this array, which is
	// one reason the palette and source are rebuilt on every reset.
	if ( this.width != w || this.height != h ) {
	    this.width = w;
	    this.height = h;
	    this.cells = createCells();
	}

	for ( int index = 0; index < cells.length; ++ index ) {
	    cells[ index ] = 0;
	}
	
	// The order matters: the frame and the pattern must be in place before halfAdvance adds the
	// neighbour sums from them.
	setupInertBorders( ca.rule.inertByte );
	initializeCells( ca, random );
	this.halfAdvance( ca.rule );
	initializePalette( ca );
	this.generation = 0;
	step = 0;
	lastResetTime = System.currentTimeMillis();
    }

    // Create the array of bytes that will represent the data: width*height
    protected byte[] createCells() {
	return new byte[ this.width * this.height ];
    }

    // Reset the borders of the universe to inertbyte.
    protected void setupInertBorders( final byte inertByte ) {
	final byte[] cells = this.cells;
	final int width = this.width;
	int rowStart;

	for ( int x = 0; x < width; ++ x ) {
	    cells[ x ] = inertByte;
	}
	rowStart = width * ( this.height - 1 );

	for ( int x = 0; x < width; ++ x ) {
	    cells[ rowStart + x ] = inertByte;
	}

	for ( int y = 1; y < height - 1; ++ y ) {
	    rowStart = width * y;
	    cells[ rowStart ] = inertByte;
	    cells[ rowStart + width - 1 ] = inertByte;
	}
    }

    // Initialize the color palette and memoryImageSource.
    private void initializePalette( Ca ca ) {
	int i, j, swap;
	float hue, saturation, brightness;
	Color rgbColor;
	Rule rule = ca.rule;
	Universe master = ( ca.master != null ) ? ca.master.universe : null;
	Random random;

	for ( i = 0; i < 256; ++ i ) {
	    red[ i ] = green[ i ] = blue[ i ] = 0;
	    used[ i ] = 0;
	    colorIndex[ i ] = 0;
	    colorOrder[ i ] = i;
	}
	
	// A byte value gets a colour only if some step maps it to a non-zero result; values at or
	// above inertValue, and unused ones, stay black.
	for ( i = colorCount = 0; i < rule.inertValue; ++ i ) {
	    for ( int s = 0; s < rule.steps; ++ s ) {
		if ( rule.results[ s ][ i ] != 0 ) {
		    used[ i ] = 1;
		    colorIndex[ i ] = colorCount ++;
		    break;
		}
	    }
	}

	// At least two colour slots are kept, so the hue division and the shuffle below always have
	// more than one slot.
	if ( colorCount < 2 ) {
	    colorCount = 2;
	}

	random = Ca.unique.newRandom();

	// This shuffle swaps each slot with a random slot at or below it, so used values get evenly
	// spaced hues in random order; with 4 slots the hues are 0, 0.25, 0.5 and 0.75 in some order.
	for ( i = colorCount - 1; i > 0; -- i ) {
	    j = ( ( random.nextInt() & 0xffff ) % ( i + 1 ) );
	    swap = colorOrder[ i ];
	    colorOrder[ i ] = colorOrder[ j ];
	    colorOrder[ j ] = swap;
	}

	for ( i = 0; i < rule.inertValue; ++ i ) {
	    if ( used[ i ] != 0 ) {
		// When there is a master, a value it also colours takes the master's colour, so the two
		// grids show those values alike.
		if ( master != null && master.used[ i ] != 0 ) {
		    red[ i ] = master.red[ i ];
		    green[ i ] = master.green[ i ];
		    blue[ i ] = master.blue[ i ];
		} else {
		    hue = (float) ( (double) colorOrder[ colorIndex[ i ] ]
				    / colorCount );
		    saturation = (float) this.saturation.getValue( random );
		    brightness = (float) this.brightness.getValue( random );
		    rgbColor = Color.getHSBColor( hue, saturation, brightness );
		    red[ i ] = (byte) rgbColor.getRed();
		    green[ i ] = (byte) rgbColor.getGreen();
		    blue[ i ] = (byte) rgbColor.getBlue();
		}
	    }
	}

	memoryImageSource =
	    createMemoryImageSource( new IndexColorModel( 8, 256, red, green, blue ) );
	// Full-buffer animated updates let each newPixels call after an advance send the whole changed
	// array.
	memoryImageSource.setAnimated( true );
	memoryImageSource.setFullBufferUpdates( true );
	setupZoom( ca );
	memoryImageSource.newPixels();
    }

    MemoryImageSource createMemoryImageSource( IndexColorModel model ) {
	// The source reads the cells array directly, one scan line per row, so in-place changes show
	// after newPixels.
	return new MemoryImageSource( width, height, model, cells, 0, width );
    }

    // Scale the image by a factor of ca.zoom.
    void setupZoom( Ca ca ) {
	if ( ca.zoom == 1 ) {
	    ca.setImageSource( memoryImageSource );
	} else {
	    // Pixel replication: zoom 3 on a 100 by 80 grid gives a 300 by 240 image.
	    ReplicateScaleFilter filter = new ReplicateScaleFilter
		( ca.zoom * width, ca.zoom * height );
	    ca.setImageSource( new FilteredImageSource
			       ( memoryImageSource, filter ) );
	}
    }

    // Return the time in seconds since the last reset.
    double timeSinceReset() {
	return (double) ( System.currentTimeMillis() - lastResetTime ) / 1000;
    }
}
