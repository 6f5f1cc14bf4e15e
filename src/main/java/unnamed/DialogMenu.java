package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import com.soltavex.j2me.ScreenHost;

/**
 * Confirmation dialog with two options. The first tells the listener that the dialog closed over
 * the host's saved screen; the second goes back to that screen through the host.
 */
public final class DialogMenu implements CommandListener
{
	public Form screen;
	public StringItem titleItem = new StringItem("", ""), messageItem = new StringItem("", "");
	public LocationListener2 listener;
	public ScreenHost host;
	private Command first, second;

	public DialogMenu(String title)
	{
		screen = new Form(title);
		screen.append(titleItem);
		screen.append(messageItem);
		screen.setCommandListener(this);
	}

	public final void setOptions(String firstLabel, String secondLabel)
	{
		// first is null until the first call. Later calls remove the old pair, so the screen
		// always has exactly two commands.
		if (first != null)
		{
			screen.removeCommand(first);
			screen.removeCommand(second);
		}
		// Priorities 1 and 2 keep the first option ahead of the second.
		first = new Command(firstLabel, Command.SCREEN, 1);
		second = new Command(secondLabel, Command.SCREEN, 2);
		screen.addCommand(first);
		screen.addCommand(second);
	}

	public final void commandAction(Command c, Displayable d)
	{
		// The saved screen is read on every command, not when the dialog is built.
		Displayable saved = host.getSavedScreen();
		if (c == first)
			listener.onScreenClosed(saved);
		else
			host.showScreen(saved);
	}
}
