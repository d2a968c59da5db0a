/*
 * Applet that runs a cellular automaton on a Universe and draws it from an image. init turns
 * applet parameters into value ranges, a rule, a size and a zoom, then builds the universe, draws
 * concrete settings and registers the applet for linking. Linked automata share one cas list:
 * connect makes this automaton the master of the others, and resetAllCas resets them all from the
 * same seed, so they start from identical cell layouts. A Runner is started only for non-slaves.
 * It drives advanceAllCas and displayAllCas over the same list. A click on the master resets
 * everything, and a click on a slave makes the master adopt the slave's rule.
 */
package dranerex;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.ImageProducer;
import java.util.Random;
import java.util.StringTokenizer;

public class Ca extends BaseWidget
{
	static final String PARAM_MAXIMUMRATE = "Maximum Rate";
	static final String PARAM_RESETBOUNDS = "Reset Bounds";
	static final String PARAM_RESETFORMATION = "Reset Formation";
	static final String PARAM_RESETGENERATION = "Reset Generation";
	static final String PARAM_RESETINTERVAL = "Reset Interval";
	static final String PARAM_RULE = "Rule";
	static final String PARAM_RULEMUTATIONRATE = "Rule Mutation Rate";
	static final String PARAM_UNIVERSESIZE = "Universe Size";
	static final String PARAM_ZOOM = "Zoom";
	static final String PARAM_SLAVE = "slave";
	static final String MASTER = "master";
	/**
	 * Drawn once per class load; every Ca starts with this as its resetSeed.
	 */
	private static long randomSeed = new Random().nextLong();
	static UniqueRandomGenerator unique = new UniqueRandomGenerator();
	protected long resetSeed = randomSeed;
	Universe universe;
	boolean useMastersHue;
	boolean useMastersHueRange;
	private boolean useMastersRuleMutationRate;
	private boolean useMastersRule;
	int width = 128;
	int zoom = 2;
	int height = 128;
	protected Image image;
	Ca master;
	Range maximumRate;

	double maximumRateInstance;
	Long maximumRateInterval;

	public Ca()
	{
		// Index 0 of cas is always the automaton itself, which is why connect and the other loops
		// treat later entries as linked automata.
		cas.addElement(this);
	}

	public Ca(Rule newRule)
	{
		rule = newRule;
		cas.addElement(this);
	}

	// A formation may only contain the digits 0 to 8 and '.' row separators, and must contain at least one digit
	static boolean checkFormation(String formation)
	{
		// Marks each byte value that occurs; characters are masked to 8 bits. For "12.3", only
		// '1', '2', '.' and '3' are marked. Clearing the digits and '.' leaves nothing set, so the
		// result is true. For "12a", 'a' stays set, so the result is false.
		byte[] characters = new byte[256];
		char[] formationCharacters = formation.toCharArray();
		boolean containsCells = false;
		for (int i = 0; i < formationCharacters.length; ++i)
		{
			characters[formationCharacters[i] & 0xFF] = 1;
		}
		for (int c = '0'; c <= '8'; ++c)
		{
			if (characters[c] != 0) {containsCells = true;}
			characters[c] = 0;
		}
		characters['.'] = 0;
		for (int i = 0; i < 256; ++i) {if (characters[i] != 0) {return false;}}
		return containsCells;
	}

	void connect()
	{
		synchronized (this)
		{
			// Starts at 1 to skip this automaton; only automata without a master are claimed.
			for (int i = 1; i < cas.size(); ++i)
			{
				Ca ca = (Ca) cas.elementAt(i);
				if (ca.master == null)
				{
					ca.master = this;
					Random random = new Random();
					// Seeding with the last resetSeed gives a newly claimed slave the same cell
					// layout as the current run.
					random.setSeed(resetSeed);
					ca.reset(random);
				}
			}
		}
	}

