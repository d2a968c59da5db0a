package dranerex;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;
import org.junit.After;
import org.junit.Test;

/** Offsets are "row,byte": side neighbours stand at 0,±2 and ±1,±1, corners at ±2,0 and ±1,±3. */
public class HexCaTest
{
	private final Host host = new Host();

	@After
	public void destroy() {host.destroyAll();}

	@Test
	public void defaultRuleOnTheHexagonalGrid()
	{
		HexCa ca = host.init(new HexCa(), "Universe Size", "16,16", "Reset Formation", "11");
		int origin = Host.firstLive(ca);
		ca.advanceAllCas();
		// Each of the pair has one side neighbour and goes to state 2; the two cells beside both
		// (two side neighbours, no corner) are born.
		Map<String, Integer> expected = new TreeMap<String, Integer>();
		expected.put("0,0", 2);
		expected.put("0,2", 2);
		expected.put("-1,1", 1);
		expected.put("1,1", 1);
		assertEquals(expected, Host.live(ca, origin));
	}

	@Test
	public void sideAndCornerOnlyBandsAdvance()
	{
		// Births at one corner neighbour or one side neighbour; a live cell always dies.
		HexCa side = host.init(new HexCa(), "Universe Size", "16,16", "Reset Formation", "1", "Rule", "n010000010.a0");
		HexCa corner = host.init(new HexCa(), "Universe Size", "16,16", "Reset Formation", "1", "Rule", "n010000010.d0");
		int origin = Host.firstLive(side);
		for (int i = 0; i < 2; ++i) {side.advanceAllCas(); corner.advanceAllCas();}
		assertEquals(2, side.universe.generation);
		assertEquals(new HashSet<String>(Arrays.asList("0,-4", "0,4", "-2,-2", "-2,2", "2,-2", "2,2")), Host.live(side, origin).keySet());
		assertEquals(new HashSet<String>(Arrays.asList("-4,0", "4,0", "-2,-6", "-2,6", "2,-6", "2,6")), Host.live(corner, origin).keySet());
	}
}
