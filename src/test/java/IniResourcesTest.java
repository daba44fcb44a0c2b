/*
 * Loads the test resource through IniResources and checks lookups by section, dot and index: a
 * missing key or section gives a "null: " string, an index past the end gives "out: ", a negative
 * one gives "error: ", and a missing file throws IOException.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class IniResourcesTest {
	@Test
	public void loadsSectionsSkipsVersionAndIgnoreAndExpandsProperties() throws Exception {
		GameScreen screen = Phone.start();
		IniResources ini = new IniResources(screen.midlet, "/ini/test.txt");
		assertEquals("zéro €", ini.getValue("t.0"));
		assertEquals("one", ini.getValue("t.1"));
		// The stored value expands a property, here the profile the emulator reports.
		assertEquals("test on MIDP-2.0", ini.getValue("t.2"));
		assertEquals("x", ini.getValue("t.3"));
		assertEquals("plain line", ini.getValueAt("t", 4));
		assertEquals("last", ini.getValue("u"));
		assertEquals("null: version.1", ini.getValue("version.1"));
		assertEquals("null: ignore.0", ini.getValue("ignore.0"));
	}

	@Test
	public void answersForWhatIsMissing() throws Exception {
		// A null MIDlet is accepted, and lookups still answer.
		IniResources ini = new IniResources(null, "/ini/test.txt");
		assertEquals("null: t.9", ini.getValue("t.9"));
		assertEquals("null: empty.0", ini.getValue("empty.0"));
		assertEquals("null: nope[0]", ini.getValueAt("nope", 0));
		assertEquals("out: t[5]", ini.getValueAt("t", 5));
		assertEquals("error: t[-1]", ini.getValueAt("t", -1));
	}

	@Test(expected = java.io.IOException.class)
	public void aMissingFileIsAnError() throws Exception {
		new IniResources(null, "/ini/none.txt");
	}
}