	private static byte[][] parseFormation(final String formation)
	{
		// The first pass counts rows and the longest row; StringTokenizer skips empty tokens, so
		// "1..2" gives two rows.
		int rows = 0;
		int columns = 0;
		for
		(
			StringTokenizer tokenizer = new StringTokenizer(formation, ".", false);
			tokenizer.hasMoreTokens();
			++rows
		)
		{
			String row = tokenizer.nextToken();
			if (row.length() > columns) {columns = row.length();}
		}
		if (rows == 0 || columns == 0) {return null;}
		
		// Rows shorter than the longest stay zero-padded. For example, "101.01" gives a 2 by 3
		// array, and row 1 is 0,1,0.
		byte[][] formationBytes = new byte[rows][columns];
		rows = 0;
		for
		(
			StringTokenizer tokenizer = new StringTokenizer(formation, ".", false);
			tokenizer.hasMoreTokens();
			++rows
		)
		{
			char[] row = tokenizer.nextToken().toCharArray();
			for (int column = 0; column < row.length; ++column)
			{
				// Each cell holds its digit value, 0 to 8, when checkFormation has passed.
				formationBytes[rows][column] = (byte) (row[column] - '0');
			}
		}
		return formationBytes;
	}

	public void destroy()
	{
		if (runner != null) {runner.quit();}
		universe = null;
		runner = null;
		rule = null;
		super.destroy();
	}

	public synchronized String getRuleCurrentMutation()
	{
		// Exports the mutated form when one exists, otherwise the unmutated one.
		return RuleExport.toString(rule, rule.mutated != null ? rule.mutated : rule.unmutated);
	}

	final void setImageSource(final ImageProducer source)
	{
		image = createImage(source);
	}

	public void init()
	{
		super.init();
		slave = getParameter(PARAM_SLAVE) != null;
		String maximumRateParameter = getParameter(PARAM_MAXIMUMRATE);
		if (maximumRateParameter != null) {initMaximumRate(maximumRateParameter);}
		String resetBoundsParameter = getParameter(PARAM_RESETBOUNDS);
		if (resetBoundsParameter != null) {initResetBounds(resetBoundsParameter);}
		String resetFormationParameter = getParameter(PARAM_RESETFORMATION);
		if (resetFormationParameter != null) {initResetFormation(resetFormationParameter);}
		String resetGenerationParameter = getParameter(PARAM_RESETGENERATION);
		if (resetGenerationParameter != null) {initResetGeneration(resetGenerationParameter);}
		String resetIntervalParameter = getParameter(PARAM_RESETINTERVAL);
		if (resetIntervalParameter != null) {initResetInterval(resetIntervalParameter);}
		String ruleParameter = getParameter(PARAM_RULE);
		if (ruleParameter != null)
		{
			if (ruleParameter.equals(MASTER)) {useMastersRule = true;} else {initRule(ruleParameter);}
		}
		// Falls back to the default rule when no rule was given, the given rule was rejected, or
		// the value was "master".
		if (rule == null) {rule = createRule();}
		String ruleMutationRateParameter = getParameter(PARAM_RULEMUTATIONRATE);
		if (ruleMutationRateParameter != null)
		{
			if (ruleMutationRateParameter.equals(MASTER))
			{
				useMastersRuleMutationRate = true;
			}
			else {initRuleMutationRate(ruleMutationRateParameter);}
		}
		String universeSizeParameter = getParameter(PARAM_UNIVERSESIZE);
		if (universeSizeParameter != null) {initUniverseSize(universeSizeParameter);}
		String zoomParameter = getParameter(PARAM_ZOOM);
		if (zoomParameter != null) {initZoom(zoomParameter);}
		addMouseListener(new CaMouseListener(this));
		universe = createUniverse();
		randomizeSettings();
		// Registration and the offers to existing widgets happen under one class lock, so no other
		// applet registers in between.
		synchronized (BaseWidget.class)
		{
			allCas.addElement(this);
			BaseWidget.connectToExistingWidgets(this);
		}
		BaseWidget.connectToExistingCas(this);
	}

	static class CaMouseListener extends MouseAdapter
	{
		final Ca ca;
		public void mouseEntered(MouseEvent e) {ca.mouseEntered(e);}
		public void mouseClicked(MouseEvent e) {ca.mouseClicked(e);}
		CaMouseListener(Ca newCa) {ca = newCa;}
	}

