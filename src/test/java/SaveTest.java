/*
 * Plays the hunter's quest from offer to hand-in, saves at the statue and continues that save in a
 * fresh Game, then checks the second hero's skill key and outfits. Dialog options are chosen
 * through ShopTest.select, and talks are closed with FIRE. Emu keeps the emulator's memory record
 * stores between games, which the continue test needs.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Quests, saving and continuing, and the second hero.
 */
public class SaveTest {
    static void talkToHunter(Game game) {
        // The hero stands at (300, 300) for one step before moving to (620, 210), the spot the
        // test talks from. FIRE opens the talk, and two frames let it show.
        CombatTest.place(Actor.hero, 300, 300);
        game.step();
        CombatTest.place(Actor.hero, 620, 210);
        game.step();
        Emu.tap(game, Canvas.FIRE);
        Emu.run(game, 2);
    }

    static void closeTalks(Game game, int count) {
        for (int i = 0; i < count; i++) {
            // Each close must find a TALK dialog open, so the count must match the talks the
            // script shows.
            assertEquals(Dialog.TALK, Game.dialog.kind);
            Emu.tap(game, Canvas.FIRE);
            Emu.run(game, 2);
        }
    }

    @Test
    public void theHuntersQuestIsOfferedDeclinedAcceptedRemindedAndHandedIn() {
        Game game = CombatTest.play();
        Quest quest = Game.quests[0];
        talkToHunter(game);
        // The first talk must unlock the quest and open with texts[19]. After two talks, option 1
        // declines and texts[22] answers.
        assertTrue(quest.unlocked);
        assertEquals(Game.texts[19], Game.dialog.lines[0]);
        closeTalks(game, 2);
        ShopTest.select(game, 1);
        Emu.run(game, 2);
        assertEquals(Game.texts[22], Game.dialog.lines[0]);
        closeTalks(game, 1);
        assertNull(Game.dialog);
        assertFalse(quest.accepted);
        // Declining leaves the quest unlocked but not accepted, so after four frames the next talk
        // offers it again.
        Emu.run(game, 4);
        talkToHunter(game);
        closeTalks(game, 2);
        // Option 0 accepts. The dialog then carries the quest name as its title, and the quest
        // heads the active list.
        ShopTest.select(game, 0);
        Emu.run(game, 2);
        assertEquals(quest.name, Game.dialog.title);
        assertTrue(quest.accepted);
        assertSame(quest, Game.getActiveQuests()[0]);
        closeTalks(game, 2);
        assertNull(Game.dialog);
        talkToHunter(game);
        // Talking while the objective is still open must give texts[23].
        assertEquals(Game.texts[23], Game.dialog.lines[0]);
        closeTalks(game, 1);
        // Killing actors 7 to 9 and waiting 40 frames must meet the objective. The next talk
        // closes the quest, and the test expects 200 gold and 100 experience in total.
        for (int i = 7; i <= 9; i++) {
            Game.actors[i].die();
        }
        Emu.run(game, 40);
        talkToHunter(game);
        assertTrue(quest.objectiveDone);
        assertTrue(quest.closed);
        assertEquals(200, Game.gold);
        assertEquals(100, Game.experience);
        closeTalks(game, 1);
        assertEquals(0, Game.getActiveQuests().length);
    }

    @Test
    public void theStatueSavesAndContinueRestoresTheGame() {
        Game game = Emu.newGame(true);
        Emu.run(game, 120);
        Actor hero = Actor.hero;
        Game.gold = 321;
        Game.experience = 50;
        hero.stats[2] = 400;
        hero.giveItem(1, 1);
        hero.equipItem(hero.inventory.itemAt(hero.findItemSlot(1)), -1);
        Game.scriptVars[77] = 5;
        Game.acceptQuest(Game.quests[0]);
        Game.killCounts[30] = 3;
        Game.maxCombo = 7;
        // (80, 140) is where the test talks to the statue. Option 0 there saves, and the next
        // dialog must show the save message.
        CombatTest.place(hero, 80, 140);
        game.step();
        Emu.tap(game, Canvas.FIRE);
        Emu.run(game, 2);
        closeTalks(game, 1);
        ShopTest.select(game, 0);
        Emu.run(game, 2);
        assertEquals("\u4fdd\u5b58\u6210\u529f", Game.dialog.lines[0]);
        Emu.tap(game, Canvas.FIRE);

        // A new Game on the same memory record store stands in for restarting the MIDlet. Two DOWN
        // taps from the first title entry, then FIRE, pick the continue entry.
        Game restarted = Emu.start();
        Emu.draw(restarted);
        Emu.tap(restarted, Canvas.DOWN);
        Emu.tap(restarted, Canvas.DOWN);
        Emu.tap(restarted, Canvas.FIRE);
        Emu.run(restarted, 2);
        hero = Actor.hero;
        assertTrue(Game.altMode);
        assertEquals(67, hero.type);
        assertEquals(80, hero.posX);
        assertEquals(140, hero.posY);
        assertEquals(400, hero.stats[2]);
        assertEquals(321, Game.gold);
        assertEquals(50, Game.experience);
        assertEquals(120, Game.nextLevelExp);
        assertEquals(6, hero.inventory.size);
        assertTrue(hero.inventory.itemAt(hero.findItemSlot(1)).equipped);
        assertEquals(10, Game.quickItems[0].count);
        assertEquals(4, hero.skills.skillAt(0).id);
        assertEquals(5, Game.scriptVars[77]);
        assertTrue(Game.quests[0].accepted);
        assertEquals(3, Game.killCounts[30]);
        assertEquals(7, Game.maxCombo);
    }

    @Test
    public void theSecondHerosKeyOneChecksSkillFourItself() {
        Game game = Emu.newGame(true);
        Emu.run(game, 120);
        Actor hero = Actor.hero;
        // With exactly 30 MP, the key 1 cast must go through and leave 0. Equal MP is therefore
        // enough to cast.
        hero.stats[3] = 30;
        Emu.tap(game, Canvas.KEY_NUM1);
        assertEquals(3, hero.state);
        assertEquals(0, hero.stats[3]);
    }

    @Test
    public void theSecondHeroWearsItsOutfitsAndCastsSkillFour() {
        Game game = Emu.newGame(true);
        // Runs 220 frames rather than 120, after which the second hero must be type 66.
        Emu.run(game, 220);
        Actor hero = Actor.hero;
        assertEquals(66, hero.type);
        assertEquals(4, hero.skills.skillAt(0).id);
        Emu.tap(game, Canvas.KEY_NUM1);
        assertNotNull(CombatTest.find(9));
        // The target is set by hand before the attack. FIRE held for 3 frames must put the hero in
        // state 2.
        hero.targetUnit = Game.actors[7];
        hero.hasTarget = true;
        Emu.run(game, 12);
        Emu.press(game, Canvas.FIRE);
        Emu.run(game, 3);
        assertEquals(2, hero.state);
        Emu.release(game, Canvas.FIRE);
        // A one-command script run for one frame must leave scriptVars[70] at 1.
        ScriptTest.runScript(game, new short[][] {ScriptTest.c(new int[] {74, 70})}, 1);
        assertEquals(1, Game.scriptVars[70]);
    }
}
