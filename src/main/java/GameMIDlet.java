import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: creates the game canvas, shows it and runs its loop on a thread; pausing and
 * resuming the MIDlet pauses and resumes the game.
 */
public final class GameMIDlet extends MIDlet {
    private Game game;

    protected void startApp() {
        if (game == null) {
            game = new Game();
            Display.getDisplay(this).setCurrent(game);
            new Thread(game).start();
        }
        game.setActive(true);
    }

    protected void pauseApp() {
        if (game != null) {
            game.setActive(false);
        }
    }

    protected void destroyApp(boolean unconditional) {
        if (game != null) {
            game.stop();
        }
    }
}