	protected Rule createRule() {return new Rule("3/23", 4);}

	protected Universe createUniverse() {return new Universe(this, unique.newRandom());}

	protected void mouseEntered(MouseEvent e)
	{
		showStatus(COPYRIGHT);
	}

	protected void mouseClicked(MouseEvent e)
	{
		if (!slave) {resetAllCas();} else if (master != null) {master.adoptRule(this);}
	}

	private void adoptRule(final Ca child)
	{
		// Both tests compare references. The master takes a copy of the child's rule, with zero
		// mutation rate, only when its own unsynthesized form is its unmutated one and the child's
		// is its mutated one. All automata are reset in either case.
		if
		(
			rule.unsynthesized == rule.unmutated
			&&
			child.rule.unsynthesized == child.rule.mutated
		)
		{
			rule =
				new Rule(child.rule, child.rule.unsynthesized, Range.ZERO, unique.newRandom());
		}
		resetAllCas();
	}

	boolean running = false;
	Rectangle resetBounds;
	byte[][] resetFormation;
	protected Range resetGeneration;
	private int resetGenerationValue;
	protected Range resetInterval;
	private double resetIntervalValue;
	Rule rule;

	boolean needsRestart()
	{
		// False until init has built the universe; otherwise true once the reset interval or
		// generation drawn by randomizeSettings is reached.
		if (universe == null) {return false;}
		if (resetInterval != null && universe.timeSinceReset() >= resetIntervalValue) {return true;}
		if (resetGeneration != null && universe.generation >= resetGenerationValue) {return true;}
		return false;
	}

	void stopCa()
	{
		if (running && runner != null)
		{
			runner.quit();
			runner = null;
		}
		running = false;
	}

	void startCa()
	{
		// Slaves never get a runner, since the master advances them, but they are still flagged as
		// running.
		if (!running && !slave) {runner = new Runner(this);}
		running = true;
	}

	private void randomizeSettings()
	{
		Random random = unique.newRandom();
		maximumRateInterval = null;
		if (maximumRate != null)
		{
			maximumRateInstance = maximumRate.getValue(random);
			// The interval is 1,000,000 divided by the drawn rate; a rate of 50 gives 20000. A
			// rate of zero or less leaves the interval null.
			if (maximumRateInstance > 0) {maximumRateInterval = new Long((long) (1000000.0D / maximumRateInstance));}
		}
		if (resetGeneration != null) {resetGenerationValue = (int) resetGeneration.getValue(random);}
		if (resetInterval != null) {resetIntervalValue = resetInterval.getValue(random);}
	}

	protected void reset(Random random)
	{
		Random instanceRandom = unique.newRandom();
		if (slave)
		{
			if (useMastersRule && master != null)
			{
				// A slave rebuilds its rule from the master's unmutated rule, using either the
				// master's mutation range or its own.
				Range range = useMastersRuleMutationRate ? master.ruleMutationRate : ruleMutationRate;
				rule = new Rule(master.rule, master.rule.unmutated, range, instanceRandom);
			}
		}
		else
		{
			randomizeSettings();
			// Only an automaton without linked slaves mutates its own rule here.
			if (!slaves) {rule.doMutation(ruleMutationRate.getValue(instanceRandom), instanceRandom);}
		}
		// Cells are laid out last from the caller's random, so equal seeds give equal layouts.
		universe.resetCells(this, random);
	}

	synchronized void resetAllCas()
	{
		Random random = unique.newRandom();
		resetSeed = random.nextLong();
		for (int i = 0; i < cas.size(); ++i)
		{
			// Reseeding before each reset gives every linked automaton the same random sequence.
			random.setSeed(resetSeed);
			((Ca) cas.elementAt(i)).reset(random);
		}
	}

	private void advance() {universe.advance(rule);}

	void advanceAllCas()
	{
		for (int i = 0; i < cas.size(); ++i)
		{
			// A failure in one automaton is swallowed so that the others still advance;
			// displayAllCas does the same when redrawing.
			try {((Ca) cas.elementAt(i)).advance();}
			catch (Exception e) {}
		}
	}

