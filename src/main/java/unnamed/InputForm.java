package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import com.lannolor.agave.Main;

/**
 * Player name entry: a TextBox with an OK and a cancel command. While it is shown getResult() is
 * 0; OK makes it 1 and cancel 2, and either returns the display to the game.
 */
public final class InputForm implements CommandListener {
    private TextBox box;
    private Command ok;
    private Command cancel;
    private int result;

    public InputForm(String text, String title, String okLabel, String cancelLabel) {
        // At most 12 characters. Under MIDP a longer text, here or in setString, throws
        // IllegalArgumentException.
        box = new TextBox(title, text, 12, TextField.ANY);
        ok = new Command(okLabel, Command.OK, 1);
        cancel = new Command(cancelLabel, Command.BACK, 1);
        box.addCommand(ok);
        box.addCommand(cancel);
        box.setCommandListener(this);
    }

    public void setDefaultName(String name) {
        // MIDP takes null for an empty text, MicroEmulator's TextBox does not.
        box.setString(name == null ? "" : name);
    }

    public void show() {
        // Clearing the result stops an earlier OK or cancel from being read as the answer to this
        // showing.
        result = 0;
        Main.getInstance().setView(box);
    }

    public int getResult() {
        return result;
    }

    public String getText() {
        return box.getString();
    }

    public void commandAction(Command c, Displayable d) {
        if (c == ok) {
            result = 1;
        } else if (c == cancel) {
            result = 2;
        }
        // Any other command also returns to the game, leaving the result at 0.
        Main.getInstance().setView(Main.getInstance().getMainView());
    }
}
