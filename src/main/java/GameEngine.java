import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet: it shows either the main menu list or the canvas, and it keeps saved data in the
 * record store "RSAD8".
 */
public class GameEngine extends MIDlet implements CommandListener
{

	static Random random = new Random();

	public GameCanvas canvas;

	public boolean soundOn = true;

	// 1 main menu, 2 game running, 7 loading
	public int state;
	/**
	 * Always set together with state, in setState.
	 */
	public int screenId;

	public boolean initialized = false;

	public String versionString = "Version: ";

	// time of the last menu choice
	long inputTime;

	List menu;

	public void startApp()
	{
		// resumed after a pause: the canvas goes on from where it was hidden
		if (canvas != null)
			return;
		// The canvas must exist before setState(7), which puts it on the display.
		canvas = new GameCanvas(this);
		setState(7);
		// setState starts the thread only for state 2, so the loading state starts it here.
		canvas.startThread();
	}

	public void pauseApp()
	{
	}

	public void destroyApp(boolean unconditional)
	{
		canvas.stopGame();
		canvas.stopSounds();
	}

	public static byte[] createByteArray(int size)
	{
		return new byte[size];
	}

	// random value 0..n-1
	public static int randomInt(int n)
	{
		return random.nextInt(n);
	}

	// resources are named "/_" + the upper case hex id
	static InputStream openResource(int id, String extension)
	{
		// For example, id 0xE0 with ".png" opens "/_E0.png".
		return GameEngine.class.getResourceAsStream("/_" + Integer.toHexString(id).toUpperCase() + extension);
	}

	public static InputStream getResourceStream(int id)
	{
		return openResource(id, ".sex");
	}

	// closes a resource stream, if one was opened
	static void close(InputStream in)
	{
		try
		{
			// A missing resource gives a null stream, and the exception that follows is ignored,
			// so callers can close without checking.
			in.close();
		} catch (Exception e)
		{
		}
	}

	public int readInt(int id)
	{
		InputStream in = openResource(id, "");
		try
		{
			// This reads the first four bytes, big-endian. A missing or short resource gives 0.
			return new DataInputStream(in).readInt();
		} catch (Exception e)
		{
			return 0;
		} finally
		{
			close(in);
		}
	}

	// null when the image is missing
	public Image loadImage(int id)
	{
		InputStream in = openResource(id, ".png");
		try
		{
			return Image.createImage(in);
		} catch (Exception e)
		{
			return null;
		} finally
		{
			close(in);
		}
	}

	public Image getImage(int id)
	{
		return loadImage(id);
	}

	// record index + 1 of the record store "RSAD8"; null when nothing is saved
	public byte[] readBytes(int index)
	{
		try
		{
			// false: a missing store is not created, and the exception returns null.
			RecordStore store = RecordStore.openRecordStore("RSAD8", false);
			byte[] data = store.getRecord(index + 1);
			store.closeRecordStore();
			return data;
		} catch (Exception e)
		{
			return null;
		}
	}

	public void writeRecord(int index, byte[] data, boolean create)
	{
		RecordStore store = null;
		try
		{
			store = RecordStore.openRecordStore("RSAD8", create);
			// addRecord takes the next record id, so a new record lands at index + 1 only when
			// indices are first written in order from 0.
			if (store.getNumRecords() > index)
				store.setRecord(index + 1, data, 0, data.length);
			else
				store.addRecord(data, 0, data.length);
		} catch (Exception e)
		{
		} finally
		{
			// a failed save leaves the store closed all the same
			try
			{
				// store is still null when opening failed; that exception is ignored too.
				store.closeRecordStore();
			} catch (Exception e)
			{
			}
		}
	}

	public void setState(int state)
	{
		this.state = state;
		screenId = state;

		if (state == 1)
		{
			// the game loop runs only while the game is on show
			canvas.stopGame();
			showMenu();
		} else
		{
			Display.getDisplay(this).setCurrent(canvas);
			// Any state other than 1 shows the canvas, but only 2 starts the loop.
			if (state == 2)
				canvas.startThread();
		}
	}

	// the game was left or finished: no sound goes on in the menu
	public void resetGame()
	{
		canvas.stopSounds();
	}

	public long lastInputTime()
	{
		return inputTime;
	}

	// Continue only when a game is saved
	void showMenu()
	{
		menu = new List("Menu", List.IMPLICIT);
		menu.append("New game", null);
		// Slot 0 holds the saved game.
		if (readBytes(0) != null)
			menu.append("Continue", null);
		menu.append(soundOn ? "Sound off" : "Sound on", null);
		menu.append("About", null);
		menu.append("Exit", null);
		menu.setCommandListener(this);
		Display.getDisplay(this).setCurrent(menu);
	}

	public void commandAction(Command c, Displayable d)
	{
		// The IMPLICIT list sends its own command, so the item is told apart by its label. The
		// labels must match the strings below.
		String item = menu.getString(menu.getSelectedIndex());
		// The canvas reads this through lastInputTime.
		inputTime = System.currentTimeMillis();

		if (item.equals("New game"))
		{
			canvas.initBoard();
			canvas.startNewMatch();
			setState(2);
		} else if (item.equals("Continue"))
		{
			canvas.loadSavedState();
			setState(2);
		} else if (item.startsWith("Sound"))
		{
			soundOn = !soundOn;
			// The list is rebuilt so that the sound item shows the new label.
			showMenu();
		} else if (item.equals("About"))
		{
			// Once dismissed, the alert returns to the menu.
			Display.getDisplay(this).setCurrent(new Alert("About", versionString + getAppProperty("MIDlet-Version"), null, AlertType.INFO), menu);
		} else
		{
			// Any other label, which is "Exit", ends the MIDlet.
			destroyApp(true);
			notifyDestroyed();
		}
	}

}
