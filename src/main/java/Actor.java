/*
 * Models each world object (the hero, enemies, skill effects, damage numbers, dropped items and
 * script holders) and picks its behavior by type and by the sprite's flag 4. tick advances the
 * animation and applies any state queued by setState through applyNextState, which plays the
 * action named in stateData, attackData or skillSlots. It then dispatches by type to updateAi,
 * updateNpc or a smaller routine. aggroNearby marks an actor hit when an opponent's attack
 * rectangle overlaps its body, and the next update applies the damage. Scripts, arrays of short
 * commands in Game.scripts, run through checkScriptTrigger and runScriptCommand, and scriptStack
 * keeps return points; shared progress lives in Game statics and hero.
 */
import java.io.DataInputStream;
import java.util.Stack;

import javax.microedition.lcdui.Graphics;

public final class Actor {
    /**
     * The single actor the player controls. initUnit points it at the current hero object, and
     * syncHeroSprite swaps its sprite when the outfit changes.
     */
    public static Actor hero;
    /**
     * Static and shared by all actors. checkScriptTrigger spawns it as a type 25 actor above a
     * special actor while the hero stands in that actor's box, and removes it when the hero walks
     * out.
     */
    public static Actor indicator;
    public Actor parent;
    /**
     * When set, computeDamage adds the skill's damage bonus and uses the owner's skillCrit roll,
     * and isAiEnemy returns false. tick reads its sound and hit timing for types 8, 9 and 27.
     */
    public Skill skill;
    /**
     * aggroNearby first clears it on every actor in Game.highlightActors (flag 256 from readFrom),
     * then sets it on the highlighted actor that has just been hit.
     */
    public boolean attacked;
    /**
     * updateNpc counts it down by one per tick and the hit state refills it to 127. draw shows the
     * HP bar only while it is above zero, so the bar stays up for about 127 ticks after the last
     * hit.
     */
    public byte idleTimer;
    public int posX;
    /**
     * Vertical drawing position. It rises above posY during a jump and is pulled back to posY on
     * landing, while posY stays the ground line used for map tiles and for the shadow.
     */
    public int depth;
    public int posY;
    public SpriteData sprite;
    /**
     * When it is not −1, drawFrame draws this frame instead of animState[0]. setAnimation and
     * respawn reset it.
     */
    private byte animOverride = -1;
    /**
     * [0] is the frame to draw, [1] the action and [2] the position within the action. [2] and [3]
     * restart at 0 with each new action, and the whole array goes to sprite.advance each tick.
     */
    public int animState[] = new int[4];
    /**
     * Result of the last sprite.advance call; most states wait for it before moving on.
     */
    public boolean animEnded;
    public short iconIndices[];
    /**
     * When true, containsPoint and overlapsRect report no contact at all.
     */
    private boolean noCollide;
    /**
     * Set when an enemy finishes its dead state. draw skips dead actors and respawn clears it.
     */
    public boolean dead;
    private boolean loopAnim = true;
    /**
     * aggroNearby sets it on the actor being hit and puts the attacker in targetUnit; updateAi or
     * updateNpc consume it later in the same tick. Damage numbers reuse it to mean the hit was
     * critical.
     */
    public boolean hasTarget;
    public boolean animChanged;
    /**
     * A scripted walk toward moveTargetX and moveTargetY is in progress. tick moves the actor and
     * clears this on arrival.
     */
    public boolean moving;
    /**
     * Id of the actor whose script waits for this walk to finish. On arrival tick calls that
     * actor's skipScript and resets this to −1.
     */
    private short pendingScript = -1;
    private byte moveAnim;
    /**
     * Distance per tick. Walks divide the remaining distance by it to get the number of steps
     * left.
     */
    public byte moveSpeed;
    private short moveTargetX;
    private short moveTargetY;
    /**
     * Actors this one has already hit during the current state. aggroNearby ignores a second
     * contact with any of them and applyNextState empties it; multi-hit effects also empty it on a
     * timer so they can hit again.
     */
    public ObjList hitList = new ObjList();
    /**
     * Owner of spawned effects, numbers and drops. Skill actors read its skillCrit, and types 8
     * and 9 follow its position.
     */
    public Actor linkedUnit;
    /**
     * The attacker that hit this actor, set by aggroNearby and cleared after the damage is
     * applied.
     */
    public Actor targetUnit;
    /**
     * While true, update and updateAttack ignore input and updateNpc skips decideAction. Scripts
     * and special actors set it on the hero during interactions.
     */
    public boolean held = false;
    /**
     * Holds one of DIR_UP, DIR_DOWN, DIR_RIGHT or DIR_LEFT.
     */
    public byte direction = DIR_UP;
    /**
     * Numbered 0 to 3 because playDirectionalAnim adds them to an action number; changing a value
     * shifts every directional animation.
     */
    public static byte DIR_UP = 0;
    public static byte DIR_DOWN = 1;
    public static byte DIR_RIGHT = 2;
    public static byte DIR_LEFT = 3;
    /**
     * Selects the per-type branch in tick, initScript, onSpawn and draw. Type 0 is never drawn and
     * runs its script without a trigger.
     */
    public int type;
    /**
     * Starts with bits 4 and 64, the same bits removeFromPlay sets, and tick skips actors with bit
     * 64. A new actor therefore stays inactive until onSpawn or respawn clears them.
     */
    public int flags = 68;
    /**
     * updateAi and updateNpc count it down by one per tick, and aggroNearby registers hits only
     * while it is zero or less.
     */
    public byte cooldown;
    /**
     * Spawn point. respawn returns here, isNearSpawn and isNearStart measure from it, and
     * setEscape walks back to it.
     */
    public short spawnX;
    public short spawnDepth;
    public short spawnY;
    /**
     * Index into Game.actors and into Game.actorBoxes (four shorts per actor); script commands
     * name actors by it.
     */
    public short id;
    /**
     * Extra bits. Spawned numbers and effects get DIR_LEFT or DIR_RIGHT ORed in from their owner's
     * mirror flag, and applyMotion tests it against DIR_UP.
     */
    public int statusFlags;
    public byte layer = 1;
    /**
     * Reset together with stateFrame when a state is applied. A scripted walk uses it as a marker
     * that its walking animation has started.
     */
    public short stateTicks;
    /**
     * Ticks since the current state was applied. tick adds one at the end of each full tick and
     * applyNextState resets it, so timers such as the 300 before a respawn are counted in ticks.
     */
    public short stateFrame;
    /**
     * In state 2 this is the current attack step (a row of attackData); in state 3 it is a row of
     * skillSlots. Its meaning therefore depends on the state.
     */
    public byte skillIndex;
    /**
     * Extra values read after an actor's record. initScript takes initArgs[0] as an enemy's level.
     */
    private short initArgs[];
    /**
     * Buffers reused by getAttackRect, getBodyRect and getHitBox, which return them directly, so
     * the next call on the same actor overwrites a returned result.
     */
    private short attackRect[] = new short[4];
    private short bodyRect[] = new short[4];
    /**
     * Box relative to the position, as left, top, right, bottom. getHitBox turns it into world
     * coordinates in worldHitBox.
     */
    public short hitBox[] = new short[4];
    public short worldHitBox[] = new short[4];
    /**
     * velX and velY move posX and posY each tick in applyMovement. velZ moves depth alone and
     * gravity is added to it every tick; accelX is added to velX before each move.
     */
    public short velX;
    public short velY;
    public short velZ;
    public short accelX;
    public short gravity;
    public short accelY;
    public byte stateData[];
    public byte attackData[];
    public byte skillSlots[];
    /**
     * 0 idle, 1 walking, 2 attack step, 3 skill cast, 4 hit, 5 dying, 6 dead; enemies also use 7
     * while waiting to respawn. It normally changes only through nextState and applyNextState.
     * Dropped items and freshly cast effects write it directly, and dropped items use their own
     * numbering.
     */
    public byte state;
    /**
     * Three bytes per state 0..7. They are the animation action (−1 means the state is
     * unavailable, and applyNextState then leaves it queued), a loop flag (1 loops) and, in the
     * state 2 row, the number of attack steps in attackData. 8 states × 3 = 24 bytes.
     */
    public static byte DEFAULT_STATES[] = {
        0, 1, -1, 3, 1, -1, 6, 1, 4, 24, 
        1, 4, 18, 1, -1, 21, 1, -1, 21, 1, 
        -1, 21, 1, -1
    };
    /**
     * Five bytes per attack step, read by getAttackData. [0] is the animation, [1] the frame on
     * which Game.playEffect fires and also its first argument, [2] its second argument (−1 for no
     * effect), and [4] the reach in tens of pixels. The four rows match the step count 4 in
     * DEFAULT_STATES.
     */
    public static final byte DEFAULT_ATTACKS[] = {
        6, -1, -1, -1, 4, 9, -1, -1, -1, 4, 
        12, -1, -1, -1, 4, 15, 4, 0, 8, 4
    };
    /**
     * Three bytes per skill slot, read by getSkillSlot: animation, skill number and reach in tens
     * of pixels. updateAttack, castSkill and initScript use the second byte as a skill id.
     */
    public static final byte DEFAULT_SKILL_SLOTS[] = {
        27, 0, 10, 24, 1, 10, 30, 2, 10, 27, 
        3, 10, 36, 4, 10
    };
    /**
     * The state 2 step count of 3 matches the three rows of ATTACKS_B.
     */
    public static byte STATES_B[] = {
        0, 1, -1, 3, 1, -1, 6, 1, 3, 24, 
        1, 3, 18, 1, -1, 21, 1, -1, 21, 1, 
        -1, 21, 1, -1
    };
    public static final byte ATTACKS_B[] = {
        6, -1, -1, -1, 4, 9, -1, -1, -1, 4, 
        15, 4, 0, 8, 4
    };
    public static final byte SKILL_SLOTS_B[] = {
        24, 1, 10, 30, 2, 10, 36, 4, 10
    };
    /**
     * Used by types 43, 44, 45 and 53. It has two attack steps, matching ATTACKS_C to ATTACKS_F.
     * Its state 4 row is −1, so a queued hit never plays for these types and stays queued until
     * another state replaces it.
     */
    public static byte STATES_C[] = {
        0, 1, -1, 3, 1, -1, 6, 1, 2, 15, 
        1, 0, -1, -1, -1, 12, 1, -1, 18, 1, 
        -1, 18, 1, -1
    };
    /**
     * Step 1 calls Game.playEffect(10, 0) on frame 10. Both steps have reach 12, or 120 pixels,
     * which is above the 70 at which decideAction treats an attack as far.
     */
    public static final byte ATTACKS_C[] = {
        6, -1, -1, -1, 12, 15, 10, 0, 0, 12
    };
    /**
     * ATTACKS_D, ATTACKS_E and ATTACKS_F hold the same values: the two ATTACKS_C steps with no
     * effect.
     */
    public static final byte ATTACKS_D[] = {
        6, -1, -1, -1, 12, 15, -1, -1, -1, 12
    };
    public static final byte ATTACKS_E[] = {
        6, -1, -1, -1, 12, 15, -1, -1, -1, 12
    };
    public static final byte ATTACKS_F[] = {
        6, -1, -1, -1, 12, 15, -1, -1, -1, 12
    };
    /**
     * Every state plays action 0 and loops, with no attack steps. initScript gives it to types 46
     * to 48.
     */
    public static byte STATES_D[] = {
        0, 1, -1, 0, 1, -1, 0, 1, 0, 0, 
        1, 0, 0, 1, -1, 0, 1, -1, 0, 1, 
        -1, 0, 1, -1
    };
    /**
     * Pairs with ATTACKS_G: one attack step.
     */
    public static byte STATES_E[] = {
        0, 1, -1, 3, 1, -1, 6, 1, 1, 15, 
        1, 0, 9, 1, -1, 12, 1, -1, 18, 1, 
        -1, 18, 1, -1
    };
    /**
     * One step: action 6, reach 4 (40 pixels), no effect.
     */
    public static final byte ATTACKS_G[] = {
        6, -1, -1, -1, 4
    };
    /**
     * (item id, weight) pairs followed by the gold minimum and maximum; id 127 drops gold. Here 35
     * + 20 + 20 + 20 = 95 of the 100 slots are filled, so rollDrop gives nothing 5% of the time,
     * and gold comes out between 300 and 400.
     */
    public static final short DROP_TABLE_A[] = {
        127, 35, 48, 20, 50, 20, 49, 20, 300, 400
    };
    /**
     * Weights 25 + 25 + 10 + 20 + 15 = 95, so 5% of rolls drop nothing.
     */
    public static final short DROP_TABLE_B[] = {
        127, 25, 51, 25, 53, 10, 52, 20, 34, 15, 
        300, 400
    };
    public static final short DROP_TABLE_C[] = {
        127, 20, 58, 20, 59, 20, 300, 400
    };
    /**
     * Weights 20 + 15 × 4 = 80, so 20% of rolls drop nothing.
     */
    public static final short DROP_TABLE_D[] = {
        127, 20, 58, 15, 59, 15, 56, 15, 57, 15, 
        300, 400
    };
    /**
     * Weights 25 + 20 + 20 = 65, so 35% of rolls drop nothing.
     */
    public static final short DROP_TABLE_E[] = {
        127, 25, 55, 20, 54, 20, 300, 400
    };
    /**
     * Weights 25 + 20 + 20 + 15 = 80, so 20% of rolls drop nothing.
     */
    public static final short DROP_TABLE_F[] = {
        127, 25, 60, 20, 62, 20, 61, 20, 54, 15, 
        300, 400
    };
    /**
     * Weights 25 + 20 + 20 + 15 = 80, so 20% of rolls drop nothing.
     */
    public static final short DROP_TABLE_G[] = {
        127, 25, 63, 20, 65, 20, 64, 20, 55, 15, 
        300, 400
    };
    public boolean respawned;
    /**
     * −1 means nothing is queued. The initializer copies state, which is 0 at that point, so a new
     * actor starts with state 0 queued.
     */
    public byte nextState = state;
    /**
     * Passed as the restart flag when the queued state's animation plays; the public setState
     * always sets it.
     */
    public boolean forceState;
    public boolean critEffect;
    /**
     * Rolled for each attack step in applyNextState and spent by the next damage that
     * computeDamage works out for this actor.
     */
    public boolean critPending;
    /**
     * Rolled when a skill is cast. The skill actors from that cast read it through linkedUnit in
     * computeDamage, and the first one to deal damage clears it.
     */
    public boolean skillCrit;
    /**
     * The kind of action an enemy has chosen: −1 none, 2 attack step, 3 skill slot. setAttackMove
     * queues it as the state number, and getReach uses it to pick a table.
     */
    public byte actionType = -1;
    /**
     * Phase of decideAction: 0 choosing, 1 pausing, 2 closing in, 3 attacking, 5 walking home, 6
     * chasing the hero.
     */
    public byte actionStep;
    /**
     * 0 attack, 1 the value applyDamage subtracts from incoming damage, 2 HP, 3 MP, 4 max HP, 5
     * max MP, 6..8 level bases, 9..15 equipment bonuses from loadEquipStats, 16 level.
     */
    public short stats[] = new short[17];
    /**
     * recalcStats updates Game.nextLevelExp for the hero only while this is false. initUnit and
     * checkLevelUp clear it around their call and then set it back to true.
     */
    public boolean firstTick = true;
    /**
     * Index into Game.scripts for this actor, −1 until initScript finds its id in Game.scriptIds;
     * scriptPos is the current row.
     */
    public int scriptIndex = -1;
    public int scriptPos = -1;
    /**
     * scriptRunning makes checkScriptTrigger run a row each tick. scriptWaiting makes
     * runScriptCommand ignore rows until advanceScript or skipScript clears it.
     */
    public boolean scriptRunning = false;
    public boolean scriptWaiting;
    /**
     * Return points pushed by script calls, each stored as {script index, row to resume at}.
     */
    public Stack scriptStack = new Stack();
    /**
     * Tick counter for the wait command, reset when the wait finishes.
     */
    public short waitCounter;
    /**
     * Stops a script from restarting while the hero is still in the box that triggered it.
     */
    public boolean triggered;
    /**
     * When the attacker has this set, aggroNearby does not add the victim to the attacker's
     * hitList, so the same target can be hit again on later ticks.
     */
    public boolean ignoreAggro = false;
    /**
     * One of the DROP_TABLE arrays, or null for no drops.
     */
    public short dropTable[];
    /**
     * Eight slots indexed by effect number, holding this actor's own effects from equipment or
     * skills. otherEffects holds effects received from attackers through inheritEffects.
     */
    public StatusEffect statusEffects[];
    public StatusEffect otherEffects[];
    /**
     * skills, equipment (six slots) and inventory are the same objects as Game's hero fields once
     * initUnit runs on the hero.
     */
    public ObjList skills;
    public Item equipment[] = new Item[6];
    public ObjList inventory;

    static {
        // unused copies of STATES_E and ATTACKS_G, and labels of the AI states
        byte[] frames = {0, 1, -1, 3, 1, -1, 6, 1, 1, 15, 1, 0, 9, 1, -1, 12, 1, -1, 18, 1, -1, 18, 1, -1};
        byte[] rects = {6, -1, -1, -1, 4};
        String[] aiStateNames = {"\u76d1\u89c6", "\u8b66\u89c9", "\u9009\u62e9\u5408\u9002\u7684\u653b\u51fb\u4f4d\u7f6e",
                "\u653b\u51fb", "\u7b49\u5f85", "\u56de\u539f\u5730", "\u79fb\u52a8\u4e2d"};
    }

    /**
     * Loads the sprite and copies its image ids into iconIndices as shorts. Damage numbers draw
     * digits from iconIndices[0] and later copy iconIndices[1] into it.
     */
    public void loadIcons(int type) {
        Game.loadSprite(type);
        SpriteData data = Game.sprites[type];
        iconIndices = new short[data.imageIds.length];
        for (int j = 0; j < data.imageIds.length; j++) {
            if (iconIndices == null) {
                Game.imageRefCounts[data.imageIds[j]]++;
            }
            iconIndices[j] = (short) data.imageIds[j];
        }
    }

