/*
 * Drives a fresh game through Emu key presses and frame steps, and checks the results through
 * Game's statics and Actor's fields: hits, skill casts, quick items, enemy movement, kills,
 * levels, death, equipment, boss attacks and effect tones. Each test builds its own game with
 * play() rather than reusing one. place, find and numberOn are shared helpers that SaveTest and
 * ScriptTest also call.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Combat, skills, items, enemies, loot, levels and death, played through Actor as Game runs it.
 */
public class CombatTest {
    /**
     * Runs 120 frames on top of the two that newGame already runs, before any test acts.
     */
    static Game play() {
        Game game = Emu.newGame(false);
        Emu.run(game, 120);
        return game;
    }

    /**
     * Keeps depth equal to posY. SpriteData measures body and attack boxes from both position and
     * depth, so moving posY alone would leave the boxes at the old depth.
     */
    static void place(Actor actor, int x, int y) {
        actor.posX = x;
        actor.posY = y;
        actor.depth = y;
    }

    /**
     * Returns the first active actor of that type in list order, or null. Later actors of the same
     * type are never returned.
     */
    static Actor find(int type) {
        for (int i = 0; i < Game.activeActors.size; i++) {
            Actor actor = (Actor) Game.activeActors.elementAt(i);
            if (actor.type == type) {
                return actor;
            }
        }
        return null;
    }

    /**
     * Steps until a damage number shows over the actor.
     */
    static Actor numberOn(Game game, Actor target) {
        // Gives up after 12 frames and returns null. A test that then reads the number fails with
        // a NullPointerException instead of hanging.
        for (int i = 0; i < 12; i++) {
            game.step();
            for (int j = 0; j < Game.activeActors.size; j++) {
                Actor actor = (Actor) Game.activeActors.elementAt(j);
                if (actor.type == 3 && actor.linkedUnit == target) {
                    return actor;
                }
            }
        }
        return null;
    }

    @Test
    public void fireKeyHitsWithDamageNumberSparkAndCombo() {
        Game game = play();
        Actor hero = Actor.hero;
        Actor wolf = Game.actors[7];
        place(wolf, hero.posX, hero.posY - 40);
        Emu.press(game, Canvas.FIRE);
        Actor number = numberOn(game, wolf);
        // The number's stats[2] is the value it shows, and it must equal the HP the wolf lost
        // counted from 1155. For example, a wolf left at 1000 HP means the number reads 155.
        assertEquals(1155 - wolf.stats[2], number.stats[2]);
        assertNotNull(find(2));
        assertTrue(Game.comboCount >= 1);
        assertTrue(wolf.idleTimer > 0);
        Emu.draw(game);
    }

    @Test
    public void skillKeysCastPayingMpAndWaitingOutTheCooldown() {
        Game game = play();
        Actor hero = Actor.hero;
        Actor wolf = Game.actors[7];
        place(wolf, hero.posX, hero.posY - 40);
        int mp = hero.stats[3];
        Emu.tap(game, Canvas.KEY_NUM3);
        // State 3 right after the tap, with exactly 40 MP gone, is the cast. A type 27 actor must
        // be in play at once.
        assertEquals(3, hero.state);
        assertEquals(mp - 40, hero.stats[3]);
        assertNotNull(find(27));
        Emu.run(game, 10);
        assertTrue(wolf.stats[2] < wolf.stats[4]);
        Emu.run(game, 10);
        // Twenty frames after the cast the skill is still charging, so this tap must cost nothing.
        // Skill.charge has to climb to cooldown before the next cast.
        Emu.tap(game, Canvas.KEY_NUM3);
        assertEquals(mp - 40, hero.stats[3]);
        Emu.run(game, 40);
        // After 40 more frames the cooldown no longer blocks, so only the MP check can refuse. 10
        // MP is below the 40 the cast costs, and both MP and state must stay put.
        hero.stats[3] = 10;
        Emu.tap(game, Canvas.KEY_NUM3);
        assertEquals(10, hero.stats[3]);
        assertTrue(hero.state != 3);
    }

