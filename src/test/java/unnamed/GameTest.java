/*
 * Plays the game through Phone's helpers, which press keys and run the state machine and rendering
 * one frame at a time. Each screen is checked by its state number, counters, saved record and
 * pixels; state 2 is the menu and 6 is a mission in play. Each test begins from Phone.game, which
 * resets settings, keys and the score table. The exit test carries the highest @Order so that it
 * runs after the others, since it ends the MIDlet.
 */
package unnamed;

import static javax.microedition.lcdui.Canvas.*;
import static org.junit.jupiter.api.Assertions.*;
import static unnamed.Phone.*;

import java.lang.reflect.Proxy;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.microemu.MIDletBridge;

/** The game's jobs, played through the keys in MicroEmulator. */
@Order(Integer.MAX_VALUE)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GameTest {
    GameScreen game;

    @BeforeEach
    void menu() throws Exception {
        game = Phone.game();
    }

    @Test
    void startUpGoesFromLogoAndSplashThroughLoadingToTheMenu() {
        // The distinct states from the thread's start to the menu must include these four in this
        // order, whatever else comes between them.
        assertEquals(java.util.Arrays.asList(32, 52, 28, 2),
            bootStates.stream().filter(s -> s == 32 || s == 52 || s == 28 || s == 2).distinct().collect(java.util.stream.Collectors.toList()));
        // Start-up loads 44 images and five tunes with their volume controls; images 40 and 41
        // become the sheets of fonts 0 and 1.
        for (int i = 0; i < 44; i++) assertNotNull(game.images[i], "image " + i);
        for (int i = 0; i < 5; i++) {
            assertNotNull(game.players[i], "player " + i);
            assertNotNull(game.volumeControls[i], "volume " + i);
        }
        assertSame(game.images[40], BitmapFont.glyphImages[0]);
        assertSame(game.images[41], BitmapFont.glyphImages[1]);
        for (String item : game.mainMenuItems)
            for (char c : item.toCharArray()) assertTrue(BitmapFont.charsets[0].indexOf(c) >= 0 && BitmapFont.charsets[1].indexOf(c) >= 0);
    }

    @Test
    void menuSelectionWrapsAndOffersContinueOnlyInAMission() {
        assertEquals(7, game.menuCount);
        // Selection wraps: up from 0 reaches the last item, 6, and down from 6 returns to 0.
        tap(DOWN);
        assertEquals(1, game.menuSelection);
        tap(UP);
        tap(UP);
        assertEquals(6, game.menuSelection);
        tap(DOWN);
        assertEquals(0, game.menuSelection);
        // Re-entering state 1 during a mission rebuilds the menu with an eighth item, 7, which
        // fire turns back into play in a later test.
        game.missionStarted = true;
        game.state = 1;
        frame();
        assertEquals(8, game.menuCount);
        tap(UP);
        assertEquals(7, game.menuSelection);
    }

    @Test
    void storyPagesThroughTheTextAndReturns() {
        choose(4, 10);
        int presses = 0;
        // Each fire press scrolls the text up one page and the last press leaves the story, so the
        // count is full pages plus one.
        for (; game.state == 10; presses++) {
            int offset = game.storyOffset;
            tap(FIRE);
            if (game.state == 10) assertEquals(offset - game.storyPageHeight, game.storyOffset);
        }
        int lines = BitmapFont.countWrappedLinesDefault(game.warText);
        assertTrue(lines > 20);
        assertEquals(lines * BitmapFont.getLineHeight() / game.storyPageHeight + 1, presses);
        until(2, 30);
    }

    @Test
    void creditsOpenAndFireReturns() {
        choose(5, 24);
        tap(FIRE);
        until(2, 30);
    }

    @Test
    void highScoresShowTheTableAndFireReturns() {
        game.highScores[0] = 900;
        choose(1, 14);
        int font = pixel(game.images[40], 0, 0), background = pixel(screen, 0, 0);
        // a score is drawn 3 px lower than the dashes of an empty row
        assertEquals(font, pixel(screen, 110, 79));
        assertEquals(background, pixel(screen, 110, 71));
        assertEquals(background, pixel(screen, 110, 89));
        assertEquals(font, pixel(screen, 110, 81));
        tap(FIRE);
        until(2, 30);
    }

    @Test
    void controlsTakeEightNewKeysThatDriveTheGameAndAreSaved() throws Exception {
        choose(2, 26);
        // Each new key is followed by KEY_NUM1, which is already bound and so refused; the eight
        // slots end up as KEY_NUM1 to KEY_NUM8, codes 49 to 56.
        for (int key = KEY_NUM1; key <= KEY_NUM8; key++) {
            game.keyPressed(key);
            frame();
            game.keyPressed(KEY_NUM1);
            frame();
        }
        assertArrayEquals(new int[] { 49, 50, 51, 52, 53, 54, 55, 56 }, game.keyCodes);
        until(2, 30);
        // The fourth bound key, KEY_NUM4, moves the menu from item 2 to 3, so bound codes are now
        // in use and settings[0] is saved as 1.
        game.keyPressed(KEY_NUM4);
        frame();
        game.keyReleased(KEY_NUM4);
        assertEquals(3, game.menuSelection);
        int[] settings = new int[6], keys = new int[8];
        game.loadRecord(settings, keys, new int[5], new char[5][10]);
        assertEquals(1, settings[0]);
        assertArrayEquals(game.keyCodes, keys);
    }

    @Test
    void settingsStepVolumeAndColourWithinBoundsAndSave() {
        int[] levels = new int[5];
        VolumeControl[] controls = game.volumeControls.clone();
        for (int i = 0; i < 5; i++) {
            int control = i;
            // Each volume control is replaced by a proxy that records the level passed to setLevel
            // and answers 0 or null to anything else; the finally block puts the originals back.
            game.volumeControls[i] = (VolumeControl) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] { VolumeControl.class }, (proxy, method, args) -> {
                    if (method.getName().equals("setLevel")) levels[control] = (Integer) args[0];
                    return method.getReturnType() == int.class ? 0 : null;
                });
        }
        try {
            choose(3, 44);
            // LEFT sets volume 20 on all five controls; five RIGHT taps bring it to 100.
            tap(LEFT);
            assertEquals(20, game.settings[2]);
            assertArrayEquals(new int[] { 20, 20, 20, 20, 20 }, levels);
            for (int i = 0; i < 5; i++) tap(RIGHT);
            assertEquals(100, game.settings[2]);
            tap(DOWN);
            press(RIGHT);
            frame();
            // Holding RIGHT gives 91 after one frame and 255 after 60 more frames, which is more
            // than one a frame; 70 frames of LEFT bring it to 0.
            assertEquals(91, game.settings[3]);
            frames(60);
            release(RIGHT);
            assertEquals(255, game.settings[3]);
            press(LEFT);
            frames(70);
            release(LEFT);
            assertEquals(0, game.settings[3]);
            tap(FIRE);
            until(2, 30);
            int[] saved = new int[6];
            game.loadRecord(saved, new int[8], new int[5], new char[5][10]);
            assertArrayEquals(new int[] { 0, 0, 100, 0, 90, 10 }, saved);
        } finally {
            System.arraycopy(controls, 0, game.volumeControls, 0, 5);
        }
    }

    @Test
    void newGameFliesTurnsShootsBombsAndMeetsEnemies() {
        startMission();
        ActorSprite player = game.player;
        assertEquals(0, game.level);
        assertEquals(6, game.allies.size());
        assertTrue(game.bombers.size() > 0);
        int x = player.posX, y = player.posY;
        press(RIGHT);
        frames(5);
        release(RIGHT);
        assertTrue(player.posX > x);
        press(UP);
        frames(5);
        release(UP);
        assertTrue(player.posY < y);
        // GAME_A reverses vars[2]; type 6 shots, and after fire type 30 shots, then head the new
        // way.
        int facing = player.vars[2];
        tap(GAME_A);
        assertEquals(-facing, player.vars[2]);
        fired(6, -facing);
        tap(FIRE);
        fired(30, -facing);
        assertEquals(0, player.vars[7]);
        // Runs up to 1500 frames until smallHitsTarget counts one; by then the score is at least
        // 5.
        for (int i = 0; game.smallHitsTarget == 0; i++) {
            assertTrue(i < 1500, "no enemy met the convoy");
            frame();
        }
        assertTrue(game.score >= 5);
    }

    @Test
    void backToTheMenuInAMissionThenContinue() {
        startMission();
        ActorSprite player = game.player;
        // GAME_B opens the menu with the continue item, 7, already selected, and fire resumes with
        // the same player object.
        tap(GAME_B);
        assertEquals(2, game.state);
        assertEquals(8, game.menuCount);
        assertEquals(7, game.menuSelection);
        tap(FIRE);
        assertEquals(6, game.state);
        assertSame(player, game.player);
    }

    @Test
    void pauseFreezesTheGameAndResumes() throws Exception {
        startMission();
        ActorSprite ally = (ActorSprite) game.allies.elementAt(0);
        // Here the real game thread runs: GAME_C pauses it, shown by an ally that stays put for
        // 300 ms, and a second press lets it go on.
        game.start();
        try {
            press(GAME_C);
            Thread.sleep(200);
            int x = ally.posX;
            Thread.sleep(300);
            assertEquals(x, ally.posX);
            press(GAME_C);
            Thread.sleep(300);
            assertTrue(ally.posX > x);
        } finally {
            // Clearing gameThread is how Phone's boot stops the thread; join waits for it to
            // finish.
            Thread thread = game.gameThread;
            game.gameThread = null;
            thread.join();
        }
    }

    /** The convoy drives off the end of the level. */
    private void escape() {
        // Every ally past levelEnd ends the mission: one frame sets bonusBase to 6, and the next
        // moves to state 36 with tune 3.
        for (int i = 0; i < game.allies.size(); i++) ((ActorSprite) game.allies.elementAt(i)).posX = game.levelEnd + 1;
        frame();
        assertEquals(6, game.bonusBase);
        frame();
        assertEquals(36, game.state);
        assertEquals(3, game.currentMusic);
    }

    @Test
    void wonMissionTalliesThenTheUpgradeCarriesIntoTheNext() {
        startMission();
        escape();
        int score = game.score;
        until(20, 100);
        until(48, 300);
        assertEquals(4, game.currentMusic);
        // The tally adds 50, 150 and 500 for each small, medium and large hit, plus 6000, to the
        // score at the escape.
        assertEquals(score + 50 * game.smallHitsTarget + 150 * game.mediumHitsTarget + 500 * game.largeHitsTarget + 6000, game.score);
        // DOWN then FIRE picks an upgrade that sets upgrades[9] to 1 and starts level 1, where the
        // type 30 shot is worth 240.
        tap(DOWN);
        tap(FIRE);
        assertEquals(1, game.level);
        assertEquals(1, game.upgrades[9]);
        until(6, 300);
        tap(FIRE);
        assertEquals(240, fired(30, game.player.vars[2]).value);
    }

    @Test
    void lostMissionEndsAtTheMenu() {
        startMission();
        // Once every ally is at health 0, two frames bring allyCount to 0; the tally gives no
        // bonus, and the game returns to a seven-item menu.
        for (int i = 0; i < game.allies.size(); i++) ((ActorSprite) game.allies.elementAt(i)).health = 0;
        frames(2);
        assertEquals(0, game.allyCount);
        until(20, 300);
        assertEquals(0, game.bonusTarget);
        until(2, 300);
        assertFalse(game.missionStarted);
        assertEquals(7, game.menuCount);
    }

    @Test
    void victoryAfterMissionTwentyShowsTheEndingThenNameEntry() {
        startMission();
        // Level 19 makes this the twentieth mission; after the ending in state 50, name entry
        // opens with the tallied score doubled.
        game.level = 19;
        escape();
        until(20, 400);
        int tallied = 0;
        for (int i = 0; game.state == 20; i++, frame()) {
            assertTrue(i < 400);
            tallied = game.score;
        }
        assertTrue(tallied > 0);
        until(50, 100);
        tap(FIRE);
        until(8, 100);
        assertEquals(2 * tallied, game.score);
        assertEquals('А', game.nameBuffer[0]);
        assertEquals(0, game.nameCursor);
    }

    @Test
    void nameEntryEditsAndInsertsTheScoreAfterEqualOnes() {
        // The 500 lands after the two equal rows, at index 3, and the last row drops out; row 2's
        // name is kept.
        int[] table = { 900, 500, 500, 0, 0 };
        System.arraycopy(table, 0, game.highScores, 0, 5);
        game.highScoreNames[2][0] = 'В';
        game.score = 500;
        java.util.Arrays.fill(game.nameBuffer, ' ');
        game.nameBuffer[0] = 'А';
        game.nameCursor = 0;
        game.state = 7;
        frame();
        // UP steps the letter forward and DOWN steps it back, wrapping from 'А' to 'Я'; the cursor
        // stops at 9, the buffer's last cell.
        tap(UP);
        assertEquals('Б', game.nameBuffer[0]);
        tap(DOWN);
        tap(DOWN);
        assertEquals('Я', game.nameBuffer[0]);
        for (int i = 0; i < 12; i++) tap(RIGHT);
        assertEquals(9, game.nameCursor);
        for (int i = 0; i < 8; i++) tap(LEFT);
        assertEquals(1, game.nameCursor);
        assertEquals("ЯА        ", new String(game.nameBuffer));
        tap(FIRE);
        assertArrayEquals(new int[] { 900, 500, 500, 500, 0 }, game.highScores);
        assertEquals("ЯА        ", new String(game.highScoreNames[3]));
        assertEquals('В', game.highScoreNames[2][0]);
        int[] scores = new int[5];
        char[][] names = new char[5][10];
        game.loadRecord(new int[6], new int[8], scores, names);
        assertArrayEquals(game.highScores, scores);
        assertArrayEquals(game.highScoreNames, names);
        until(2, 100);
    }

    @Test
    void settingsKeysAndScoresAreReadBackByTheNextStart() {
        // The constructor of a new GameScreen reads the record that saveRecord wrote; the midlet
        // is then handed back the screen the other tests use.
        game.settings[2] = 60;
        game.settings[4] = 200;
        game.keyCodes[4] = KEY_NUM5;
        game.highScores[0] = 777;
        game.highScoreNames[0][0] = 'Ж';
        game.saveRecord();
        GameScreen next = new GameScreen(midlet);
        midlet.setGame(game);
        assertArrayEquals(game.settings, next.settings);
        assertArrayEquals(game.keyCodes, next.keyCodes);
        assertArrayEquals(game.highScores, next.highScores);
        assertArrayEquals(game.highScoreNames, next.highScoreNames);
    }

    @Test
    void eachSceneStartsItsTuneAndStopsTheLast() {
        // The menu tune, 0, is playing from start-up, and starting each later tune leaves the one
        // before it prefetched; with volume 0 the menu starts no tune.
        assertEquals(0, game.currentMusic);
        assertEquals(Player.STARTED, game.players[0].getState());
        for (int tune = 1; tune < 5; tune++) {
            game.playMusic(tune, 1, true);
            assertEquals(Player.STARTED, game.players[tune].getState());
            assertEquals(Player.PREFETCHED, game.players[tune - 1].getState());
        }
        game.stopMusic();
        game.settings[2] = 0;
        game.state = 1;
        frame();
        assertEquals(4, game.currentMusic);
        assertEquals(Player.PREFETCHED, game.players[0].getState());
        assertEquals(Player.PREFETCHED, game.players[4].getState());
    }

    @Test
    void transitionsPlayToTheNextScreenAndFireCutsThemShort() {
        int menu = pixel(screen, 5, 100), background = 87 << 16 | 90 << 8 | 10;
        // Mode 1 to scene 23 reaches state 24 after 24 frames of states 17 and 18, with the menu
        // still on the left halfway; mode 0 to scene 13 takes 65 frames.
        game.changeScene((byte) 23, 1);
        assertEquals(17, game.state);
        assertEquals(24, game.nextState);
        frames(12);
        assertEquals(18, game.state);
        assertEquals(menu, pixel(screen, 5, 100));
        assertEquals(background, pixel(screen, 130, 100));
        frames(11);
        assertEquals(18, game.state);
        frame();
        assertEquals(24, game.state);
        game.changeScene((byte) 13, 0);
        frames(64);
        assertEquals(18, game.state);
        frame();
        assertEquals(14, game.state);
        game.changeScene((byte) 1, 0);
        frame();
        tap(FIRE);
        assertEquals(2, game.state);
    }

    /** Runs last: the emulator then shows its launcher instead of the game. */
    @Test
    @Order(Integer.MAX_VALUE)
    void exitStopsTheGameThreadAndEndsTheMIDlet() throws Exception {
        // On the running thread, UP wraps to the last item, 6, and FIRE on it stops the thread
        // within 5 s, clears gameThread, halts the menu tune and ends the MIDlet.
        game.start();
        Thread thread = game.gameThread;
        press(UP);
        Thread.sleep(200);
        release(UP);
        assertEquals(6, game.menuSelection);
        press(FIRE);
        thread.join(5000);
        assertFalse(thread.isAlive());
        assertNull(game.gameThread);
        assertNotEquals(Player.STARTED, game.players[0].getState());
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
