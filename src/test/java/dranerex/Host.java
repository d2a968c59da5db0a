/*
 * Plays the page for tests. Through add, each applet gets its own AppletStub proxy, which answers
 * getParameter from name, value pairs regardless of case. Every applet shares the context proxy,
 * which resolves getApplet through named and keeps the last showStatus text in status. Calling
 * init is add followed by the applet's init, and cas keeps every applet for destroyAll. The static
 * helpers read a universe's bytes as states and report the live cells by offset.
 */
package dranerex;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

/** Plays the page's host for tests: each applet's parameters and one applet context shared by the page. */
class Host
{
	final List<Ca> cas = new ArrayList<Ca>();
	final Map<String, Ca> named = new HashMap<String, Ca>();
	String status;

	final AppletContext context = proxy(AppletContext.class, (p, method, args) ->
	{
		// An unknown name gives null from the map.
		if (method.getName().equals("getApplet")) {return named.get(args[0]);}
		if (method.getName().equals("showStatus")) {status = (String) args[0];}
		return null;
	});

	@SuppressWarnings("unchecked")
	static <T> T proxy(Class<T> type, InvocationHandler handler)
	{
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class[] {type}, handler);
	}

	/** Registers the applet with its parameters, given as name, value pairs, without init. */
	<T extends Ca> T add(T ca, String... parameters)
	{
		Map<String, String> values = new HashMap<String, String>();
		// Parameters must come in pairs, because an odd count throws on the missing value. A
		// repeated name keeps its last value.
		for (int i = 0; i < parameters.length; i += 2) {values.put(parameters[i].toLowerCase(), parameters[i + 1]);}
		ca.setStub(proxy(AppletStub.class, (p, method, args) ->
		{
			if (method.getName().equals("getParameter")) {return values.get(((String) args[0]).toLowerCase());}
			if (method.getName().equals("getAppletContext")) {return context;}
			// Every other stub method returns null.
			return method.getName().equals("isActive") ? Boolean.TRUE : null;
		}));
		cas.add(ca);
		// A later applet with the same name replaces the earlier one in named.
		if (values.containsKey("name")) {named.put(values.get("name"), ca);}
		return ca;
	}

	<T extends Ca> T init(T ca, String... parameters)
	{
		add(ca, parameters).init();
		return ca;
	}

	void destroyAll()
	{
		// Each applet is stopped before it is destroyed.
		for (Ca ca : cas) {ca.stop(); ca.destroy();}
	}

	static void await(BooleanSupplier condition) throws InterruptedException
	{
		// Checks every 10 ms and fails after 5 s.
		for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean(); Thread.sleep(10))
		{
			if (System.currentTimeMillis() > end) {throw new AssertionError("timed out");}
		}
	}

	/**
	 * A hexagonal row has 2 * width + 1 bytes, so width 16 gives 33.
	 */
	static int rowLength(Ca ca) {return ca instanceof HexCa ? 2 * ca.universe.width + 1 : ca.universe.width;}

	/** A hexagonal cell is a pair of equal bytes, of which the first is read. */
	static int cellBytes(Ca ca) {return ca instanceof HexCa ? 2 : 1;}

	static boolean isLive(Ca ca, int i)
	{
		int state = (ca.universe.cells[i] & 255) / ca.rule.stateInc;
		// The byte is read unsigned and divided by stateInc. State 0, and any state whose value
		// reaches inertValue, counts as not live.
		return state > 0 && state * ca.rule.stateInc < ca.rule.inertValue;
	}

	static int firstLive(Ca ca)
	{
		int i = 0;
		// The loop has no bound, so a universe with no live cell runs past the end of cells and
		// throws.
		while (!isLive(ca, i)) {i += cellBytes(ca);}
		return i;
	}

	/** The live cells' states by "row,column" offsets from the cell at origin. */
	static Map<String, Integer> live(Ca ca, int origin)
	{
		Map<String, Integer> live = new TreeMap<String, Integer>();
		int w = rowLength(ca);
		for (int i = 0; i < ca.universe.cells.length; i += cellBytes(ca))
		{
			// For example, width 12, origin 13 and i 26 give the key "1,1".
			if (isLive(ca, i)) {live.put((i / w - origin / w) + "," + (i % w - origin % w), (ca.universe.cells[i] & 255) / ca.rule.stateInc);}
		}
		return live;
	}
}