	void displayAllCas()
	{
		for (int i = 0; i < cas.size(); ++i)
		{
			try {((Ca) cas.elementAt(i)).redraw();}
			catch (Exception e) {}
		}
	}

	public void paint(Graphics graphics)
	{
		if (graphics == null) {return;}
		// A slave not yet claimed by a master shows only text.
		if (slave && master == null)
		{
			graphics.drawString(COPYRIGHT, 20, 30);
		}
		else
		{
			graphics.setColor(Color.black);
			graphics.fillRect(0, 0, getSize().width, getSize().height);
			draw(graphics);
		}
	}

	private void redraw()
	{
		Graphics graphics = getGraphics();
		if (graphics != null)
		{
			draw(graphics);
			graphics.dispose();
		}
	}

	protected void draw(Graphics graphics)
	{
		// Centres the image. In a 300-pixel-wide applet with width 128 and zoom 2, the spare width
		// is 44 and the image is drawn at x 22.
		int spareWidth = getSize().width - width * zoom;
		int spareHeight = getSize().height - height * zoom;
		if (image != null)
		{
			graphics.drawImage(image, spareWidth / 2, spareHeight / 2, width * zoom, height * zoom, null);
		}
    }

	protected Range ruleMutationRate = Range.ZERO;
	private transient Runner runner;
	protected boolean slave;

	protected void initMaximumRate(String value)
	{
		try {maximumRate = Range.parse(value);}
		catch (Exception e) {maximumRate = null;}
	}

	protected void initResetBounds(String value)
	{
		try {resetBounds = Parse.parseRectangle(value);}
		catch (Exception e) {resetBounds = null;}
	}
	
	protected void initResetFormation(String value)
	{
		resetFormation = checkFormation(value) ? parseFormation(value) : null;
	}
	
	protected void initResetGeneration(String value)
	{
		try {resetGeneration = Range.parse(value);}
		catch (Exception e) {resetGeneration = null;}
	}
	
	protected void initResetInterval(String value)
	{
		try {resetInterval = Range.parse(value);}
		catch (Exception e) {resetInterval = null;}
	}
	
	protected void initRule(String value)
	{
		Rule newRule =
			new Rule
			(
				value,
				4,
				slaves ? Range.ZERO : ruleMutationRate,
				unique.newRandom()
			);
		// A parsed rule replaces the current one only if it has at least two states or at least
		// one step.
		if (newRule.states >= 2 || newRule.steps >= 1) {rule = newRule;}
	}

	protected void initRuleMutationRate(String value)
	{
		try
		{
			ruleMutationRate = Range.parse(value);
			// An upper bound above 0.5 is rejected, and the rate falls back to zero.
			if (ruleMutationRate.getTo() > 0.5) {throw new Exception();}
		}
		catch (Exception e) {ruleMutationRate = Range.ZERO;}
	}

	protected void initUniverseSize(String value)
	{
		try
		{
			Dimension size = Parse.parseDimension(value);
			// Each side is clamped to 4 to 2048; any parse failure gives 128 by 128.
			width = size.width < 4 ? 4 : size.width > 2048 ? 2048 : size.width;
			height = size.height < 4 ? 4 : size.height > 2048 ? 2048 : size.height;
		}
		catch (Exception e) {width = height = 128;}
	}

	protected void initZoom(String value)
	{
		try
		{
			zoom = Integer.parseInt(value.trim());
			// Clamped to 1 to 100, so "0" gives 1; an unparsable value gives 2.
			zoom = zoom < 1 ? 1 : zoom > 100 ? 100 : zoom;
		}
		catch (Exception e) {zoom = 2;}
	}

	public void start() {startCa();}

	public void stop() {stopCa();}

	static class UniqueRandomGenerator
	{
		private Random random = new Random();

		/**
		 * Each Random is seeded from one shared generator under a lock, so successive instances
		 * get different seeds.
		 */
		synchronized Random newRandom() {return new Random(random.nextLong());}
	}
}