    /**
     * Reads one placed actor, in this order: a skipped short, the type byte, the animation byte,
     * the flags int, the layer byte and a count byte, then x and y shorts, four box shorts and the
     * argument shorts. The order must match the level data exactly.
     */
    public void readFrom(DataInputStream dis, short unitIndex) throws Exception {
        id = unitIndex;
        dis.readShort();
        type = dis.readUnsignedByte();
        // Type 10 is replaced by the hero sprite type currently in use, so the hero keeps the
        // sprite of its outfit across scenes.
        if(type == 10) {
        	if(Game.heroSpriteType != type) {
        		type = Game.heroSpriteType;
        	}
        }
        sprite = Game.loadSprite(type);
        loadIcons(type);
        int animType = dis.readUnsignedByte();
        flags = dis.readInt();
        if((flags & 256) != 0) {
        	// Flag 256 registers the actor in Game.highlightActors, where aggroNearby marks which
        	// of them was last attacked.
        	Game.highlightActors.add(this);
        }
        byte heroLayer;
        // A stored layer of 10 keeps the default layer 1.
        if ((heroLayer = dis.readByte()) != 10) layer = heroLayer;
        // The byte is halved, so a stored 8 reads four argument shorts.
        int numInitArgs = dis.readByte() >> 1;
        posX = dis.readShort();
        spawnX = (short) posX;
        // The y value fills posY, depth and both spawn fields, so the actor starts on the ground
        // at its spawn point.
        posY = dis.readShort();
        spawnDepth = (short) posY;
        depth = posY;
        spawnY = (short) depth;
        // The box goes into Game.actorBoxes at four shorts per actor, and the copy into hitBox
        // below gives the actor its own copy.
        Game.actorBoxes[unitIndex * 4] = dis.readShort();
        Game.actorBoxes[unitIndex * 4 + 1] = dis.readShort();
        Game.actorBoxes[unitIndex * 4 + 2] = dis.readShort();
        Game.actorBoxes[unitIndex * 4 + 3] = dis.readShort();
        initArgs = new short[numInitArgs];
        for (int i = 0; i < numInitArgs; i++) {
        	initArgs[i] = dis.readShort();
        }
        System.arraycopy(Game.actorBoxes, unitIndex << 2, hitBox, 0, 4);
        // The animation is forced to restart. The idle state is written directly, while nextState
        // (0) stays queued for the first tick.
        setAnimation(animType, true, true);
        state = 0;
    }
    
    /**
     * Builds an actor outside the level data. this.type keeps type 10 while the sprite uses the
     * hero's current type, whereas readFrom replaces the type itself. initArgs and hitBox get −1
     * entries.
     */
    public Actor init(int id, int type, int anim, int flag) {
    	this.id = (short) id;
        this.type = type;
        if(type == 10) {
        	if(Game.heroSpriteType != type) {
        		type = Game.heroSpriteType;
        	}
        }
        sprite = Game.loadSprite(type);
        loadIcons(type);
        initArgs = new short[] { -1, -1, -1, -1 };
        hitBox = new short[] { -1, -1, -1, -1 };
        setFlag(flag, true);
        setAnimation(anim, true, true);
        state = 0;
        return this;
    }

    /**
     * Actors with an id below Game.fixedActorCount keep all their data and only get flags 20 (bits
     * 4 and 16). Others are cleared to defaults with flags 84 (bits 4, 16 and 64), so tick skips
     * them until they are used again.
     */
    public void reset() {
        idleTimer = 0;
        if (id < Game.fixedActorCount && id >= 0) {
        	flags = 20;
            return;
        }
        stateData = null;
        state = 0;
        targetUnit = null;
        hasTarget = false;
        for (int i = 0; i < hitBox.length; i++) {
            hitBox[i] = 0;
            worldHitBox[i] = 0;
        }
        id = 0;
        stateTicks = 0;
        stateFrame = 0;
        type = 0;
        accelX = 0;
        gravity = 0;
        accelY = 0;
        statusFlags = 0;
        flags = 84;
        linkedUnit = null;
        layer = 1;
        spawnX = 0;
        spawnDepth = 0;
        spawnY = 0;
        initArgs = null;
        skillIndex = 0;
        animEnded = false;
        clearControls();
        sprite = null;
        iconIndices = null;
        loopAnim = true;
        noCollide = false;
        posX = 0;
        posY = 0;
        depth = 0;
        velX = 0;
        velY = 0;
        velZ = 0;
        otherEffects = null;
    }
    
