/*
 * Tests one Ca applet at a time through Host. Each test registers an applet with parameter name,
 * value pairs and inits it, then drives generations with advanceAllCas or through its runner
 * threads. It then checks the cells as offsets from Host.live, the tables of the parsed Rule, or
 * fields after clamping. No test shares an applet with another, and destroy runs after each test
 * to stop and destroy every applet that test's Host registered.
 */
package dranerex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import org.junit.After;
import org.junit.Test;

public class CaTest
{
	/**
	 * JUnit makes a new test instance for each test method, so each test starts with an empty
	 * Host.
	 */
	private final Host host = new Host();

	@After
	public void destroy() {host.destroyAll();}

	/**
	 * Picks runner threads by type out of all live threads, so a test can diff the sets taken
	 * before and after start to find the threads its own applets made.
	 */
	static Set<Thread> runners()
	{
		Set<Thread> runners = new HashSet<Thread>();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {if (thread instanceof Runner) {runners.add(thread);}}
		return runners;
	}

	@Test
	public void defaultRuleMovesAGlider()
	{
		Ca ca = host.init(new Ca(), "Universe Size", "12,12", "Reset Formation", "010.001.111");
		// An origin of 0 makes the keys absolute row,column positions, and the formation's five 1s
		// give five live cells.
		Set<String> start = Host.live(ca, 0).keySet();
		assertEquals(5, start.size());
		// After four generations the same five cells stand again, shifted.
		for (int i = 0; i < 4; ++i) {ca.advanceAllCas();}
		// Offsets from row 1, column 1: the same shape one cell down and one right.
		assertEquals(start, Host.live(ca, ca.universe.width + 1).keySet());
	}

	@Test
	public void ruleTextForms()
	{
		Rule twoStates = host.init(new Ca(), "Rule", "3/23").rule;
		Rule fiveStates = host.init(new Ca(), "Rule", "3/23,5").rule;
		// A live cell with no neighbours dies, or with ",5" steps on to state 2, then 3.
		assertEquals(0, twoStates.results[0][25]);
		assertEquals(50, fiveStates.results[0][25]);
		assertEquals(75, fiveStates.results[0][50]);

		// Index 22 is four side and two corner neighbours: six, a birth only in the second step.
		Rule cycle = host.init(new Ca(), "Rule", "3/23+36/23").rule;
		// A "+" joins rules into a cycle, with one results table per step.
		assertEquals(2, cycle.steps);
		assertEquals(0, cycle.results[0][22]);
		assertNotEquals(0, cycle.results[1][22]);

		// The "2*(...)" form repeats the bracketed rule, which gives three steps whose first two
		// tables are equal.
		Rule repeated = host.init(new Ca(), "Rule", "2*(3/23)+36/23").rule;
		assertEquals(3, repeated.steps);
		assertArrayEquals(repeated.results[0], repeated.results[1]);
		assertNotEquals(0, repeated.results[2][22]);
		// A bracket with no count gives the same second step as the plain cycle.
		Rule grouped = host.init(new Ca(), "Rule", "(3/23)+36/23").rule;
		assertArrayEquals(cycle.results[1], grouped.results[1]);

		// A "*" with no count before it is refused, and the refused rule maps every state below
		// inertValue to 0, so every cell dies.
		Rule refused = host.init(new Ca(), "Rule", "*3/23").rule;
		for (int i = 0; i < refused.inertValue; ++i) {assertEquals(0, refused.results[0][i]);}
	}

	@Test
	public void sideAndCornerOnlyBandsAdvance()
	{
		// Births at one corner neighbour or one side neighbour; a live cell always dies.
		Ca side = host.init(new Ca(), "Universe Size", "9,9", "Reset Formation", "1", "Rule", "n0100010.a0");
		Ca corner = host.init(new Ca(), "Universe Size", "9,9", "Reset Formation", "1", "Rule", "n0100010.d0");
		// This one index is used for both universes, so the test relies on them placing their
		// single seed alike.
		int origin = Host.firstLive(side);
		for (int i = 0; i < 2; ++i) {side.advanceAllCas(); corner.advanceAllCas();}
		assertEquals(2, side.universe.generation);
		// Generation 1 holds only the seed's four side neighbours, because the seed dies. In
		// generation 2 the cells two steps out along a row or column each have one live side
		// neighbour, while the seed has four and each diagonal cell has two, so only those four
		// are born. The corner rule does the same along the diagonals.
		assertEquals(new HashSet<String>(Arrays.asList("-2,0", "0,-2", "0,2", "2,0")), Host.live(side, origin).keySet());
		assertEquals(new HashSet<String>(Arrays.asList("-2,-2", "-2,2", "2,-2", "2,2")), Host.live(corner, origin).keySet());
	}