    @Test
    public void quickItemsRestoreAndAreRefusedWhenFull() {
        Game game = play();
        Actor hero = Actor.hero;
        // HP is lowered by 100 so that one star-key potion has room to work. The second tap at
        // full HP must leave the count at 9, so a refused item is not used up.
        hero.stats[2] -= 100;
        Emu.tap(game, Canvas.KEY_STAR);
        assertEquals(hero.stats[4], hero.stats[2]);
        assertEquals(9, Game.quickItems[0].count);
        Emu.tap(game, Canvas.KEY_STAR);
        assertEquals(9, Game.quickItems[0].count);
        // The pound key serves quickItems[1]; here it is used once MP is 100 below full.
        hero.stats[3] -= 100;
        Emu.tap(game, Canvas.KEY_POUND);
        assertEquals(9, Game.quickItems[1].count);
    }

    @Test
    public void enemiesApproachAttackAndGoHome() {
        Game game = play();
        Actor hero = Actor.hero;
        Actor wolf = Game.actors[7];
        // 60 pixels right of the wolf's spawn is close enough that it must come and hit the hero
        // within 150 frames.
        place(hero, wolf.spawnX + 60, wolf.spawnY);
        Emu.run(game, 150);
        assertTrue(hero.stats[2] < hero.stats[4]);
        // The test expects the wolf to give up at this distance and return to within 20 pixels of
        // its spawn on each axis.
        place(hero, 120, 100);
        Emu.run(game, 200);
        assertTrue(Math.abs(wolf.posX - wolf.spawnX) < 20 && Math.abs(wolf.posY - wolf.spawnY) < 20);
    }

    @Test
    public void killsCountDropLootGiveExperienceAndRespawn() {
        Game game = play();
        Actor hero = Actor.hero;
        Actor boar = Game.actors[10];
        // Replaces the boar's drop table so that the test can expect a type 6 pickup worth 10 gold
        // after the kill.
        boar.dropTable = new short[] {127, 100, 10, 10};
        // The hero stands 40 below the boar and faces up toward it. With the boar at 1 HP, a
        // single hit is a kill.
        place(hero, boar.posX, boar.posY + 40);
        hero.direction = Actor.DIR_UP;
        boar.stats[2] = 1;
        Emu.press(game, Canvas.FIRE);
        // FIRE is held for 12 frames, then 30 more frames let the kill count and experience
        // update.
        Emu.run(game, 12);
        Emu.release(game, Canvas.FIRE);
        Emu.run(game, 30);
        assertEquals(1, Game.killCounts[54]);
        assertEquals(15, Game.experience);
        assertTrue(boar.dead);
        Actor gold = find(6);
        assertNotNull(gold);
        // Standing on the pickup for 40 frames must collect its 10 gold.
        place(hero, gold.posX, gold.posY);
        Emu.run(game, 40);
        assertEquals(10, Game.gold);
        // After 300 more frames the boar must be alive again at full HP.
        Emu.run(game, 300);
        assertFalse(boar.dead);
        assertEquals(boar.stats[4], boar.stats[2]);
    }

    @Test
    public void experienceRaisesTheLevelWithItsEffect() {
        Game game = play();
        Actor hero = Actor.hero;
        // HP is dropped to 10 so that the full refill on level-up shows. 120 experience must reach
        // level 2 in one step and move the level bounds to 120 and 300.
        hero.stats[2] = 10;
        Game.experience = 120;
        game.step();
        assertEquals(2, hero.stats[16]);
        assertEquals(300, Game.nextLevelExp);
        assertEquals(120, Game.prevLevelExp);
        assertEquals(hero.stats[4], hero.stats[2]);
        assertNotNull(find(19));
    }

    @Test
    public void heroDeathEndsTheGameLosingAFifthOfTheGold() {
        Game game = play();
        Game.gold = 250;
        // HP 0 starts the death. 80 frames later the game must be over, and 250 gold must have
        // lost a fifth (50), leaving 200.
        Actor.hero.stats[2] = 0;
        Emu.run(game, 80);
        assertTrue(Game.gameOver);
        assertEquals(200, Game.gold);
        Emu.draw(game);
        Emu.tap(game, Canvas.FIRE);
        assertEquals(Game.STATE_TITLE, game.state);
    }

