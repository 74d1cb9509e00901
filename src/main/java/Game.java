/*
 * Runs the whole game on one canvas. run calls step and then repaints about every 50 ms, and both
 * step and paint hold the canvas lock, so drawing never sees a half-done frame. Key events arrive
 * on another thread and only set latched masks under the class lock; step copies these into
 * per-frame masks that every isKey* query reads. step drives a state machine of title, play,
 * ending and loading, where loading reads /scene<n>.bin into the map, actor pool and scripts. Hero
 * progress, quests, camera, fades, messages and the open Dialog are static state shared with Actor
 * and Dialog, and saveGame and continueGame store it in one field order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The game canvas and all shared state: the actor pool, the scene (map, bounds, scripts), the
 * camera, the keys, the hero's progress, quests and saving. The MIDlet runs step() on its own
 * thread at a steady frame rate.
 */
public final class Game extends Canvas implements Runnable {
    /**
     * One frame lasts 50 ms, about 20 frames a second. Every timer in this class counts frames, so
     * a message's 40 frames last two seconds.
     */
    public static final int FRAME_MS = 50;
    /**
     * Map cells are 32 pixels square; pixel (70, 40) falls in column 2, row 1.
     */
    public static final int TILE = 32;
    public static final int STATE_TITLE = 0;
    public static final int STATE_PLAY = 1;
    public static final int STATE_ENDING = 4;
    /**
     * step and draw handle only these four state values; any other value makes step do nothing.
     */
    public static final int STATE_LOADING = 10;
    private static Game instance;
    private static final Random rnd = new Random();

    public boolean paused;
    private boolean running = true;
    int state = STATE_TITLE;
    /**
     * Bit 1 fades the screen to black before loading or before showing the ending. While bit 2 is
     * clear, a loading screen shows text instead of the scene.
     */
    private int loadMode;
    private int titleChoice;
    private String titleOptions[];

    // keys: the masks of this frame and the ones latched by key events since the last frame
    private static int keys;
    private static int pressed;
    private static int released;
    /**
     * Written by key events on the input thread and read by step once per frame; held bits
     * persist, while press and release bits are cleared after each copy.
     */
    private static int latchHeld;
    private static int latchPressed;
    private static int latchReleased;
    /**
     * While set, keyPressed drops every press unless a window is open, so only dialogs can be
     * answered.
     */
    public static boolean inputLocked;
    public static boolean attackLocked;

    // actors
    public static Actor actors[] = new Actor[64];
    /**
     * Slots in use, placed actors first. fixedActorCount marks the placed ones, and spawnActor
     * never reuses their slots.
     */
    public static int actorCount;
    public static int fixedActorCount;
    /**
     * Four shorts per actor slot, kept at actors.length * 4 whenever the pool is rebuilt or grown.
     */
    public static short actorBoxes[] = new short[64 * 4];
    /**
     * Actors in play, kept by refreshActor and drawn in layer and depth order.
     */
    public static ObjList activeActors = new ObjList();
    /**
     * Actors whose health bar drawHud shows along the bottom once they have been attacked.
     */
    public static ObjList highlightActors = new ObjList();
    /**
     * One counter per entry, summed for the ending screen and stored with the save.
     */
    public static int killCounts[] = new int[128];

    // sprites and images
    public static SpriteData sprites[] = new SpriteData[128];
    public static Image images[] = new Image[64];
    /**
     * How many loaded sprite types use each image; releaseImage drops the image when its count
     * reaches 0.
     */
    public static int imageRefCounts[] = new int[64];
    /**
     * newGame sets 10 or 66; both pass isHeroType.
     */
    public static int heroSpriteType = 10;

    // map and camera
    public static byte map[];
    public static int mapColumns;
    public static int mapWidth;
    public static int mapHeight;
    public static int boundLeft;
    public static int boundRight;
    public static int boundTop;
    public static int boundBottom;
    public static boolean altCollision;
    public static int screenWidth = 240;
    public static int screenHeight = 320;
    /**
     * Added to every tile position in drawMap.
     */
    public static int screenOffsetX;
    public static int screenOffsetY;
    public static Actor cameraTarget;
    private static int cameraX;
    private static int cameraY;
    private static int cameraGoalX;
    private static int cameraGoalY;
    /**
     * While set, updateCamera stops following cameraTarget but still eases toward the last goal.
     */
    private static boolean cameraLocked;

    // hero and progress
    public static short heroStats[];
    public static ObjList heroInventory;
    public static Item heroEquipment[];
    public static ObjList heroSkills;
    public static Item quickItems[] = new Item[2];
    public static int gold;
    public static int experience;
    public static int nextLevelExp;
    public static int prevLevelExp;
    public static int levelUps;
    public static int comboCount;
    /**
     * updatePlay counts this up each frame and clears comboCount once it passes 40 frames, two
     * seconds.
     */
    public static int comboTimer;
    public static int maxCombo;
    public static int hitTimer;
    public static boolean hitActive;
    public static boolean gameOver;
    /**
     * Set at the start of every play frame to whether a window is open.
     */
    public static boolean frozen;
    public static boolean altMode;
    public static Item itemTable[];
    public static Skill skillTable[];
    public static Quest quests[];

    // scenes
    public static int sceneCount = 2;
    public static int currentScene;
    public static int currentEntry;
    public static int targetScene;
    public static int targetEntry;
    /**
     * -1 means no explicit spawn point; loadScene then takes one from the scene's entry list.
     */
    public static int spawnX = -1;
    public static int spawnY = -1;
    public static byte spawnDirection;
    public static boolean changingScene;
    public static boolean reenteringScene;
    public static boolean restoredGame;
    /**
     * Triples of x, y and direction, one per entry point of the current scene.
     */
    private static short entries[];

    // scripts and presentation
    public static ObjList scripts = new ObjList();
    public static ObjList scriptIds = new ObjList();
    public static int nextScriptId;
    public static short scriptVars[] = new short[100];
    /**
     * Lines of /texts.txt; a text id is the line's index from 0.
     */
    public static String texts[];
    /**
     * True while the fade has not reached its goal, and set at once by fadeOut and fadeIn.
     */
    public static boolean scriptBlocked;
    public static boolean cinematic;
    public static int effectVolume = 60;
    private static boolean hudVisible = true;
    /**
     * 0 is clear and 8 is black; draw paints fadeLevel dark rows in every 8-row band.
     */
    private static int fadeLevel;
    private static int fadeGoal;
    /**
     * Three message slots with the newest last; each entry has a colour and a frame timer at the
     * same index.
     */
    private static String messages[] = new String[3];
    private static int messageColours[] = new int[3];
    private static int messageTimers[] = new int[3];
    public static Dialog dialog;

    public Game() {
        instance = this;
        setFullScreenMode(true);
        // Texts are read eagerly, so a missing or unreadable file stops construction with a
        // RuntimeException.
        texts = readTexts("/texts.txt");
    }

    public static Game getInstance() {
        return instance;
    }

    public Dialog getActiveDialog() {
        return dialog;
    }

