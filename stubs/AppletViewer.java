// A stand-in for a web browser's applet host, not part of the applets: it reads one HTML page,
// shows all its <applet>s in one window with a status line under them, gives each applet its
// <param>s and one applet context for the page, and calls init, start, stop and destroy.
// Run after the build: java -cp target/classes stubs/AppletViewer.java example.html

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import javax.swing.text.AttributeSet;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;

@SuppressWarnings({"deprecation", "removal"})
public class AppletViewer implements AppletContext
{
	private final List<Applet> applets = new ArrayList<>();
	private final Map<String, Applet> named = new HashMap<>();
	private final Label status = new Label();

	public static void main(String[] args) throws Exception
	{
		new AppletViewer().show(new File(args[0]));
	}

	/** Attribute names in lower case, so that getParameter is case-insensitive. */
	private static Map<String, String> read(AttributeSet attributes)
	{
		Map<String, String> into = new HashMap<>();
		for (Enumeration<?> names = attributes.getAttributeNames(); names.hasMoreElements();)
		{
			Object name = names.nextElement();
			into.put(name.toString().toLowerCase(), String.valueOf(attributes.getAttribute(name)));
		}
		return into;
	}

	private void show(File page) throws Exception
	{
		List<Map<String, String>> tags = new ArrayList<>();
		try (FileReader reader = new FileReader(page))
		{
			new ParserDelegator().parse(reader, new HTMLEditorKit.ParserCallback()
			{
				public void handleStartTag(HTML.Tag tag, MutableAttributeSet attributes, int position)
				{
					if (tag == HTML.Tag.APPLET) {tags.add(read(attributes));}
				}

				public void handleSimpleTag(HTML.Tag tag, MutableAttributeSet attributes, int position)
				{
					if (tag != HTML.Tag.PARAM || tags.isEmpty()) {return;}
					Map<String, String> param = read(attributes);
					tags.get(tags.size() - 1).put(param.get("name").toLowerCase(), param.get("value"));
				}
			}, true);
		}
		URL document = page.toURI().toURL();
		URL code = page.getAbsoluteFile().getParentFile().toURI().toURL();
		Panel panel = new Panel(new FlowLayout(FlowLayout.LEFT));
		for (Map<String, String> tag : tags)
		{
			String className = tag.get("code").replaceAll("\\.class$", "");
			Applet applet = (Applet) Class.forName(className).getDeclaredConstructor().newInstance();
			applet.setStub(new AppletStub()
			{
				public boolean isActive() {return true;}
				public URL getDocumentBase() {return document;}
				public URL getCodeBase() {return code;}
				public String getParameter(String name) {return tag.get(name.toLowerCase());}
				public AppletContext getAppletContext() {return AppletViewer.this;}
				public void appletResize(int width, int height) {}
			});
			Dimension size = new Dimension(Integer.parseInt(tag.get("width")), Integer.parseInt(tag.get("height")));
			applet.setPreferredSize(size);
			applet.setSize(size);
			panel.add(applet);
			applets.add(applet);
			if (tag.get("name") != null) {named.put(tag.get("name"), applet);}
		}
		Frame frame = new Frame(page.getName());
		frame.add(panel, BorderLayout.CENTER);
		frame.add(status, BorderLayout.SOUTH);
		frame.addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				for (Applet applet : applets) {applet.stop();}
				for (Applet applet : applets) {applet.destroy();}
				System.exit(0);
			}
		});
		for (Applet applet : applets) {applet.init();}
		frame.pack();
		frame.setVisible(true);
		for (Applet applet : applets) {applet.start();}
	}

	public Applet getApplet(String name) {return named.get(name);}
	public Enumeration<Applet> getApplets() {return Collections.enumeration(applets);}
	public void showStatus(String text) {status.setText(text);}
	// In this stub, getAudioClip, getImage, getStream and getStreamKeys return null, and
	// showDocument and setStream do nothing. A browser's applet context instead loads the clip or
	// image, shows the document, keeps streams by key and returns an iterator over those keys.
	public AudioClip getAudioClip(URL url) {return null;}
	public Image getImage(URL url) {return null;}
	public void showDocument(URL url) {}
	public void showDocument(URL url, String target) {}
	public void setStream(String key, InputStream stream) {}
	public InputStream getStream(String key) {return null;}
	public Iterator<String> getStreamKeys() {return null;}
}