    public boolean hasFlag(int i) {
        if ((flags & i) != 0) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * A mask that includes bit 0x10 or 0x40 also calls Game.refreshActor; removeFromPlay's 68, for
     * example, includes 0x40.
     */
    public void setFlag(int i, boolean flag) {
        if (flag) {
            flags |= i;
        } else {
            flags &= ~i;
        }
        if ((i & 0x10) != 0 || (i & 0x40) != 0) {
        	Game.refreshActor(this);
        }
    }

    /**
     * Three bytes per state in stateData.
     */
    private int getStateData(int action, int offset) {
        return stateData[action * 3 + offset];
    }

    /**
     * Five bytes per attack step in attackData.
     */
    private int getAttackData(int skillIndex, int offset) {
    	return attackData[skillIndex * 5 + offset];
    }
    
    /**
     * Three bytes per skill slot in skillSlots.
     */
    private int getSkillSlot(int skillIndex, int offset) {
    	return skillSlots[skillIndex * 3 + offset];
    }
    
    private byte directionTo(Actor actor) {
        return directionTo(actor.posX, actor.posY);
    }

    /**
     * Picks the horizontal side first and switches to up or down only when the vertical distance
     * is strictly greater. From (0, 0) to (10, −30), dx is 10 and dy 30, so RIGHT becomes UP. At
     * equal distances the horizontal choice stays, and the same point gives LEFT.
     */
    private byte directionTo(int x, int y) {
        byte direction = 0;
        int dx = Math.abs(x - posX);
        int dy = Math.abs(y - posY);
        if (posX >= x) {
            direction = DIR_LEFT;
        } else if (posX < x) {
            direction = DIR_RIGHT;
        }
        if (posY >= y) {
            if (direction == DIR_LEFT) {
                if (dx < dy) {
                    direction = DIR_UP;
                }
            } else if (dx < dy) {
                direction = DIR_UP;
            }
        } else if (posY < y) {
            if (direction == DIR_LEFT) {
                if (dx < dy) {
                    direction = DIR_DOWN;
                }
            } else if (dx < dy) {
                direction = DIR_DOWN;
            }
        }
        return direction;
    }

    /**
     * Sets up the hero when its script starts. After a scene change, a re-entry or a restored
     * save, it reuses Game's hero stats, inventory, equipment and skills, and moves to Game.spawnX
     * and spawnY if one was given. On a new game it builds the starting skills, items and level 1
     * stats and stores them in Game so later scenes share them.
     */
    private void initUnit() {
        skillIndex = 0;
        direction = DIR_UP;
        setState((byte) 0);
        stateData = DEFAULT_STATES;
        attackData = DEFAULT_ATTACKS;
        skillSlots = DEFAULT_SKILL_SLOTS;
        Game.comboCount = 0;
        if (Game.changingScene || Game.reenteringScene || Game.restoredGame) {
            if (Game.spawnX != -1) {
            	posX = Game.spawnX;
            	posY = Game.spawnY;
            	depth = posY;
            }
            direction = Game.spawnDirection;
            setState((byte) 0);
            if (!Game.restoredGame) {
                // Pointing at Game's arrays and lists means changes made in this scene are seen by
                // Game and carried into the next one; status effects are rebuilt from the
                // equipment.
                stats = Game.heroStats;
                inventory = Game.heroInventory;
                equipment = Game.heroEquipment;
                skills = Game.heroSkills;
                resetStatusEffects();
                refreshStatusEffects();
                stats[2] = Game.heroStats[2];
                stats[3] = Game.heroStats[3];
                hero = this;
            } else {
                stats = Game.heroStats;
                inventory = Game.heroInventory;
                equipment = Game.heroEquipment;
                skills = Game.heroSkills;
                resetStatusEffects();
                refreshStatusEffects();
                stats[2] = Game.heroStats[2];
                stats[3] = Game.heroStats[3];
                hero = this;
            }
        } else {
            statusEffects = new StatusEffect[8];
            hero = this;
            Game.resetHeroData();
            equipment = new Item[6];
            inventory = new ObjList();
            skills = new ObjList();
            addSkill(Game.skillTable[0]);
            addSkill(Game.skillTable[1]);
            addSkill(Game.skillTable[2]);
            addSkill(Game.skillTable[3]);
            addSkill(Game.skillTable[5]);
            // Starting items go through addItem with the equip flag, so category 1 items land in
            // the quick slots and equipment in the first free slots.
            addItem(68, 10, true);
            addItem(70, 10, true);
            addItem(8, 1, true);
            addItem(16, 1, true);
            addItem(0, 1, true);
            // firstTick is false for this call, so recalcStats sets Game.nextLevelExp to 120 for
            // level 1 and refills HP and MP from the new maxima.
            firstTick = false;
            recalcStats(1, true);
            firstTick = true;
            Game.heroInventory = inventory;
            Game.heroSkills = skills;
            Game.heroStats = stats;
            Game.heroEquipment = equipment;
            syncHpFromMax();
            syncMpFromMax();
        }
        Game.reenteringScene = false;
        Game.changingScene = false;
        // Clearing the spawn point stops a later initUnit without a new spawn from moving the
        // hero.
        Game.spawnX = -1;
        Game.spawnY = -1;
        // altMode puts skill 4 at index 0; skills are found by id, so the others' shift is harmless.
        if (Game.altMode) {
            addSkillAt(Game.skillTable[4], 0);
        }
        // Chooses the sprite that matches the worn outfit, which may replace hero.sprite.
        syncHeroSprite();
    }

    /**
     * Reads movement and attack input for the hero each tick. It does nothing while a dialog is
     * open (unless flag is true), while flag 4 is set or while held. Left and right are handled
     * before up and down, so a vertical key overrides the direction.
     */
    public void update(boolean flag) {
        if (!flag && Game.getInstance().getActiveDialog() != null || hasFlag(4)) {
            return;
        }
        if (held) {
        	return;
        }
        // From idle, a direction key queues walking and applies it at once, so the walk starts on
        // the same tick.
        if (state == 0) {
            if (Game.isKeyDown(1)) {
                direction = DIR_LEFT;
                setState((byte) 1);
                applyNextState();
            } else if (Game.isKeyDown(2)) {
                direction = DIR_RIGHT;
                setState((byte) 1);
                applyNextState();
            }
            if (Game.isKeyDown(4)) {
                direction = DIR_UP;
                setState((byte) 1);
                applyNextState();
            } else if (Game.isKeyDown(8)) {
                direction = DIR_DOWN;
                setState((byte) 1);
                applyNextState();
            }
        }
        // Held keys set velocity through the sprite's motion table for action 5 (sideways), 3 (up)
        // and 4 (down). For left, mirror flag 1 is set before applyMotion, so the x speed comes
        // out negative.
        if (Game.isKeyDown(1)) {
            direction = DIR_LEFT;
            setFlag(1, true);
            applyMotion(5);
            // Writing the action and frame directly skips setAnimation, so the position within the
            // walk cycle carries over and nothing restarts.
            animState[1] = 5;
            animState[0] = sprite.getFrame(animState[1], this.animState[2]);
        } else if (Game.isKeyDown(2)) {
            direction = DIR_RIGHT;
            setFlag(1, false);
            animState[1] = 5;
            animState[0] = sprite.getFrame(animState[1], this.animState[2]);
            applyMotion(5);
        }
        if (Game.isKeyDown(4)) {
            direction = DIR_UP;
            applyMotion(3);
            animState[1] = 3;
            animState[0] = sprite.getFrame(animState[1], this.animState[2]);
        } else if (Game.isKeyDown(8)) {
            direction = DIR_DOWN;
            applyMotion(4);
            animState[1] = 4;
            animState[0] = sprite.getFrame(animState[1], this.animState[2]);
        }
        // Releasing a key stops that axis, and the hero goes idle only when the other axis is
        // already still.
        if (Game.isKeyReleased(4)) {
            velY = 0;
            if (velX == 0) {
                setState((byte) 0);
                applyNextState();
            }
        }
        if (Game.isKeyReleased(8)) {
            velY = 0;
            if (velX == 0) {
                setState((byte) 0);
                applyNextState();
            }
        }
        if (Game.isKeyReleased(1)) {
            velX = 0;
            if (velY == 0) {
                setState((byte) 0);
                applyNextState();
            }
        }
        if (Game.isKeyReleased(2)) {
            velX = 0;
            if (velY == 0) {
                setState((byte) 0);
                applyNextState();
            }
        }
        // Holding key 16 queues an attack step unless Game.attackLocked is set. The step used is
        // skillIndex, which updateAi advances after each step.
        if (Game.isKeyDown(16)) {
            if (!Game.attackLocked) {
                setState((byte) 2);
                return;
            }
        } else {
        	// Skill and item keys are checked only while key 16 is not held.
        	updateAttack();
        }
    }

    /**
     * Key 256 uses skill slot 0 (slot 4 in altMode), and keys 512, 1024 and 2048 use slots 1 to 3.
     * A slot's second byte is a skill id, and checkSkillCost must return 1 before state 3 is
     * queued; otherwise it shows its message. Keys 4096 and 8192 use quick items 0 and 1.
     */
    private void updateAttack() {
        if (held) {
        	return;
        }
        if (!Game.attackLocked) {
            // A press of key 128 ends the check before any skill or item key is looked at.
            if(Game.isKeyPressed(128)) {
            	return;
            }
            if (Game.isKeyPressed(256)) {
            	// Slot 4 of DEFAULT_SKILL_SLOTS names skill 4, which initUnit inserts in altMode.
            	int skillIndex = Game.altMode ? 4 : 0;
            	int techId = getSkillSlot(skillIndex, 1);
            	if (checkSkillCost(skills.skillAt(findSkillIndex(techId)), true) == 1) {
            		this.skillIndex = (byte) skillIndex;
            		setState((byte) 3);
            		return;
            	}
            } else if (Game.isKeyPressed(512)) {
            	int skillIndex = 1;
            	int techId = getSkillSlot(skillIndex, 1);
            	if (checkSkillCost(skills.skillAt(findSkillIndex(techId)), true) == 1) {
            		this.skillIndex = (byte) skillIndex;
            		setState((byte) 3);
            		return;
            	}
            } else if (Game.isKeyPressed(1024)) {
            	int skillIndex = 2;
            	int techId = getSkillSlot(skillIndex, 1);
            	if (checkSkillCost(skills.skillAt(findSkillIndex(techId)), true) == 1) {
            		this.skillIndex = (byte) skillIndex;
            		setState((byte) 3);
            		return;
            	}
            } else if (Game.isKeyPressed(2048)) {
            	int skillIndex = 3;
            	int techId = getSkillSlot(skillIndex, 1);
            	if (checkSkillCost(skills.skillAt(findSkillIndex(techId)), true) == 1) {
            		this.skillIndex = (byte) skillIndex;
            		setState((byte) 3);
            		return;
            	}
            } else if (Game.isKeyPressed(4096)) {
                Game.resetKeys();
                if (Game.quickItems[0] != null) {
                    useItem(Game.quickItems[0]);
                    return;
                }
            } else if (Game.isKeyPressed(8192)) {
                Game.resetKeys();
                if (Game.quickItems[1] != null) {
                    useItem(Game.quickItems[1]);
                }
            }
        }
    }

    private boolean hasHits() {
        if (hitList.size > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Runs the hero's logic each tick in a fixed order: status effects, hit detection, combo
     * timing, level up, skill recharge, a pending hit, the death check, then the state machine and
     * movement.
     */
    private void updateAi() {
        if (Game.frozen) {
        	return;
        }
        updateStatusEffects();
        aggroNearby();
        // Game.hitTimer is held at 0 while the hero's hitList has entries. Once a state change
        // empties the list the timer counts up, and after 20 ticks skillIndex returns to 0, so the
        // attack sequence restarts from its first step.
        if (hasHits()) {
            Game.hitTimer = 0;
            Game.hitActive = true;
        }
        if (Game.hitActive) {
            Game.hitTimer++;
            if (Game.hitTimer > 20) {
                Game.hitActive = false;
                skillIndex = 0;
            }
        }
        checkLevelUp();
        tickSkillCooldowns();
        // targetUnit is cleared only after applyDamage, because the spawned hit spark's onSpawn
        // reads the hit actor's targetUnit to choose its action.
        if (hasTarget) {
            if (!hasFlag(4)) {
                applyDamage(targetUnit, this);
                inheritEffects(targetUnit);
                // The hit state is applied at once, and the hero faces the reverse of the
                // attacker's facing.
                setState((byte) 4);
                reverseFacing(targetUnit);
                applyNextState();
                targetUnit = null;
            }
            hasTarget = false;
        }
        // Zero HP sets flag 4 and starts the dying state. Flag 4 then blocks further hits and
        // input.
        if (!hasFlag(4)){
            onHpDepleted();
            if (hasFlag(4)) {
                setState((byte) 5);
                applyNextState();
            }
        }
        if (cooldown > 0) {
        	cooldown--;
        }
        switch (state) {
	        case 0:
                update(false);
                break;
	        case 1:
                update(false);
                break;
	        case 2:
	            // An attack step with an effect plays it once, on the frame named in its row.
	            if (getAttackData(skillIndex, 2) != -1) {
                    if (stateFrame == getAttackData(skillIndex, 1)) {
                        Game.playEffect(getAttackData(skillIndex, 1), getAttackData(skillIndex, 2));
                    }
	            }
	            if (animEnded) {
	                // state is still 2 here because setState only queues, so the count read is the
	                // attack row's step count. With DEFAULT_STATES the steps run 0, 1, 2, 3 and
	                // wrap to 0. update(true) reads input on the same tick, so a held key starts
	                // the next step without a gap.
	                setState((byte) 0);
	                update(true);
	                skillIndex++;
	                if (skillIndex >= getStateData(state, 2)) {
	                    skillIndex = 0;
	                }
	            } else if (getAnimFrame() > getAnimLength() - 4) {
	                // Near the end of a step (frame position above length − 4, for example
	                // positions 7 to 9 of a 10-frame action) skill and item keys can cut the step
	                // short.
	                updateAttack();
	            }
	            break;
	        case 3:
	            if (animEnded) {
	                skillIndex = 0;
	                setState((byte) 0);
	            }
	            break;
	        case 4:
	            if (animEnded) {
	                // A cast cut short by the hit left skillIndex at its skill slot, past the
	                // attack steps.
	                skillIndex = 0;
	                setState((byte) 0);
	            }
	            break;
	        case 5:
	            if (animEnded) {
		                setState((byte) 6);
		        }
		        break;
	        case 6:
	            // Twenty ticks into the dead state the game ends and a fifth of the gold is lost,
	            // so 250 becomes 200. tick stops running actors once Game.gameOver is set, so this
	            // happens only once.
	            if (stateFrame > 20) {
	                Game.gameOver = true;
	                int i = Game.gold * 20 / 100;
	                Game.gold -= i;
	                if (Game.gold < 0) {
	                    Game.gold = 0;
	                }
	            }
	            break;
	        default:
	            break;
        }
        applyMovement();
    }

    /**
     * Runs enemy logic each tick: skill recharge, the HP bar timer, hit detection, status effects
     * and a pending hit. Then come decideAction (unless held), per-type attack extras, the state
     * machine and movement.
     */
    private void updateNpc() {
        tickSkillCooldowns();
        if (idleTimer > 0) {
        	idleTimer--;
        }
        aggroNearby();
        updateStatusEffects();
        if (hasTarget) {
            if (!hasFlag(4)) {
                // A hit that leaves zero HP goes straight to dying and grants experience.
                // Otherwise the attacker's status effects are copied in and the hit state plays.
                applyDamage(targetUnit, this);
                onHpDepleted();
                if (hasFlag(4)) {
                    // Killing blow: addExperience adds level × 15 to Game.experience, for example 45 at
                    // level 3.
                    addExperience(getKillExp());
                    setState((byte) 5);
                } else {
                    inheritEffects(targetUnit);
                    setState((byte) 4);
                }
                reverseFacing(targetUnit);
                applyNextState();
            }
            hasTarget = false;
            targetUnit = null;
        }
        if (cooldown > 0) {
        	cooldown--;
        }
        if (!held) {
        	decideAction();
        }
        switch (state) {
	        case 2:
	            // Type 43's step 1 empties its hit list every 4 frames, so one attack hits
	            // repeatedly. Its step 0 spawns a type 48 summon within 70 pixels every 5 frames.
	            if (type == 43) {
	                if (skillIndex == 1) {
                        if (stateFrame % 4 == 0) {
                            hitList.clear();
                        }
	                } else if (skillIndex == 0) {
	                    if (stateFrame % 5 == 0) {
	                        createSummon(posX, posY, 70, 70, 48);
	                    }
	                }
	            } else if (type == 45) {
	                if (skillIndex == 0) {
	                    if (stateFrame == 5) {
	                        shootAt(hero);
	                    }
	                } else {
                        if (stateFrame % 5 == 0) {
                            createSummon(posX, posY - 60, 100, 100, 47);
                        }
                    }
	            } else if (type == 44) {
	                if (skillIndex == 0) {
	                    if (stateFrame == 5) {
	                        shootAt(hero);
	                    }
                    } else {
                    	if (stateFrame % 5 == 0) {
                    		createSummon(posX, posY - 10, 100, 100, 46);
                        }
                    }
	            }
	            if (getAttackData(skillIndex, 2) != -1) {
                    if (stateFrame == getAttackData(skillIndex, 1)) {
                    	Game.playEffect(getAttackData(skillIndex, 1), getAttackData(skillIndex, 2));
                    }
	            }
	            if (animEnded) {
	                setState((byte) 0);
	                skillIndex++;
	                if (skillIndex >= getStateData(state, 2)) {
	                    skillIndex = 0;
	                }
	            }
	            break;
	        case 3:
	            if (animEnded) {
	                setState((byte) 0);
	            }
	            break;
	        case 4:
	            // Refilled on each tick of the hit state, so the HP bar stays visible.
	            idleTimer = 127;
	            if (animEnded) {
                    setState((byte) 0);
	            }
	            break;
	        case 5:
	            if (animEnded) {
		                setState((byte) 6);
	            }
	            break;
	        case 6:
	            if (animEnded) {
	                // The kill is counted, a drop is rolled and the actor stops being drawn.
	                // Without flag 32 it waits in state 7 for 300 ticks and then respawns; with
	                // flag 32 it is removed.
	                Game.killCounts[type]++;
	                dropItem(this);
	                dead = true;
	                if (!hasFlag(32)) {
	                    setState((byte) 7);
	                    break;
	                }
	                removeFromPlay();
	            }
	            break;
	        case 7:
	            if (stateFrame > 300) {
	                respawn();
	            }
	        	break;
	        default:
	            break;
        }
        applyMovement();
    }

    /**
     * Faces the reverse of the attacker's facing, which turns this actor toward an attacker that
     * was facing it. An attacker facing up makes it face down.
     */
    private void reverseFacing(Actor attacker) {
        if (attacker.direction == DIR_LEFT) {
            direction = DIR_RIGHT;
        } else if (attacker.direction == DIR_RIGHT) {
            direction = DIR_LEFT;
        } else if (attacker.direction == DIR_DOWN) {
            direction = DIR_UP;
        } else {
            direction = DIR_DOWN;
        }
    }

    /**
     * Spawns a summon owned by this actor at a random offset within ±rangeX and ±rangeY of (x, y),
     * standing on the ground. It gets the owner's level without a refill of HP.
     */
    private void createSummon(int x, int y, int rangeX, int rangeY, int summonType) {
        Actor summon = Game.spawnActor(summonType, 0, true, this, null);
        int dx = Game.random(-rangeX, rangeX);
        int dy = Game.random(-rangeY, rangeY);
        summon.posX = x + dx;
        summon.posY = y + dy;
        summon.depth = y + dy;
        summon.recalcStats(stats[16], false);
    }

    /**
     * Summons call Game.playEffect(4, 0) on their first frame and empty their hit list every 10
     * frames so they can hit the same target again. They are removed when their animation ends.
     */
    private void updateSummon() {
        if (stateFrame == 1) {
            Game.playEffect(4, 0);
        }
        if (stateFrame % 10 == 0) {
            hitList.clear();
        }
        if (animEnded) {
            removeFromPlay();
        }
    }

    /**
     * Kills the actor from outside the combat code: flag 4 blocks further hits and input, and the
     * dying state is queued.
     */
    public void die() {
        setFlag(4, true);
        setState((byte) 5);
    }

    /**
     * Puts an enemy back at its spawn point with combat, walking and hold state cleared. Clearing
     * bits 4, 16 and 64 makes it active again, and HP and MP are refilled.
     */
    private void respawn() {
        posX = spawnX;
        depth = spawnDepth;
        posY = spawnY;
        idleTimer = 0;
        skill = null;
        animOverride = -1;
        noCollide = false;
        hasTarget = false;
        attacked = false;
        moving = false;
        held = false;
        cooldown = 0;
        resetCombat();
        respawned = false;
        dead = false;
        setState((byte) 0);
        setFlag(84, false);
        syncHpFromMax();
        syncMpFromMax();
    }

    /**
     * Spawns a type 2 actor at the given point, owned by the hit actor; its onSpawn runs
     * pickHitAnim.
     */
    private static Actor spawnHitSpark(Actor owner, int x, int sparkDepth, int y) {
        Actor spark = Game.spawnActor(2, 7, false, owner, null);
        spark.posX = x;
        spark.depth = sparkDepth;
        spark.posY = y;
        spark.onSpawn();
        return spark;
    }

    /**
     * For hit sparks: mirrors the spark opposite to the hit actor, then chooses the action from
     * the attacker, which is the hit actor's targetUnit. A hero attacker at step 0 to 3 gives
     * actions 0 to 3; anything else gives action 7.
     */
    private void pickHitAnim() {
        statusFlags |= linkedUnit.hasFlag(1) ? DIR_LEFT : DIR_RIGHT;
        setFlag(1, !linkedUnit.hasFlag(1));
        if (linkedUnit.targetUnit != null) {
            byte hitSkill = linkedUnit.targetUnit.skillIndex;
            if (linkedUnit.targetUnit == hero) {
                if (hitSkill == 0) {
                    playDirectionalAnim(0, true);
                    return;
                }
                if (hitSkill == 1) {
                    playDirectionalAnim(1, true);
                    return;
                }
                if (hitSkill == 2) {
                    playDirectionalAnim(2, true);
                    return;
                }
                if (hitSkill == 3) {
                    playDirectionalAnim(3, true);
                    return;
                }
                playDirectionalAnim(7, true);
                return;
            }
            playDirectionalAnim(7, true);
        }
    }

    /**
     * Sets bits 4 and 64 once the animation ends, which takes the actor out of play like
     * removeFromPlay but leaves held alone.
     */
    private void finishOnAnimEnd() {
        if (animEnded) {
            setFlag(68, true);
        }
    }

    /**
     * Spawns a type 3 number showing amount; highlighted marks a critical hit. It appears at the
     * target unless the target has sprite flag 4 and a body box reaching past 80 pixels on either
     * side; then it appears 30 pixels to the side the hero faces. Box edges −100 and 100 on a
     * flag-4 sprite, for example, put it beside the hero.
     */
    public static Actor spawnDamageNumber(Actor target, int amount, boolean highlighted, boolean withSpark) {
        Actor number = Game.spawnActor(3, 0, false, target, null);
        number.stats[2] = (short) amount;
        number.hasTarget = highlighted;
        number.onSpawn();
        // Indices 0 and 2 are the body box's left and right edges, as getBodyRect uses them.
        int dx = number.linkedUnit.getBodyBoxEdge(0, false);
        int dy = number.linkedUnit.getBodyBoxEdge(2, false);
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        // large bodies show the number next to the hero instead
        if (dx <= 80 && dy <= 80 || (number.linkedUnit.sprite.flags & 4) == 0) {
            number.copyPosition(number.linkedUnit);
        } else {
            number.copyPosition(hero);
            if (hero.hasFlag(1)) {
                number.posX -= 30;
            } else {
                number.posX += 30;
            }
        }
        number.statusFlags |= number.linkedUnit.hasFlag(1) ? DIR_LEFT : DIR_RIGHT;
        number.setFlag(1, number.linkedUnit.hasFlag(1));
        // The ground line moves 10 pixels down and depth is set 46 above it, so the number is
        // drawn 36 pixels above the target's ground line.
        number.posY += 10;
        number.depth = number.posY - 46;
        number.playDirectionalAnim(number.getAnimAction(), true);
        if (withSpark) {
            spawnHitSpark(number.linkedUnit, number.posX, number.depth, number.posY);
        }
        return number;
    }

    /**
     * Damage numbers show action 0 for two frames, then action 1 for six, after which bits 4 and
     * 64 take them out of play. In action 1 the second image is copied into iconIndices[0], so
     * draw uses the other digit set.
     */
    private void updateDamageNumber() {
        switch (getAnimAction()) {
            case 0:
                if (stateFrame == 2) {
                    playDirectionalAnim(1, true);
                    stateFrame = 0;
                }
                break;
            case 1:
                iconIndices[0] = iconIndices[1];
                if (stateFrame == 6) {
                    setFlag(68, true);
                    stateFrame = 0;
                }
                break;
            default:
                break;
        }
        applyMovement();
    }

    /**
     * Records where the hero appears and which scene to load, then asks Game for state 4 or 10.
     * mode starts at 4; fade makes it 5 and quick adds 2, so fade and quick together give 7. A
     * scene at or past Game.sceneCount goes to state 4, another valid scene sets changingScene,
     * and the current or a negative scene re-enters using entry.
     */
    private static void changeScene(boolean fade, boolean quick, short scene, short entry, int x, int y, int dir) {
        Game.spawnX = x;
        Game.spawnY = y;
        Game.targetEntry = entry;
        Game.targetScene = scene;
        Game.spawnDirection = (byte) dir;
        Game.resetKeys();
        int mode = 4;
        if (fade) {
            mode = 5;
        }
        if (quick) {
            mode |= 2;
        }
        if (scene >= Game.sceneCount) {
            Game.getInstance().changeState(4, mode, null);
            return;
        }
        if (Game.currentScene != scene && scene >= 0) {
            Game.changingScene = true;
            Game.getInstance().changeState(10, mode, null);
            return;
        }
        Game.currentEntry = entry;
        Game.reenteringScene = true;
        Game.getInstance().changeState(10, mode, null);
    }

    /**
     * A queued state whose stateData animation is −1 is not applied and stays queued. Applying a
     * state clears the hit list, so a new swing can hit the same targets again.
     */
    private void applyNextState() {
        if (nextState >= 0 && stateData != null) {
            int anim;
            if ((anim = getStateData(nextState, 0)) >= 0) {
                stateTicks = 0;
                stateFrame = 0;
                state = nextState;
                // Attack steps roll a critical using the equipment's stat 13 as a percentage: 15
                // gives random(0, 99) < 15, a 15% chance. computeDamage spends critPending, and
                // critEffect is dropped for the hero's fourth step.
                if (state == 2) {
                    critPending = false;
                    playDirectionalAnim(getAttackData(skillIndex, 0), forceState);
                    if (Game.random(0, 99) < getEquipStats()[13]) {
                        critPending = true;
                        critEffect = true;
                    }
                    if (critEffect && this == hero && skillIndex == 3) {
                        critEffect = false;
                    }
                } else if (state == 3) {
                    // castSkill queues state 3 again, and the nextState = −1 below discards it.
                    // Only the hero is cost-checked and pays MP here.
                    playDirectionalAnim(getSkillSlot(skillIndex, 0), forceState);
                    castSkill(getSkillSlot(skillIndex, 1), this == hero);
                    skillCrit = false;
                    // The roll is kept here and read by the skill actors this cast spawned.
                    if (statusEffects != null && statusEffects[7] != null && Game.random(0, 99) < getEquipStats()[14]) {
                        skillCrit = true;
                    }
                } else {
                    playDirectionalAnim(anim, forceState);
                }
                // The loop flag comes from the applied state's row and overrides the loop value
                // given to setAnimation.
                loopAnim = getStateData(state, 1) == 1;
                hitList.clear();
                nextState = -1;
            }
        }
    }

    /**
     * Queues a state with an explicit restart flag; script commands 50 and 51 use it.
     */
    private void setState(byte nextState, boolean force) {
        this.nextState = nextState;
        this.forceState = force;
    }

    /**
     * Queues a state with restart and, when apply is true, applies it at once, so decideAction's
     * choices take effect on the same tick.
     */
    private void setStateAndApply(byte nextState, boolean apply) {
        this.nextState = nextState;
        forceState = true;
        if (apply) {
            applyNextState();
        }
    }

    /**
     * Queues a state with restart. It takes effect at the next applyNextState, which tick runs
     * before the per-type update.
     */
    public void setState(byte nextState) {
        this.nextState = nextState;
        forceState = true;
    }

    /**
     * Directional actors (the hero and enemies controlled by stateData) add the direction to the
     * action, with left reusing right's action mirrored. Example for setting 24: up 24, down 25,
     * right 26, left 26 flipped. Other actors play the action as given and only ever set the
     * mirror bit.
     */
    public void playDirectionalAnim(int setting, boolean restart) {
        if (!isAiEnemy() && this != hero) {
            if (direction == DIR_LEFT) {
                setFlag(1, true);
            }
            setAnimation(setting, restart, true);
            applyMotion(setting);
            return;
        }
        int directed = setting + direction;
        if (direction == DIR_LEFT) {
            directed--;
            setFlag(1, true);
        } else {
            setFlag(1, false);
        }
        setAnimation(directed, restart, true);
        applyMotion(directed);
    }

    /**
     * Always directional, whatever isAiEnemy says. It stores dir and plays setting plus dir, with
     * left reusing right mirrored; skill actors use it to copy the caster's facing.
     */
    public void playDirectionalAnim(int setting, boolean restart, byte dir) {
    	int directed = setting + dir;
        this.direction = dir;
        if (dir == DIR_LEFT) {
        	directed--;
            setFlag(1, true);
        } else {
            setFlag(1, false);
        }
        setAnimation(directed, restart, true);
        applyMotion(directed);
    }

    /**
     * Sprite motion tables hold five bytes per action: a mask, then x speed, y speed, vertical
     * speed and gravity. Mask bits 1, 2, 4 and 8 choose which of these replace the current values.
     * For example, a row {3, 6, 2, 0, 0} facing left gives velX −6 and velY 2 and keeps velZ and
     * gravity.
     */
    private void applyMotion(int setting) {
        byte motions[] = sprite.motions;
        int offset = setting * 5;
        byte mask;
        if (((mask = motions[0 + offset]) & 1) != 0) {
            velX = motions[1 + offset];
            if (direction == DIR_LEFT || hasFlag(1)) {
                velX = (short) -velX;
            }
        }
        if ((mask & 2) != 0) {
            velY = motions[2 + offset];
        }
        if ((mask & 4) != 0) {
            velZ = motions[3 + offset];
        }
        if ((mask & 8) != 0) {
            gravity = motions[4 + offset];
        }
        if ((statusFlags & DIR_UP) != 0 && (mask & 2) != 0) {
            velY = (short) -velY;
        }
        accelX = 0;
    }

    /**
     * Checks whether this actor is being hit. It needs its own sprite flag 8 and an opponent on
     * the other side of sprite flag 4. That opponent must be within 240 pixels across and 320
     * down, and its attack rectangle must overlap this actor's body. The first match sets
     * hasTarget and targetUnit and ends the scan, so at most one hit lands per tick, and none
     * while cooldown is above zero.
     */
    private void aggroNearby() {
        for (int i = 0; i < Game.activeActors.size; i++) {
            Actor other = (Actor) Game.activeActors.elementAt(i);
            boolean side = (sprite.flags & 4) != 0;
            boolean otherSide = (other.sprite.flags & 4) != 0;
            if (other != this && cooldown <= 0) {
                if ((sprite.flags & 8) != 0 && (side ^ otherSide)) {
                    if (isWithin(other.posX, other.posY, posX, posY, 240, 320)) {
                        if (intersects(other.getAttackRect(other.hasFlag(1)), getBodyRect(hasFlag(1)))) {
                            // An attacker that already hit this actor in its current state ends
                            // the whole scan, not just this candidate.
                            if (other.hitList.indexOf(this) != -1) {
                                return;
                            }
                            if (!hasTarget) {
                                hasTarget = true;
                                targetUnit = other;
                                if (!other.ignoreAggro) {
                                	other.hitList.add(this);
                                }
                                if (Game.highlightActors.indexOf(this) != -1) {
                                    for (int j = 0; j < Game.highlightActors.size; j++) {
                                        ((Actor) Game.highlightActors.elementAt(j)).attacked = false;
                                    }
                                    attacked = true;
                                }
                                // Hits by the hero, or by an actor it owns, raise the combo count
                                // and reset the combo timer; the best combo is kept in
                                // Game.maxCombo.
                                if (other == hero || other.linkedUnit == hero) {
                                	Game.comboTimer = 0;
                                    Game.comboCount++;
                                    if (Game.comboCount > Game.maxCombo) {
                                        Game.maxCombo = Game.comboCount;
                                    }
                                }
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Clears the state clock and the enemy's chosen action.
     */
    private void resetCombat() {
        stateFrame = 0;
        stateTicks = 0;
        actionType = -1;
        actionStep = 0;
    }

    /**
     * Returns an enemy to choosing (step 0), facing the hero, with idle applied at once.
     */
    private void setIdle() {
        stateFrame = 0;
        actionStep = 0;
        direction = directionTo(hero);
        setStateAndApply((byte) 0, true);
    }

    /**
     * Idle with step 1; decideAction waits 18 frames and then calls setIdle.
     */
    private void setPause() {
        stateFrame = 0;
        actionStep = 1;
        direction = directionTo(hero);
        setStateAndApply((byte) 0, true);
    }

    /**
     * Walks back to the spawn point at speed 6 with step 5, but only once an action has been
     * chosen. stateFrame is reset after the walk is applied.
     */
    private void setEscape() {
        if (actionType != -1) {
            setStateAndApply((byte) 1, true);
            stateFrame = 0;
            actionStep = 5;
            moveTargetX = spawnX;
            moveTargetY = spawnY;
            moveSpeed = 6;
            direction = directionTo(spawnX, spawnY);
        }
    }

    private void setAttackAction() {
        actionStep = 2;
        stateFrame = 0;
        // When skillSlots exists there is a 50% chance to pick a skill slot, otherwise a random
        // attack step from stateData.
        if (skillSlots != null && Game.random(0, 99) < 50) {
            actionType = 3;
            // There are skillSlots.length / 3 slots, so SKILL_SLOTS_B gives indexes 0 to 2.
            skillIndex = (byte) Game.random(0, skillSlots.length / 3 - 1);
            return;
        }
        actionType = 2;
        int skillCount;
        // A step count of 1 or less leaves skillIndex unchanged; STATES_B's count of 3 allows 0 to
        // 2.
        if ((skillCount = getStateData(actionType, 2)) > 1) {
            skillIndex = (byte) Game.random(0, skillCount - 1);
        }
    }

    /**
     * actionType doubles as the state queued: 2 for an attack step, 3 for a skill. Nothing happens
     * while the hero is dying (state 5).
     */
    private void setAttackMove() {
        if (hero.state != 5) {
            setStateAndApply(actionType, true);
            actionStep = 3;
            direction = directionTo(hero);
        }
    }

    /**
     * Chases the hero's position at the time of the call, at speed 4 with step 6.
     */
    private void setMoveTarget(int x, int y) {
        setStateAndApply((byte) 1, true);
        stateFrame = 0;
        actionStep = 6;
        moveTargetX = (short) x;
        moveTargetY = (short) y;
        moveSpeed = 4;
        direction = directionTo(hero);
    }

    /**
     * True within 15 pixels of the spawn point on both axes.
     */
    private boolean isNearSpawn() {
        int dx = posX - spawnX;
        int dy = posY - spawnY;
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        if (dy < 16 && dx < 16) {
        	return true;
        }
        return false;
    }

    /**
     * Uses the reach as both limits; ATTACKS_G's reach of 4 gives a 40-pixel square.
     */
    private boolean isInRangeOf(Actor actor, int kind, int slot) {
        int range;
        if (isInRange(actor, range = getReach(kind, slot), range)) {
        	return true;
        }
        return false;
    }

    /**
     * True while the target is within 120 pixels across and 160 down of this actor's spawn point.
     */
    private boolean isNearStart(Actor target) {
        return isWithin(spawnX, spawnY, target.posX, target.posY, 120, 160);
    }

    /**
     * Splits the remaining offset into steps of about moveSpeed. If MathUtil.distance gives 100
     * for a target 100 pixels to the right at speed 4, that is 25 steps and velX 4. Returns true
     * once less than one step remains. Facing follows the hero's side, not the target's.
     */
    private boolean moveTowardTarget() {
        int distance;
        if ((distance = MathUtil.distance(Math.abs(moveTargetX - posX), Math.abs(moveTargetY - posY)) / moveSpeed) > 0) {
            direction = (hero.posX - posX < 0) ? DIR_LEFT : DIR_RIGHT;
            setFlag(1, direction == DIR_LEFT);
            velX = (short) ((moveTargetX - posX) / distance);
            velY = (short) ((moveTargetY - posY) / distance);
            return false;
        }
        return true;
    }

    /**
     * kind 3 reads reach from skillSlots and 2 from attackData, both in tens of pixels; any other
     * value gives 0.
     */
    private int getReach(int kind, int slot) {
        // For example, reach 12 in ATTACKS_C gives 120.
        int bonus = 0;
        if (kind == 3) {
            bonus = getSkillSlot(slot, 2) * 10;
        } else if (kind == 2) {
            bonus = getAttackData(slot, 4) * 10;
        }
        return bonus;
    }

    /**
     * Enemy decisions, made each tick from states 0 and 1 as a chain of actionStep phases. Step 0
     * (after 2 frames) checks the hero against the spawn area and picks an attack, a pause or a
     * retreat. Step 2 attacks when in reach, steps 3 and 4 wait for the attack to end, and steps 5
     * and 6 walk home or toward the hero.
     */
    private void decideAction() {
        boolean farSkill = false;
        if (actionType >= 0) {
        	// A chosen action reaching 70 pixels or more counts as far, and such enemies mostly
        	// back away when the hero is within 30 pixels.
        	farSkill = getReach(actionType, skillIndex) >= 70;
        }
        // Types 43, 44, 45 and 53 take the second branch: they never chase or walk home, and with
        // a far attack they attack instead of retreating.
        if (type != 43 && type != 45 && type != 44 && type != 53) {
            if (state == 0 || state == 1) {
                if (actionStep == 0 && stateFrame >= 2) {
                    if (isNearStart(hero)) {
                        // With a far attack and the hero within 30 pixels, 80% of rolls retreat.
                        // Otherwise 80% choose an attack, or restart the frame count at 0 to 4
                        // while the hero is dying, and 20% pause.
                        if (!farSkill || !isInRange(hero, 30, 30) || Game.random(0, 99) >= 80) {
                            if (Game.random(0, 99) < 80) {
                                if (hero.state != 5) {
                                    setAttackAction();
                                } else {
                                    stateFrame = (short) Game.random(0, 4);
                                }
                            } else {
                                setPause();
                            }
                        } else {
                            setEscape();
                        }
                    } else if (!isNearSpawn()) {
                        setEscape();
                    }
                } else if (actionStep == 1) {
                    if (stateFrame >= 18) {
                        setIdle();
                    }
                } else if (actionStep == 2) {
                    // In reach, 85% attack and 15% go back to choosing; out of reach, the enemy
                    // chases.
                    if (isInRangeOf(hero, actionType, skillIndex)) {
                        if (Game.random(0, 99) < 85) {
                            setAttackMove();
                        } else {
                            setIdle();
                        }
                    } else {
                        Game.random(0, 99);
                        setMoveTarget(hero.posX, hero.posY);
                    }
                } else if (actionStep == 3) {
                    if (state == 0) {
                        setIdle();
                    }
                } else if (actionStep == 4) {
                    if (state == 0) {
                        setIdle();
                    }
                } else if (actionStep == 5) {
                    // Walking home ends with a pause when the hero is back inside the area and the
                    // walk animation has ended, or with setIdle on arrival.
                    if (isNearStart(hero) && animEnded) {
                        setPause();
                    } else if (moveTowardTarget()) {
                        setIdle();
                    }
                } else if (actionStep == 6) {
                    // A chase ends with setIdle when the walk animation ends. On arrival, 70% go
                    // back to choosing and 30% pause.
                    if (animEnded) {
                        setIdle();
                    } else if (moveTowardTarget()) {
                        if (Game.random(0, 99) < 70) {
                            setIdle();
                        } else {
                            setPause();
                        }
                    }
                }
            }
        } else if (state == 0 || state == 1) {
            if (actionStep == 0 && stateFrame >= 2) {
                if (isNearStart(hero)) {
                    if (!farSkill || !isInRange(hero, 30, 30) || Game.random(0, 99) >= 80) {
                        if (Game.random(0, 99) < 80) {
                            if (hero.state != 5) {
                                setAttackAction();
                            } else {
                                stateFrame = (short) Game.random(0, 4);
                            }
                        } else {
                            setPause();
                        }
                    } else {
                        setAttackAction();
                    }
                }
            } else if (actionStep == 1) {
                if (stateFrame >= 18) {
                    setIdle();
                }
            } else if (actionStep == 2) {
                if (isInRangeOf(hero, actionType, skillIndex)) {
                    if (Game.random(0, 99) < 85) {
                        setAttackMove();
                    } else {
                        setIdle();
                    }
                } else {
                    // Out of reach, these types go back to choosing instead of chasing.
                    setIdle();
                }
            } else if (actionStep == 3) {
                if (state == 0) {
                    setIdle();
                }
            } else if (actionStep == 4) {
                if (state == 0) {
                    setIdle();
                }
            }
        }
    }

    /**
     * HP of zero or less sets flag 4, which the update methods treat as death.
     */
    private void onHpDepleted() {
        if (stats[2] <= 0) {
        	setFlag(4, true);
        }
    }

    /**
     * Adds to all three level bases and recalculates without a refill of HP or MP.
     */
    public void addLevelBonus(int amount) {
        stats[6] += amount;
        stats[7] += amount;
        stats[8] += amount;
        recalcStats(stats[16], false);
    }

    /**
     * Works out attack, defense and the maxima from level and equipment. A level 1 hero with no
     * gear has bases 44, 3 and 32, giving attack 88, defense 60, max HP 735 and max MP 305.
     * Sprites with flag 4 scale harder: at level 3, attack is 62 × 8 = 496 and max HP is 3 × 480 +
     * 675 = 2115. update also sets the level bases and refills HP and MP.
     */
    private void recalcStats(int level, boolean update) {
        stats[16] = (short) level;
        if (update) {
        	setLevelStats(stats[16]);
        }
        loadEquipStats();
        boolean isEnemy = (sprite.flags & 4) != 0;
        if (isEnemy) {
            stats[0] = (short) (stats[6] * 8 + getAttackPower());
            stats[1] = (short) (stats[7] * 6 + getDefense());
            stats[4] = (short) (stats[16] * 480 + 675 + stats[14]);
        } else {
            stats[0] = (short) (stats[6] * 2 + getAttackPower());
            stats[1] = (short) ((stats[7] * 2 + getDefense()) * 10);
            stats[4] = (short) (stats[16] * 60 + 675 + stats[14]);
        }
        stats[5] = (short) (stats[16] * 30 + 275 + stats[15] + (stats[13] / 2));
        if (update) {
            stats[2] = stats[4];
            stats[3] = stats[5];
        }
        // Only the hero, and only when firstTick is false, moves the experience threshold, since
        // computeExp builds on the previous threshold.
        if (this == hero && !firstTick) {
        	Game.nextLevelExp = computeExp(level);
        }
    }

    /**
     * Copies the equipment sums into stats 9 to 15: attack, defense, strength, vitality, magic,
     * then the HP and MP bonuses.
     */
    private void loadEquipStats() {
        short bonus[] = getEquipStats();
        stats[9] = bonus[0];
        stats[10] = bonus[1];
        stats[11] = bonus[4];
        stats[12] = bonus[5];
        stats[13] = bonus[6];
        stats[14] = bonus[2];
        stats[15] = bonus[3];
    }

    /**
     * Equipment attack plus twice strength, so 10 and 3 give 16.
     */
    public int getAttackPower() {
        return stats[9] + (stats[11] * 2);
    }

    /**
     * Equipment defense plus twice vitality.
     */
    public int getDefense() {
        return stats[10] + (stats[12] * 2);
    }

    /**
     * Sums entry idx of getEquipStats() and of stats.
     */
    public int getStat(int idx) {
        return getEquipStats()[idx] + stats[idx];
    }

    /**
     * For example, level 5 gives 80, 11 and 60.
     */
    private void setLevelStats(short level) {
        stats[6] = (short) (35 + 9 * level);
        stats[7] = (short) (1 + 2 * level);
        stats[8] = (short) (25 + 7 * level);
    }

    /**
     * Starts from attack stat 0, which skill actors share with their caster. Skill actors add the
     * skill's bonus and use the caster's skillCrit; plain attacks use critPending. A critical adds
     * a third, so 90 becomes 120, and the result then loses up to an eighth at random, leaving 120
     * between 105 and 120. Returns {damage, 1 if critical}.
     */
    private int[] computeDamage() {
        int dmg = stats[0];
        int critical = 0;
        if (skill != null) {
        	dmg += skill.getDamageBonus(linkedUnit);
            if (linkedUnit.skillCrit) { 
            	dmg += dmg / 3;
                critical = 1;
                linkedUnit.skillCrit = false;
            }
        } else if (critPending) { 
        	dmg += dmg / 3;
            critical = 1;
            critPending = false;
        }
        return new int[] { dmg + Game.random(-(dmg / 8), 0), critical };
    }

    private int getArmor() {
        return stats[1];
    }

    /**
     * Subtracts the target's defense, and may halve the rest when the target has effect 5 and the
     * roll falls below the equipment's stat 12. A negative result becomes 1 to 5, while exactly 0
     * stays 0. For example, 200 against defense 60 gives 140, or 70 when halved. The target must
     * have a statusEffects array.
     */
    private static void applyDamage(Actor attacker, Actor target) {
        int info[] = attacker.computeDamage();
        int damage = info[0] - target.getArmor();
        if (target.statusEffects[5] != null && Game.random(0, 99) < target.getEquipStats()[12]) {
            damage /= 2;
        }
        if (damage < 0) {
        	damage = Game.random(1, 5);
        }
        target.takeDamage(damage);
        spawnDamageNumber(target, damage, info[1] == 1, true);
    }

    /**
     * Thresholds are cumulative and each builds on the last, so levels must be computed in order:
     * level 1 gives 120, level 2 gives 120 + 180 = 300 and level 3 gives 300 + 240 = 540. The
     * previous threshold is kept in Game.prevLevelExp.
     */
    private static int computeExp(int level) {
        if (level == 1) {
        	Game.prevLevelExp = 0;
        	return 120;
        }
        Game.prevLevelExp = Game.nextLevelExp;
        return Game.nextLevelExp + level * 60 + 60;
    }

    private int getKillExp() {
        return stats[16] * 3 * 5;
    }

    private static void addExperience(int amount) {
        Game.experience += amount;
    }

    /**
     * At level 50, experience is pinned to the threshold. Otherwise one level is gained per call,
     * so enough experience for two levels takes two ticks. A level-up spawns a type 19 effect at
     * the hero and refills HP and MP.
     */
    private boolean checkLevelUp() {
        if (stats[16] >= 50) {
        	Game.experience = Game.nextLevelExp;
            return false;
        }
        if (Game.experience >= Game.nextLevelExp) {
            Game.levelUps++;
            stats[16]++;
            setLevelStats(stats[16]);
            firstTick = false;
            recalcStats(stats[16], false);
            firstTick = true;
            Actor poof = Game.spawnActor(19, 0, false, hero, null);
            poof.initScript();
            poof.onSpawn();
            syncHpFromMax();
            syncMpFromMax();
            return true;
        }
        return false;
    }

    private void syncHpFromMax() {
    	stats[2] = stats[4];
    }
    
    private void syncMpFromMax() {
    	stats[3] = stats[5];
    }
    
    /**
     * Adds HP up to stats[4]; takeDamage, restoreMp and consumeMp below clamp the same way, at 0
     * or at the maximum.
     */
    public void heal(int amount) {
        stats[2] += amount;
        if (stats[2] >= stats[4]) {
        	stats[2] = stats[4];
        }
    }

    public void takeDamage(int amount) {
        stats[2] -= amount;
        if (stats[2] < 0) {
        	stats[2] = 0;
        }
    }
    
    public void restoreMp(int amount) {
        stats[3] += amount;
        if (stats[3] >= stats[5]) {
        	stats[3] = stats[5];
        }
    }

    private void consumeMp(int amount) {
        stats[3] -= amount;
        if (stats[3] < 0) {
        	stats[3] = 0;
        }
    }

    /**
     * The left and right bounds keep a 10-pixel margin; the top and bottom checks below use none.
     */
    private static boolean isPastLeft(int x) {
        if (x < Game.boundLeft + 10) {
        	return true;
        }
        return false;
    }

    private static boolean isPastRight(int x) {
        if (x > Game.boundRight - 10) {
        	return true;
        }
        return false;
    }

    private static boolean isAboveTop(int y) {
        if (y < Game.boundTop) {
        	return true;
        }
        return false;
    }

    private static boolean isBelowBottom(int y) {
        if (y > Game.boundBottom) {
        	return true;
        }
        return false;
    }

    /**
     * Moves the actor one tick. A received non-beneficial effect 3 halves velocity first, and posX
     * is kept 10 pixels inside the map. Only the hero is held inside Game's left and right bounds,
     * while every caller is held inside the top and bottom. Tiles are then tested with
     * findPathCost, where −1 blocks.
     */
    private void applyMovement() {
        boolean moveX = true;
        boolean moveY = true;
        if (hasEffect(3, true)) {
            velX /= 2;
            velY /= 2;
        }
        int nextX = posX + velX + accelX;
        int nextY = posY + velY + accelY;
        if (posX < 10) {
            posX = 10;
            accelX = 0;
            velX = 0;
        } else if (posX > Game.mapWidth - 10) {
            posX = Game.mapWidth - 10;
            accelX = 0;
            velX = 0;
        }
        if (isPastLeft(nextX) && this == hero) {
            posX = Game.boundLeft + 10;
            moveX = false;
        } else if (isPastRight(nextX) && this == hero) {
            posX = Game.boundRight - 10;
            moveX = false;
        }
        if (isAboveTop(nextY)) {
            posY = Game.boundTop + 1;
            moveY = false;
        } else if (isBelowBottom(nextY)) {
            posY = Game.boundBottom - 1;
            moveY = false;
        }
        // Each axis is tested against tiles on its own, so a blocked axis does not stop the other.
        int tileY = findPathCost(posX, nextY);
        int tileX = findPathCost(nextX, posY);
        if (tileY == -1 && (velY != 0 || accelY != 0)) {
            accelY = 0;
            velY = 0;
            moveY = false;
        }
        // A blocked x move keeps its velocity but does not move, while a blocked y move also
        // zeroes velY and accelY.
        if (tileX == -1 && (velX != 0 || accelX != 0)) {
            moveX = false;
        }
        if (moveX) {
            velX += accelX;
            posX += velX;
        }
        // depth follows velZ plus the y move, so a jump rises above the ground line, and the actor
        // lands when, falling (velZ above 0), depth reaches posY. With velZ −20 and gravity 3 it
        // climbs for six ticks before velZ turns positive.
        velZ += gravity;
        depth += velZ + (moveY ? velY : 0);
        if (moveY) {
            posY += velY;
        }
        if (depth >= posY && velZ > 0) {
        	depth = posY;
        }
    }

    /**
     * Prepares an actor when play starts. It finds the actor's script by id in Game.scriptIds,
     * leaving scriptIndex unchanged if none matches, and sets up the hero. Sprites with flag 4 get
     * state, attack and skill tables, a drop table, learned skills and a level. Types 2, 3, 6, 28,
     * 29 and 31 need nothing more.
     */
    public void initScript() {
        triggered = false;
        held = false;
        scriptPos = 0;
        for (int j = 0; j < Game.scriptIds.size; j++) {
            if (((Short) Game.scriptIds.elementAt(j)).shortValue() == id) {
            	scriptIndex = j;
                break;
            }
        }
        if (Game.isHeroType(type)) {
            initUnit();
        }
        switch (type) {
        case 2:
        	return;
        case 3:
        	return;
        case 6:
        case 28:
        case 29:
        	return;
        case 31:
        	return;
        case 46:
        case 47:
        case 48:
        	// Summon types 46 to 48 get STATES_D only.
        	stateData = STATES_D;
        	return;
        default:
            // Flag-4 sprites face up and get a fresh statusEffects array, which applyDamage reads
            // when they are hit.
            if ((sprite.flags & 4) != 0) {
            	direction = DIR_UP;
            	resetStatusEffects();
                // Ordinary enemies start from STATES_E and ATTACKS_G. The switch replaces those
                // tables for some types and picks a drop table for others.
                if (skill == null) {
                	stateData = STATES_E;
                	attackData = ATTACKS_G;
                    switch (type) {
                    case 30:
                    	dropTable = DROP_TABLE_A;
                    	break;
                    case 43:
                    	stateData = STATES_C;
                    	attackData = ATTACKS_C;
                    	break;
                    case 44:
                    	stateData = STATES_C;
                    	attackData = ATTACKS_E;
                    	break;
                    case 45:
                    	stateData = STATES_C;
                    	attackData = ATTACKS_D;
                    	break;
                    case 51:
                    	stateData = STATES_B;
                    	attackData = ATTACKS_B;
                    	skillSlots = SKILL_SLOTS_B;
                    	break;
                    case 53:
                    	stateData = STATES_C;
                    	attackData = ATTACKS_F;
                    	break;
                    case 54:
                    	dropTable = DROP_TABLE_D;
                    	break;
                    case 55:
                    	dropTable = DROP_TABLE_C;
                    	break;
                    case 56:
                    	dropTable = DROP_TABLE_E;
                    	break;
                    case 57:
                    	dropTable = DROP_TABLE_B;
                    	break;
                    case 58:
                    	dropTable = DROP_TABLE_G;
                    	break;
                    case 59:
                    	dropTable = DROP_TABLE_F;
                    	break;
                    default:
                        break;
                    }
                    // Every skill named in skillSlots is learned.
                    if (skillSlots != null) {
                        for (int i = 0; i < skillSlots.length / 3; i++) {
                            addSkill(Game.skillTable[skillSlots[i * 3 + 1]]);
                        }
                    }
                    // initArgs[0] is the level, with 0 meaning level 1, and update mode refills HP
                    // and MP.
                    if (initArgs[0] == 0) {
                    	recalcStats(1, true);
                    	return;
                    }
                    recalcStats(initArgs[0], true);
                    return;
                }
                // Skill actors with flag 4 recalculate at the level already in stats[16].
                recalcStats(stats[16], true);
            }
            return;
        }
    }
    
    /**
     * Clears bits 4, 8, 16 and 64, which makes the actor run in tick, then does per-type setup.
     * Sparks pick their action, and type 19 moves to the hero's position on the ground.
     */
    public void onSpawn() {
        setFlag(92, false);
        switch (type) {
        case 2:
            pickHitAnim();
            return;
        case 3:
        	return;
        case 6:
        	return;
        case 19:
            posX = hero.posX;
            depth = hero.depth;
            posY = depth;
            break;
        default:
            break;
        }
    }

    /**
     * True for enemy sprites that run from stateData and are not skill effects.
     */
    private boolean isAiEnemy() {
        if (skill == null && stateData != null && sprite != null && (sprite.flags & 4) != 0) {
            return true;
        }
        return false;
    }

    public boolean isSpecial() {
        if (type == 18) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Fires a type 31 bullet from 40 pixels above this actor. It shares the shooter's stats and
     * moves about 15 pixels per step, so a target 300 pixels to the right gives 20 steps and velX
     * 15. A target closer than 15 pixels gets no velocity set.
     */
    private void shootAt(Actor target) {
        Actor bullet = Game.spawnActor(31, 0, true, this, null);
        bullet.stats = stats;
        bullet.copyPositionFrom(this, true);
        bullet.depth = depth - 40;
        bullet.recalcStats(stats[16], false);
        int steps; 
        if ((steps = MathUtil.distance(Math.abs(target.posX - posX), Math.abs(target.posY - posY)) / 15) > 0) {
            bullet.direction = directionTo(target);
            bullet.setFlag(1, direction == DIR_LEFT);
            bullet.velX = (short) ((target.posX - posX) / steps);
            bullet.velY = (short) ((target.posY - posY) / steps);
        }
    }

    /**
     * Negative ids are ignored; otherwise the script starts at row 0 with waiting cleared.
     */
    private void startScript(int scriptId) {
        if (scriptId < 0) {
        	return;
        }
        scriptRunning = true;
        scriptIndex = scriptId;
        scriptPos = 0;
        scriptWaiting = false;
    }

    /**
     * Moves to the next row and runs it at once, so a run of commands that finish immediately all
     * execute in one tick, stopping at one that waits. The last row is never executed: reaching it
     * returns to the caller or ends the script. With five rows, rows 0 to 3 run and row 4 pops.
     */
    public void advanceScript() {
        scriptWaiting = false;
        scriptPos++;
        short anim[][] = (short[][]) Game.scripts.elementAt(scriptIndex);
        if (scriptPos < anim.length - 1) {
            runScriptCommand(anim[scriptPos]);
        } else {
            popScript(false);
        }
    }

    /**
     * Like advanceScript, but leaves the next row for checkScriptTrigger on the following tick.
     * tick calls it when a walk the script was waiting on ends.
     */
    public void skipScript() {
        scriptWaiting = false;
        scriptPos++;
        short anim[][] = (short[][]) Game.scripts.elementAt(scriptIndex);
        if (scriptPos < anim.length - 1) {
            return;
        } else {
        	popScript(false);
        	return;
        }
    }

    /**
     * With flag true, every saved call is popped and the script then stops. With false, the latest
     * caller resumes at its saved row, which checkScriptTrigger runs next tick. With nothing
     * saved, the script stops and stays waiting.
     */
    private void popScript(boolean flag) {
        if (flag) {
            while (!scriptStack.empty()) {
                int script[] = (int[]) scriptStack.pop();
                startScript(script[0]);
                scriptPos = script[1];
            }
            scriptStack.removeAllElements();
        } else if (!scriptStack.empty()) {
            int script[] = (int[]) scriptStack.pop();
            startScript(script[0]);
            scriptPos = script[1];
            return;
        }
        scriptRunning = false;
        scriptWaiting = true;
    }

    /**
     * Type 0 actors run their script on their own unless flag 8 is set. Other actors start it when
     * the hero steps into their box, and triggered stops a restart until the hero leaves. A special
     * actor also needs key 16 and holds the hero (held) until the script ends.
     */
    public void checkScriptTrigger() {
        if (!scriptRunning) {
            if (type == 0) {
                if (!hasFlag(8) && !scriptRunning) {
                    startScript(scriptIndex);
                }
            } else {
                if (!triggered) {
                    if (containsPoint(hero.posX, hero.posY, getHitBox())) {
                        if (isSpecial()) {
                            if (!hero.held) {
                                if (indicator == null) {
                                    indicator = Game.spawnActor(25, 2, true, this, null);
                                    indicator.depth = posY - 40;
                                    indicator.posY++;
                                }
                                if (Game.isKeyPressed(16)) {
                                    triggered = true;
                                    startScript(scriptIndex);
                                    held = true;
                                    hero.held = true;
                                    playDirectionalAnim(0, true);
                                    hero.setState((byte) 0);
                                    hero.applyNextState();
                                }
                            }
                        } else {
                            triggered = true;
                            startScript(scriptIndex);
                        }
                    } else if (indicator != null && indicator.linkedUnit == this) {
                        indicator.removeFromPlay();
                        indicator = null;
                    }
                } else if (isSpecial()) {
                    if (!scriptRunning) {
                        triggered = false;
                        held = false;
                        hero.held = false;
                    }
                } else if (!containsPoint(hero.posX, hero.posY, getHitBox())) {
                    triggered = false;
                }
            }
        }
        // A running script executes its current row once per tick unless the game is paused or
        // Game.scriptBlocked is set; that row may chain into more rows.
        if (!scriptRunning) {
        	return;
        }
        if (!Game.getInstance().paused && !Game.scriptBlocked) {
            runScriptCommand(((short[][]) Game.scripts.elementAt(scriptIndex))[scriptPos]);
        }
    }

    // executes one command of the current script; commands that wait keep scriptPos unchanged
    private void runScriptCommand(short[] cmd) {
        if (scriptWaiting) {
            return;
        }
        switch (cmd[0]) {
            case -1:
                advanceScript();
                return;
            case 0:
                // Waits cmd[1] ticks. The counter is compared before it increases, so with 3 the
                // row returns on the ticks that see counts 0 to 2 and continues on the fourth.
                if (waitCounter++ >= cmd[1]) {
                    waitCounter = 0;
                    break;
                }
                return;
            case 1:
                // With cmd[2] 1 it waits for key bit 1 << cmd[1] to be pressed and then clears it;
                // otherwise the key is cleared without waiting.
                if (cmd[2] == 1) {
                    if (Game.isKeyPressed(1 << cmd[1])) {
                        Game.clearKey(1 << cmd[1]);
                        Game.getInstance().flushInput();
                        break;
                    }
                    return;
                }
                Game.clearKey(1 << cmd[1]);
                Game.getInstance().flushInput();
                break;
            case 2: {
                short var = cmd[1];
                short op = cmd[2];
                // cmd[3] 0 uses the constant cmd[4] and 1 the variable cmd[5]; the result goes
                // through applyOperator.
                switch (cmd[3]) {
                    case 0:
                        Game.scriptVars[var] = applyOperator(Game.scriptVars[var], op, cmd[4]);
                        break;
                    case 1:
                        Game.scriptVars[var] = applyOperator(Game.scriptVars[var], op, Game.scriptVars[cmd[5]]);
                        break;
                    default:
                        break;
                }
                advanceScript();
                return;
            }
            case 3: {
                boolean matched = false;
                short var = cmd[1];
                short op = cmd[2];
                switch (cmd[3]) {
                    case 0:
                        matched = compare(Game.scriptVars[var], op, cmd[4]);
                        break;
                    case 1:
                        matched = compare(Game.scriptVars[var], op, Game.scriptVars[cmd[5]]);
                        break;
                    default:
                        break;
                }
                if (matched) {
                    break;
                }
                // On a false test scriptPos jumps to the last element. The advanceScript that
                // follows adds one, so the row run next is that value plus one; jumps 4, 7 and 8
                // work the same way.
                scriptPos = cmd[cmd.length - 1];
                break;
            }
            case 4:
                scriptPos = cmd[1];
                break;
            case 5:
                advanceScript();
                return;
            case 6:
                advanceScript();
                return;
            case 7:
                scriptPos = cmd[1];
                break;
            case 8:
                scriptPos = cmd[1];
                break;
            case 9:
                if (cmd.length > 1) {
                    // cmd[1] 1 unwinds every saved call and ends; anything else returns to the
                    // caller.
                    popScript(cmd[1] == 1);
                    return;
                }
                popScript(false);
                return;
            case 10:
                // Calls the script whose id is cmd[1] and saves the row after this one as the
                // return point.
                for (int i = 0; i < Game.scriptIds.size; i++) {
                    if (((Short) Game.scriptIds.elementAt(i)).shortValue() == cmd[1]) {
                        scriptStack.push(new int[]{scriptIndex, scriptPos + 1});
                        scriptIndex = i;
                        break;
                    }
                }
                if (scriptIndex >= 0) {
                    startScript(scriptIndex);
                    return;
                }
                return;
            case 11:
                // Shows text cmd[2] with title cmd[1] (−1 for none) and waits. This actor is
                // passed to the dialog, and the script stays on this row until advanceScript or
                // skipScript clears scriptWaiting.
                Game.showTalk(Game.getInstance(), cmd[1] == -1 ? null : Game.texts[cmd[1]], Game.texts[cmd[2]], cmd[3],
                        cmd[4] == 1, this, null);
                scriptWaiting = true;
                return;
            case 12:
                scriptWaiting = true;
                Game.showDialog(Game.getInstance(), "\u63d0\u793a", "\u786e\u8ba4\u5417?", cmd[1], 0, false, this, null);
                return;
            case 14: {
                scriptWaiting = true;
                ObjList options = new ObjList();
                // Options come from cmd[1] to cmd[length − 2], skipping −1 entries, and cmd[7] is
                // passed to showChoice together with this actor.
                for (int i = 1; i < cmd.length - 1; i++) {
                    if (cmd[i] != -1) {
                        options.add(Game.texts[cmd[i]]);
                    }
                }
                String[] labels = new String[options.size];
                options.copyInto(labels);
                Game.showChoice(Game.getInstance(), null, labels, this, cmd[7]);
                return;
            }
            case 15: {
                scriptWaiting = true;
                // Forty goods are copied from cmd[3] to cmd[42].
                short[] goods = new short[40];
                for (int i = 0; i < goods.length; i++) {
                    goods[i] = cmd[i + 3];
                }
                Game.showShop(Game.getInstance(), cmd[1] == 0, cmd[2], goods, this, null);
                return;
            }
            case 17: {
                scriptWaiting = true;
                Actor portrait;
                // A portrait actor of type cmd[1] is built through init. Up to eight lines from
                // cmd[2] to cmd[9], skipping −1, are framed by an empty line before and after.
                if (cmd[1] != -1) {
                    portrait = new Actor().init(-1, cmd[1], 0, 0);
                } else {
                    portrait = null;
                }
                ObjList lines = new ObjList();
                lines.add("");
                for (int i = 2; i <= 9; i++) {
                    if (cmd[i] != -1) {
                        lines.add(Game.texts[cmd[i]]);
                    }
                }
                lines.add("");
                String[] text = new String[lines.size];
                lines.copyInto(text);
                Game.showPortraitTalk(Game.getInstance(), text, portrait, cmd[14], cmd[13] == 1, this, null);
                return;
            }
            case 18:
                scriptWaiting = true;
                Game.showNotice(Game.getInstance(), Game.texts[cmd[1]], cmd[2], cmd[3], this, null);
                return;
            case 19:
                if (Game.getInstance().getActiveDialog() != null) {
                    Game.getInstance().getActiveDialog().close();
                }
                advanceScript();
                return;
            case 20: {
                Actor actor = Game.actors[cmd[1]];
                actor.setFlag(8, true);
                // The hero and enemies get flag 8 cleared again; cmd[2] other than 1 also marks
                // them held.
                if (actor == hero || (actor.sprite.flags & 4) != 0) {
                    if (cmd[2] == 1) {
                        actor.setFlag(8, false);
                    } else {
                        actor.setFlag(8, false);
                        actor.held = true;
                    }
                }
                // The actor is put on the ground and idle is queued.
                actor.depth = actor.posY;
                actor.setState((byte) 0);
                break;
            }
            case 21: {
                Actor actor;
                if ((actor = Game.actors[cmd[1]]) != hero && (actor.sprite.flags & 4) == 0) {
                    actor.flags &= ~8;
                } else {
                    actor.held = false;
                    actor.setFlag(8, false);
                }
                advanceScript();
                return;
            }
            case 22: {
                Actor actor = Game.actors[cmd[1]];
                // Sets facing from cmd[3] and plays action cmd[2]; up and down keep the current
                // mirror flag.
                actor.direction = (byte) cmd[3];
                if (actor.direction == DIR_LEFT) {
                    actor.setFlag(1, true);
                } else if (actor.direction == DIR_RIGHT) {
                    actor.setFlag(1, false);
                }
                actor.setAnimation(cmd[2], true, true);
                break;
            }
            case 23: {
                Actor actor = Game.actors[cmd[1]];
                // Places the actor on the ground at (cmd[2], cmd[3]).
                actor.posX = cmd[2];
                actor.depth = cmd[3];
                actor.posY = actor.depth;
                break;
            }
            case 24: {
                Actor actor = Game.actors[cmd[1]];
                actor.setFlag(1 << cmd[2], cmd[3] == 1);
                // Setting flag 8 this way also clears held.
                if (1 << cmd[2] == 8 && cmd[3] == 1) {
                    actor.held = false;
                }
                advanceScript();
                return;
            }
            case 25: {
                // Spawns type cmd[2], linked to actor cmd[1] unless that is −1. respawn runs
                // before the placement because it moves the actor to its spawn point, which would
                // otherwise overwrite the new position.
                Actor actor = Game.spawnActor(cmd[2], 0, true, null, null);
                if (cmd[1] != -1) {
                    actor.linkedUnit = Game.actors[cmd[1]];
                }
                actor.respawn();
                actor.posX = cmd[3];
                actor.depth = cmd[4];
                actor.posY = actor.depth;
                break;
            }
            case 26:
                // Stores Game.actorCount − 1 in variable 1.
                Game.scriptVars[1] = (short) (Game.actorCount - 1);
                break;
            case 27: {
                Game.scriptVars[cmd[3]] = 0;
                Actor actor;
                // Variable cmd[3] becomes 1 when actor cmd[1] has flag bit cmd[2], else 0.
                if ((actor = Game.actors[cmd[1]]).hasFlag(1 << cmd[2])) {
                    Game.scriptVars[cmd[3]] = 1;
                }
                advanceScript();
                return;
            }
            case 28: {
                Actor actor = Game.actors[cmd[1]];
                // Starts a scripted walk of actor cmd[1] to (cmd[4], cmd[5]) at speed cmd[3], with
                // action cmd[2] and facing cmd[7]. With cmd[6] 1 this script waits, and the walker
                // calls skipScript on it when it arrives.
                actor.moveTargetX = cmd[4];
                actor.moveTargetY = cmd[5];
                actor.moving = true;
                actor.moveSpeed = (byte) cmd[3];
                actor.moveAnim = (byte) cmd[2];
                actor.stateTicks = 0;
                actor.direction = (byte) cmd[7];
                if (actor.direction == DIR_LEFT) {
                    actor.setFlag(1, true);
                } else if (actor.direction == DIR_RIGHT) {
                    actor.setFlag(1, false);
                }
                if (cmd[6] == 1) {
                    scriptWaiting = true;
                    actor.pendingScript = id;
                    return;
                }
                advanceScript();
                return;
            }
            case 29: {
                Actor actor = Game.actors[cmd[1]];
                // Resets actor cmd[1] with respawn; flag 8 is set unless cmd[2] is 1.
                actor.respawn();
                actor.setFlag(8, cmd[2] != 1);
                break;
            }
            case 30: {
                Actor actor = Game.actors[cmd[1]];
                // Kills actor cmd[1] by zeroing its HP and queueing the dying state.
                actor.stats[2] = 0;
                actor.onHpDepleted();
                actor.setState((byte) 5);
                break;
            }
            case 31:
                Game.setSceneValue(cmd[1], cmd[2]);
                break;
            case 32:
                Game.fadeOut();
                break;
            case 33:
                Game.fadeIn();
                break;
            case 34:
                scriptWaiting = true;
                Game.openShopMenu(this);
                return;
            case 35:
                scriptWaiting = true;
                Game.openSmithMenu(this);
                return;
            case 36:
                Game.cinematic = true;
                break;
            case 37:
                Game.cinematic = false;
                break;
            case 38:
                changeScene(cmd[1] == 1, cmd[2] == 1, cmd[3], cmd[4], cmd[5], cmd[6], cmd[7]);
                break;
            case 39:
                Game.getInstance().setActive(false);
                break;
            case 40: {
                // Points the camera at actor cmd[1], or at the hero when that slot is empty.
                // cmd[2] 0 passes true to the scroll calls; anything else passes false.
                if (cmd[2] == 0) {
                    Game.cameraTarget = Game.actors[cmd[1]];
                    if (Game.cameraTarget == null) {
                        Game.cameraTarget = hero;
                    }
                    Game.scrollCameraX(Game.cameraTarget.posX, 0, 0, true);
                    Game.scrollCameraY(Game.cameraTarget.posY, 0, 0, true);
                    Game.updateCamera();
                    break;
                }
                Game.cameraTarget = Game.actors[cmd[1]];
                if (Game.cameraTarget == null) {
                    Game.cameraTarget = hero;
                }
                Game.scrollCameraX(Game.cameraTarget.posX, 0, 0, false);
                Game.scrollCameraY(Game.cameraTarget.posY, 0, 0, false);
                Game.updateCamera();
                break;
            }
            case 41: {
                int deadCount = 0;
                int total = 0;
                // The variable becomes 1 when every listed actor that exists has flag 4. A list of
                // only −1 entries also gives 1, because both counts stay 0.
                Game.scriptVars[cmd[cmd.length - 1]] = 0;
                for (int i = 1; i <= cmd.length - 2; i++) {
                    Actor actor;
                    if (cmd[i] != -1 && (actor = Game.actors[cmd[i]]) != null) {
                        total++;
                        if (actor.hasFlag(4)) {
                            deadCount++;
                        }
                    }
                }
                if (total == deadCount) {
                    Game.scriptVars[cmd[cmd.length - 1]] = 1;
                }
                advanceScript();
                return;
            }
            case 42: {
                Game.scriptVars[cmd[cmd.length - 1]] = 0;
                int alive = 0;
                // The loop includes index actorCount. The variable becomes 1 when no live enemy
                // that runs from stateData remains.
                for (int i = 0; i <= Game.actorCount; i++) {
                    Actor actor;
                    if ((actor = Game.actors[i]) != null && actor.stateData != null && (actor.sprite.flags & 4) != 0
                            && !actor.hasFlag(4)) {
                        alive++;
                    }
                }
                if (alive == 0) {
                    Game.scriptVars[cmd[cmd.length - 1]] = 1;
                }
                advanceScript();
                return;
            }
            case 43:
                Game.setHudVisible(cmd[1] == 1);
                break;
            case 44:
                Game.lockCamera();
                break;
            case 45:
                Game.unlockCamera();
                break;
            case 46: {
                Actor actor = Game.actors[cmd[1]];
                short itemId = cmd[2];
                // cmd[4] 1 adds through addItem, which also equips the item or sets a quick slot;
                // otherwise giveItem is used. cmd[5] 1 shows a dialog and waits.
                if (cmd[4] == 1) {
                    actor.addItem(itemId, cmd[3], true);
                } else {
                    actor.giveItem(itemId, cmd[3]);
                }
                if (cmd[5] == 1) {
                    scriptWaiting = true;
                    Game.showDialog(Game.getInstance(), "\u5f97\u5230", Game.itemTable[itemId].name + " " + cmd[3], -1, 1,
                            false, this, null);
                    return;
                }
                advanceScript();
                return;
            }
            case 47: {
                short itemId = cmd[1];
                // Removes cmd[2] of item cmd[1] from the hero; cmd[3] 1 shows a dialog and waits.
                hero.removeItem(itemId, cmd[2]);
                if (cmd[3] == 1) {
                    scriptWaiting = true;
                    Game.showDialog(Game.getInstance(), "\u5931\u53bb", Game.itemTable[itemId].name, -1, 1, false, this, null);
                    return;
                }
                advanceScript();
                return;
            }
            case 48: {
                short rewardId = cmd[2];
                boolean flag = cmd[1] == 1;
                Game.grantReward(rewardId, cmd[3], flag);
                break;
            }
            case 49:
                Game.playEffect(cmd[1], cmd[2]);
                break;
            case 50:
                // Queues state cmd[1] on the hero with step or slot cmd[2]; command 51 does the
                // same for actor cmd[1].
                hero.setState((byte) cmd[1], true);
                hero.skillIndex = (byte) cmd[2];
                break;
            case 51: {
                Actor actor = Game.actors[cmd[1]];
                actor.setState((byte) cmd[2], true);
                actor.skillIndex = (byte) cmd[3];
                break;
            }
            case 52:
                // Stores random(cmd[2], cmd[3]) in variable cmd[1].
                Game.scriptVars[cmd[1]] = (short) Game.random(cmd[2], cmd[3]);
                break;
            case 53:
                Game.activateQuest(Game.quests[cmd[1]]);
                break;
            case 54:
                Game.setQuestVisible(Game.quests[cmd[1]], cmd[2] == 1);
                break;
            case 55: {
                Actor actor = Game.actors[cmd[1]];
                // Passes bytes from cmd[2] onward to Game.applyCommand until one returns true or
                // the row ends.
                for (int i = 2; i < cmd.length && !Game.applyCommand((byte) cmd[i], actor); i++) {
                }
                advanceScript();
                return;
            }
            case 56:
                // Commands 56 to 61 store 0 or 1 in variable cmd[1] from quest cmd[2]: accepted,
                // objective done, done but not closed, closed, in the active list, unlocked.
                Game.scriptVars[cmd[1]] = (short) (Game.quests[cmd[2]].accepted ? 1 : 0);
                break;
            case 57:
                Game.scriptVars[cmd[1]] = (short) (Game.quests[cmd[2]].objectiveDone ? 1 : 0);
                break;
            case 58:
                Game.scriptVars[cmd[1]] = (short) (Game.quests[cmd[2]].objectiveDone && !Game.quests[cmd[2]].closed ? 1 : 0);
                break;
            case 59:
                Game.scriptVars[cmd[1]] = (short) (Game.quests[cmd[2]].closed ? 1 : 0);
                break;
            case 60: {
                int found = 0;
                Quest[] active = Game.getActiveQuests();
                for (int i = 0; i < active.length; i++) {
                    if (active[i] == Game.quests[cmd[2]]) {
                        found = 1;
                        break;
                    }
                }
                Game.scriptVars[cmd[1]] = (short) found;
                break;
            }
            case 61:
                Game.scriptVars[cmd[1]] = (short) (Game.quests[cmd[2]].unlocked ? 1 : 0);
                break;
            case 62: {
                Quest quest;
                // 62 accepts and 63 completes quest cmd[1]; with cmd[2] 1 a quest dialog shows and
                // the script waits.
                Game.acceptQuest(quest = Game.quests[cmd[1]]);
                if (cmd[2] == 1) {
                    Game.showQuestDialog(Game.getInstance(), quest, false, this, null);
                    scriptWaiting = true;
                    return;
                }
                advanceScript();
                return;
            }
            case 63: {
                Quest quest;
                Game.completeQuest(quest = Game.quests[cmd[1]]);
                if (cmd[2] == 1) {
                    Game.showQuestDialog(Game.getInstance(), quest, true, this, null);
                    scriptWaiting = true;
                    return;
                }
                advanceScript();
                return;
            }
            case 64:
                Game.quests[cmd[1]].objectiveDone = true;
                break;
            case 65: {
                // builds a temporary script for offering or following up a quest
                Quest quest;
                // When the quest can be offered, a type 1 holder gets a generated script. It has
                // up to three lines from the groups at cmd[1], cmd[5] and cmd[9], then a two-way
                // choice on variable 69. One outcome plays the line at cmd[17] to cmd[19] and
                // ends. The other accepts the quest, plays an optional line from cmd[13] to
                // cmd[15], and adds opcode 16 rows with cmd[31] and cmd[32].
                if ((quest = Game.quests[cmd[29]]).unlocked && !quest.accepted && !quest.closed) {
                    Actor holder = Game.spawnActor(1, 0, true, null, null);
                    ObjList lines = new ObjList();
                    for (int i = 0; i < 3; i++) {
                        int base = 1 + i * 4;
                        // Each group of four is reordered into a talk row {11, title, text,
                        // cmd[base], flag}, and a text of −1 drops the group.
                        if (cmd[base + 2] != -1) {
                            lines.add(new short[]{11, cmd[base + 1], cmd[base + 2], cmd[base + 0], cmd[base + 3]});
                        }
                    }
                    lines.add(new short[]{66});
                    // When variable 69 is 1, the next four rows run and {9, 1} ends everything.
                    // Otherwise the jump target lines.size + 4 is the {9, 1} row, so the {5} row
                    // after it runs next and leads to the acceptance row.
                    lines.add(new short[]{3, 69, 4, 0, 1, -1, (short) (lines.size + 4)});
                    lines.add(new short[]{11, cmd[18], cmd[19], cmd[17], 0});
                    lines.add(new short[]{24, holder.id, 6, 1});
                    lines.add(new short[]{21, hero.id});
                    lines.add(new short[]{9, 1});
                    lines.add(new short[]{5});
                    lines.add(new short[]{62, cmd[29], 1});
                    if (cmd[15] != -1) {
                        lines.add(new short[]{11, cmd[14], cmd[15], cmd[13], 0});
                    }
                    lines.add(new short[]{16, cmd[31]});
                    lines.add(new short[]{16, cmd[32]});
                    lines.add(new short[]{24, holder.id, 6, 1});
                    lines.add(new short[]{21, hero.id});
                    if (cmd[30] == 1) {
                        lines.add(new short[]{9, 1});
                    }
                    lines.add(new short[]{-1});
                    if (lines.size > 0) {
                        short[][] script = new short[lines.size][];
                        for (int i = 0; i < script.length; i++) {
                            script[i] = (short[]) lines.elementAt(i);
                        }
                        // The caller's return row is saved and this actor switches to the new
                        // script; Game.nextScriptId is read before registerScript is called.
                        scriptStack.push(new int[]{scriptIndex, scriptPos + 1});
                        holder.scriptIndex = Game.nextScriptId;
                        scriptIndex = holder.scriptIndex;
                        Game.registerScript(holder.id, script);
                        scriptWaiting = true;
                        startScript(holder.scriptIndex);
                        return;
                    }
                    advanceScript();
                    return;
                }
                // For an accepted quest whose objective is still open, the holder runs up to two
                // lines from the groups at cmd[21] and cmd[25] instead.
                if (quest.unlocked && quest.accepted && !quest.objectiveDone) {
                    Actor holder = Game.spawnActor(1, 0, true, this, null);
                    ObjList lines = new ObjList();
                    for (int i = 0; i < 2; i++) {
                        int base = 21 + i * 4;
                        if (cmd[base + 2] != -1) {
                            lines.add(new short[]{11, cmd[base + 1], cmd[base + 2], cmd[base + 0], cmd[base + 3]});
                        }
                    }
                    lines.add(new short[]{24, holder.id, 6, 1});
                    lines.add(new short[]{21, hero.id});
                    if (cmd[30] == 1) {
                        lines.add(new short[]{9, 1});
                    }
                    lines.add(new short[]{-1});
                    if (lines.size > 0) {
                        short[][] script = new short[lines.size][];
                        for (int i = 0; i < script.length; i++) {
                            script[i] = (short[]) lines.elementAt(i);
                        }
                        scriptStack.push(new int[]{scriptIndex, scriptPos + 1});
                        holder.scriptIndex = Game.nextScriptId;
                        scriptIndex = holder.scriptIndex;
                        Game.registerScript(holder.id, script);
                        scriptWaiting = true;
                        startScript(holder.scriptIndex);
                        return;
                    }
                    advanceScript();
                    return;
                }
                advanceScript();
                return;
            }
            case 66:
                // Shows a two-option choice tied to variable 69, which the generated quest script
                // tests.
                Game.showChoice(Game.getInstance(), null, new String[]{"\u63a5\u53d7\u4efb\u52a1", "\u4e0d\u63a5\u53d7\u4efb\u52a1"}, this, 69);
                scriptWaiting = true;
                return;
            case 71:
                // The hero is put back to idle before the menu opens.
                if (hero != null && hero.state != 0) {
                    hero.setState((byte) 0);
                    hero.applyNextState();
                }
                Game.openMenu(Game.getInstance());
                break;
            case 72: {
                scriptWaiting = true;
                // The six arguments cmd[1] to cmd[6] go to the command panel.
                short[] args = new short[6];
                for (int i = 0; i < args.length; i++) {
                    args[i] = cmd[i + 1];
                }
                Game.showCommandPanel(Game.getInstance(), args, this, "com");
                return;
            }
            case 73:
                // Saves with cmd[1]. cmd[2] 1 also shows a notice, but the script goes on without
                // waiting.
                Game.saveGame(cmd[1]);
                if (cmd[2] == 1) {
                    Game.showDialog(Game.getInstance(), "\u63d0\u793a", "\u4fdd\u5b58\u6210\u529f", -1, 1, false, this, "tipSaveFinish");
                }
                advanceScript();
                return;
            case 74:
                Game.scriptVars[cmd[1]] = (short) (Game.altMode ? 1 : 0);
                break;
            case 75:
                Game.inputLocked = true;
                break;
            case 76:
                Game.inputLocked = false;
                break;
            // Opcodes without a case here, such as 13, 16 and 67 to 70, just advance.
            default:
                break;
        }
        advanceScript();
    }

    /**
     * Operators 0 to 5 are <, <=, >, >=, == and !=; any other operator gives false.
     */
    private static boolean compare(int value, int op, int operand) {
        switch (op) {
            case 0:
                if (value < operand) {
                    return true;
                }
                return false;
            case 1:
                if (value <= operand) {
                    return true;
                }
                return false;
            case 2:
                if (value > operand) {
                    return true;
                }
                return false;
            case 3:
                if (value >= operand) {
                    return true;
                }
                return false;
            case 4:
                if (value == operand) {
                    return true;
                }
                return false;
            case 5:
                if (value != operand) {
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    /**
     * 0 assigns, 1 and 6 add, 2 subtracts, 3 multiplies, 4 divides (a zero operand throws
     * ArithmeticException) and 5 takes the remainder. 7 gives the absolute operand, 8 to 10 are
     * and, or and xor, 11 complements the operand, and 12 and 13 shift; any other operator keeps
     * the value. A result above 32767 throws NumberFormatException, as 200 × 200 = 40000 does.
     */
    private static short applyOperator(int value, int op, int operand) {
        int result = value;
        switch (op) {
            case 0:
                result = operand;
                break;
            case 1:
                result = value + operand;
                break;
            case 2:
                result = value - operand;
                break;
            case 3:
                result = value * operand;
                break;
            case 4:
                result = value / operand;
                break;
            case 5:
                result = value % operand;
                break;
            case 6:
                result = value + operand;
                break;
            case 7:
                result = Math.abs(operand);
                break;
            case 8:
                result = value & operand;
                break;
            case 9:
                result = value | operand;
                break;
            case 10:
                result = value ^ operand;
                break;
            case 11:
                result = ~operand;
                break;
            case 12:
                result = value << operand;
                break;
            case 13:
                result = value >> operand;
                break;
            default:
                break;
        }
        if (result > 32767) {
            throw new NumberFormatException("script");
        }
        return (short) result;
    }

    /**
     * Per-frame entry point. Actors with bit 64, and everything after game over, do nothing; while
     * Game.frozen only type 1 runs fully and the rest just animate. Otherwise a scripted walk
     * moves first and the animation advances; flag 8 stops here. Next the queued state is applied
     * and the type's routine runs, and stateFrame counts only ticks that reach the end.
     */
    public void tick() {
    	if (!Game.gameOver && !hasFlag(64)) {
            if (Game.frozen && type != 1) {
                advanceAnim();
                return;
            }
            if (moving) {
                int dx = Math.abs(moveTargetX - posX);
                int dy = Math.abs(moveTargetY - posY);
                // Arrival needs the exact target point.
                if (dx <= 0 && dy <= 0) {
                    moving = false;
                    setState((byte) 0);
                    if (pendingScript != -1) {
                        Game.actors[pendingScript].skipScript();
                        pendingScript = -1;
                    }
                } else {
                    if (stateTicks == 0) {
                        setAnimation(moveAnim, true, true);
                        stateTicks = 1;
                    }
                    int distance = 0;
                    // A moveSpeed of 0 makes the division throw, and the catch leaves distance at
                    // 0, so the actor does not move.
                    try {
                        distance = MathUtil.distance(dx, dy) / moveSpeed;
                    } catch (Exception _ex) {
                    }
                    if (distance > 0) {
                        posX += (moveTargetX - posX) / distance;
                        posY += (moveTargetY - posY) / distance;
                        depth = posY;
                    }
                }
                // Physics velocity is zeroed while a script walks the actor.
                velX = 0;
                velY = 0;
                // A scripted walk on an actor with flag 8 or held runs its script and skips state
                // and per-type logic.
                if (hasFlag(8) || held) {
                    checkScriptTrigger();
                    stateFrame++;
                    advanceAnim();
                    return;
                }
            }
            advanceAnim();
            if (hasFlag(8)) {
                return;
            }
            applyNextState();
            switch (type) {
                case 2:
                    finishOnAnimEnd();
                    break;
                case 3:
                    updateDamageNumber();
                    break;
                case 6:
                    updateDroppedItem();
                    break;
                case 8:
                case 9:
                    // Types 8 and 9 ride along 20 pixels below their owner and call
                    // Game.playEffect with skill.soundId once, at skill.soundFrame. They empty
                    // their hit list every hitInterval + 1 frames; with hitInterval 2 that is
                    // frames 0, 3, 6 and so on.
                    if (stateFrame == skill.soundFrame && stateFrame > 0) {
                        Game.playEffect(skill.soundId, Game.effectVolume);
                    }
                    if (stateFrame % (skill.hitInterval + 1) == 0) {
                        hitList.clear();
                    }
                    posX = linkedUnit.posX;
                    depth = linkedUnit.depth + 20;
                    posY = linkedUnit.posY + 20;
                    if (animEnded) {
                        removeFromPlay();
                    }
                    break;
                // Hero sprite types; this list must match the ids syncHeroSprite assigns.
                case 10:
                case 60:
                case 61:
                case 62:
                case 63:
                case 64:
                case 65:
                case 66:
                case 67:
                case 68:
                case 69:
                case 70:
                case 71:
                case 72:
                case 73:
                    updateAi();
                    break;
                case 19:
                    // Sets bits 16 and 64 when the animation ends, after which tick skips the
                    // actor.
                    if (animEnded) {
                        setFlag(80, true);
                    }
                    break;
                case 27:
                    if (stateFrame == skill.soundFrame && stateFrame > 0) {
                        Game.playEffect(skill.soundId, Game.effectVolume);
                    }
                    if (animEnded) {
                        removeFromPlay();
                    }
                    break;
                case 28:
                    // Stays only while its owner is held and not dead.
                    if (linkedUnit.held && !linkedUnit.dead) {
                    	break;
                    }
                    removeFromPlay();
                    break;
                case 29:
                	// In action 1 it spawns a child unit every 3 frames until frame 20, scattered
                	// within 60 pixels for the hero's units or 120 for others. In any other action
                	// it calls Game.playEffect(2, 0) on frame 1 and is removed when its animation
                	// ends.
                	if (getAnimAction() == 1) {
                		if (stateFrame > 20) {
                            removeFromPlay();
                			break;
                		}
                		if (stateFrame % 3 == 0) {
                			Actor newUnit = spawnSkillUnit(skill, linkedUnit);
                			int size = 60;
                			if (linkedUnit != hero) {
                				size = 120;
                			}
                			newUnit.posX += Game.random(-size, size);
                			newUnit.depth += Game.random(-size, size);
                			newUnit.posY = newUnit.depth;
                		}
                		break;
                	}
                	if (stateFrame == 1) {
                        Game.playEffect(2, 0);
                        break;
                	}
                    if (animEnded) {
                        removeFromPlay();
                    }
                    break;
                case 31:
                    // Bullets keep moving while on screen and until they hit something (a
                    // non-empty hitList), then are removed.
                    if (Game.isOnScreen(posX, posY) && hitList.size == 0) {
                        posX += velX;
                        posY += velY;
                        depth = posY;
                    } else {
                        removeFromPlay();
                    }
                    if (depth >= posY && velZ > 0) {
                    	depth = posY;
                    }
                    break;
                case 32:
                    if (animEnded) {
                        removeFromPlay();
                    }
                    break;
                case 46:
                case 47:
                case 48:
                	updateSummon();
                	break;
                default:
                    // Any other type with sprite flag 4 runs enemy logic.
                    if ((sprite.flags & 4) != 0) {
                        updateNpc();
                    }
                    break;
            }
            stateFrame++;
        }
    }

    /**
     * Draws at screen coordinates (world minus camera plus screen offset), using depth for height;
     * type 0 and dead actors are not drawn.
     */
    public void draw(Graphics graphics) {
        if (type == 0) {
            return;
        }
        if (!dead) {
            int x = posX - Game.getCameraX() + Game.screenOffsetX;
            int y = depth - Game.getCameraY() + Game.screenOffsetY;
            switch (type) {
                case 3: {
                    Game.loadSprite(3);
                    // For damage numbers, 0 draws frame 4 instead of digits and a critical draws
                    // frame 3 behind the digits. The digits come from one image split into ten
                    // equal glyphs.
                    if (stats[2] == 0) {
                        drawSprite(graphics, x - 80, y, 4, false, false);
                        return;
                    }
                    if (hasTarget) {
                        drawSprite(graphics, x - 80, y, 3, false, false);
                    }
                    Game.drawDigits(graphics, Game.images[iconIndices[0]], String.valueOf(stats[2]), "0123456789", x, y,
                            Game.images[iconIndices[0]].getWidth() / 10, Game.images[iconIndices[0]].getHeight(), 17, 1, 0);
                    return;
                }
                default:
                    // shadow under airborne actors
                    if (depth != posY && type != 25 && type != 2) {
                        graphics.setColor(4736858);
                        graphics.fillRoundRect(x - 12, posY - Game.getCameraY() + Game.screenOffsetY - 5, 24, 5, 8, 8);
                    }
                    drawFrame(graphics, x, y, hasFlag(1), false);
                    // Drawn only for sprites with flag 4 and no flag 256, with max HP above 0,
                    // while idleTimer runs. The bar is 40 pixels at full HP and scales down, so
                    // 300 of 1200 HP fills 10 pixels; HP above the maximum is drawn as full.
                    if ((sprite.flags & 4) != 0 && (flags & 0x100) == 0 && stats[4] > 0 && idleTimer > 0) {
                        short hp = stats[2] > stats[4] ? stats[4] : stats[2];
                        int barWidth = hp * 40 / stats[4];
                        graphics.setColor(16711680);
                        graphics.fillRect(x - 12, y - 60, barWidth, 5);
                        graphics.setColor(16777215);
                        graphics.drawRect(x - 12, y - 60, 40, 5);
                    }
                    break;
            }
        }
    }

    // dropTable holds (item id, weight) pairs followed by the gold range
    private int rollDrop() {
        // Weights are spread over 100 slots, the remainder meaning nothing, and one slot is picked
        // with random(0, 99). Weights must add up to at most 100 and each stay below 128.
        // DROP_TABLE_C gives 60 filled slots, so a 40% chance of no drop.
        if (dropTable == null) {
            return -1;
        }
        // The last pair is the gold range, not an entry, so DROP_TABLE_A's 10 shorts give four
        // entries.
        int count = dropTable.length / 2 - 1;
        short[] ids = new short[count];
        short[] weights = new short[count];
        for (int i = 0; i < count; i++) {
            ids[i] = dropTable[i * 2];
            weights[i] = dropTable[i * 2 + 1];
        }
        int filled = 0;
        byte[] slots = new byte[100];
        for (byte entry = 0; entry < weights.length; entry++) {
            for (byte n = 0; n < weights[entry]; n++) {
                slots[filled] = entry;
                filled++;
            }
        }
        for (; filled < 100; filled++) {
            slots[filled] = -1;
        }
        // An empty slot returns −1, which dropItem treats as no drop.
        byte pick = slots[Game.random(0, 99)];
        return pick != -1 ? ids[pick] : pick;
    }

    /**
     * Spawns the rolled item as a type 6 actor at the source, with the item id in stats[2]. For id
     * 127 it also puts a gold amount from the table's last two shorts in stats[3]. The drop gets a
     * 30-pixel pickup box and is pulled back inside the left and right bounds.
     */
    private static void dropItem(Actor source) {
        int itemId;
        if ((itemId = source.rollDrop()) < 0) {
            return;
        }
        boolean isGold = itemId == 127;
        Actor drop = Game.spawnActor(6, isGold ? 4 : Game.itemTable[itemId].category, true, null, null);
        drop.copyPosition(source);
        drop.stats[2] = (short) itemId;
        if (isGold) {
            int length = source.dropTable.length;
            drop.stats[3] = (short) Game.random(source.dropTable[length - 2], source.dropTable[length - 1]);
        }
        drop.linkedUnit = source;
        drop.copyPosition(source);
        drop.state = 0;
        drop.onSpawn();
        drop.hitBox = new short[]{-15, -15, 15, 15};
        if (isPastLeft(drop.posX)) {
            drop.posX = Game.boundLeft + 10;
            return;
        }
        if (isPastRight(drop.posX)) {
            drop.posX = Game.boundRight - 10;
        }
    }

    /**
     * Dropped items set state directly: 0 launches upward (velZ −20, gravity 3), 1 falls until
     * landing, 2 waits for the hero to touch the box, and 3 and 4 remove the item. Gold,
     * recognised by action 4, adds stats[3] to Game's gold; anything else goes to the hero's
     * inventory, with a different message when giveItem returns false.
     */
    private void updateDroppedItem() {
        switch (state) {
            case 0:
                velZ = -20;
                gravity = 3;
                state = 1;
                break;
            case 1:
                if (depth >= posY && velZ > 0) {
                    stopMoving();
                    state = 2;
                }
                break;
            case 2:
                if (containsPoint(hero.posX, hero.posY, getHitBox())) {
                    if (getAnimAction() == 4) {
                        Game.addGold(stats[3]);
                        Game.showMessage("\u5f97\u5230" + stats[3] + "\u91d1", 65280);
                    } else {
                        if (hero.giveItem(stats[2], 1)) {
                            Game.showMessage("\u5f97\u5230" + Game.itemTable[stats[2]].name, 65280);
                        } else {
                            Game.showMessage(Game.itemTable[stats[2]].name + "\u8fc7\u591a", 16711680);
                        }
                    }
                    state = 4;
                    break;
                }
                // stateFrame is never reset for drops, so an item lying untouched for more than
                // 300 ticks after it spawned expires.
                if (stateFrame > 300) {
                    stateFrame = 0;
                    state = 3;
                }
                break;
            case 3:
                removeFromPlay();
                break;
            case 4:
                removeFromPlay();
                break;
            default:
                break;
        }
        // The same motion as applyMovement, without tile or bounds checks.
        velX += accelX;
        posX += velX;
        velZ += gravity;
        depth += velZ + velY;
        posY += velY;
        if (depth >= posY && velZ > 0) {
            depth = posY;
        }
    }
    
    private void stopMoving() {
    	gravity = 0;
        velZ = 0;
    }

    /**
     * Sets bits 4 and 64, so tick ignores the actor, and releases held.
     */
    private void removeFromPlay() {
    	setFlag(68, true);
        held = false;
    }

    /**
     * For example, hitBox {−15, −15, 15, 15} at (100, 200) gives 85, 185, 115, 215. The buffer is
     * shared, so copy it to keep the values.
     */
    private short[] getHitBox() {
        worldHitBox[0] = (short) (hitBox[0] + posX);
        worldHitBox[1] = (short) (hitBox[1] + posY);
        worldHitBox[2] = (short) (hitBox[2] + posX);
        worldHitBox[3] = (short) (hitBox[3] + posY);
        return worldHitBox;
    }

    private boolean intersects(short buf[], short buf2[]) {
        return overlapsRect(buf[0], buf[1], buf[2], buf[3], buf2[0], buf2[1], buf2[2], buf2[3]);
    }

    /**
     * Measures from this actor's depth to the other actor's ground posY, so a jumping actor's
     * range moves with it.
     */
    private boolean isInRange(Actor actor, int rangeX, int rangeY) {
        return isWithin(posX, depth, actor.posX, actor.posY, rangeX, rangeY);
    }

    /**
     * Inclusive on both axes: a gap of exactly rangeX still counts.
     */
    private static boolean isWithin(int x1, int y1, int x2, int y2, int rangeX, int rangeY) {
        int dx = x2 - x1;
        int dy = y2 - y1;
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        if (dy <= rangeY && dx <= rangeX) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Edges count as inside, and noCollide makes every test fail.
     */
    private boolean containsPoint(int x1, int y1, short buf[]) {
        if (!noCollide && x1 <= buf[2] && y1 <= buf[3] && x1 >= buf[0] && y1 >= buf[1]) {
            return true;
        }
        return false;
    }

    /**
     * −1 means the tile blocks movement, as applyMovement reads it; Game.altCollision only changes
     * the fourth argument.
     */
    private static int findPathCost(int x, int y) {
        if (Game.altCollision) {
            return Game.checkTile(x, y, 2, true, false);
        }
        return Game.checkTile(x, y, 2, false, false);
    }

    /**
     * With flag true the copied position also becomes the new spawn point; with false the other
     * actor's spawn point is copied too.
     */
    private void copyPositionFrom(Actor other, boolean flag) {
        posX = other.posX;
        posY = other.posY;
        depth = other.depth;
        if (flag) {
            spawnX = (short) posX;
            spawnDepth = (short) depth;
            spawnY = (short) posY;
        } else {
            spawnX = other.spawnX;
            spawnDepth = other.spawnDepth;
            spawnY = other.spawnY;
        }
    }

    public void copyPosition(Actor actor) {
        copyPositionFrom(actor, false);
    }

    /**
     * Restarts when flag is true or the action differs. animChanged makes the next advanceAnim
     * skip, so the first frame shows for a full tick.
     */
    public void setAnimation(int anim, boolean flag, boolean loop) {
        if (flag | anim != animState[1]) {
            animState[1] = anim;
            animState[2] = animState[3] = 0;
            animState[0] = sprite.getFrame(animState[1], animState[2]);
            animEnded = false;
            animOverride = -1;
            loopAnim = loop;
            animChanged = true;
        }
    }

    /**
     * Skips one advance after a new animation, then lets sprite.advance step animState and report
     * whether the action ended.
     */
    public void advanceAnim() {
        if (animChanged) {
            animChanged = false;
            return;
        } else {
            animEnded = sprite.advance(animState, loopAnim);
            return;
        }
    }

    public void drawFrame(Graphics g, int x, int y, boolean flip, boolean inverse) {
        if (type == 0) {
            return;
        } else {
            drawSprite(g, x, y, animOverride == -1 ? animState[0] : animOverride, flip, inverse);
            return;
        }
    }
    
    /**
     * Sets the action without forcing a restart. When offset is not 0, it shifts the drawing point
     * by Game.computeOffset's packed result, with x in the high 16 bits and y in the low 16, so
     * 0x00050003 moves it 5 left and 3 up.
     */
    public void drawAt(Graphics g, int x, int y, int anim, int offset, boolean b3, boolean b4) {
        setAnimation(anim, false, true);
        if (offset != 0) {
            int temp = Game.computeOffset(offset, 0, sprite.motions[1 + anim * 5] & 0xff, 1);
            x -= (temp & 0xffff0000) >> 16;
            y -= temp & 0xffff;
        }
        drawFrame(g, x, y, b3, b4);
    }
    
    private void drawSprite(Graphics g, int x, int y, int frame, boolean flip, boolean flipY) {
        if (type == 0) {
            return;
        } else {
            sprite.draw(g, this, x, y, frame, flip, flipY);
            return;
        }
    }

    public int getAnimAction() {
        return animState[1];
    }
    
    private int getAnimFrame() {
        return animState[2];
    }

    /**
     * Length of the current action, from the sprite's table.
     */
    private int getAnimLength() {
        return sprite.actionLengths[animState[1]];
    }

    private int getBodyBoxEdge(int idx, boolean flip) {
        return sprite.getBodyBox(animState[0], idx, flip);
    }

    /**
     * Sprite boxes are relative to the frame. Adding posX and depth places them where the actor is
     * drawn, so an attack made in the air hits in the air.
     */
    private short[] getAttackRect(boolean flip) {
        int frame = animState[0];
        attackRect[0] = (short) (sprite.getAttackBox(frame, 0, flip) + posX);
        attackRect[1] = (short) (sprite.getAttackBox(frame, 1, flip) + depth);
        attackRect[2] = (short) (sprite.getAttackBox(frame, 2, flip) + posX);
        attackRect[3] = (short) (sprite.getAttackBox(frame, 3, flip) + depth);
        return attackRect;
    }

    private short[] getBodyRect(boolean flip) {
        int frame = animState[0];
        bodyRect[0] = (short) (sprite.getBodyBox(frame, 0, flip) + posX);
        bodyRect[1] = (short) (sprite.getBodyBox(frame, 1, flip) + depth);
        bodyRect[2] = (short) (sprite.getBodyBox(frame, 2, flip) + posX);
        bodyRect[3] = (short) (sprite.getBodyBox(frame, 3, flip) + depth);
        return bodyRect;
    }

    /**
     * Rectangles are left, top, right, bottom with strict comparisons, so touching edges do not
     * overlap. A rectangle collapsed to a point never overlaps, and noCollide blocks every test.
     */
    private boolean overlapsRect(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
        if (noCollide) {
        	return false;
        }
        if (x1 == x2 && y1 == y2 || x3 == x4 && y3 == y4) {
            return false;
        }
        if (x3 < x2 && y3 < y2 && x4 > x1 && y4 > y1) {
            return true;
        }
        return false;
    }

    /**
     * Unlike overlapsRect, this takes x, y, width and height and counts touching edges. (0, 0, 10,
     * 10) and (10, 5, 4, 4) overlap at x 10.
     */
    public static boolean boxesOverlap(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
        if (y3 + y4 >= y1 && y3 <= y1 + y2 && x3 + x4 >= x1 && x3 <= x1 + x2) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Zeroes the animation state without marking a change.
     */
    private void clearControls() {
        animState[0] = 0;
        animState[1] = 0;
        animState[2] = 0;
        animState[3] = 0;
        animChanged = false;
    }

    private void resetStatusEffects() {
        statusEffects = new StatusEffect[8];
    }

    /**
     * Creates an effect for each nonzero effect slot of any equipped item, keeping effects that
     * already exist. unequipItem resets the array first, so removed gear loses its effects.
     */
    private void refreshStatusEffects() {
        for (int i = 0; i < equipment.length; i++) {
            if (equipment[i] != null) {
                for (short j = 0; j < 8; j++) {
                    if (equipment[i].effects[j] != 0 && statusEffects[j] == null) {
                    	statusEffects[j] = new StatusEffect(j);
                    	statusEffects[j].attach(this, false);
                    }
                }
            }
        }
    }

    /**
     * Copies which effect slots the attacker carries into otherEffects, creating missing ones and
     * attaching each to this actor. Nothing happens once flag 4 is set. Skill actors carry the
     * effects applySkillEffects rolled, so a hit passes those on.
     */
    private void inheritEffects(Actor sender) {
        if (!hasFlag(4)) {
            if (otherEffects == null) {
            	otherEffects = new StatusEffect[8];
            }
            if (sender != null && sender.statusEffects != null) {
                for (int i = 0; i < 8; i++) {
                    if (sender.statusEffects[i] != null) {
                        if (otherEffects[i] == null) {
                        	otherEffects[i] = new StatusEffect(i);
                        }
                        otherEffects[i].attach(this, true);
                    }
                }
            }
        }
    }

    /**
     * inverse true checks received effects that are not beneficial; false checks this actor's own
     * effects that are.
     */
    private boolean hasEffect(int i, boolean inverse) {
        if (inverse) {
            if (otherEffects != null && otherEffects[i] != null && !StatusEffect.isBeneficial(i)) {
                return true;
            } else {
                return false;
            }
        }
        if (statusEffects != null && statusEffects[i] != null && StatusEffect.isBeneficial(i)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Own effects stay in their slots, while received effects are dropped once they become
     * inactive.
     */
    private void updateStatusEffects() {
        if (statusEffects != null) {
            for (int i = 0; i < statusEffects.length; i++) {
                if (statusEffects[i] != null) {
                	statusEffects[i].update();
                }
            }
        }
        if (otherEffects != null) {
            for (int j = 0; j < otherEffects.length; j++) {
                if (otherEffects[j] != null) {
                	otherEffects[j].update();
                    if (!otherEffects[j].active) {
                    	otherEffects[j] = null;
                    }
                }
            }
        }
    }

    /**
     * Adds a copy marked learned unless a skill with that id is already known, and returns the
     * copy or null.
     */
    private Skill addSkill(Skill tech) {
        if (skills == null) {
            skills = new ObjList();
        }
        if (findSkillIndex(tech.id) == -1) {
            tech = tech.copy();
            tech.learned = true;
            skills.add(tech);
            return tech;
        }
        return null;
    }

    private int findSkillIndex(int id) {
        for (int i = 0; i < skills.size; i++) {
            if (id == skills.skillAt(i).id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Inserts at index; nothing happens when skills is null or the id is already known.
     */
    private void addSkillAt(Skill tech, int index) {
        if (skills == null) {
            return;
        }
        if (findSkillIndex(tech.id) == -1) {
            tech = tech.copy();
            tech.learned = true;
            skills.insert(tech, index);
        }
    }

    /**
     * Casts the learned skill with this id. With flag true the cost is checked, where failure
     * codes 2 and 3 stop the cast, and MP is paid. charge restarts at 0, so the skill must
     * recharge before the next cast.
     */
    private void castSkill(int id, boolean flag) {
        int index;
        if ((index = findSkillIndex(id)) == -1) {
        	return;
        }
        Skill tech = skills.skillAt(index);
        if (flag) {
            if (checkSkillCost(tech, this == hero) > 1) {
            	return;
            }
            consumeMp(tech.getMpCost());
        }
        tech.charge = 0;
        setState((byte) 3);
        switch (tech.id) {
        case 0:
        	castSkill0(tech);
        	return;
        case 1:
        	castSkill1(tech);
        	return;
        case 2:
        	castSkill2(tech);
        	return;
        case 3:
        	castSkill3(tech);
        	return;
        case 4:
        	castSkill4(tech);
        	break;
        default:
        	break;
        }
    }

    /**
     * Returns 1 when the skill is castable, 2 when MP is short (checked first) and 3 while charge
     * is below cooldown; flag shows the failure message.
     */
    private int checkSkillCost(Skill technique, boolean flag) {
        if (stats[3] < technique.getMpCost()) {
            if (flag) {
                Game.showMessage("\u6CD5\u529B\u4E0D\u8DB3", 0xff0000);
            }
            return 2;
        }
        if (technique.charge < technique.cooldown) {
            if (flag) {
                Game.showMessage("\u9B54\u6CD5\u672A\u51B7\u5374", 0xff0000);
            }
            return 3;
        } else {
            return 1;
        }
    }
    
    /**
     * charge counts up by one per tick and stops at cooldown, so a cooldown of 30 needs 30 ticks
     * after a cast.
     */
    private void tickSkillCooldowns() {
        if (skills != null) {
            for (int i = 0; i < skills.size; i++) {
                Skill tech;
                if ((tech = skills.skillAt(i)).charge < tech.cooldown) {
                	tech.charge++;
                }
            }
        }
    }

    /**
     * Empties every skill's charge, so all skills must recharge; syncHeroSprite calls this on a
     * sprite change.
     */
    private void clearSkillCooldowns() {
        for (int i = 0; i < skills.size; i++) {
        	skills.skillAt(i).charge = 0;
        }
    }

    /**
     * Skill 0 spawns a type 32 actor facing like the caster and sharing its stats.
     */
    private void castSkill0(Skill technique) {
        Actor unit = Game.spawnActor(32, 0, true, this, technique);
        unit.direction = direction;
        unit.playDirectionalAnim(0, true, unit.direction);
        unit.setFlag(1, hasFlag(1));
        unit.state = 0;
        unit.stats = stats;
    }

    /**
     * Skill 2 spawns a type 8 actor that tick keeps 20 pixels below the caster; it ends up
     * unmirrored whatever the caster's mirror flag.
     */
    private void castSkill2(Skill technique) {
        Actor actor = Game.spawnActor(8, 0, true, this, technique);
        actor.statusFlags = hasFlag(1) ? DIR_LEFT : DIR_RIGHT;
        actor.setFlag(1, hasFlag(1));
        actor.state = 0;
        actor.ignoreAggro = false;
        actor.setFlag(1, false);
        actor.stats = stats;
    }

    /**
     * Skill 1 spawns a type 27 actor 48 pixels ahead sideways or 38 pixels up or down, with status
     * effects rolled.
     */
    private void castSkill1(Skill technique) {
        Actor unit = Game.spawnActor(27, 0, true, this, technique);
        unit.stats = stats;
        applySkillEffects(this, unit, technique);
        int moveX = 0;
        int moveY = 0;
        switch (direction) {
        case 0:
            moveY = -38;
            break;
        case 1:
            moveY = 38;
            break;
        case 2:
            moveX = 48;
            break;
        case 3:
            moveX = -48;
            break;
        default:
            break;
        }
        unit.posX += moveX;
        unit.depth += moveY;
        unit.posY += moveY;
    }

    /**
     * Skill 3 spawns a type 29 actor with action 1, whose tick spawns child units; its sprite data
     * loses flag 4.
     */
    private void castSkill3(Skill technique) {
        Actor actor = Game.spawnActor(29, 1, true, this, technique);
        actor.sprite.flags &= ~4;
    }

    /**
     * Spawns one type 29 child for the caster, with shared stats and rolled status effects.
     */
    private Actor spawnSkillUnit(Skill technique, Actor caster) {
        Actor unit = Game.spawnActor(29, 0, true, caster, technique);
        unit.statusFlags = caster.hasFlag(1) ? DIR_LEFT : DIR_RIGHT;
        unit.setFlag(1, caster.hasFlag(1));
        unit.state = 0;
        unit.ignoreAggro = false;
        unit.setFlag(1, false);
        unit.stats = caster.stats;
        applySkillEffects(caster, unit, technique);
        return unit;
    }

    /**
     * Skill 4 spawns a type 9 actor 20 pixels below the caster, where tick keeps it.
     */
    private void castSkill4(Skill technique) {
        Actor unit = Game.spawnActor(9, 0, true, this, technique);
        unit.direction = direction;
        unit.playDirectionalAnim(0, true, unit.direction);
        unit.setFlag(1, hasFlag(1));
        unit.state = 0;
        unit.stats = stats;
        unit.posX = posX;
        unit.depth = depth + 20;
        unit.posY = posY + 20;
    }

    /**
     * Three independent percent rolls against bleedChance, stunChance and slowChance put effects
     * 2, 3 and 4 on the skill actor. inheritEffects later copies them to whatever that actor hits.
     */
    private static void applySkillEffects(Actor caster, Actor unit, Skill technique) {
        if (Game.random(0, 99) < technique.bleedChance) {
            if (unit.statusEffects == null) {
                unit.statusEffects = new StatusEffect[8];
            }
            unit.statusEffects[2] = new StatusEffect(2);
            unit.statusEffects[2].attach(caster, false);
        }
        if (Game.random(0, 99) < technique.stunChance) {
            if (unit.statusEffects == null) {
                unit.statusEffects = new StatusEffect[8];
            }
            unit.statusEffects[3] = new StatusEffect(3);
            unit.statusEffects[3].attach(caster, false);
        }
        if (Game.random(0, 99) < technique.slowChance) {
            if (unit.statusEffects == null) {
                unit.statusEffects = new StatusEffect[8];
            }
            unit.statusEffects[4] = new StatusEffect(4);
            unit.statusEffects[4].attach(caster, false);
        }
    }

    /**
     * Stackable items merge with an existing stack of the same id, capped at 99 after adding; a
     * new stack adds qty to the template's count. Other items add qty copies, with 0 counting as
     * one, and flag runs equipItem on the new entries.
     */
    private boolean addItem(int id, int qty, boolean flag) {
        if (inventory == null) {
            inventory = new ObjList();
        }
        if (inventory == null) {
            return false;
        }
        Item item;
        if ((item = Game.itemTable[id]).isStackable()) {
            int index;
            if ((index = findItemIndex(item)) == -1) {
                Item newItem = item.copy();
                newItem.count += qty;
                inventory.add(newItem);
                if (flag) {
                    equipItem(newItem, -1);
                }
            } else {
                Item newItem = inventory.itemAt(index);
                newItem.count += qty;
                equipItem(newItem, -1);
                if (newItem.count > 99) {
                    newItem.count = 99;
                }
            }
        } else {
            if (qty == 0) {
                qty = 1;
            }
            for (int i = 0; i < qty; i++) {
                Item newItem = item.copy();
                inventory.add(newItem);
                if (flag) {
                    equipItem(newItem, -1);
                }
            }
        }
        return true;
    }
    
    /**
     * Same as addItem, without equipping.
     */
    public boolean giveItem(int id, int qty) {
        if (inventory == null) {
            inventory = new ObjList();
        }
        if (inventory == null) {
            return false;
        }
        Item item;
        if ((item = Game.itemTable[id]).isStackable()) {
            int index;
            if ((index = findItemIndex(item)) == -1) {
                Item newItem = item.copy();
                newItem.count += qty;
                inventory.add(newItem);
            } else {
                Item newItem = inventory.itemAt(index);
                newItem.count += qty;
                if (newItem.count > 99) {
                    newItem.count = 99;
                }
            }
        } else {
            if (qty == 0) {
                qty = 1;
            }
            for (int i = 0; i < qty; i++) {
                inventory.add(item.copy());
            }
        }
        return true;
    }

    /**
     * Consumables (category 1) are refused when none are left or when a stat they restore is
     * already full, so an HP item at 100/100 HP is refused. An item restoring both is refused if
     * either stat is full. Equipment is equipped, and anything else is consumed.
     */
    public boolean useItem(Item item) {
        if (item.category == 1) {
            if (item.count <= 0) {
                return false;
            }
            boolean restoresHp = item.hp > 0;
            boolean restoresMp = item.mp > 0;
            if (restoresHp && restoresMp && stats[2] == stats[4] && stats[3] == stats[5]) {
                return false;
            }
            if (restoresHp && stats[2] == stats[4]) {
                return false;
            }
            if (restoresMp && stats[3] == stats[5]) {
                return false;
            }
            consumeItem(item, 1);
            heal(item.hp);
            restoreMp(item.mp);
        } else if (item.isEquipment()) {
        	equipItem(item, -1);
        } else {
            consumeItem(item, 1);
        }
        return true;
    }

    /**
     * The item must be in the inventory by id. Consumables take quick slot 0 if they restore HP
     * and slot 1 otherwise, replacing the old one. Equipment takes slot index, unequipping what
     * was there, or the first empty slot of six, and nothing happens when all are full; then
     * sprite, stats and effects are refreshed.
     */
    public void equipItem(Item item, int index) {
        if (findItemIndex(item) == -1) {
            System.out.println("!!!!!\u5217\u8868\u4E2D\u76F8\u540C\u5BF9\u8C61\u4E0D\u5B58\u5728" + item.name);
            return;
        }
        if (item.category == 1) {
            if (item.hp != 0) {
                if (Game.quickItems[0] != null) {
                    Game.quickItems[0].equipped = false;
                }
                Game.quickItems[0] = item;
            } else {
                if (Game.quickItems[1] != null) {
                    Game.quickItems[1].equipped = false;
                }
                Game.quickItems[1] = item;
            }
        }
        if (item.isEquipment()) {
            item.equipped = true;
            if (index >= 0) {
                if (equipment[index] != null) {
                	unequipItem(equipment[index]);
                }
                equipment[index] = item;
                syncHeroSprite();
                recalcStats(stats[16], false);
                refreshStatusEffects();
                return;
            }
            int emptySlot = -1;
            for (int j = 0; j < equipment.length; j++) {
                if (equipment[j] == null) {
                    emptySlot = j;
                    break;
                }
            }
            if (emptySlot != -1) {
                equipment[emptySlot] = item;
                syncHeroSprite();
                recalcStats(stats[16], false);
                refreshStatusEffects();
            }
        } else {
            item.equipped = true;
        }
    }

    /**
     * Only the hero clears the slot and quick slot and may change sprite. Every actor then
     * recalculates stats and rebuilds its status effects from the remaining gear.
     */
    public void unequipItem(Item item) {
        if (this == Actor.hero) {
            for (int i = 0; i < equipment.length; i++) {
                if (equipment[i] == item) {
                    equipment[i] = null;
                    break;
                }
            }
            if (item.category == 1) {
                if (item.hp != 0) {
                    Game.quickItems[0] = null;
                } else {
                    Game.quickItems[1] = null;
                }
            }
            if (item.isEquipment() || !item.isAccessory()) {
                syncHeroSprite();
            }
        }
        item.equipped = false;
        recalcStats(stats[16], false);
        resetStatusEffects();
        refreshStatusEffects();
    }

    /**
     * Stacks lose qty and are removed at zero or below, for example when a count of 1 drops to 0;
     * other items are removed outright.
     */
    private void consumeItem(Item item, int qty) {
        if (item.isStackable()) {
            if (item.count > 0) {
                item.count -= qty;
            }
            if (item.count <= 0) {
            	unequipItem(item);
                item.count = 0;
                inventory.remove(item);
                item.equipped = false;
            }
        } else {
        	unequipItem(item);
            item.equipped = false;
            inventory.remove(item);
        }
    }

    /**
     * qty 0 does nothing. Otherwise the first inventory entry with the item's id loses qty.
     */
    public void removeItem(int id, int qty) {
        if (qty == 0) {
        	return;
        }
        int index;
        if ((index = findItemIndex(Game.itemTable[id])) > -1) {
            consumeItem(inventory.itemAt(index), qty);
        }
    }

    /**
     * Returns null, not an empty array, when there is nothing.
     */
    public Item[] getItems() {
        if (inventory == null || inventory.size == 0) {
            return null;
        }
        Item result[] = new Item[inventory.size];
        for (int i = 0; i < result.length; i++) {
            result[i] = inventory.itemAt(i);
        }
        return result;
    }

    /**
     * Returns the first match by id, so with several copies of a non-stackable item the earliest
     * is found.
     */
    private int findItemIndex(Item item) {
        for (int i = 0; i < inventory.size; i++) {
            if (item.id == inventory.itemAt(i).id) {
                return i;
            }
        }
        return -1;
    }

    public int findItemSlot(int id) {
        for (int i = 0; i < inventory.size; i++) {
            if (id == inventory.itemAt(i).id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Falls back to the item table entry when the list lacks the id.
     */
    public static Item findItemById(ObjList list, int id) {
        int k = list.size;
        for (int j = 0; j < k; j++) {
            Item item = list.itemAt(j);
            if (id == item.id) {
                return item;
            }
        }
        return Game.itemTable[id];
    }

    // picks the hero sprite that matches the highest ranked outfit worn
    private void syncHeroSprite() {
        int highestLevel = 0;
        int mapId = 10;
        if (Game.altMode) {
            mapId = 66;
        }
        if (Game.heroEquipment != null) {
            for (int i = 0; i < Game.heroEquipment.length; i++) {
                // Only worn outfit items count. Ids 0 to 6 map to sprites 10 and 60 to 65, or in
                // altMode ids 0 to 7 map to 66 to 73, and the highest rank wins, the first one on
                // ties. Wearing ids 2 and 4 gives rank 4, sprite 63.
                if (Game.heroEquipment[i] != null && Game.heroEquipment[i].isEquipment() && !Game.heroEquipment[i].isAccessory()) {
                    int currentLevel = 0;
                    int currentMap = 10;
                    if (Game.altMode) {
                        currentMap = 66;
                    }
                    if (Game.altMode) {
                        switch (Game.heroEquipment[i].id) {
                            case 0:
                                currentMap = 66;
                                currentLevel = 0;
                                break;
                            case 1:
                                currentMap = 67;
                                currentLevel = 1;
                                break;
                            case 2:
                                currentMap = 68;
                                currentLevel = 2;
                                break;
                            case 3:
                                currentMap = 69;
                                currentLevel = 3;
                                break;
                            case 4:
                                currentMap = 70;
                                currentLevel = 4;
                                break;
                            case 5:
                                currentMap = 71;
                                currentLevel = 5;
                                break;
                            case 6:
                                currentMap = 72;
                                currentLevel = 6;
                                break;
                            case 7:
                                currentMap = 73;
                                currentLevel = 7;
                                break;
                            default:
                                break;
                        }
                    } else {
                        switch (Game.heroEquipment[i].id) {
                            case 0:
                                currentMap = 10;
                                currentLevel = 0;
                                break;
                            case 1:
                                currentMap = 60;
                                currentLevel = 1;
                                break;
                            case 2:
                                currentMap = 61;
                                currentLevel = 2;
                                break;
                            case 3:
                                currentMap = 62;
                                currentLevel = 3;
                                break;
                            case 4:
                                currentMap = 63;
                                currentLevel = 4;
                                break;
                            case 5:
                                currentMap = 64;
                                currentLevel = 5;
                                break;
                            case 6:
                                currentMap = 65;
                                currentLevel = 6;
                                break;
                            default:
                                break;
                        }
                    }
                    if (highestLevel < currentLevel) {
                        highestLevel = currentLevel;
                        mapId = currentMap;
                    }
                }
            }
        }
        // A change frees the old sprite, loads the new one into the hero and clears every skill's
        // charge.
        if (Game.heroSpriteType != mapId) {
        	Game.releaseImage(Game.sprites[Game.heroSpriteType].imageIds[1]);
        	Game.unloadSprite(Game.heroSpriteType);
            System.gc();
            Game.heroSpriteType = mapId;
            SpriteData anim = Game.loadSprite(mapId);
            hero.loadIcons(mapId);
            hero.type = mapId;
            hero.sprite = anim;
            clearSkillCooldowns();
        }
    }

    /**
     * Builds a new 15-entry array. It sums attack, defense, HP, MP, strength, vitality, magic and
     * effects 0, 1, 3 and 4, while effects 2, 5, 6 and 7 take the largest value worn; effect 6
     * values 10 and 25 give 25.
     */
    public short[] getEquipStats() {
        short stats[] = new short[15];
        for (int i = 0; i < equipment.length; i++) {
            if (equipment[i] != null) {
                stats[0] += equipment[i].attack;
                stats[1] += equipment[i].defense;
                stats[2] += equipment[i].hp;
                stats[3] += equipment[i].mp;
                stats[4] += equipment[i].strength;
                stats[5] += equipment[i].vitality;
                stats[6] += equipment[i].magic;
                stats[7] += equipment[i].effects[0];
                stats[8] += equipment[i].effects[1];
                stats[9] = (short) Math.max(stats[9], equipment[i].effects[2]);
                stats[10] += equipment[i].effects[3];
                stats[11] += equipment[i].effects[4];
                stats[12] = (short) Math.max(stats[12], equipment[i].effects[5]);
                stats[13] = (short) Math.max(stats[13], equipment[i].effects[6]);
                stats[14] = (short) Math.max(stats[14], equipment[i].effects[7]);
            }
        }
        return stats;
    }

    /**
     * Each material id needs one matching item, and repeated ids can be matched by the same item,
     * so {5, 5} passes with a single item 5.
     */
    private static boolean hasMaterials(ObjList itemList, Item target) {
        int matchCount = 0;
        for (int i = 0; i < target.materials.length; i++) {
            for (int j = 0; j < itemList.size; j++) {
                if (target.materials[i] == itemList.itemAt(j).id) {
                    matchCount++;
                    break;
                }
            }
        }

        if (matchCount == target.materials.length) {
            return true;
        }
        return false;
    }

    /**
     * Removes one of each listed material and adds the result without equipping it; returns false
     * when materials are missing.
     */
    public boolean craftItem(Item recipe) {
        if (hasMaterials(inventory, recipe)) {
            for (int i = 0; i < recipe.materials.length; i++) {
                removeItem(recipe.materials[i], 1);
            }
            addItem(recipe.id, 1, false);
            return true;
        }
        return false;
    }
}
