/*
 * Calls ActorSprite's methods directly on a freshly reset level 0: box overlap, damage scaling for
 * the player and allies, what spawnDrop leaves, the effects of collected pickups and the revive of
 * a dead player. The setup fixes upgrades, level and ally count before resetLevel reads them, then
 * sets state 6, in which the mission is played. Results are read back from the game's vectors and
 * counters.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ActorSpriteTest {
    GameScreen game;
    ActorSprite player;

    /** Level 0 laid out as a new game lays it, the player in play. */
    @BeforeEach
    void level() throws Exception {
        game = Phone.game();
        // A fresh array keeps upgrades from earlier tests from carrying over; upgrades[12] at 1000
        // lets hits through in full.
        game.upgrades = new int[13];
        game.upgrades[6] = game.upgrades[7] = 1;
        game.upgrades[12] = 1000;
        game.level = 0;
        game.allyCount = 6;
        game.resetLevel();
        game.state = 6;
        player = game.player;
    }

    ActorSprite at(int type, int x, int y) {
        ActorSprite actor = new ActorSprite(game, (byte) type, 0, 0, 0, 0);
        actor.posX = x;
        actor.posY = y;
        return actor;
    }

    @Test
    void overlapTestsIncludeTheirEdges() {
        // Type 7 measures 100 by 100 here: overlap holds up to a gap of 100 in x and in y,
        // containsCenterOf up to 50, and each test includes the touching edge.
        ActorSprite box = at(7, 0, 0);
        assertTrue(box.overlapsHorizontally(at(7, 100, 500)));
        assertTrue(at(7, 100, 500).overlapsHorizontally(box));
        assertFalse(box.overlapsHorizontally(at(7, 101, 0)));
        assertTrue(box.overlaps(at(7, 100, 100)));
        assertTrue(box.overlaps(at(7, -100, -100)));
        assertFalse(box.overlaps(at(7, 100, 101)));
        assertFalse(box.overlaps(at(7, 0, -101)));
        assertTrue(box.containsCenterOf(at(7, 50, -50)));
        assertFalse(box.containsCenterOf(at(7, 51, 0)));
        assertFalse(box.containsCenterOf(at(7, 0, -51)));
    }

    @Test
    void damageToThePlayerIsScaledByUpgradesAndTheGround() {
        // A 50 hit takes 50 off 500; upgrades[12] at 500 halves it to 25, and upgrades[2] at 240
        // cuts that to 6.
        player.attackPlayer(50, (byte) 0);
        assertEquals(450, player.health);
        game.upgrades[12] = 500;
        player.attackPlayer(50, (byte) 0);
        assertEquals(425, player.health);
        game.upgrades[2] = 240;
        player.attackPlayer(50, (byte) 0);
        assertEquals(419, player.health);
        game.upgrades[2] = 0;
        game.upgrades[12] = 1000;
        // Below the ground the player is set back onto it and loses 65, which is what
        // scaleBy20(50) gives at level 6.
        game.level = 6;
        player.posY = 5000;
        player.tick();
        assertEquals(354, player.health);
        assertEquals(game.levelLengths[0] - game.sizes[0][1], player.posY);
        ActorSprite ally = (ActorSprite) game.allies.elementAt(0);
        ally.takeDamage(10, (byte) 1);
        assertEquals(590, ally.health);
        assertEquals(8, game.upgrades[5]);
    }

    @Test
    void dropsLandInsideTheWorldWithoutDuplicatesOfFlaggedPickups() {
        game.upgrades[3] = 5;
        // The tank sits past both level edges, so each drop is pulled back to 160 inside them;
        // each spawnDrop call scores 100.
        ActorSprite tank = at(8, game.levelEnd, game.levelLengths[0]);
        for (int i = 0; i < 300; i++) tank.spawnDrop();
        assertEquals(30000, game.score);
        assertTrue(game.decoys.size() > 150);
        int[] counts = new int[28];
        for (int i = 0; i < game.decoys.size(); i++) {
            ActorSprite drop = (ActorSprite) game.decoys.elementAt(i);
            counts[drop.type]++;
            assertEquals(game.levelEnd - 160, drop.posX);
            assertEquals(game.levelLengths[0] - 160, drop.posY);
        }
        for (int type : new int[] { 14, 15, 18, 19, 21, 22, 24, 27 }) assertTrue(counts[type] <= 1, "type " + type);
        assertEquals(0, counts[17]);
        at(7, 0, 0).spawnDrop();
        assertEquals(30010, game.score);
    }

    /** A pickup the player flew into, as updateGameplay marks it. */
    boolean collect(int type) {
        // Health -1000 marks the pickup as collected; stillActive then applies its effect and
        // reports it gone.
        ActorSprite pickup = new ActorSprite(game, (byte) type, 0, 0, 0, 0);
        pickup.health = -1000;
        return pickup.stillActive();
    }

    @Test
    void collectedPickupsTakeEffect() {
        assertFalse(collect(24));
        assertEquals(1000, game.score);
        assertEquals(1, game.currentMusic);
        assertTrue(ActorSpriteTest.has(game, 36));
        assertFalse(game.flagsOn[24 - 14]);
        ActorSprite last = (ActorSprite) game.allies.lastElement();
        // Type 15 adds an ally 3 × 610 behind the last one; at allyCount 9 it gives 10000 points
        // instead.
        collect(15);
        assertEquals(7, game.allyCount);
        assertEquals(last.posX - 3 * 610, ((ActorSprite) game.allies.lastElement()).posX);
        game.allyCount = 9;
        collect(15);
        assertEquals(11000, game.score);
        assertEquals(7, game.allies.size());
        player.health = 1;
        collect(23);
        assertEquals(player.maxHealth, player.health);
        game.upgrades[7] = 9;
        collect(27);
        assertEquals(9, game.upgrades[7]);
        ActorSprite near = (ActorSprite) game.bombers.elementAt(0), far = (ActorSprite) game.bombers.lastElement();
        // With the view 100 short of the first bomber, type 20 kills that bomber but leaves the
        // last one at 70.
        game.scrollOffset = near.posX - 100;
        collect(20);
        assertEquals(2, game.currentMusic);
        assertTrue(near.health < 0);
        assertEquals(70, far.health);
    }

    static boolean has(GameScreen game, int type) {
        for (int i = 0; i < game.smokes.size(); i++) if (((ActorSprite) game.smokes.elementAt(i)).type == type) return true;
        return false;
    }

    @Test
    void aDeadPlayerCoastsThenAnAllyRevivesIt() {
        ActorSprite ally = (ActorSprite) game.allies.elementAt(0);
        // Placed 100 past the first ally, the dead player coasts 12 ticks at health 0; the 13th
        // tick revives it in full at that ally's cost.
        player.posX = ally.posX + 100;
        player.health = 0;
        for (int i = 0; i < 12; i++) player.tick();
        assertEquals(0, player.health);
        assertEquals(2, game.currentMusic);
        assertTrue(game.crates.size() > 0);
        player.tick();
        assertEquals(player.maxHealth, player.health);
        assertEquals(-1, ally.health);
        assertFalse(ally.stillActive());
    }
}
