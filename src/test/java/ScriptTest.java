/*
 * Checks NPC talk and the script runner: talk and option dialogs driven by taps, variable, branch,
 * call and wait commands, actor and scene commands, and scene exits and pads. runScript feeds any
 * command list to the game by registering it under a fresh actor's id, so a test can run commands
 * without a scene script. Each command is a short array whose first value selects it, and c builds
 * these arrays from int literals.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * NPC talk, dialogs, the script commands and scene changes, through Actor's script runner.
 */
public class ScriptTest {
    /**
     * Runs the commands as the script of a new type 0 actor, which starts it on its own and at
     * the end sets its own flag 8 so that it does not start again.
     */
    static Actor runScript(Game game, short commands[][], int frames) {
        // Type 0 with no owner or skill; its id is the key the script is registered under.
        Actor runner = Game.spawnActor(0, 0, false, null, null);
        short script[][] = new short[commands.length + 2][];
        System.arraycopy(commands, 0, script, 0, commands.length);
        // Appended after the given commands, and then {-1} marks the end.
        script[commands.length] = c(new int[] {24, runner.id, 3, 1});
        script[commands.length + 1] = c(new int[] {-1});
        Game.registerScript(runner.id, script);
        runner.initScript();
        runner.onSpawn();
        Emu.run(game, frames);
        return runner;
    }

    static short[] c(int a[]) {
        short command[] = new short[a.length];
        for (int i = 0; i < a.length; i++) {
            // Values outside the short range wrap; the tests use only small ones.
            command[i] = (short) a[i];
        }
        return command;
    }

    @Test
    public void talkingToAnNpcRunsItsDialogsInTurn() {
        Game game = CombatTest.play();
        Actor hero = Actor.hero;
        // From (200, 210), one step must show the talk indicator, an actor of type 25.
        CombatTest.place(hero, 200, 210);
        game.step();
        assertNotNull(Actor.indicator);
        assertEquals(25, Actor.indicator.type);
        Emu.tap(game, Canvas.FIRE);
        assertEquals(Dialog.TALK, Game.dialog.kind);
        assertEquals(Game.texts[1], Game.dialog.lines[0]);
        // While a dialog is open the hero is held, so UP must leave posY at 210.
        assertTrue(hero.held);
        Emu.tap(game, Canvas.UP);
        assertEquals(210, hero.posY);
        Emu.tap(game, Canvas.FIRE);
        Emu.run(game, 2);
        assertNotNull(Game.dialog.portrait);
        // The third talk offers three options. Two DOWN taps and FIRE choose index 2, which is
        // stored in scriptVars[20].
        Emu.tap(game, Canvas.FIRE);
        Emu.run(game, 2);
        assertEquals(3, Game.dialog.options.length);
        Emu.tap(game, Canvas.DOWN);
        Emu.tap(game, Canvas.DOWN);
        Emu.tap(game, Canvas.FIRE);
        assertEquals(2, Game.scriptVars[20]);
        Emu.run(game, 2);
        assertEquals("\u786e\u8ba4\u5417?", Game.dialog.lines[0]);
        // The confirmation starts on its first option, so DOWN then FIRE stores 1 in
        // scriptVars[21].
        Emu.tap(game, Canvas.DOWN);
        Emu.tap(game, Canvas.FIRE);
        assertEquals(1, Game.scriptVars[21]);
        Emu.run(game, 2);
        assertEquals(2, Game.dialog.options.length);
        Emu.tap(game, Canvas.FIRE);
        Emu.run(game, 2);
        assertEquals(Game.texts[10], Game.dialog.lines[0]);
        Emu.tap(game, Canvas.FIRE);
        Emu.run(game, 2);
        // Closing the last talk must release the hero.
        assertNull(Game.dialog);
        assertFalse(hero.held);
    }

    @Test
    public void variablesBranchesCallsAndWaits() {
        Game game = CombatTest.play();
        // Script 900 is called twice by the commands below.
        Game.registerScript(900, new short[][] {c(new int[] {2, 52, 1, 0, 5}), c(new int[] {9}), c(new int[] {-1})});
        Actor runner = runScript(game, new short[][] {
            c(new int[] {2, 50, 0, 0, 7}),
            c(new int[] {2, 50, 3, 0, 6}),
            c(new int[] {3, 50, 4, 0, 42, -1, 5}),
            c(new int[] {2, 51, 0, 1, 0, 50}),
            c(new int[] {4, 5}),
            c(new int[] {2, 51, 0, 0, 99}),
            c(new int[] {2, 51, 2, 0, 2}),
            c(new int[] {10, 900}),
            c(new int[] {10, 900}),
            c(new int[] {0, 3}),
            c(new int[] {52, 53, 3, 3}),
            c(new int[] {3, 50, 0, 0, 10, -1, 12}),
            c(new int[] {2, 54, 0, 0, 1})}, 1);
        // After one frame, vars 50 and 51 hold their values but var 52 is still 0, so a wait has
        // not run out. Six frames later var 52 is 10, two more set var 53 to 3, and var 54 is
        // never set before the runner stops.
        assertEquals(42, Game.scriptVars[50]);
        assertEquals(40, Game.scriptVars[51]);
        assertEquals(0, Game.scriptVars[52]);
        Emu.run(game, 6);
        assertEquals(10, Game.scriptVars[52]);
        assertEquals(0, Game.scriptVars[53]);
        Emu.run(game, 2);
        assertEquals(3, Game.scriptVars[53]);
        assertEquals(0, Game.scriptVars[54]);
        assertFalse(runner.scriptRunning);
    }

