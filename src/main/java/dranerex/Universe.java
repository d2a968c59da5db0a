package dranerex;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.image.FilteredImageSource;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;
import java.awt.image.ReplicateScaleFilter;
import java.util.Random;

/**
 * Cells are row-major, width*height bytes, with a border ring set to the rule's inert byte. Each
 * live cell byte is its state plus weighted neighbour counts, used as an index into the rule's
 * results.
 */
class Universe {

    protected byte[]       cells             = new byte[ 1 ];
    protected int          width             = 1;
    protected int          height            = 1;
    private byte[]         red               = new byte [256];
    private byte[]         green             = new byte [256];
    private byte[]         blue              = new byte [256];
    protected byte[]       normalize         = new byte [256];
    protected MemoryImageSource memoryImageSource = null;
    private Range          saturation        = new Range( 0.80, 1.0 );
    private Range          brightness        = new Range( 0.90, 1.0 );
    private byte[]         used              = new byte [256];
    private int[]          colorOrder        = new int  [256];
    private int[]          colorIndex        = new int  [256];
    private int            colorCount;
    private byte[][]       randomRows        = new byte[ 1 ][ 1 ];
    private int            randomRowCount    = 1;
    private int            randomColumns     = 1;
    long                   lastResetTime;
    int generation = 0;
    protected int step = 0;

    Universe( Ca ca, Random random ) {
	resetCells( ca, random );
    }

