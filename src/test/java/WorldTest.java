/*
 * Tests start a new game with Emu.newGame(false) and check what scene zero builds: the hero, its
 * stats, skills, items, quick slots and placed actors. Other tests press and release direction
 * keys and run frames to check walking, facing, stopping, blocking tiles, the top bound and camera
 * movement. placed searches only the fixed actors, the indexes below Game.fixedActorCount.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Start, scene loading and walking, through the game as the MIDlet runs it.
 */
public class WorldTest {
    /**
     * Returns the first fixed actor of the given type, or null when none has it.
     */
    static Actor placed(int type) {
        for (int i = 0; i < Game.fixedActorCount; i++) {
            if (Game.actors[i].type == type) {
                return Game.actors[i];
            }
        }
        return null;
    }

    @Test
    public void newGameLoadsSceneZeroAndBuildsTheHero() {
        Game game = Emu.newGame(false);
        Actor hero = Actor.hero;
        assertSame(Game.actors[0], hero);
        // Besides the hero at index 0, the scene holds 13 more fixed actors.
        assertEquals(10, hero.type);
        assertEquals(14, Game.fixedActorCount);
        assertEquals(1, hero.stats[16]);
        assertEquals(735, hero.stats[2]);
        assertEquals(120, Game.nextLevelExp);
        int skills[] = {0, 1, 2, 3, 5};
        for (int i = 0; i < skills.length; i++) {
            assertEquals(skills[i], hero.skills.skillAt(i).id);
        }
        int items[] = {68, 70, 8, 16, 0};
        for (int i = 0; i < items.length; i++) {
            assertEquals(items[i], hero.inventory.itemAt(i).id);
        }
        assertEquals(68, Game.quickItems[0].id);
        assertEquals(70, Game.quickItems[1].id);
        assertTrue(Game.activeActors.indexOf(hero) >= 0);
        Actor wolf = placed(30);
        assertTrue(Game.activeActors.indexOf(wolf) >= 0);
        assertEquals(Actor.DROP_TABLE_A, wolf.dropTable);
        assertTrue(Game.actors[2].scriptIndex >= 0);
        Emu.draw(game);
    }

    @Test
    public void directionKeysWalkFaceAndStop() {
        Game game = Emu.newGame(false);
        Actor hero = Actor.hero;
        Emu.run(game, 120);
        int x = hero.posX;
        Emu.press(game, Canvas.LEFT);
        Emu.run(game, 4);
        assertTrue(hero.posX < x);
        // Walking left sets flag 1 and animation action 5, and walking right clears the flag
        // again.
        assertTrue(hero.hasFlag(1));
        assertEquals(5, hero.getAnimAction());
        Emu.release(game, Canvas.LEFT);
        Emu.press(game, Canvas.RIGHT);
        Emu.run(game, 4);
        assertFalse(hero.hasFlag(1));
        Emu.release(game, Canvas.RIGHT);
        // Two frames after RIGHT is released, a further five frames move nothing, state is 0 and
        // the hero still faces right.
        Emu.run(game, 2);
        x = hero.posX;
        Emu.run(game, 5);
        assertEquals(x, hero.posX);
        assertEquals(0, hero.state);
        assertEquals(Actor.DIR_RIGHT, hero.direction);
    }

    @Test
    public void wallsWaterAndBoundsStopTheHeroAndTheCameraFollows() {
        Game game = Emu.newGame(false);
        Actor hero = Actor.hero;
        Emu.run(game, 120);
        int cameraX = Game.getCameraX();
        Emu.press(game, Canvas.RIGHT);
        Emu.run(game, 60);
        // Holding right for 60 frames stops the hero between x 250 and 288, while the camera x
        // grows.
        assertTrue(hero.posX < 288);
        assertTrue(hero.posX > 250);
        assertTrue(Game.getCameraX() > cameraX);
        Emu.release(game, Canvas.RIGHT);
        Emu.press(game, Canvas.UP);
        Emu.run(game, 80);
        // Holding up stops the hero one unit below boundTop.
        assertEquals(Game.boundTop + 1, hero.posY);
        // With the fourth argument false, checkTile gives -1 at both points, and with it true,
        // (300,300) gives '~'.
        assertEquals(-1, Game.checkTile(5, 5, 2, false, false));
        assertEquals(-1, Game.checkTile(300, 300, 2, false, false));
        assertEquals('~', Game.checkTile(300, 300, 2, true, false));
    }
}
