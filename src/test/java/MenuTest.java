/*
 * Walks the main menu as a user meets it: a key on the loaded screen opens it, Sound is switched
 * off and on, About is shown and dismissed, and Exit ends the MIDlet. Name order makes each test
 * start where the previous one left off.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

// the main menu's items, in the order a user meets them
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		Phone.start();
	}

	@Test
	public void a_keyOnTheLoadedScreenOpensTheMenu() throws Exception
	{
		Phone.key(Canvas.KEY_NUM1);

		Phone.waitFor(() -> Display.getDisplay(Phone.engine).getCurrent() == Phone.engine.menu);
		assertEquals(1, Phone.engine.state);
		// nothing is saved yet
		for (int i = 0; i < Phone.engine.menu.size(); i++)
			assertFalse(Phone.engine.menu.getString(i).equals("Continue"));
	}

	@Test
	public void b_soundSwitchesSoundOn() throws Exception
	{
		// The label names the switch to make, and choosing it rebuilds the menu, so "Sound on"
		// exists only after "Sound off" was chosen.
		Phone.choose("Sound off");
		Phone.waitFor(() -> !Phone.engine.soundOn);

		Phone.choose("Sound on");
		Phone.waitFor(() -> Phone.engine.soundOn);
	}

	@Test
	public void c_aboutShowsTheVersionText() throws Exception
	{
		Phone.choose("About");

		Phone.waitFor(() -> Display.getDisplay(Phone.engine).getCurrent() instanceof Alert);
		Alert about = (Alert) Display.getDisplay(Phone.engine).getCurrent();
		// The text is versionString plus the MIDlet-Version property from the jad that Phone.start
		// hands the emulator.
		assertEquals(Phone.engine.versionString + "1.0.0", about.getString());
		assertTrue(about.getString().contains("studio.example"));

		// the user dismisses it
		Phone.serially(() -> MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(Alert.DISMISS_COMMAND, about));
		// The alert was shown with the menu as the screen to follow it, so dismissing it returns
		// there.
		Phone.waitFor(() -> Display.getDisplay(Phone.engine).getCurrent() == Phone.engine.menu);
	}

	@Test
	public void d_exitEndsTheMidlet() throws Exception
	{
		// Exit falls to commandAction's last branch, which calls destroyApp and then
		// notifyDestroyed.
		Phone.choose("Exit");

		Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != Phone.engine);
		assertNotSame(Phone.engine, MIDletBridge.getCurrentMIDlet());
	}
}
