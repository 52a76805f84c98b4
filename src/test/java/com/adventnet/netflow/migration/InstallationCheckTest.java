/*
 * Drives the migration wizard's Swing screens from the test thread and checks the comma-joined
 * answer string that getData returns. getData blocks until "START MIGRATION" is pressed, so it
 * runs on another thread while the test finds components across all showing windows, clicks
 * buttons and types into fields. All component changes go through the Swing event thread. Each of
 * the three runs covers one location mode and first checks that a bad entry is refused with a
 * message box.
 */
package com.adventnet.netflow.migration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** The wizard on a real X display (the build runs this class with DISPLAY set: .ci/run starts Xvfb). */
class InstallationCheckTest
{
	/**
	 * Every component of every showing window, collected depth-first by collect.
	 */
	private static List<Component> showing()
	{
		List<Component> found = new ArrayList<Component>();
		for (Window w : Window.getWindows()) {
			if (w.isShowing()) {
				collect(w, found);
			}
		}
		return found;
	}

	private static void collect(Container c, List<Component> found)
	{
		for (Component child : c.getComponents()) {
			found.add(child);
			if (child instanceof Container) {
				collect((Container) child, found);
			}
		}
	}

	/**
	 * Polls the screen every 100 ms for up to 20 seconds until a showing component of the type
	 * satisfies wanted; it fails the test otherwise.
	 */
	private static <T extends Component> T find(Class<T> type, Predicate<T> wanted) throws Exception
	{
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			for (Component c : showing()) {
				if (type.isInstance(c) && c.isShowing() && wanted.test(type.cast(c))) {
					return type.cast(c);
				}
			}
			assertTrue(System.currentTimeMillis() < end, "nothing such on screen");
			Thread.sleep(100);
		}
	}

	/** Clicks the button whose text is, or ends with, text. */
	private static void click(String text) throws Exception
	{
		// Matching the end of the text lets labels with a prefix match, as with " in same
		// Machine". The click is queued on the event thread, and the sleep gives the screen time
		// to change.
		AbstractButton b = find(AbstractButton.class, x -> x.getText().endsWith(text));
		SwingUtilities.invokeLater(b::doClick);
		Thread.sleep(300);
	}

	/** The fields of the screen shown, top to bottom. */
	private static List<JTextField> fields() throws Exception
	{
		// Waits until at least one field shows. JPasswordField is a JTextField, so password fields
		// are included too.
		find(JTextField.class, x -> true);
		List<JTextField> fields = new ArrayList<JTextField>();
		for (Component c : showing()) {
			if (c instanceof JTextField && c.isShowing()) {
				fields.add((JTextField) c);
			}
		}
		// Sorting by y gives the fields top to bottom, so index 0 is the first field.
		fields.sort(Comparator.comparingInt(Component::getY));
		return fields;
	}

	private static void type(JTextField field, String text) throws Exception
	{
		// invokeAndWait makes sure the text is set before the next click reads it.
		SwingUtilities.invokeAndWait(() -> field.setText(text));
	}

	/** Closes the message box shown; its message. */
	private static String dismiss() throws Exception
	{
		// A message box is a JOptionPane whose window is a JDialog, which tells it apart from
		// panes inside the wizard itself.
		JOptionPane pane = find(JOptionPane.class, x -> SwingUtilities.getWindowAncestor(x) instanceof JDialog);
		String message = String.valueOf(pane.getMessage());
		SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(pane).dispose());
		return message;
	}

	private static void onScreen(String label) throws Exception
	{
		find(JLabel.class, x -> label.equals(x.getText()));
	}

	@Test
	void wizardWalksEachLocationRefusingABadFolderAddressOrShare() throws Exception
	{
		Path opm = Files.createTempDirectory("opm");
		Path nfa = Files.createTempDirectory("nfa");
		// Both locations carry the same build number, so only the checks under test can refuse a
		// step.
		Installs.write(nfa.resolve("html/About.properties"), "BUILD_NUMBER=123304\n");
		Installs.write(opm.resolve("NFAFiles/DataMigration/netflow/About.properties"), "BUILD_NUMBER=123304\n");
		String copied = opm.resolve("NFAFiles/DataMigration").toString();

		// same machine: a folder without html/About.properties is refused
		InstallationCheck check = new InstallationCheck(opm.toString());
		// getData blocks until migration starts, so it runs on another thread and its answer is
		// collected at the end.
		CompletableFuture<String> answer = CompletableFuture.supplyAsync(check::getData);
		click(" in same Machine");
		// closing the window and answering no keeps the wizard on screen
		Window frame = SwingUtilities.getWindowAncestor(find(AbstractButton.class, x -> x.getText().endsWith(" in same Machine")));
		SwingUtilities.invokeLater(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
		assertEquals("Are you sure to close this window?", dismiss());
		click("Next");
		onScreen("Enter NetFlow_Home Path");
		// The OPM folder lacks html/About.properties, so it is refused as the NetFlow home.
		type(fields().get(0), opm.toString());
		click("Next");
		assertEquals("Enter correct NFAHOME path", dismiss());
		type(fields().get(0), nfa.toString());
		click("Next");
		onScreen("Select Data To Migrate :");
		click("Configuration & Aggregate Data");
		click("START MIGRATION");
		// Mode 1, the NetFlow path, five unused fields as null, and 2 for configuration and
		// aggregates.
		assertEquals("1," + nfa + ",null,null,null,null,null,2", answer.get(20, TimeUnit.SECONDS));

		// different machine, files copied by hand: an address that is not IPv4 is refused
		check = new InstallationCheck(opm.toString());
		answer = CompletableFuture.supplyAsync(check::getData);
		click(" in different Machine");
		click("Manual Copy");
		click("Next");
		onScreen("Enter NetFlow Machine IPAddress");
		// 300 is out of range for an IPv4 octet, so the address is refused.
		type(fields().get(0), "192.0.2.300");
		click("Next");
		assertEquals("Enter correct NFA Machine IP address", dismiss());
		type(fields().get(0), "192.0.2.30");
		click("Next");
		click("Configuration Data");
		click("START MIGRATION");
		// Mode 2, the fixed copy folder under the OPM install, the typed address, and 1 for
		// configuration only.
		assertEquals("2," + copied + ",192.0.2.30,null,null,null,null,1", answer.get(20, TimeUnit.SECONDS));

		// different machine, shared folder: a wrong password is refused by the share
		try (Samba samba = new Samba(nfa)) {
			check = new InstallationCheck(opm.toString());
			answer = CompletableFuture.supplyAsync(check::getData);
			click(" in different Machine");
			click("Shared NetFlow Folder");
			click("Next");
			List<JTextField> share = fields();
			JPasswordField password = find(JPasswordField.class, x -> true);
			// The password field is a JTextField too, so it is removed to leave the share URL and
			// the user name at indexes 0 and 1.
			share.remove(password);
			type(share.get(0), samba.path());
			type(share.get(1), "root");
			type(password, "wrong");
			click("Next");
			assertEquals("Please enter correct Domain Name,User Name,Password and URL", dismiss());
			type(password, Samba.PASSWORD);
			click("Next");
			click("ALL Data (Conf,Agg,Raw)");
			click("START MIGRATION");
			// Mode 3 with the share's host:port and URL, an empty domain, the user and password,
			// and 4 for all data.
			assertEquals("3," + copied + ",127.0.0.1:" + samba.port + ",smb://" + samba.path() + ",,root," + Samba.PASSWORD + ",4",
					answer.get(20, TimeUnit.SECONDS));
		}
	}
}