	@Test
	public void sizeZoomBoundsAndFormation()
	{
		// Width 5000 is held to 2048 and height 2 is raised to 4. An unreadable zoom falls back to
		// 2, and a formation without a 1 is dropped.
		Ca clamped = host.init(new Ca(), "Universe Size", "5000,2", "Zoom", "x", "Reset Formation", "..");
		assertEquals(2048, clamped.width);
		assertEquals(4, clamped.height);
		assertEquals(2, clamped.zoom);
		assertNull(clamped.resetFormation);

		// An unreadable size falls back to width 128, and zoom 0 is raised to 1. Bounds with two
		// numbers instead of four are dropped.
		Ca unreadable = host.init(new Ca(), "Universe Size", "x", "Zoom", "0", "Reset Bounds", "1,2");
		assertEquals(128, unreadable.width);
		assertEquals(1, unreadable.zoom);
		assertNull(unreadable.resetBounds);

		// The live cells must fall in columns 3 to 7 and rows 4 to 9, so the bounds read as column
		// 3, row 4, width 5 and height 6.
		Ca bounded = host.init(new Ca(), "Universe Size", "20,20", "Reset Bounds", "3,4,5,6");
		Set<String> live = Host.live(bounded, 0).keySet();
		assertFalse(live.isEmpty());
		for (String cell : live)
		{
			String[] rowColumn = cell.split(",");
			int row = Integer.parseInt(rowColumn[0]), column = Integer.parseInt(rowColumn[1]);
			assertTrue(cell, row >= 4 && row < 10 && column >= 3 && column < 8);
		}

		// A single live cell in a 12 by 12 universe is placed at row 5, column 5.
		Ca centred = host.init(new Ca(), "Universe Size", "12,12", "Reset Formation", "1");
		assertEquals(new HashSet<String>(Arrays.asList("5,5")), Host.live(centred, 0).keySet());
	}

	@Test
	public void resetGenerationRestarts()
	{
		Ca ca = host.init(new Ca(), "Reset Generation", "5");
		for (int i = 0; i < 4; ++i) {ca.advanceAllCas();}
		// Four generations stay short of the count 5, and the fifth makes needsRestart true. Only
		// resetAllCas brings the generation back to 0.
		assertFalse(ca.needsRestart());
		ca.advanceAllCas();
		assertTrue(ca.needsRestart());
		ca.resetAllCas();
		assertEquals(0, ca.universe.generation);
	}

	@Test
	public void maximumRateAndStopStartDestroy() throws InterruptedException
	{
		// Runners that are already alive are kept out of the diff.
		Set<Thread> before = runners();
		Ca paused = host.init(new Ca(), "Maximum Rate", "0");
		Ca limited = host.init(new Ca(), "Maximum Rate", "20");
		limited.start();
		Set<Thread> started = runners();
		started.removeAll(before);
		// This set is taken before paused starts, so its one new thread is the limited applet's
		// runner.
		Thread limitedRunner = started.iterator().next();
		paused.start();
		started = runners();
		started.removeAll(before);
		// A rate of 0 still starts a runner, but it makes no generations, as the check after stop
		// shows.
		assertEquals(2, started.size());
		ThreadMXBean threads = ManagementFactory.getThreadMXBean();
		long cpu = threads.getThreadCpuTime(limitedRunner.getId());
		Thread.sleep(500);
		// Between generations the runner sleeps instead of spinning.
		cpu = threads.getThreadCpuTime(limitedRunner.getId()) - cpu;
		// The bound is under 0.25 s of CPU in 0.5 s of wall time, so the runner must be idle at
		// least half the time.
		assertTrue("runner CPU time in 0.5 s: " + cpu + " ns", cpu < 250000000L);
		paused.stop();
		limited.stop();
		// Stop must let each runner end within 2 s.
		for (Thread runner : started) {runner.join(2000); assertFalse(runner.isAlive());}
		assertEquals(0, paused.universe.generation);
		int generation = limited.universe.generation;
		// At 20 a second, 0.5 s is about 10 generations, and the bounds leave room for start-up
		// and timer slack.
		assertTrue("generations in 0.5 s at 20 a second: " + generation, generation >= 2 && generation <= 15);

		// A stopped applet can be started and advance again, and destroy then removes it from
		// BaseWidget.allCas.
		limited.start();
		Host.await(() -> limited.universe.generation > generation);
		limited.destroy();
		assertFalse(BaseWidget.allCas.contains(limited));
	}

	@Test
	public void ruleMutation()
	{
		Ca ca = host.init(new Ca(), "Rule Mutation Rate", "0.3");
		ca.resetAllCas();
		// At rate 0.3 the reset mutates the rule, so the mutated tables differ from the unmutated
		// ones.
		assertFalse(Arrays.deepEquals(ca.rule.unmutated, ca.rule.mutated));
		// Parsing the text from getRuleCurrentMutation again gives the mutated tables, so a
		// mutation can be written out as a rule.
		assertTrue(Arrays.deepEquals(ca.rule.mutated, new Rule(ca.getRuleCurrentMutation(), 4).unmutated));

		Ca refused = host.init(new Ca(), "Rule Mutation Rate", "0.6");
		refused.resetAllCas();
		// At rate 0.6 the reset makes no mutation, and mutated stays null.
		assertNull(refused.rule.mutated);
	}

	@Test
	public void mouseEnteringShowsCopyright()
	{
		Ca ca = host.init(new Ca());
		ca.dispatchEvent(new MouseEvent(ca, MouseEvent.MOUSE_ENTERED, 0, 0, 1, 1, 0, false));
		assertEquals(BaseWidget.COPYRIGHT, host.status);
		assertEquals(BaseWidget.COPYRIGHT, ca.getAppletInfo());
	}

	@Test
	public void slaveWithoutMasterPaintsCopyright()
	{
		// The "slave" parameter is set, but no applet names this one in a "Ca" list.
		Ca slave = host.init(new Ca(), "slave", "");
		BufferedImage image = new BufferedImage(400, 40, BufferedImage.TYPE_INT_RGB);
		slave.setSize(400, 40);
		slave.paint(image.getGraphics());
		boolean drawn = false;
		// Pixels of a TYPE_INT_RGB image start at 0, which getRGB reads as opaque black
		// 0xff000000, so any other value means something was drawn.
		for (int x = 0; x < 400; ++x) {for (int y = 0; y < 40; ++y) {drawn |= image.getRGB(x, y) != 0xff000000;}}
		assertTrue(drawn);
	}
}
