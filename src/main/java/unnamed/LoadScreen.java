package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * An area where name input is done.
 */
public final class LoadScreen implements CommandListener {

    private GameScreen  game;
    private GameMidlet  midlet;

    private Form        form;
    private TextField   nameField;

    private Command     clearCommand;
    private Command     okCommand;

    private String      callerName;
    private String      label;

    /**
     * Constructs the areas to show.
     *
     * @param   game        the GameScreen this belongs to
     * @param   midlet      the game
     * @param   caller      name passed on with the entered name
     */
    public LoadScreen (GameScreen game, GameMidlet midlet, String caller) {
        this.game   = game;
        callerName  = caller;
        label       = game.translate ("ENM");

        form        = new Form ("");
        // The field takes up to 10 characters, but OK rejects names longer than 5 after trimming.
        nameField   = new TextField (label, null, 10, TextField.ANY);
        // commandAction goes by command type: the CANCEL command clears the field, the OK command
        // submits.
        clearCommand = new Command (GameScreen.noLabel, Command.CANCEL, 0);
        okCommand   = new Command (GameScreen.yesLabel, Command.OK, 0);

        form.append (nameField);
        form.addCommand (clearCommand);
        form.addCommand (okCommand);
        form.setCommandListener (this);

        this.midlet = midlet;
        // The form is shown as soon as it is built; show() shows it again.
        Display.getDisplay (midlet).setCurrent (form);
    }

    public final void commandAction (Command c, Displayable s) {
        if (c.getCommandType () == Command.CANCEL) {
            nameField.setString ("");
        }
        else if (c.getCommandType () == Command.OK) {
            // A rejected name returns silently and leaves the form on screen.
            if (nameField.getString ().trim ().equals (""))
                return;
            else if (nameField.getString ().trim ().toLowerCase ().equals ("null"))
                return;
            /* No spaces allowed */
            else if (nameField.getString ().trim ().indexOf (" ") >= 0)
                return;
            /* Max 5 characters */
            else if (nameField.getString ().trim ().length () > 5)
                return;

            // The checks above use the trimmed text, and the trimmed text is what gets stored.
            game.setPlayerName (nameField.getString ().trim ());
            // Passes the bytes of "9" together with the caller name given to the constructor.
            game.onMessage (
                new Event (2, GameScreen.cupId,
                    String.valueOf (9).getBytes (),
                    new String[]{callerName}
                    ));
            // Control returns to the game screen only after a name is accepted.
            Display.getDisplay (midlet).setCurrent (game);
        }
    }

    public final void show () {
        Display.getDisplay (midlet).setCurrent (form);
    }
}