    @Test
    public void actorAndSceneCommands() {
        Game game = CombatTest.play();
        Actor wolf = Game.actors[7];
        Actor hero = Actor.hero;
        int gold = Game.gold;
        // After one frame, every expectation below must hold except the hero's move to x 160. The
        // test allows that move 30 frames, after which input must be unlocked again.
        runScript(game, new short[][] {
            c(new int[] {23, 7, 150, 260}),
            c(new int[] {22, 7, 2, 3}),
            c(new int[] {24, 7, 5, 1}),
            c(new int[] {27, 7, 5, 60}),
            c(new int[] {30, 8}),
            c(new int[] {30, 9}),
            c(new int[] {41, 8, 9, 61}),
            c(new int[] {25, -1, 18, 400, 420}),
            c(new int[] {26}),
            c(new int[] {31, 5 * 24 + 5, '#'}),
            c(new int[] {36}),
            c(new int[] {43, 0}),
            c(new int[] {44}),
            c(new int[] {48, 1, 0, 30}),
            c(new int[] {49, 3, 50}),
            c(new int[] {55, 2, 1, -1}),
            c(new int[] {75}),
            c(new int[] {28, 0, 3, 4, 160, 300, 1, 2}),
            c(new int[] {76})}, 1);
        assertEquals(150, wolf.posX);
        assertEquals(260, wolf.posY);
        assertEquals(2, wolf.getAnimAction());
        assertTrue(wolf.hasFlag(1));
        assertEquals(1, Game.scriptVars[60]);
        assertEquals(1, Game.scriptVars[61]);
        // The spawn command leaves the new actor's index in scriptVars[1].
        Actor spawned = Game.actors[Game.scriptVars[1]];
        assertEquals(18, spawned.type);
        assertEquals(400, spawned.posX);
        // After command 31, the test expects checkTile to return -1 at this point.
        assertEquals(-1, Game.checkTile(5 * 32 + 4, 5 * 32 + 4, 2, false, false));
        assertTrue(Game.cinematic);
        assertEquals(gold + 30, Game.gold);
        assertEquals(Actor.DIR_DOWN, Game.actors[2].direction);
        assertTrue(Game.inputLocked);
        Emu.run(game, 30);
        assertEquals(160, hero.posX);
        assertFalse(Game.inputLocked);
    }

    @Test
    public void exitsChangeSceneKeepingTheHeroAndTheLastOneEnds() {
        Game game = CombatTest.play();
        Actor hero = Actor.hero;
        hero.stats[2] = 500;
        Game.gold = 77;
        // (740, 400) is on scene 0's exit. Twelve frames later the hero must be in scene 1 as a
        // new Actor object that keeps its HP, gold and five inventory items.
        CombatTest.place(hero, 740, 400);
        Emu.run(game, 12);
        assertEquals(1, Game.currentScene);
        assertNotSame(hero, Actor.hero);
        assertEquals(60, Actor.hero.posX);
        assertEquals(320, Actor.hero.posY);
        assertEquals(500, Actor.hero.stats[2]);
        assertEquals(77, Game.gold);
        assertEquals(5, Actor.hero.inventory.size);
        for (int i = 3; i <= 5; i++) {
            // With actors 3 to 5 dead, standing at (735, 320) must lead to the ending state within
            // 20 frames, and FIRE there returns to the title.
            Game.actors[i].die();
        }
        CombatTest.place(Actor.hero, 735, 320);
        Emu.run(game, 20);
        assertEquals(Game.STATE_ENDING, game.state);
        Emu.draw(game);
        Emu.tap(game, Canvas.FIRE);
        assertEquals(Game.STATE_TITLE, game.state);
    }

    @Test
    public void aPadReentersTheSceneAtItsEntry() {
        Game game = CombatTest.play();
        // (680, 110) lies on a pad: the hero stays in scene 0 but is moved to entry 2 at (80,
        // 200).
        CombatTest.place(Actor.hero, 680, 110);
        Emu.run(game, 12);
        assertEquals(0, Game.currentScene);
        assertEquals(2, Game.currentEntry);
        assertEquals(80, Actor.hero.posX);
        assertEquals(200, Actor.hero.posY);
    }
}
