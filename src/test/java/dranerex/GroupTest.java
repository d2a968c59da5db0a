/*
 * Checks a group of applets on one page. A master names its slaves in its "Ca" parameter, and a
 * slave that gives "master" for a parameter takes the master's value. Clicking the master resets
 * the whole group to the master's cells, and clicking a slave hands the slave's mutated rule to
 * the master.
 */
package dranerex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.event.MouseEvent;
import java.util.Arrays;
import org.junit.After;
import org.junit.Test;

public class GroupTest
{
	private final Host host = new Host();

	@After
	public void destroy() {host.destroyAll();}

	static void click(Ca ca)
	{
		ca.dispatchEvent(new MouseEvent(ca, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false));
	}

	@Test
	public void masterDrivesItsSlaves() throws InterruptedException
	{
		Ca master = host.add(new Ca(), "name", "m", "Ca", "s1 s2", "Rule Mutation Rate", "0.25");
		Ca s1 = host.add(new Ca(), "name", "s1", "slave", "", "Rule", "master", "Rule Mutation Rate", "0.2");
		Ca s2 = host.add(new Ca(), "name", "s2", "slave", "", "Rule", "master", "Rule Mutation Rate", "master");
		// The name "nobody" matches no applet, so lonely's group holds only itself.
		Ca lonely = host.add(new Ca(), "name", "l", "Ca", "nobody");
		// Init runs only once all four applets are added, so every name resolves through
		// getApplet, and the link to the master is polled rather than assumed.
		for (Ca ca : host.cas) {ca.init();}
		Host.await(() -> s1.master == master && s2.master == master);
		assertEquals(1, lonely.cas.size());

		master.advanceAllCas();
		click(master);
		assertEquals(0, s1.universe.generation);
		assertArrayEquals(master.universe.cells, s1.universe.cells);
		assertArrayEquals(master.universe.cells, s2.universe.cells);
		// The master's rule stays unmutated; each slave mutates it at its own rate or the master's.
		assertSame(master.rule.unmutated, master.rule.unsynthesized);
		assertNotNull(s1.rule.mutated);
		assertNotNull(s2.rule.mutated);

		// The slave's adopted rule is its mutation. Clicking the slave copies it into the master's
		// unmutated rule, reseeds the master and gives the slave a new table.
		byte[][] adopted = s1.rule.unsynthesized;
		assertSame(s1.rule.mutated, adopted);
		long seed = master.resetSeed;
		click(s1);
		assertTrue(Arrays.deepEquals(adopted, master.rule.unmutated));
		assertTrue(master.resetSeed != seed);
		assertNotSame(adopted, s1.rule.unsynthesized);
	}
}
