package unnamed;

import static org.junit.jupiter.api.Assertions.assertTrue;

import Container.GameMIDlet;
import java.util.ArrayList;
import java.util.List;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game once in MicroEmulator, as the phone does, stops its thread at the menu and then
 * drives it frame by frame the way the game thread does.
 */
final class Phone {
    static GameMIDlet midlet;
    static GameScreen game;
    static Image screen;
    /** The states the game thread went through from its start to the menu. */
    static final List<Integer> bootStates = new ArrayList<>();
    private static int[] settings;
    private static int[] keyCodes;

    /** The game at the menu, with the settings, keys and empty score table of its first start. */
    static synchronized GameScreen game() throws Exception {
        if (game == null) boot();
        System.arraycopy(settings, 0, game.settings, 0, settings.length);
        System.arraycopy(keyCodes, 0, game.keyCodes, 0, keyCodes.length);
        for (int row = 0; row < game.highScores.length; row++) {
            game.highScores[row] = 0;
            java.util.Arrays.fill(game.highScoreNames[row], ' ');
        }
        game.saveRecord();
        game.missionStarted = false;
        game.menuSelection = 0;
        game.score = 0;
        game.state = 1;
        frame();
        return game;
    }

    private static void boot() throws Exception {
        Thread phone = new Thread(() -> Headless.main(new String[] {
            "--rms", "memory", "--appclassloader", "system", "Container.GameMIDlet" }));
        phone.setDaemon(true);
        phone.start();
        long deadline = System.currentTimeMillis() + 60000;
        while (!(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet)
            || ((GameMIDlet) MIDletBridge.getCurrentMIDlet()).gameScreen == null) {
            assertTrue(System.currentTimeMillis() < deadline, "the MIDlet did not start");
            Thread.sleep(5);
        }
        midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
        game = midlet.gameScreen;
        for (int last = -1; last != 2; Thread.sleep(1)) {
            assertTrue(System.currentTimeMillis() < deadline, "no menu; states " + bootStates);
            int state = game.state;
            if (state != last) bootStates.add(last = state);
        }
        Thread thread = game.gameThread;
        game.gameThread = null;
        thread.join();
        settings = game.settings.clone();
        keyCodes = game.keyCodes.clone();
        screen = Image.createImage(132, 176);
    }

    /** One pass of the game loop: the state machine, then the picture. */
    static void frame() {
        while (game.updateState()) {
        }
        game.render(screen.getGraphics());
    }

    static void frames(int count) {
        for (int i = 0; i < count; i++) frame();
    }

    /** Runs frames until the game is in the state, at most limit of them. */
    static void until(int state, int limit) {
        for (int i = 0; game.state != state; i++) {
            assertTrue(i < limit, "state " + game.state + " after " + limit + " frames, not " + state);
            frame();
        }
    }

    static void press(int action) {
        game.keyPressed(game.getKeyCode(action));
    }

    static void release(int action) {
        game.keyReleased(game.getKeyCode(action));
    }

    /** A key held for one frame. */
    static void tap(int action) {
        press(action);
        frame();
        release(action);
    }

    /** Picks a main menu item and waits for its screen. */
    static void choose(int item, int screenState) {
        while (game.menuSelection != item) tap(Canvas.DOWN);
        tap(Canvas.FIRE);
        until(screenState, 300);
    }

    /** A new game from the menu, through the intro into play. */
    static void startMission() {
        choose(0, 6);
    }

    /** Flies on until the player's shot of the type heads in the direction, once a turn is over. */
    static ActorSprite fired(int type, int direction) {
        for (int i = 0; i < 100; i++, frame())
            for (int n = game.parachutes.size() - 1; n >= 0; n--) {
                ActorSprite shot = (ActorSprite) game.parachutes.elementAt(n);
                if (shot.type == type && shot.velX * direction > 0) return shot;
            }
        throw new AssertionError("no shot of type " + type);
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }
}