    @Test
    public void equipmentChangesStatsOutfitAndStatusEffects() {
        Game game = play();
        Actor hero = Actor.hero;
        // Item 1 must switch both the stored hero sprite type and the live actor to 60 and raise
        // defense. Unequipping it must restore the exact old defense.
        int defense = hero.stats[1];
        hero.giveItem(1, 1);
        Item armour = hero.inventory.itemAt(hero.findItemSlot(1));
        hero.equipItem(armour, -1);
        assertEquals(60, Game.heroSpriteType);
        assertEquals(60, hero.type);
        assertTrue(hero.stats[1] > defense);
        hero.unequipItem(armour);
        assertEquals(defense, hero.stats[1]);
        // Item 56 must add status effect 5 while worn and put 20 in slot 12 of the equipment
        // totals.
        hero.giveItem(56, 1);
        hero.equipItem(hero.inventory.itemAt(hero.findItemSlot(56)), -1);
        assertNotNull(hero.statusEffects[5]);
        assertEquals(20, hero.getEquipStats()[12]);
        // With item 34 on, a melee hit must leave an active effect 3 on the wolf. StatusEffect
        // treats kind 3 as slow, a received effect that lasts DURATION ticks.
        hero.giveItem(34, 1);
        hero.equipItem(hero.inventory.itemAt(hero.findItemSlot(34)), -1);
        Actor wolf = Game.actors[7];
        place(wolf, hero.posX, hero.posY - 40);
        Emu.press(game, Canvas.FIRE);
        Emu.run(game, 10);
        assertNotNull(wolf.otherEffects[3]);
        assertTrue(wolf.otherEffects[3].active);
    }

    @Test
    public void bossesShootAndSummon() {
        Game game = play();
        // targetScene and changingScene are set before entering the loading state, and one step
        // later actors[4] must be the type 44 boss of scene 1.
        Game.targetScene = 1;
        Game.changingScene = true;
        game.changeState(Game.STATE_LOADING, 2, null);
        game.step();
        Actor hero = Actor.hero;
        // 30000 HP keeps the hero alive for up to 300 frames. The loop stops early once both a
        // type 31 and a type 46 actor have been seen.
        hero.stats[2] = hero.stats[4] = 30000;
        Actor boss = Game.actors[4];
        assertEquals(44, boss.type);
        place(hero, boss.posX - 60, boss.posY);
        boolean shot = false;
        boolean summoned = false;
        for (int i = 0; i < 300 && !(shot && summoned); i++) {
            game.step();
            shot |= find(31) != null;
            summoned |= find(46) != null;
        }
        assertTrue(shot);
        assertTrue(summoned);
    }

    @Test
    public void effectSevenMakesSkillHitsCritical() {
        Game game = play();
        Actor hero = Actor.hero;
        // Raising effect 7 on item 16 must be enough for the hero's statusEffects[7] to exist at
        // once, with no frame stepped.
        Game.itemTable[16].effects[7] = 100;
        assertNotNull(hero.statusEffects[7]);
        Actor wolf = Game.actors[7];
        place(wolf, hero.posX, hero.posY - 40);
        Emu.tap(game, Canvas.KEY_NUM3);
        Actor number = numberOn(game, wolf);
        // The test expects a skill hit under effect 7 to mark its damage number with hasTarget.
        assertTrue(number.hasTarget);
    }

    @Test
    public void effectSoundsAreWavTonesAtTheEffectVolume() throws Exception {
        Emu.start();
        // tone builds a WAV file in memory. Java Sound must read it as 8000 samples a second with
        // 640 frames, which is 0.08 s.
        javax.sound.sampled.AudioInputStream in = javax.sound.sampled.AudioSystem.getAudioInputStream(
                new java.io.ByteArrayInputStream(Game.tone(4, 0)));
        assertEquals(8000f, in.getFormat().getSampleRate(), 0f);
        assertEquals(640, in.getFrameLength());
        // Byte 44 is the first sample after the 44-byte WAV header, and the unsigned 8-bit samples
        // sit around 128. Volume 100 peaks at 127. Volume 0 falls back to effectVolume; for
        // example, 50 gives 50 * 127 / 100 = 63.
        assertEquals(127, (Game.tone(4, 100)[44] & 0xff) - 128);
        assertEquals(Game.effectVolume * 127 / 100, (Game.tone(4, 0)[44] & 0xff) - 128);
        Game.playEffect(4, 0);
    }
}