    // ---------------------------------------------------------------- loop

    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            synchronized (this) {
                // Holding the canvas lock keeps paint, which takes the same lock, from drawing a
                // frame half updated.
                step();
            }
            repaint();
            serviceRepaints();
            // Sleeps the rest of the 50 ms but never less than 5 ms: a 20 ms step sleeps 30 ms,
            // and a 48 ms step sleeps 5 ms.
            long rest = FRAME_MS - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(rest > 5 ? rest : 5);
            } catch (InterruptedException e) {
                // An interrupt ends the loop as stop would.
                return;
            }
        }
    }

    public void stop() {
        running = false;
    }

    /**
     * One frame: takes the keys latched since the last one, then runs the current state.
     */
    public void step() {
        // Copies the latches under the class lock so one frame sees a consistent set. Held keys
        // stay latched; presses and releases start over.
        synchronized (Game.class) {
            keys = latchHeld;
            pressed = latchPressed;
            released = latchReleased;
            latchPressed = 0;
            latchReleased = 0;
        }
        if (paused) {
            // While paused, any new press resumes. The keys are then cleared so the resuming press
            // does nothing in play.
            if (pressed != 0) {
                setActive(true);
                resetKeys();
            }
            return;
        }
        switch (state) {
            case STATE_TITLE:
                updateTitle();
                break;
            case STATE_PLAY:
                updatePlay();
                break;
            case STATE_ENDING:
                // With bit 1 set, the screen first darkens one step a frame up to 8; after that
                // fire returns to the title.
                if ((loadMode & 1) != 0 && fadeLevel < 8) {
                    fadeLevel++;
                } else if (isKeyPressed(16)) {
                    showTitle();
                }
                break;
            case STATE_LOADING:
                // With bit 1 set, the fade must reach 8 before loading. Setting fadeGoal to 0
                // afterwards makes updatePlay fade the new scene back in.
                if ((loadMode & 1) != 0 && fadeLevel < 8) {
                    fadeLevel++;
                    break;
                }
                loadScene(reenteringScene ? currentScene : targetScene);
                state = STATE_PLAY;
                fadeGoal = 0;
                break;
            default:
                break;
        }
    }

    private void updatePlay() {
        // After a game over, play stops advancing and only fire, back to the title, is read.
        if (gameOver) {
            if (isKeyPressed(16)) {
                showTitle();
            }
            return;
        }
        frozen = dialog != null;
        if (dialog != null) {
            dialog.update();
            // The open window alone takes the fire key.
            pressed &= ~16;
        } else if (isKeyPressed(128) && !cinematic && !inputLocked) {
            openMenu(this);
        }
        for (int i = 0; i < actorCount; i++) {
            actors[i].tick();
        }
        // Trigger checks stop as soon as a trigger leaves play, for example by starting a scene
        // load. Actors with flag 64 are skipped.
        for (int i = 0; i < actorCount && state == STATE_PLAY; i++) {
            Actor actor = actors[i];
            if (actor.scriptIndex >= 0 && !actor.hasFlag(64)) {
                actor.checkScriptTrigger();
            }
        }
        if (++comboTimer > 40) {
            comboCount = 0;
        }
        // Each message slot empties when its 40-frame timer runs out.
        for (int i = 0; i < messages.length; i++) {
            if (messageTimers[i] > 0 && --messageTimers[i] == 0) {
                messages[i] = null;
            }
        }
        // One step a frame toward the goal; a full fade from 0 to 8 takes 8 frames, 400 ms.
        if (fadeLevel < fadeGoal) {
            fadeLevel++;
        } else if (fadeLevel > fadeGoal) {
            fadeLevel--;
        }
        scriptBlocked = fadeLevel != fadeGoal;
        updateCamera();
    }

    /**
     * The MIDlet pauses and resumes the game through this; script command 39 pauses it until a
     * key is pressed.
     */
    public void setActive(boolean active) {
        paused = !active;
        resetKeys();
    }

    /**
     * 10 loads targetScene (or re-enters the current one) after a fade when mode has bit 1; 4
     * shows the ending; 0 the title.
     */
    public void changeState(int newState, int mode, Object arg) {
        // Any open window is dropped. Only the title needs setup here; loading and the ending run
        // from step.
        loadMode = mode;
        dialog = null;
        if (newState == STATE_TITLE) {
            showTitle();
            return;
        }
        state = newState;
    }

    private void showTitle() {
        state = STATE_TITLE;
        titleChoice = 0;
        fadeLevel = 0;
        fadeGoal = 0;
        dialog = null;
        boolean saved = false;
        try {
            // A record store named save0 is what enables the third title option; any failure while
            // listing simply leaves that option out.
            String names[] = RecordStore.listRecordStores();
            for (int i = 0; names != null && i < names.length; i++) {
                saved |= names[i].equals("save0");
            }
        } catch (Exception e) {
        }
        titleOptions = saved ? new String[3] : new String[2];
        titleOptions[0] = "\u65b0\u6e38\u620f \u00b7 \u4e3b\u89d2\u4e00";
        titleOptions[1] = "\u65b0\u6e38\u620f \u00b7 \u4e3b\u89d2\u4e8c";
        if (saved) {
            titleOptions[2] = "\u7ee7\u7eed\u6e38\u620f";
        }
        resetKeys();
    }

    private void updateTitle() {
        // The first frame after construction has no options yet, so this builds them.
        if (titleOptions == null) {
            showTitle();
        }
        if (isKeyPressed(4)) {
            titleChoice = (titleChoice + titleOptions.length - 1) % titleOptions.length;
        } else if (isKeyPressed(8)) {
            titleChoice = (titleChoice + 1) % titleOptions.length;
        } else if (isKeyPressed(16)) {
            // Choice 2 exists only when a save was found.
            if (titleChoice == 2) {
                continueGame(0);
            } else {
                newGame(titleChoice == 1);
            }
        }
    }

    /**
     * Clears the progress of a finished game and loads scene 0; the placed hero then builds
     * itself in initUnit.
     */
    public void newGame(boolean alt) {
        // resetGame reloads the data tables, clearing quests. Mode 2 loads without a fade and
        // without the loading text.
        resetGame();
        altMode = alt;
        heroSpriteType = alt ? 66 : 10;
        targetScene = 0;
        changeState(STATE_LOADING, 2, null);
    }

    /**
     * Reloads the item, skill and quest tables and clears script variables, kill counts, flags,
     * fade and messages. Hero data is left for resetHeroData or continueGame.
     */
    private void resetGame() {
        loadData();
        scriptVars = new short[100];
        killCounts = new int[128];
        gameOver = false;
        changingScene = false;
        reenteringScene = false;
        restoredGame = false;
        spawnX = -1;
        spawnY = -1;
        cinematic = false;
        inputLocked = false;
        hudVisible = true;
        cameraLocked = false;
        maxCombo = 0;
        fadeLevel = 0;
        fadeGoal = 0;
        for (int i = 0; i < messages.length; i++) {
            messages[i] = null;
        }
    }

    /**
     * Clears the hero's money, experience, level-up count, combo and equipment for a fresh hero.
     */
    public static void resetHeroData() {
        gold = 0;
        experience = 0;
        nextLevelExp = 0;
        prevLevelExp = 0;
        levelUps = 0;
        comboCount = 0;
        quickItems = new Item[2];
        heroEquipment = null;
    }

    // ---------------------------------------------------------------- data

    private static DataInputStream open(String name) {
        // A missing resource throws IllegalArgumentException carrying the name, so every loader
        // fails loudly.
        InputStream in = Game.class.getResourceAsStream(name);
        if (in == null) {
            throw new IllegalArgumentException(name);
        }
        return new DataInputStream(in);
    }

    private static String[] readTexts(String name) {
        ObjList lines = new ObjList();
        try {
            InputStreamReader reader = new InputStreamReader(open(name), "UTF-8");
            StringBuffer line = new StringBuffer();
            // Splits on newline and drops carriage returns. The last line is always added, so a
            // file ending in a newline yields a final empty string.
            for (int c = reader.read(); c >= 0; c = reader.read()) {
                if (c == '\n') {
                    lines.add(line.toString());
                    line.setLength(0);
                } else if (c != '\r') {
                    line.append((char) c);
                }
            }
            lines.add(line.toString());
            reader.close();
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        String result[] = new String[lines.size];
        lines.copyInto(result);
        return result;
    }

    /**
     * /data.bin: items (short count, then per item its id, name, category, price, hp, mp,
     * attack, defense, strength, vitality, magic, eight effect bytes and the materials), skills
     * and quests; see data/data.txt.
     */
    public static void loadData() {
        DataInputStream in = open("/data.bin");
        try {
            // The first short sizes the table and the second counts the records. Each item is
            // stored at its own id, so ids can leave gaps that stay null.
            itemTable = new Item[in.readShort()];
            for (int n = in.readShort(); n > 0; n--) {
                Item item = new Item();
                item.id = in.readShort();
                item.name = in.readUTF();
                item.category = in.readByte();
                item.price = in.readShort();
                item.hp = in.readShort();
                item.mp = in.readShort();
                item.attack = in.readShort();
                item.defense = in.readShort();
                item.strength = in.readShort();
                item.vitality = in.readShort();
                item.magic = in.readShort();
                // readFully fills item.effects to whatever length Item gave it.
                in.readFully(item.effects);
                item.materials = new short[in.readByte()];
                for (int i = 0; i < item.materials.length; i++) {
                    item.materials[i] = in.readShort();
                }
                itemTable[item.id] = item;
            }
            skillTable = new Skill[in.readShort()];
            // Skills carry no id in the file; each takes its position in the table.
            for (short id = 0; id < skillTable.length; id++) {
                Skill skill = skillTable[id] = new Skill();
                skill.id = id;
                skill.name = in.readUTF();
                skill.mpCost = in.readShort();
                skill.cooldown = in.readShort();
                skill.power = in.readShort();
                skill.soundFrame = in.readByte();
                skill.soundId = in.readByte();
                skill.hitInterval = in.readByte();
                skill.bleedChance = in.readByte();
                skill.stunChance = in.readByte();
                skill.slowChance = in.readByte();
            }
            quests = new Quest[in.readShort()];
            for (int i = 0; i < quests.length; i++) {
                Quest quest = quests[i] = new Quest();
                quest.name = in.readUTF();
                quest.text = in.readUTF();
                quest.rewardGold = in.readShort();
                quest.rewardExp = in.readShort();
            }
            in.close();
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * /scene<n>.bin: map columns and rows, the rows as strings ('#' blocked, '~' water), the
     * bounds, the entries (x, y, direction), the placed actors in Actor.readFrom's layout and the
     * scripts (actor id, then commands as a length byte and shorts, a zero length ending each
     * script, and an id of −1 ending them all); see data/scene0.txt.
     */
    public static void loadScene(int scene) {
        DataInputStream in = open("/scene" + scene + ".bin");
        try {
            mapColumns = in.readShort();
            int rows = in.readShort();
            map = new byte[mapColumns * rows];
            for (int y = 0; y < rows; y++) {
                String row = in.readUTF();
                for (int x = 0; x < mapColumns; x++) {
                    // Each row string must be at least mapColumns characters; a shorter row throws
                    // StringIndexOutOfBoundsException, which the catch turns into a
                    // RuntimeException.
                    map[y * mapColumns + x] = (byte) row.charAt(x);
                }
            }
            mapWidth = mapColumns * TILE;
            mapHeight = rows * TILE;
            boundLeft = in.readShort();
            boundTop = in.readShort();
            boundRight = in.readShort();
            boundBottom = in.readShort();
            entries = new short[in.readByte() * 3];
            for (int i = 0; i < entries.length; i++) {
                entries[i] = in.readShort();
            }
            int count = in.readShort();
            // The scene replaces the pool with its placed actors plus 32 free slots for spawned
            // actors; the previous scene's actors and in-play lists are dropped.
            actors = new Actor[count + 32];
            actorBoxes = new short[actors.length * 4];
            actorCount = count;
            fixedActorCount = count;
            activeActors.clear();
            highlightActors.clear();
            Actor.indicator = null;
            for (short i = 0; i < count; i++) {
                actors[i] = new Actor();
                actors[i].readFrom(in, i);
            }
            scripts.clear();
            scriptIds.clear();
            nextScriptId = 0;
            // Scripts repeat until an actor id of -1. Each command is a length byte followed by
            // that many shorts, and a zero length ends the script.
            for (short id = in.readShort(); id != -1; id = in.readShort()) {
                ObjList commands = new ObjList();
                for (int length = in.readByte(); length > 0; length = in.readByte()) {
                    short command[] = new short[length];
                    for (int i = 0; i < length; i++) {
                        command[i] = in.readShort();
                    }
                    commands.add(command);
                }
                // A one-element {-1} command is appended as the end marker of each script.
                commands.add(new short[] {-1});
                short script[][] = new short[commands.size][];
                commands.copyInto(script);
                registerScript(id, script);
            }
            in.close();
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        currentScene = scene;
        // A re-entered scene keeps its current entry; otherwise the target entry becomes current.
        if (!reenteringScene) {
            currentEntry = targetEntry;
        }
        // Only a scene change or re-entry with no explicit spawn takes the spawn from the entry
        // list. Entry 2 reads entries 6, 7 and 8; the bound check skips an entry the scene lacks.
        if ((changingScene || reenteringScene) && spawnX == -1 && currentEntry * 3 < entries.length) {
            spawnX = entries[currentEntry * 3];
            spawnY = entries[currentEntry * 3 + 1];
            spawnDirection = (byte) entries[currentEntry * 3 + 2];
        }
        // Only placed actors are started here; spawned ones start through spawnActor.
        for (int i = 0; i < fixedActorCount; i++) {
            actors[i].initScript();
            actors[i].onSpawn();
        }
        // Cleared only after every placed actor has spawned, so their onSpawn calls still see
        // whether a save is being restored.
        restoredGame = false;
        cameraTarget = Actor.hero;
        cameraLocked = false;
        // Snaps the camera onto the hero. Actor.hero must be set by the placed actors' onSpawn, or
        // this throws.
        scrollCameraX(cameraTarget.posX, 0, 0, true);
        scrollCameraY(cameraTarget.posY, 0, 0, true);
        // Clears the keys so that presses made during loading are not carried into play.
        resetKeys();
    }

    public static void registerScript(int id, short script[][]) {
        scripts.add(script);
        scriptIds.add(new Short((short) id));
        // Each registration makes nextScriptId equal to the number of scripts.
        nextScriptId = scripts.size;
    }

    /**
     * Script command 31: sets map cell index (row × columns + column) to tile.
     */
    public static void setSceneValue(int index, int tile) {
        map[index] = (byte) tile;
    }

    // ---------------------------------------------------------------- actors

    public static boolean isHeroType(int type) {
        // True for 10 and 60 to 73, which covers the 66 type used in altMode.
        return type == 10 || type >= 60 && type <= 73;
    }

    /**
     * Takes a free slot (one out of play, past the placed actors) or a new one, and starts it
     * at its linked actor's position. activate puts it into play at once; otherwise the caller
     * calls onSpawn. A skill effect takes its caster's side.
     */
    public static Actor spawnActor(int type, int anim, boolean activate, Actor linked, Skill skill) {
        // Reuses the first slot past the placed actors whose actor has flag 64, and appends
        // otherwise.
        int slot = fixedActorCount;
        while (slot < actorCount && !actors[slot].hasFlag(64)) {
            slot++;
        }
        if (slot == actorCount) {
            // Grows by doubling before the pool is nearly full: 94 of 96 slots used gives 192.
            // actorBoxes is copied and kept at four shorts per slot.
            if (actorCount + 2 >= actors.length) {
                Actor grown[] = new Actor[actors.length * 2];
                System.arraycopy(actors, 0, grown, 0, actorCount);
                actors = grown;
                short boxes[] = new short[grown.length * 4];
                System.arraycopy(actorBoxes, 0, boxes, 0, actorBoxes.length);
                actorBoxes = boxes;
            }
            actors[actorCount++] = new Actor();
        }
        Actor actor = actors[slot];
        actor.reset();
        // What reset keeps: a skill actor or bullet shared its owner's stats array, and a hit
        // list, effects or a death of the last user must not carry over.
        actor.stats = new short[17];
        actor.statusEffects = null;
        actor.hitList.clear();
        actor.dead = false;
        actor.moving = false;
        actor.scriptIndex = -1;
        actor.scriptRunning = false;
        // init sets up type and animation, and the link and skill are set after it. initScript
        // runs before onSpawn so that a script is ready when the actor enters play.
        actor.init(slot, type, anim, 0);
        actor.linkedUnit = linked;
        actor.skill = skill;
        if (linked != null) {
            actor.copyPosition(linked);
            if (skill != null) {
                // A skill effect copies bit 4 of its caster's sprite flags.
                actor.sprite = actor.sprite.withSide(linked.sprite.flags & 4);
            }
        }
        actor.initScript();
        if (activate) {
            actor.onSpawn();
        }
        return actor;
    }

    /**
     * An actor is in play while neither flag 16 nor flag 64 is set.
     */
    public static void refreshActor(Actor actor) {
        // 0x50 combines flags 16 and 64. The list gains or loses the actor only when that changes,
        // so it never holds duplicates.
        boolean inPlay = (actor.flags & 0x50) == 0;
        int index = activeActors.indexOf(actor);
        if (inPlay && index < 0) {
            activeActors.add(actor);
        } else if (!inPlay && index >= 0) {
            activeActors.remove(actor);
        }
    }

    public static SpriteData loadSprite(int type) {
        // Loads a sprite type once. Its images get placeholders if they are not yet made, and each
        // image's count goes up only on that first load.
        if (sprites[type] == null) {
            try {
                sprites[type] = SpriteData.load(type);
            } catch (Exception e) {
                throw new RuntimeException(e.toString());
            }
            short ids[] = sprites[type].imageIds;
            for (int i = 0; i < ids.length; i++) {
                if (images[ids[i]] == null) {
                    images[ids[i]] = createPlaceholder(ids[i]);
                }
                imageRefCounts[ids[i]]++;
            }
        }
        return sprites[type];
    }

    public static void unloadSprite(int type) {
        sprites[type] = null;
    }

    public static void releaseImage(int id) {
        // Counts never drop below 0; at 0 the image is dropped and will be rebuilt on the next
        // load.
        if (--imageRefCounts[id] <= 0) {
            imageRefCounts[id] = 0;
            images[id] = null;
        }
    }

    /**
     * The art is missing, so each image is a plain box from /images.bin (short count; per image
     * width, height, colour and a label whose characters are drawn one per equal cell). A
     * colour with a zero top byte gives a transparent image with only the labels, in that
     * colour.
     */
    private static Image createPlaceholder(int id) {
        DataInputStream in = open("/images.bin");
        try {
            in.readShort();
            // Records are read in order, so reaching image id means reading past every earlier
            // record in full.
            for (int i = 0; i < id; i++) {
                in.readShort();
                in.readShort();
                in.readInt();
                in.readUTF();
            }
            int w = in.readShort();
            int h = in.readShort();
            int colour = in.readInt();
            String label = in.readUTF();
            in.close();
            // A zero alpha byte marks a label-only image.
            boolean clear = (colour >>> 24) == 0;
            Image image = Image.createImage(w, h);
            Graphics g = image.getGraphics();
            int cells = label.length() > 0 ? label.length() : 1;
            // Each label character gets an equal cell: width 32 with label "AB" gives two 16-pixel
            // cells. An empty label still draws one cell.
            int cell = w / cells;
            // Magenta stands for transparent here and is turned into clear pixels after drawing.
            g.setColor(clear ? 0xff00ff : colour);
            g.fillRect(0, 0, w, h);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
            for (int i = 0; i < cells; i++) {
                if (!clear) {
                    g.setColor(0);
                    g.drawRect(i * cell, 0, cell - 1, h - 1);
                }
                g.setColor(clear ? colour : 0);
                if (i < label.length()) {
                    // Each character is centred horizontally in its cell and vertically in the
                    // image.
                    g.drawChar(label.charAt(i), i * cell + cell / 2, (h - g.getFont().getHeight()) / 2,
                            Graphics.TOP | Graphics.HCENTER);
                }
            }
            if (!clear) {
                return image;
            }
            int rgb[] = new int[w * h];
            image.getRGB(rgb, 0, w, 0, 0, w, h);
            for (int i = 0; i < rgb.length; i++) {
                // Magenta pixels become fully transparent and every other pixel is made fully
                // opaque, so drawn labels keep their colour.
                rgb[i] = (rgb[i] & 0xffffff) == 0xff00ff ? 0 : rgb[i] | 0xff000000;
            }
            return Image.createRGBImage(rgb, w, h, true);
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
    }

    // ---------------------------------------------------------------- keys

    private static int maskOf(int keyCode, int action) {
        // Number and soft keys are checked before game actions, so KEY_NUM1 gives 256 even where a
        // device maps it to an action. Key 0 and key codes -6 and -7 all give 128.
        switch (keyCode) {
            case KEY_NUM1:
                return 256;
            case KEY_NUM3:
                return 512;
            case KEY_NUM7:
                return 1024;
            case KEY_NUM9:
                return 2048;
            case KEY_STAR:
                return 4096;
            case KEY_POUND:
                return 8192;
            case KEY_NUM0:
            case -6:
            case -7:
                return 128;
            default:
                break;
        }
        switch (action) {
            case LEFT:
                return 1;
            case RIGHT:
                return 2;
            case UP:
                return 4;
            case DOWN:
                return 8;
            case FIRE:
                return 16;
            default:
                return 0;
        }
    }

    private int gameAction(int keyCode) {
        try {
            // getGameAction throws IllegalArgumentException for an invalid key code; such keys map
            // to 0 and set no bit.
            return getGameAction(keyCode);
        } catch (Exception e) {
            return 0;
        }
    }

    protected void keyPressed(int keyCode) {
        // Releases are never dropped, so a key held before input was locked still clears from
        // latchHeld.
        if (inputLocked && dialog == null) {
            return;
        }
        int mask = maskOf(keyCode, gameAction(keyCode));
        synchronized (Game.class) {
            latchHeld |= mask;
            latchPressed |= mask;
        }
    }

    protected void keyReleased(int keyCode) {
        int mask = maskOf(keyCode, gameAction(keyCode));
        synchronized (Game.class) {
            latchHeld &= ~mask;
            latchReleased |= mask;
        }
    }

    public static boolean isKeyDown(int mask) {
        // These read the frame's copied masks, so all queries in one step agree however keys
        // change meanwhile.
        return (keys & mask) != 0;
    }

    public static boolean isKeyPressed(int mask) {
        return (pressed & mask) != 0;
    }

    public static boolean isKeyReleased(int mask) {
        return (released & mask) != 0;
    }

    public static void resetKeys() {
        synchronized (Game.class) {
            keys = pressed = released = 0;
            latchHeld = latchPressed = latchReleased = 0;
        }
    }

    public static void clearKey(int mask) {
        // Removes one key from every mask except pending releases, so its release still arrives.
        synchronized (Game.class) {
            keys &= ~mask;
            pressed &= ~mask;
            released &= ~mask;
            latchHeld &= ~mask;
            latchPressed &= ~mask;
        }
    }

    /**
     * Drops the presses and releases not yet handled.
     */
    public void flushInput() {
        // Held keys stay down.
        synchronized (Game.class) {
            pressed = released = 0;
            latchPressed = latchReleased = 0;
        }
    }

    // ---------------------------------------------------------------- map and camera

    /**
     * The tile under (x, y), or −1 where it is blocked: off the map, a wall ('#') or, unless alt
     * is set, water ('~').
     */
    public static int checkTile(int x, int y, int layer, boolean alt, boolean flag) {
        // Takes pixel coordinates. layer and flag play no part in the result.
        if (x < 0 || y < 0 || x >= mapWidth || y >= mapHeight) {
            return -1;
        }
        int tile = map[y / TILE * mapColumns + x / TILE];
        if (tile == '#' || tile == '~' && !alt) {
            return -1;
        }
        return tile;
    }

    public static int getCameraX() {
        return cameraX;
    }

    public static int getCameraY() {
        return cameraY;
    }

    /**
     * Aims the camera so that pos is in the middle of the screen, kept inside the map; now
     * moves it there at once, otherwise updateCamera scrolls it.
     */
    public static void scrollCameraX(int pos, int a, int b, boolean now) {
        // Centres pos on screen and keeps the view inside the map. With a 240-pixel screen on a
        // 640-pixel map, pos 100 gives 0 and pos 600 gives 400. A map narrower than the screen
        // gives 0; a and b play no part.
        cameraGoalX = Math.max(0, Math.min(pos - screenWidth / 2, mapWidth - screenWidth));
        if (now) {
            cameraX = cameraGoalX;
        }
    }

    public static void scrollCameraY(int pos, int a, int b, boolean now) {
        cameraGoalY = Math.max(0, Math.min(pos - screenHeight / 2, mapHeight - screenHeight));
        if (now) {
            cameraY = cameraGoalY;
        }
    }

    /**
     * Follows cameraTarget unless the camera is locked, moving a third of the way each frame.
     */
    public static void updateCamera() {
        if (!cameraLocked && cameraTarget != null) {
            scrollCameraX(cameraTarget.posX, 0, 0, false);
            scrollCameraY(cameraTarget.posY, 0, 0, false);
        }
        // Adding 2 before dividing rounds positive steps up, so the camera reaches a goal ahead of
        // it. From 0 to a goal of 90 it moves (90 + 2) / 3 = 30 pixels, and a 1-pixel gap closes
        // at once.
        cameraX += (cameraGoalX - cameraX + (cameraGoalX > cameraX ? 2 : 0)) / 3;
        cameraY += (cameraGoalY - cameraY + (cameraGoalY > cameraY ? 2 : 0)) / 3;
    }

    public static void lockCamera() {
        cameraLocked = true;
    }

    public static void unlockCamera() {
        cameraLocked = false;
    }

    public static boolean isOnScreen(int x, int y) {
        // The edges count as on screen.
        return x >= cameraX && x <= cameraX + screenWidth && y >= cameraY && y <= cameraY + screenHeight;
    }

    /**
     * Packs the x offset (steps × speed × scale) into the high 16 bits and the y offset (dy ×
     * scale) into the low 16 bits.
     */
    public static int computeOffset(int steps, int dy, int speed, int scale) {
        // A negative dy keeps its 16-bit two's complement in the low half. Steps 2, speed 3, scale
        // 4 and dy -1 give 24 << 16 | 0xfffc.
        return (steps * speed * scale << 16) | (dy * scale & 0xffff);
    }

    // ---------------------------------------------------------------- progress and scripts

    public static void addGold(int amount) {
        gold += amount;
    }

    public static int random(int min, int max) {
        if (max <= min) {
            return min;
        }
        // Both ends are included: random(1, 6) yields 1 to 6. Masking with 0x7fffffff keeps the
        // remainder non-negative.
        return min + (rnd.nextInt() & 0x7fffffff) % (max - min + 1);
    }

    public static void showMessage(String text, int colour) {
        // Shifts every slot up one, dropping the oldest in slot 0, and puts the new text last for
        // 40 frames.
        for (int i = 0; i < messages.length - 1; i++) {
            messages[i] = messages[i + 1];
            messageColours[i] = messageColours[i + 1];
            messageTimers[i] = messageTimers[i + 1];
        }
        messages[messages.length - 1] = text;
        messageColours[messages.length - 1] = colour;
        messageTimers[messages.length - 1] = 40;
    }

    /**
     * Script command 48: reward 0 is gold, 1 experience; announce shows it.
     */
    public static void grantReward(int id, int amount, boolean announce) {
        // Ids other than 0 and 1 add nothing but are still announced when asked.
        if (id == 0) {
            addGold(amount);
        } else if (id == 1) {
            experience += amount;
        }
        if (announce) {
            showMessage("\u5f97\u5230" + amount + (id == 0 ? "\u91d1" : "\u7ecf\u9a8c"), 65280);
        }
    }

    /**
     * Script command 55, one step: a negative code ends the list; 0..3 turn the actor to that
     * direction; higher codes queue state code − 4.
     */
    public static boolean applyCommand(byte code, Actor actor) {
        if (code < 0) {
            return true;
        }
        if (code < 4) {
            actor.direction = code;
            // Rounds the current animation action down to a multiple of 3 (7 becomes 6) before
            // playing it for the new direction.
            actor.playDirectionalAnim(actor.getAnimAction() / 3 * 3, true);
        } else {
            actor.setState((byte) (code - 4));
        }
        return false;
    }

    /**
     * A short tone through the MIDP media API: a square wave, higher for a higher id, played as
     * an 8 kHz, 8-bit WAV built in memory. Volume 0 takes effectVolume. Where the device has no
     * sound the player cannot start and the game stays silent.
     */
    public static void playEffect(int id, int volume) {
        if (id < 0) {
            return;
        }
        // Any failure, including a missing audio system, is swallowed, so sound never stops the
        // game.
        try {
            Player player = Manager.createPlayer(new ByteArrayInputStream(tone(id, volume)), "audio/x-wav");
            if (player != null) {
                player.start();
            }
        } catch (Throwable e) {
        }
    }

    static byte[] tone(int id, int volume) {
        int samples = 640;
        // 640 samples at 8000 per second last 80 ms. Volume 60 gives a level of 60 * 127 / 100 =
        // 76 around the midpoint 128.
        int level = (volume > 0 ? volume : effectVolume) * 127 / 100;
        // Id 0 gives a period of 8000 / 220 = 36 samples, so the wave flips every 36 / 2 + 1 = 19
        // samples.
        int period = 8000 / (220 + id * 60);
        byte wav[] = new byte[44 + samples];
        String header = "RIFF....WAVEfmt ";
        for (int i = 0; i < 16; i++) {
            wav[i] = (byte) header.charAt(i);
        }
        // The standard RIFF sizes and format fields. The first goes at offset 4, over the
        // placeholder dots, and the rest at offsets 16 to 32: chunk size 16, format 1 with 1
        // channel, 8000 Hz, 8000 bytes a second, block align 1 and 8 bits.
        int fields[] = {36 + samples, 16, 1 | 1 << 16, 8000, 8000, 1 | 8 << 16};
        for (int i = 0; i < fields.length; i++) {
            writeInt(wav, i == 0 ? 4 : 12 + i * 4, fields[i]);
        }
        wav[36] = 'd';
        wav[37] = 'a';
        wav[38] = 't';
        wav[39] = 'a';
        writeInt(wav, 40, samples);
        for (int i = 0; i < samples; i++) {
            wav[44 + i] = (byte) (128 + ((i / (period / 2 + 1)) % 2 == 0 ? level : -level));
        }
        return wav;
    }

    /**
     * WAV fields are little-endian, so the lowest byte goes first.
     */
    private static void writeInt(byte data[], int offset, int value) {
        for (int i = 0; i < 4; i++) {
            data[offset + i] = (byte) (value >> (i * 8));
        }
    }

    public static void setHudVisible(boolean visible) {
        hudVisible = visible;
    }

    public static void fadeOut() {
        // Blocks scripts at once, before the next frame has moved the fade.
        fadeGoal = 8;
        scriptBlocked = true;
    }

    public static void fadeIn() {
        fadeGoal = 0;
        scriptBlocked = true;
    }

    // ---------------------------------------------------------------- quests

    /**
     * Script command 53: opens the quest afresh.
     */
    public static void activateQuest(Quest quest) {
        // Resets every quest flag except unlocked, so a finished quest can be taken again.
        quest.unlocked = true;
        quest.accepted = false;
        quest.objectiveDone = false;
        quest.closed = false;
    }

    public static void setQuestVisible(Quest quest, boolean visible) {
        quest.unlocked = visible;
    }

    public static void acceptQuest(Quest quest) {
        quest.accepted = true;
    }

    public static void completeQuest(Quest quest) {
        // closed guards the reward, so it is paid only once however often this is called.
        if (!quest.closed) {
            quest.closed = true;
            addGold(quest.rewardGold);
            experience += quest.rewardExp;
        }
    }

    /**
     * Quests accepted and not yet handed in.
     */
    public static Quest[] getActiveQuests() {
        ObjList active = new ObjList();
        for (int i = 0; i < quests.length; i++) {
            if (quests[i].unlocked && quests[i].accepted && !quests[i].closed) {
                active.add(quests[i]);
            }
        }
        Quest result[] = new Quest[active.size];
        active.copyInto(result);
        return result;
    }

    // ---------------------------------------------------------------- dialogs

    public static void showTalk(Game game, String name, String text, int speaker, boolean top, Actor actor, Object tag) {
        // Opening any window replaces the one already open. The speaker and tag arguments play no
        // part.
        dialog = new Dialog(Dialog.TALK, name, new String[] {text}, actor);
        dialog.top = top;
    }

    /**
     * type 0 asks yes or no and stores 0 or 1 in scriptVars[var]; type 1 only shows the text.
     */
    public static void showDialog(Game game, String title, String text, int var, int type, boolean flag, Actor actor,
            Object tag) {
        dialog = new Dialog(Dialog.CHOICE, title, new String[] {text}, actor);
        // Any type other than 0 gives a single button and stores nothing.
        dialog.options = type == 0 ? new String[] {"\u662f", "\u5426"} : new String[] {"\u786e\u5b9a"};
        dialog.var = type == 0 ? var : -1;
    }

    public static void showChoice(Game game, String title, String labels[], Actor actor, int var) {
        dialog = new Dialog(Dialog.CHOICE, title, new String[0], actor);
        dialog.options = labels;
        dialog.var = var;
    }

    public static void showPortraitTalk(Game game, String text[], Actor portrait, int speaker, boolean right, Actor actor,
            Object tag) {
        dialog = new Dialog(Dialog.TALK, null, text, actor);
        dialog.portrait = portrait;
        dialog.top = right;
    }

    /**
     * Shows the text for frames ticks (until a key when 0) in the given colour.
     */
    public static void showNotice(Game game, String text, int frames, int colour, Actor actor, Object tag) {
        dialog = new Dialog(Dialog.NOTICE, null, new String[] {text}, actor);
        // Colour 0 stands for white.
        dialog.timer = frames;
        dialog.colour = colour != 0 ? colour : 0xffffff;
    }

    /**
     * Script command 15: goods are item ids (−1 or 0 past the end); rate is the price in percent,
     * 0 meaning 100.
     */
    public static void showShop(Game game, boolean buy, int rate, short goods[], Actor actor, Object tag) {
        ObjList list = new ObjList();
        // The list ends at the first id that is 0 or negative.
        for (int i = 0; i < goods.length && goods[i] > 0; i++) {
            list.add(itemTable[goods[i]]);
        }
        dialog = new Dialog(Dialog.SHOP, "\u5546\u5e97", new String[0], actor);
        dialog.setItems(list);
        dialog.rate = rate > 0 ? rate : 100;
    }

    /**
     * Script command 34: every item with a price.
     */
    public static void openShopMenu(Actor actor) {
        short goods[] = new short[itemTable.length];
        int n = 0;
        // Starts from id 1. The array is sized for every item, and its unused zero entries end
        // showShop's list.
        for (int i = 1; i < itemTable.length; i++) {
            if (itemTable[i] != null && itemTable[i].price > 0) {
                goods[n++] = (short) i;
            }
        }
        showShop(instance, true, 100, goods, actor, null);
    }

    /**
     * Script command 35: every item with materials.
     */
    public static void openSmithMenu(Actor actor) {
        ObjList list = new ObjList();
        for (int i = 0; i < itemTable.length; i++) {
            if (itemTable[i] != null && itemTable[i].materials.length > 0) {
                list.add(itemTable[i]);
            }
        }
        dialog = new Dialog(Dialog.SMITH, "\u94c1\u5320", new String[0], actor);
        dialog.setItems(list);
    }

    public static void showQuestDialog(Game game, Quest quest, boolean completed, Actor actor, Object tag) {
        String text = completed ? "\u4efb\u52a1\u5b8c\u6210! \u5956\u52b1 " + quest.rewardGold + "\u91d1 " + quest.rewardExp
                + "\u7ecf\u9a8c" : quest.text;
        dialog = new Dialog(Dialog.TALK, quest.name, new String[] {text}, actor);
    }

    /**
     * Script command 72: up to five commands (text ids, −1 skips one); the chosen index goes to
     * scriptVars[args[5]].
     */
    public static void showCommandPanel(Game game, short args[], Actor actor, Object tag) {
        ObjList labels = new ObjList();
        // args must hold at least six entries: five label slots and the variable index. The chosen
        // index counts only the labels shown.
        for (int i = 0; i < 5; i++) {
            if (args[i] != -1) {
                labels.add(texts[args[i]]);
            }
        }
        String options[] = new String[labels.size];
        labels.copyInto(options);
        showChoice(game, null, options, actor, args[5]);
    }

    public static void openMenu(Game game) {
        // The menu holds back no script and opens on the items page.
        dialog = new Dialog(Dialog.MENU, null, new String[0], null);
        dialog.refreshMenu();
    }

    // ---------------------------------------------------------------- saving

    /**
     * Writes the hero, items, quick slots, skills, gold, experience, scene, position, script
     * variables, quests, kill counts, best combo and altMode into the record store "save" + slot.
     */
    public static void saveGame(int slot) {
        try {
            // The field order here must match continueGame exactly, since the record carries no
            // tags.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            Actor hero = Actor.hero;
            out.writeBoolean(altMode);
            out.writeByte(heroSpriteType);
            out.writeByte(currentScene);
            out.writeShort(hero.posX);
            out.writeShort(hero.posY);
            out.writeByte(hero.direction);
            for (int i = 0; i < 17; i++) {
                out.writeShort(heroStats[i]);
            }
            out.writeInt(gold);
            out.writeInt(experience);
            out.writeInt(nextLevelExp);
            out.writeInt(prevLevelExp);
            out.writeShort(heroInventory.size);
            for (int i = 0; i < heroInventory.size; i++) {
                Item item = heroInventory.itemAt(i);
                out.writeShort(item.id);
                out.writeShort(item.count);
                out.writeBoolean(item.equipped);
            }
            for (int i = 0; i < heroEquipment.length; i++) {
                // Equipment and quick slots are stored as inventory indexes; continueGame treats a
                // negative index as empty. continueGame reads exactly six equipment entries, so
                // heroEquipment must have six slots.
                out.writeShort(heroInventory.indexOf(heroEquipment[i]));
            }
            for (int i = 0; i < quickItems.length; i++) {
                out.writeShort(heroInventory.indexOf(quickItems[i]));
            }
            out.writeShort(heroSkills.size);
            for (int i = 0; i < heroSkills.size; i++) {
                out.writeShort(heroSkills.skillAt(i).id);
            }
            for (int i = 0; i < scriptVars.length; i++) {
                out.writeShort(scriptVars[i]);
            }
            for (int i = 0; i < quests.length; i++) {
                out.writeBoolean(quests[i].unlocked);
                out.writeBoolean(quests[i].accepted);
                out.writeBoolean(quests[i].objectiveDone);
                out.writeBoolean(quests[i].closed);
            }
            for (int i = 0; i < killCounts.length; i++) {
                out.writeInt(killCounts[i]);
            }
            out.writeInt(maxCombo);
            byte record[] = bytes.toByteArray();
            // The store keeps one record: the first save adds it, and later saves overwrite record
            // 1.
            RecordStore store = RecordStore.openRecordStore("save" + slot, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(record, 0, record.length);
            } else {
                store.setRecord(1, record, 0, record.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            // A failed save is reported as an on-screen message instead of stopping the game.
            showMessage(e.toString(), 16711680);
        }
    }

    /**
     * Reads a save back into the hero data and loads its scene; initUnit then takes the
     * restored hero.
     */
    public void continueGame(int slot) {
        // Starts from fresh tables, so quest flags read back below land on the newly loaded
        // quests.
        resetGame();
        try {
            RecordStore store = RecordStore.openRecordStore("save" + slot, false);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            store.closeRecordStore();
            altMode = in.readBoolean();
            heroSpriteType = in.readByte();
            targetScene = in.readByte();
            spawnX = in.readShort();
            spawnY = in.readShort();
            spawnDirection = in.readByte();
            heroStats = new short[17];
            for (int i = 0; i < 17; i++) {
                heroStats[i] = in.readShort();
            }
            gold = in.readInt();
            experience = in.readInt();
            nextLevelExp = in.readInt();
            prevLevelExp = in.readInt();
            heroInventory = new ObjList();
            for (int n = in.readShort(); n > 0; n--) {
                // Each item is a copy of its table entry, so count and equipped stay per hero.
                Item item = itemTable[in.readShort()].copy();
                item.count = in.readShort();
                item.equipped = in.readBoolean();
                heroInventory.add(item);
            }
            heroEquipment = new Item[6];
            for (int i = 0; i < heroEquipment.length; i++) {
                int index = in.readShort();
                heroEquipment[i] = index < 0 ? null : heroInventory.itemAt(index);
            }
            quickItems = new Item[2];
            for (int i = 0; i < quickItems.length; i++) {
                int index = in.readShort();
                quickItems[i] = index < 0 ? null : heroInventory.itemAt(index);
            }
            heroSkills = new ObjList();
            for (int n = in.readShort(); n > 0; n--) {
                Skill skill = skillTable[in.readShort()].copy();
                skill.learned = true;
                heroSkills.add(skill);
            }
            for (int i = 0; i < scriptVars.length; i++) {
                scriptVars[i] = in.readShort();
            }
            for (int i = 0; i < quests.length; i++) {
                quests[i].unlocked = in.readBoolean();
                quests[i].accepted = in.readBoolean();
                quests[i].objectiveDone = in.readBoolean();
                quests[i].closed = in.readBoolean();
            }
            for (int i = 0; i < killCounts.length; i++) {
                killCounts[i] = in.readInt();
            }
            maxCombo = in.readInt();
        } catch (Exception e) {
            // A failed read leaves the title screen in place, with the data cleared so far.
            showMessage(e.toString(), 16711680);
            return;
        }
        // Lets the placed hero take the restored data when the scene spawns it, and the saved
        // position becomes the spawn point.
        restoredGame = true;
        changeState(STATE_LOADING, 2, null);
    }

    // ---------------------------------------------------------------- drawing

    protected void sizeChanged(int w, int h) {
        screenWidth = w;
        screenHeight = h;
    }

    protected void paint(Graphics g) {
        // Same lock as run's step, so the picture always shows a finished frame.
        synchronized (this) {
            draw(g);
        }
    }

    /**
     * Paints back to front: black background, then either a full-screen state or the scene with
     * actors, HUD, cinematic bars, window, messages, fade and game-over box.
     */
    public void draw(Graphics g) {
        int w = screenWidth;
        int h = screenHeight;
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        g.setFont(font);
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        if (paused) {
            g.setColor(0xffffff);
            g.drawString("\u6682\u505c - \u6309\u4efb\u610f\u952e\u7ee7\u7eed", w / 2, h / 2, Graphics.TOP | Graphics.HCENTER);
            return;
        }
        if (state == STATE_TITLE && titleOptions != null) {
            g.setColor(0xffcc00);
            g.drawString("\u52a8\u4f5c\u89d2\u8272\u626e\u6f14", w / 2, h / 4, Graphics.TOP | Graphics.HCENTER);
            for (int i = 0; i < titleOptions.length; i++) {
                g.setColor(i == titleChoice ? 0xffffff : 0x808080);
                g.drawString(titleOptions[i], w / 2, h / 2 + i * (font.getHeight() + 6), Graphics.TOP | Graphics.HCENTER);
            }
            return;
        }
        // The ending text appears only when there was no fade or the fade has turned fully black.
        if (state == STATE_ENDING && ((loadMode & 1) == 0 || fadeLevel >= 8)) {
            g.setColor(0xffffff);
            g.drawString("\u5168\u5267\u7ec8", w / 2, h / 3, Graphics.TOP | Graphics.HCENTER);
            g.drawString("\u51fb\u8d25\u654c\u4eba " + totalKills() + "  \u6700\u9ad8\u8fde\u51fb " + maxCombo, w / 2, h / 2,
                    Graphics.TOP | Graphics.HCENTER);
            return;
        }
        if (state == STATE_LOADING && (loadMode & 2) == 0) {
            g.setColor(0xffffff);
            g.drawString("\u8f7d\u5165\u4e2d...", w / 2, h / 2, Graphics.TOP | Graphics.HCENTER);
            return;
        }
        // Until a scene and hero exist, the frame stays black.
        if (map == null || Actor.hero == null) {
            return;
        }
        drawMap(g);
        drawActors(g);
        if (hudVisible && !cinematic) {
            drawHud(g, font);
        }
        if (cinematic) {
            g.setColor(0);
            g.fillRect(0, 0, w, 30);
            g.fillRect(0, h - 30, w, 30);
        }
        if (dialog != null) {
            dialog.paint(g, w, h);
        }
        for (int i = 0; i < messages.length; i++) {
            if (messages[i] != null) {
                g.setColor(messageColours[i]);
                g.drawString(messages[i], w / 2, h / 3 + i * font.getHeight(), Graphics.TOP | Graphics.HCENTER);
            }
        }
        if (fadeLevel > 0) {
            g.setColor(0);
            // Each 8-row band gets fadeLevel dark rows: level 4 darkens half the screen in
            // stripes, and level 8 all of it.
            for (int y = 0; y < h; y += 8) {
                g.fillRect(0, y, w, fadeLevel);
            }
        }
        if (gameOver) {
            g.setColor(0);
            g.fillRect(0, h / 2 - 40, w, 80);
            g.setColor(0xff4040);
            g.drawString("\u6e38\u620f\u7ed3\u675f", w / 2, h / 2 - 30, Graphics.TOP | Graphics.HCENTER);
            g.setColor(0xffffff);
            g.drawString("\u5269\u4f59\u91d1\u94b1 " + gold, w / 2, h / 2, Graphics.TOP | Graphics.HCENTER);
        }
    }

    private static int totalKills() {
        int total = 0;
        for (int i = 0; i < killCounts.length; i++) {
            total += killCounts[i];
        }
        return total;
    }

    private static void drawMap(Graphics g) {
        int rows = mapHeight / TILE;
        // Only cells inside the camera's view are drawn. With cameraX 40, drawing starts at column
        // 1.
        for (int ty = cameraY / TILE; ty <= (cameraY + screenHeight) / TILE && ty < rows; ty++) {
            for (int tx = cameraX / TILE; tx <= (cameraX + screenWidth) / TILE && tx < mapColumns; tx++) {
                int tile = map[ty * mapColumns + tx];
                // Walls, water and ',' cells get their own colours, and every other cell is drawn
                // as ground.
                g.setColor(tile == '#' ? 0x505050 : tile == '~' ? 0x3060c0 : tile == ',' ? 0xa08050 : 0x4a7a3a);
                g.fillRect(tx * TILE - cameraX + screenOffsetX, ty * TILE - cameraY + screenOffsetY, TILE, TILE);
            }
        }
    }

    /**
     * Draws the actors in play by layer, then from the back (smaller ground line) to the front.
     */
    private static void drawActors(Graphics g) {
        Actor order[] = new Actor[activeActors.size];
        activeActors.copyInto(order);
        // An insertion sort by layer, then by posY, so lower actors are drawn later and appear in
        // front. Ties keep their list order.
        for (int i = 1; i < order.length; i++) {
            Actor actor = order[i];
            int j = i - 1;
            while (j >= 0 && (order[j].layer > actor.layer || order[j].layer == actor.layer && order[j].posY > actor.posY)) {
                order[j + 1] = order[j];
                j--;
            }
            order[j + 1] = actor;
        }
        for (int i = 0; i < order.length; i++) {
            order[i].draw(g);
        }
    }

    private static void drawHud(Graphics g, Font font) {
        short stats[] = Actor.hero.stats;
        int w = screenWidth;
        g.setColor(0x202020);
        g.fillRect(0, 0, w, 34);
        // The three bars show stats[2] of stats[4], stats[3] of stats[5], and the experience
        // gained since the previous level against the span to the next.
        drawBar(g, 4, 4, 100, stats[2], stats[4], 0xe03030);
        drawBar(g, 4, 14, 100, stats[3], stats[5], 0x3060e0);
        drawBar(g, 4, 24, 100, experience - prevLevelExp, nextLevelExp - prevLevelExp, 0xe0c030);
        g.setColor(0xffffff);
        g.drawString("Lv" + stats[16] + " \u91d1" + gold, w - 4, 2, Graphics.TOP | Graphics.RIGHT);
        if (comboCount > 1) {
            g.setColor(0xffcc00);
            g.drawString(comboCount + "\u8fde\u51fb", w - 4, 40, Graphics.TOP | Graphics.RIGHT);
        }
        for (int i = 0; i < highlightActors.size; i++) {
            Actor boss = (Actor) highlightActors.elementAt(i);
            // A highlighted actor shows its bar only after being attacked, while flag 4 is clear
            // and it has a maximum above 0.
            if (boss.attacked && !boss.hasFlag(4) && boss.stats[4] > 0) {
                drawBar(g, 20, screenHeight - 12, w - 40, boss.stats[2], boss.stats[4], 0xff0000);
            }
        }
    }

    private static void drawBar(Graphics g, int x, int y, int width, int value, int max, int colour) {
        g.setColor(0x000000);
        g.fillRect(x, y, width, 7);
        g.setColor(colour);
        if (max > 0 && value > 0) {
            // The fill is clamped to the maximum: value 30 of 120 on a 100-pixel bar fills 25
            // pixels.
            g.fillRect(x, y, Math.min(value, max) * width / max, 7);
        }
        g.setColor(0xffffff);
        g.drawRect(x, y, width, 7);
    }

    /**
     * Draws text with one glyph per character from an image strip of cells w × h, in the order
     * of chars; anchor takes HCENTER or RIGHT, spacing is added between glyphs.
     */
    public static void drawDigits(Graphics g, Image image, String text, String chars, int x, int y, int w, int h,
            int anchor, int spacing, int transform) {
        // The total width counts spacing between glyphs only: "123" with width 8 and spacing 1
        // spans 3 * 9 - 1 = 26, so HCENTER shifts left by 13. A character missing from chars draws
        // nothing but still takes its place.
        int total = text.length() * (w + spacing) - spacing;
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= total / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= total;
        }
        for (int i = 0; i < text.length(); i++) {
            int index = chars.indexOf(text.charAt(i));
            if (index >= 0) {
                g.drawRegion(image, index * w, 0, w, h, transform, x, y, Graphics.TOP | Graphics.LEFT);
            }
            x += w + spacing;
        }
    }
}
