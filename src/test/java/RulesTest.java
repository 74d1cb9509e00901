/*
 * Checks the low-level rules the game rests on: reuse of freed actor slots with fresh stats,
 * animation stepping and mirrored boxes in SpriteData, integer distance, Game.random bounds,
 * ObjList insert and remove, and the timing of received and worn StatusEffects. Most tests start
 * the emulator or a new game only to have the game data loaded.
 */
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The rules the game rests on: the actor pool, animation, boxes, distances, chances and
 * received effects.
 */
public class RulesTest {
    @Test
    public void spawnedActorsReuseFreeSlotsStartAtTheirOwnerAndTakeItsSide() {
        Game game = Emu.newGame(false);
        Actor hero = Actor.hero;
        Actor first = Game.spawnActor(19, 0, true, hero, null);
        assertEquals(hero.posX, first.posX);
        assertTrue(Game.activeActors.indexOf(first) >= 0);
        // Flag 68 must take the actor out of the active list and free its slot for the next spawn.
        first.setFlag(68, true);
        assertEquals(-1, Game.activeActors.indexOf(first));
        int count = Game.actorCount;
        Actor second = Game.spawnActor(8, 0, true, Game.actors[7], Game.skillTable[2]);
        assertSame(first, second);
        assertEquals(count, Game.actorCount);
        // Spawned for the wolf, the reused actor takes the enemy side (flag 4) through its own
        // SpriteData copy. The shared Game.sprites[8] must stay on the other side.
        assertEquals(4, second.sprite.flags & 4);
        assertEquals(0, Game.sprites[8].flags & 4);
        Actor wolf = Game.actors[7];
        int hp = wolf.stats[2];
        // The wolf's stats array is aliased into the pooled actor. The reused slot must get its
        // own stats, or setting the number's HP to 5 would change the wolf.
        second.stats = wolf.stats;
        second.setFlag(68, true);
        Actor number = Game.spawnActor(3, 0, false, hero, null);
        assertSame(second, number);
        number.stats[2] = 5;
        assertEquals(hp, wolf.stats[2]);
        for (int i = 0; i < 100; i++) {
            Game.spawnActor(2, 0, true, hero, null);
        }
        // After 100 more spawns, the actor array must have room beyond actorCount.
        assertTrue(Game.actors.length > Game.actorCount);
    }

    @Test
    public void animationsLoopOrHoldTheirLastFrame() {
        Emu.start();
        SpriteData sprite = Game.loadSprite(10);
        // The state is frame, action 6, index and ticks. Eight looping ticks end the action once
        // and wrap to index 0. Eight more without looping hold index 3. The final false then true
        // shows that an end is reported again each time the last frame's ticks run out, so action
        // 6 has four frames.
        int state[] = {0, 6, 0, 0};
        int ended = 0;
        for (int i = 0; i < 8; i++) {
            ended += sprite.advance(state, true) ? 1 : 0;
        }
        assertEquals(1, ended);
        assertEquals(0, state[2]);
        for (int i = 0; i < 8; i++) {
            sprite.advance(state, false);
        }
        assertEquals(3, state[2]);
        assertFalse(sprite.advance(state, false));
        assertTrue(sprite.advance(state, false));
        assertEquals(3, state[2]);
        assertEquals(sprite.getFrame(8, 1), 8);
        // Frame 8's attack box has its right edge at 50. Mirrored, index 0 returns minus the right
        // edge (-50) and index 2 returns minus the left edge (-6), so the unmirrored box runs from
        // 6 to 50.
        assertEquals(50, sprite.getAttackBox(8, 2, false));
        assertEquals(-50, sprite.getAttackBox(8, 0, true));
        assertEquals(-6, sprite.getAttackBox(8, 2, true));
    }

    @Test
    public void distanceRandomAndLists() {
        assertEquals(5, MathUtil.distance(3, 4));
        assertEquals(100, MathUtil.distance(0, 100));
        // The distance is truncated: 100 and 100 give 141, not 141.42.
        assertEquals(141, MathUtil.distance(100, 100));
        boolean low = false;
        boolean high = false;
        for (int i = 0; i < 500; i++) {
            int r = Game.random(-2, 2);
            assertTrue(r >= -2 && r <= 2);
            low |= r == -2;
            high |= r == 2;
        }
        assertTrue(low && high);
        // With the bounds reversed, the first argument comes back.
        assertEquals(3, Game.random(3, 1));
        ObjList list = new ObjList();
        for (int i = 0; i < 10; i++) {
            list.add(new Integer(i));
        }
        // After inserting at 0, the list holds x then 0 to 9, so element 5 is 4. Removing it
        // shifts 5 into index 5 and leaves size 10.
        list.insert("x", 0);
        assertEquals("x", list.elementAt(0));
        assertTrue(list.remove(list.elementAt(5)));
        assertEquals(new Integer(5), list.elementAt(5));
        assertEquals(10, list.size);
    }

    @Test
    public void receivedEffectsBleedAndWearOff() {
        Emu.newGame(false);
        Actor wolf = Game.actors[7];
        StatusEffect bleed = new StatusEffect(2);
        bleed.attach(wolf, true);
        int hp = wolf.stats[2];
        for (int i = 0; i < StatusEffect.DURATION; i++) {
            assertTrue(bleed.active);
            bleed.update();
        }
        assertFalse(bleed.active);
        // The timer counts from 60 down to 1, and bleed hits whenever it is a multiple of 10: 60,
        // 50, 40, 30, 20 and 10. That is six hits of max HP / 100 + 1 each.
        assertEquals(hp - 6 * (wolf.stats[4] / 100 + 1), wolf.stats[2]);
        StatusEffect worn = new StatusEffect(5);
        // An equipment effect has timer -1, so update returns at once and the effect stays active.
        worn.attach(wolf, false);
        for (int i = 0; i < 100; i++) {
            worn.update();
        }
        assertTrue(worn.active);
        assertTrue(StatusEffect.isBeneficial(5));
        assertFalse(StatusEffect.isBeneficial(3));
    }
}
