/*
 * Base applet that links control widgets to cellular-automaton applets on the same page through
 * two static registries, allCas and allWidgets, shared by every instance and guarded by the class
 * lock. init reads the widget's own name and a list of target applet names and then registers the
 * widget. Registration helpers offer each newly registered applet to existing ones, and connectTo
 * decides whether to take it into cas. Each accepted link starts a ConnectThread, which calls the
 * subclass's connect off the caller's thread. destroy drops the applet from both registries.
 */
package dranerex;

import java.applet.Applet;
import java.awt.SystemColor;
import java.util.StringTokenizer;
import java.util.Vector;

public abstract class BaseWidget extends Applet
{
	static final String COPYRIGHT = "Modern Cellular Automata.  Copyright (c) 2001 - 2003 by Sam Placeholder.  All rights reserved.  www.automata-site.example/dranerex";
	static final String PARAM_NAME = "name";
	static final String PARAM_CANAMES = "Ca";
	protected static Vector allCas = new Vector();
	private static Vector allWidgets = new Vector();
	private String name;
	private Vector pendingNames = new Vector();
	protected Vector cas = new Vector();
	private boolean linked;
	boolean slaves;

	private static class ConnectThread extends Thread
	{
		final BaseWidget widget;
		ConnectThread(BaseWidget newWidget)
		{
			widget = newWidget;
			start();
		}
		public void run()
		{
			widget.connect();
		}
	}

	protected static void connectToExistingCas(BaseWidget widget)
	{
		Vector cas;
		// The registry is copied under the class lock, so the loop works on a snapshot and other
		// threads can still register or unregister applets meanwhile.
		synchronized (BaseWidget.class) {cas = (Vector) allCas.clone();}
		for (int i = 0; i < cas.size(); ++i) {widget.connectTo((BaseWidget) cas.elementAt(i));}
	}

	protected static void connectToExistingWidgets(BaseWidget widget)
	{
		Vector widgets;
		synchronized (BaseWidget.class) {widgets = (Vector) allWidgets.clone();}
		for (int i = 0; i < widgets.size(); ++i)
		{
			// An exception from one widget is swallowed so that the remaining widgets are still
			// offered the new one.
			try {((BaseWidget) widgets.elementAt(i)).connectTo(widget);}
			catch (Exception e) {}
		}
	}

	public void destroy()
	{
		synchronized (BaseWidget.class)
		{
			if (allCas.contains(this)) {allCas.removeElement(this);}
			if (allWidgets.contains(this)) {allWidgets.removeElement(this);}
		}
	}

	abstract void connect();

	public String getAppletInfo()
	{
		return COPYRIGHT;
		
	}
	public void init()
	{
		synchronized (this)
		{
			name = getParameter(PARAM_NAME);
			String pendingNamesString = getParameter(PARAM_CANAMES);
			if (pendingNamesString != null)
			{
				// Listing target names marks this applet as controlling others.
				slaves = true;
				for
				(
					StringTokenizer tokenizer = new StringTokenizer(pendingNamesString, " \t", false);
					tokenizer.hasMoreElements();
				)
				{
					pendingNames.addElement(tokenizer.nextToken().trim());
				}
			}
			setBackground(SystemColor.control);
		}
		// Registration comes after the parameters are read, so any widget that later calls
		// connectTo on this one sees its name list.
		synchronized (BaseWidget.class) {allWidgets.addElement(this);}
	}

	// Links the given widget when it is the one named in the pending list, or when no names were given at all
	private final synchronized void connectTo(BaseWidget widget)
	{
		// Once linked, or if the widget is already held, further offers are ignored.
		if (linked || cas.contains(widget)) {return;}
		// This holds only while cas is empty and neither a name nor a target list was given; the
		// first widget offered is then adopted and linking ends.
		if (pendingNames.size() + cas.size() == 0 && name == null)
		{
			cas.addElement(widget);
			linked = true;
			new ConnectThread(this);
			return;
		}
		for (int i = 0; i < pendingNames.size(); ++i)
		{
			// Matching is by identity against the applet the applet context returns for each
			// pending name.
			if (getAppletContext().getApplet((String) pendingNames.elementAt(i)) == widget)
			{
				cas.addElement(widget);
				pendingNames.removeElementAt(i);
				// Linking is complete only when every named applet has been found; until then
				// later offers are still checked.
				if (pendingNames.size() == 0) {linked = true;}
				new ConnectThread(this);
				return;
			}
		}
	}
}
