/*
 * Calls GameScreen's methods directly from the menu: the save record's layout and partial reads,
 * key mapping through game actions or bound codes, spawn delay and level scaling, and the enemies
 * that resetLevel plans.
 */
package unnamed;

import static javax.microedition.lcdui.Canvas.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class GameScreenTest {
    GameScreen game;

    @BeforeEach
    void menu() throws Exception {
        game = Phone.game();
    }

    @Test
    void recordRoundTripsAndAShortOrMissingOneLeavesTheRestAlone() {
        char[][] names = new char[5][10];
        for (char[] row : names) Arrays.fill(row, 'Ю');
        byte[] record = game.serialize(new int[] { 1, 2, 3, 4, 5, 6 }, new int[] { 7, 8, 9, 10, 11, 12, 13, 14 },
            new int[] { 15, 16, 17, 18, 19 }, names);
        // 176 bytes matches 19 four-byte ints and 50 two-byte chars.
        assertEquals(176, record.length);
        int[] settings = new int[6], keys = new int[8], scores = new int[5];
        char[][] read = new char[5][10];
        game.deserialize(record, settings, keys, scores, read);
        assertArrayEquals(new int[] { 7, 8, 9, 10, 11, 12, 13, 14 }, keys);
        assertArrayEquals(names, read);
        keys = new int[8];
        scores = new int[] { -1, -1, -1, -1, -1 };
        // Thirty bytes hold the six settings and one key whole; reading stops there and leaves the
        // other keys and all scores as they were, and a null record changes nothing.
        game.deserialize(Arrays.copyOf(record, 30), settings, keys, scores, read);
        assertArrayEquals(new int[] { 1, 2, 3, 4, 5, 6 }, settings);
        assertArrayEquals(new int[] { 7, 0, 0, 0, 0, 0, 0, 0 }, keys);
        assertArrayEquals(new int[] { -1, -1, -1, -1, -1 }, scores);
        game.deserialize(null, settings, keys, scores, read);
        assertArrayEquals(new int[] { 1, 2, 3, 4, 5, 6 }, settings);
    }

    @Test
    void keysMapThroughGameActionsOrRawCodes() {
        game.keyPressed(game.getKeyCode(UP));
        assertTrue(game.downPressed);
        game.keyReleased(game.getKeyCode(UP));
        assertFalse(game.downPressed);
        // fireHeld toggles: it is set after one press and release and cleared by the next press.
        game.keyPressed(game.getKeyCode(FIRE));
        game.keyReleased(game.getKeyCode(FIRE));
        assertTrue(game.fireHeld);
        game.keyPressed(game.getKeyCode(FIRE));
        assertFalse(game.fireHeld);
        // With settings[0] at 1, game actions no longer count and keyCodes[2] drives downPressed.
        game.settings[0] = 1;
        game.keyCodes[2] = KEY_NUM2;
        game.keyPressed(game.getKeyCode(UP));
        assertFalse(game.downPressed);
        game.keyPressed(KEY_NUM2);
        assertTrue(game.downPressed);
    }

    @Test
    void spawnDelayAndDamageGrowWithTheLevel() {
        // The delay falls by 3 a level from 64 and stops at 4.
        assertEquals(64, game.calcSpawnDelay(0));
        assertEquals(34, game.calcSpawnDelay(10));
        assertEquals(4, game.calcSpawnDelay(20));
        assertEquals(4, game.calcSpawnDelay(30));
        game.level = 6;
        // At level 6, 50 is raised by 30% and by 60%.
        assertEquals(65, game.scaleBy20(50));
        assertEquals(80, game.scaleByLevel(50));
    }

    @Test
    void theLevelPlanSpendsLevelPlusFiveOnGroups() {
        game.upgrades = new int[13];
        game.allyCount = 6;
        game.level = 0;
        game.resetLevel();
        // Level 0 gives 25 bombers and no flyers; level 2 gives 35 and 7, and levelEnd lies past
        // the last bomber.
        assertEquals(25, game.bombers.size());
        assertEquals(0, game.flyingEnemies.size());
        assertEquals(6, game.allies.size());
        assertTrue(game.levelEnd > ((ActorSprite) game.bombers.lastElement()).posX);
        game.level = 2;
        game.resetLevel();
        assertEquals(35, game.bombers.size());
        assertEquals(7, game.flyingEnemies.size());
    }
}
