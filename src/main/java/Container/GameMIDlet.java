/*
 * Builds the display and game screen in the constructor, shows the screen and starts it, so
 * startApp has nothing left to do. setGame only records a screen in currentGame.
 */
package Container;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameScreen;

public class GameMIDlet
    extends MIDlet {
    public Display display = null;
    public GameScreen gameScreen = null;
    public GameScreen currentGame = null;
    public GameMIDlet() {
        display = Display.getDisplay(this);
        gameScreen = new GameScreen(this);
        // initial screen state, set before the screen is started
        gameScreen.state = 31;
        display.setCurrent(gameScreen);
        gameScreen.start();
    }

    public void startApp() {
    }

    public void setGame(GameScreen game) {
        currentGame = game;
    }

    public void pauseApp() {

    }

    public void destroyApp(boolean unconditional) {

    }

    /**
     * Tells the platform the MIDlet has ended, so destroyApp is not called for this exit.
     */
    public void quit() {
        notifyDestroyed();
    }

}