    void advanceUniform( final Rule rule ) {
	final byte[] results = rule.results[ step ];
	final boolean[] increments = rule.sideIncrements[ step ];
	final byte[] cells = this.cells;
	int sample = 0;

	// Converts cells 0 to 2*width+1 up front, because the scan's d9 starts at 2*width+2. For width
	// 10 that is cells 0..21, then d9 from 22.
	for ( int loc = 0; loc <= width + width + 1; ++ loc ) {
	    sample = cells[ loc ] & 255;
	    cells[ loc ] = results[ sample ];
	}
	// Offsets of the eight neighbours of the cell at index
	int d1 = 0, d2 = d1 + 1, d3 = d2 + 1, d4 = d1 + width,
	    d6 = d4 + 2, d7 = d4 + width, d8 = d7 + 1, d9 = d8 + 1;
	// d9 is the last neighbour in scan order. It is converted just before the first increment can
	// reach it, so every cell that receives an increment already holds its new state, and the sums
	// build up for the next generation.
	for ( int index = width + 1; index <= width * (height - 1) - 2; ++ index ) {
	    // Tested on the cell's new value, since index is always behind d9.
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
	// step cycles through 0..steps-1 and selects the results and increments tables.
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
	byte h, v;

	for ( int loc = 0; loc <= width + width + 1; ++ loc ) {
	    sample = cells[ loc ] & 255;
	    cells[ loc ] = results[ sample ];
	}
	int d1 = 0, d2 = d1 + 1, d3 = d2 + 1, d4 = d1 + width,
	    d6 = d4 + 2, d7 = d4 + width, d8 = d7 + 1, d9 = d8 + 1;
	for ( int index = width + 1; index <= width * (height - 1) - 2; ++ index ) {
	    sample = cells[ index ] & 255;
	    h = diagonalIncrements[ sample ] ? (byte) 1 : (byte) 0;
	    v = increments[ sample ] ? (byte) 5 : (byte) 0;
	    cells[ d1++ ] += h;
	    cells[ d2++ ] += v;
	    cells[ d3++ ] += h;
	    cells[ d4++ ] += v;
	    cells[ d6++ ] += v;
	    cells[ d7++ ] += h;
	    cells[ d8++ ] += v;
	    cells[ d9 ] = results[ ( cells[ d9 ] & 255 ) ];
	    cells[ d9++ ] += h;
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
	// The array is reused while the size matches, so each call overwrites what the last call
	// returned.
	if ( randomColumns != w || randomRowCount != h ) {
	    randomColumns = w;
	    randomRowCount = h;
	    randomRows = new byte[ h ][ w ];
	}
	for ( int zz = 0; zz < h; ++ zz ) {
	    random.nextBytes( randomRows[ zz ] );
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
	byte h, v;
	for ( int index = width + 1; index <= width * (height - 1) - 2; ++ index ) {
	    int oldSample = this.cells[ index ] & 255;
	    h = diagonalIncrements[ oldSample ] ? (byte) 1 : (byte) 0;
	    v = increments[ oldSample ] ? (byte) 5 : (byte) 0;
	    cells[ d1++ ] += h;
	    cells[ d2++ ] += v;
	    cells[ d3++ ] += h;
	    cells[ d4++ ] += v;
	    cells[ d6++ ] += v;
	    cells[ d7++ ] += h;
	    cells[ d8++ ] += v;
	    cells[ d9++ ] += h;
	}
    }

    // Set up the initial state of the Ca data. Reset the Ca to a pattern
    // given by Ca.resetFormation.
    protected void initializeCells( Ca ca, Random random ) {
	int roww = ( ca.rule.states - 2 );
	int zz, row = 0, column = 0, loc = 0, sample = 0;
	int w = 0, h = 0, w0 = 0, h0 = 0;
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
	// roww is 2, so samples 1,2,3,4 map to 25,50,25,50. Fewer than 3 states divides by zero.
	for ( zz = 0; zz < 128; ++ zz ) {
	    normalize[ 1 + zz ] = (byte) ( 25 + ( ( zz % roww ) * 25 ) );
	}

	// The formation is clipped to the extent and centred in it. For example, 4 columns in a width
	// of 10 start 3 cells in.
	w0 = ( formation.length > extent.height ) ?
	    extent.height : formation.length;
	h0 = ( formation[ 0 ].length > extent.width ) ?
	    extent.width : formation[ 0 ].length;
	w = extent.x + ( ( extent.width - h0 ) / 2 );
	h = extent.y + ( ( extent.height- w0 ) / 2 );
	for ( row = 0; row < w0; ++ row ) {
	    loc = w + ( ( h + row ) * width );
	    for ( column = 0; column < h0; ++ column ) {
		sample = formation[ row ][ column ] & 255;
		cells[ loc + column ] = normalize[ sample ];
	    }
	}
    }

    final void resetCells( Ca ca, Random random ) {
	int zz;
	int zzLimit;
	Rectangle extent;
	int w = ca.width;
	int h = ca.height;

	if ( this.width != w || this.height != h ) {
	    this.width = w;
	    this.height = h;
	    this.cells = createCells();
	}

	zzLimit = cells.length;
	for ( zz = 0; zz < zzLimit; ++ zz ) {
	    cells[ zz ] = 0;
	}
	
	setupInertBorders( ca.rule.inertByte );
	extent = new Rectangle( 1, 1, this.width - 2, this.height - 2 );
	
	if ( ca.resetBounds != null && extent.intersects( ca.resetBounds ) ) {
	    extent.intersection( ca.resetBounds );
	}
	
	initializeCells( ca, random );
	// Must follow initializeCells, which writes the bare states.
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
	int acc;
	byte b = inertByte;

	for ( int z = 0; z < width; ++ z ) {
	    cells[ z ] = b;
	}
	acc = width * ( this.height - 1 );

	for ( int z = 0; z < width; ++ z ) {
	    cells[ acc + z ] = b;
	}

	for ( int loc = 1; loc < height - 1; ++ loc ) {
	    acc = width * loc;
	    cells[ acc ] = b;
	    cells[ acc + width - 1 ] = b;
	}
    }

    // Initialize the color palette and memoryImageSource.
    private void initializePalette( Ca ca ) {
	int zz, tmp1, tmp2;
	float hue, saturation, brightness;
	Color rgbColor;
	Rule rule = ca.rule;
	Universe master = ( ca.master != null ) ? ca.master.universe : null;
	Random random;

	for ( zz = 0; zz < 256; ++ zz ) {
	    red[ zz ] = green[ zz ] = blue[ zz ] = 0;
	    used[ zz ] = 0;
	    colorIndex[ zz ] = 0;
	    colorOrder[ zz ] = zz;
	}
	
	// Only values below inertValue that some step maps to nonzero get a colour, numbered
	// consecutively.
	for ( zz = colorCount = 0; zz < rule.inertValue; ++ zz ) {
	    for ( int acc = 0; acc < rule.steps; ++ acc ) {
		if ( rule.results[ acc ][ zz ] != 0 ) {
		    used[ zz ] = 1;
		    colorIndex[ zz ] = colorCount ++;
		    break;
		}
	    }
	}

	// At least 2 keeps the shuffle and the hue division meaningful.
	if ( colorCount < 2 ) {
	    colorCount = 2;
	}

	random = Ca.unique.newRandom();

	// Shuffles the first colorCount slots, so hues are spread evenly in random order. For 4
	// colours the hues are 0, .25, .5 and .75.
	for ( zz = colorCount - 1; zz > 0; -- zz ) {
	    tmp1 = ( ( random.nextInt() & 0xffff ) % ( zz + 1 ) );
	    tmp2 = colorOrder[ zz ];
	    colorOrder[ zz ] = colorOrder[ tmp1 ];
	    colorOrder[ tmp1 ] = tmp2;
	}

	for ( zz = 0; zz < rule.inertValue; ++ zz ) {
	    if ( used[ zz ] != 0 ) {
		// Values the master also uses keep the master's colour.
		if ( master != null && master.used[ zz ] != 0 ) {
		    red[ zz ] = master.red[ zz ];
		    green[ zz ] = master.green[ zz ];
		    blue[ zz ] = master.blue[ zz ];
		} else {
		    hue = (float) ( (double) colorOrder[ colorIndex[ zz ] ]
				    / colorCount );
		    saturation = (float) this.saturation.getValue( random );
		    brightness = (float) this.brightness.getValue( random );
		    rgbColor = Color.getHSBColor( hue, saturation, brightness );
		    red[ zz ] = (byte) rgbColor.getRed();
		    green[ zz ] = (byte) rgbColor.getGreen();
		    blue[ zz ] = (byte) rgbColor.getBlue();
		}
	    }
	}

	memoryImageSource =
	    createMemoryImageSource( new IndexColorModel( 8, 256, red, green, blue ) );
	memoryImageSource.setAnimated( true );
	memoryImageSource.setFullBufferUpdates( true );
	setupZoom( ca );
	memoryImageSource.newPixels();
    }

    MemoryImageSource createMemoryImageSource( IndexColorModel model ) {
	return new MemoryImageSource( width, height, model, cells, 0, width );
    }

    // Scale the image by a factor of ca.zoom.
    void setupZoom( Ca ca ) {
	if ( ca.zoom == 1 ) {
	    ca.setImageSource( memoryImageSource );
	} else {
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
