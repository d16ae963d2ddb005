/*
 * Tests drive the Chi2 applet through its AWT widgets, looking up the two text areas and the test
 * choice by walking the component tree after init. Most scenarios select a test, append data to
 * the first area, press Go and compare the text of the second area. Others call pvalue, checkFreq
 * and checkStatus directly. tearDown disposes every frame, so a warning window opened by one test
 * is not counted by the next.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class Chi2Test {
	private Chi2 applet;
	private TextArea ta;
	private TextArea ta2;
	private Choice chi;

	@Before
	public void setUp() {
		applet = new Chi2();
		applet.init();
		// Component order decides the roles: the first TextArea found is used as the paste area
		// and the second as the result area.
		List<TextArea> areas = find(applet, TextArea.class);
		ta = areas.get(0);
		ta2 = areas.get(1);
		chi = find(applet, Choice.class).get(0);
	}

	@After
	public void tearDown() {
		for (Frame f : Frame.getFrames()) f.dispose();
	}

	/**
	 * Recurses depth-first in getComponents order, so a matching container is listed before any
	 * matches inside it.
	 */
	private <T> List<T> find(Container c, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component k : c.getComponents()) {
			if (type.isInstance(k)) found.add(type.cast(k));
			if (k instanceof Container) found.addAll(find((Container) k, type));
		}
		return found;
	}

	private void press(String label) {
		for (Button b : find(applet, Button.class)) {
			// The event is dispatched straight to each button carrying the label, so no visible
			// window or real click is needed.
			if (b.getLabel().equals(label)) b.dispatchEvent(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, label));
		}
	}

	private void select(int index) {
		chi.select(index);
		// Choice.select alone fires no item listeners, so an ItemEvent is dispatched by hand to
		// make the applet react to the new test.
		chi.dispatchEvent(new ItemEvent(chi, ItemEvent.ITEM_STATE_CHANGED, chi.getSelectedItem(), ItemEvent.SELECTED));
	}

	private String run(int index, String data) {
		select(index);
		// The data is appended after whatever prompt the selection left in the input area.
		ta.append(data);
		press("Go");
		return ta2.getText();
	}

	@Test
	public void goodnessOfFitWithExpectedFrequencies() {
		// Worked: 4/12 + 4/18 + 0 = 0.5556 over three rows, giving 2 degrees of freedom.
		assertEquals("Chi-square: 0.5555556\nDegree of freedom: 2\np-value: 0.7574651\n\n", run(0, "10 12\n20 18\n30 30\n"));
		press("Clear");
		assertEquals("Warning: data not in the required format.", run(0, "10\n20\n30\n"));
	}

	@Test
	public void goodnessOfFitToEqualFrequencies() {
		// Worked: the total is 60, so 20 is expected per row, and 100/20 + 0 + 100/20 = 10.
		assertEquals("Chi-square: 10.0\nDegree of freedom: 2\np-value: 0.006737947\n\n", run(1, "10\n20\n30\n"));
	}

	@Test
	public void testOfIndependence() {
		// Worked: the expected cells are 12, 18, 28 and 42, and 4/12 + 4/18 + 4/28 + 4/42 =
		// 0.7937.
		assertEquals("Chi-square: 0.7936508\nDegree of freedom: 1\np-value: 0.37299848\n\n", run(2, "10 20\n30 40\n"));
	}

	@Test
	public void continuityCorrection() {
		find(applet, Checkbox.class).get(0).setState(true);
		// Worked: with the correction each squared difference becomes (2 - 0.5)^2 = 2.25, and 2.25
		// times 0.1984 gives 0.4464.
		assertTrue(run(2, "10 20\n30 40\n").startsWith("Chi-square: 0.44642857\n"));
	}

	@Test
	public void changingTestKeepsDataAndSwapsPrompt() {
		ta.append("10 20\n30 40\n");
		select(2);
		assertEquals("Paste (Ctrl-v or Apple-v) data in m X n table:\n10 20\n30 40\n", ta.getText());
		assertTrue(ta2.getText().startsWith("Tests whether there is relationship"));
	}

	@Test
	public void clearPutsBackPromptAndEmptiesResult() {
		run(1, "10\n20\n30\n");
		press("Clear");
		assertEquals("Paste (Ctrl-v or Apple-v) data in 1 column (Observed):\n", ta.getText());
		assertEquals(" ", ta2.getText());
	}

	@Test
	public void badPasteOpensErrWindow() {
		String format = "Warning: data not in the required format.";
		for (String bad : new String[] {"10 12\n20 x\n", "10 12\n20 18 5\n"}) {
			// the first bad paste comes before any table, the second after a good one
			assertEquals(format, run(0, bad));
			List<Err> shown = new ArrayList<Err>();
			for (Frame f : Frame.getFrames()) {
				// Only Err frames still showing are counted.
				if (f instanceof Err && f.isShowing()) shown.add((Err) f);
			}
			assertEquals(1, shown.size());
			assertEquals("Chi-Square Test", shown.get(0).getTitle());
			assertEquals(format, ((JLabel) shown.get(0).getComponent(0)).getText());
			shown.get(0).dispose();
			press("Clear");
			run(0, "10 12\n20 18\n");
			press("Clear");
		}
	}

	@Test
	public void pvalue() {
		// 3.841 is the 95th percentile of chi-square with 1 degree of freedom.
		assertEquals(0.05, applet.pvalue(3.841, 1), 0.0001);
		// over 1000 the normal tail is used: z = 200/sqrt(2000), then z = -200/sqrt(2400)
		assertEquals(3.8721e-6, applet.pvalue(1200, 1000), 1e-9);
		assertEquals(1 - 2.22785e-5, applet.pvalue(1000, 1200), 1e-9);
		// A zero tolerance requires the value to be exactly 0.
		assertEquals(0, applet.pvalue(1500, 1), 0);
	}

	@Test
	public void checkFreqWarnsAboveTwentyPercentLow() {
		String warning = "\n\nWarning: more than 20% of cells have frequency values less than 5.";
		// Three of six cells are below 5, which is 50%. In the second table one of five is,
		// exactly 20%, so nothing is returned.
		assertEquals(warning, applet.checkFreq(new double[][] {{1, 2}, {3, 20}, {30, 30}}));
		assertEquals("", applet.checkFreq(new double[][] {{4}, {10}, {10}, {10}, {10}}));
	}

	@Test
	public void checkStatusWarnings() {
		String format = "Warning: data not in the required format.";
		assertEquals("Warning: negative frequency.", applet.checkStatus(1, new double[][] {{-1}, {5}}));
		assertEquals("Warning: negative frequency.", applet.checkStatus(2, new double[][] {{1, -1}, {5, 5}}));
		// The column totals 100 and 103 are rejected, while 100 and 101 pass.
		assertEquals("Warning: expected and observed total frequencies do not match.", applet.checkStatus(0, new double[][] {{50, 50}, {50, 53}}));
		assertEquals("", applet.checkStatus(0, new double[][] {{50, 50}, {50, 51}}));
		// Test 0 rejects three columns, test 1 rejects two, and test 2 rejects a single column.
		assertEquals(format, applet.checkStatus(0, new double[][] {{1, 1, 1}}));
		assertEquals(format, applet.checkStatus(1, new double[][] {{1, 2}}));
		assertEquals(format, applet.checkStatus(2, new double[][] {{1}, {2}}));
	}
}
