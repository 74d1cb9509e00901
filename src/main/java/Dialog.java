/*
 * Holds one modal window and handles its keys and drawing. Game opens it by assigning Game.dialog,
 * then calls update on each play frame and paint on each draw. Shop, smith and menu windows build
 * their option lines from Item arrays, so the same selected index points into options and goods.
 * Fire either closes a text window or acts on the selected item. close clears Game.dialog, writes
 * a choice into a script variable and releases the waiting actor.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A window drawn over play that takes the keys while it is open: talk, choice, notice, shop,
 * smith and the menu. The script actor that opened it waits until it closes, then goes on.
 */
public final class Dialog {
    /**
     * The order of these kinds matters. update and paint treat every kind from SHOP upward as a
     * list window: it lists items, closes on mask 128 and has a fixed height. The three kinds
     * below SHOP are text windows that fire closes.
     */
    public static final int TALK = 0;
    public static final int CHOICE = 1;
    public static final int NOTICE = 2;
    public static final int SHOP = 3;
    public static final int SMITH = 4;
    public static final int MENU = 5;
    public int kind;
    public String title;
    public String lines[];
    public String options[];
    public Item goods[];
    public int selected;
    /**
     * Index into Game.scriptVars that close fills with the chosen option of a CHOICE window; -1
     * stores nothing.
     */
    public int var = -1;
    /**
     * Price percentage for a shop. An item priced 50 at rate 80 costs 50 * 80 / 100 = 40.
     */
    public int rate = 100;
    /**
     * Frames left before a NOTICE closes itself; at 0 the notice stays until the fire key closes
     * it.
     */
    public int timer;
    public int colour = 0xffffff;
    /**
     * Menu page: 0 items, 1 stats, 2 quests.
     */
    public int page;
    /**
     * Puts a text window near the top instead of the bottom, and moves the portrait to the right
     * side with the flag passed to drawAt.
     */
    public boolean top;
    public Actor portrait;
    /**
     * Actor whose script is held on this window; close lets it go on only while it still waits.
     */
    private Actor waiting;

    public Dialog(int kind, String title, String lines[], Actor waiting) {
        this.kind = kind;
        this.title = title;
        this.lines = lines;
        this.waiting = waiting;
    }

    /**
     * Builds one option label per item at the same index as goods. Shop labels use the rate held
     * when this is called. Smith labels append each material's name from Game.itemTable.
     */
    public void setItems(ObjList list) {
        goods = new Item[list.size];
        list.copyInto(goods);
        options = new String[goods.length];
        for (int i = 0; i < goods.length; i++) {
            Item item = goods[i];
            if (kind == SHOP) {
                options[i] = item.name + "  " + item.price * rate / 100 + "\u91d1";
            } else {
                StringBuffer text = new StringBuffer(item.name).append(" \u2190");
                for (int j = 0; j < item.materials.length; j++) {
                    text.append(' ').append(Game.itemTable[item.materials[j]].name);
                }
                options[i] = text.toString();
            }
        }
    }

    /**
     * Rebuilds the menu page from the hero's current items, stats or quests.
     */
    public void refreshMenu() {
        Actor hero = Actor.hero;
        if (page == 0) {
            Item items[] = hero.getItems();
            goods = items != null ? items : new Item[0];
            options = new String[goods.length];
            for (int i = 0; i < goods.length; i++) {
                options[i] = goods[i].name + (goods[i].isStackable() ? " x" + goods[i].count : "")
                        + (goods[i].equipped && goods[i].isEquipment() ? " [\u88c5\u5907]" : "");
            }
            title = "\u7269\u54c1";
        } else if (page == 1) {
            short bonus[] = hero.getEquipStats();
            options = new String[] {
                "\u7b49\u7ea7 " + hero.stats[16] + "  \u7ecf\u9a8c " + Game.experience + "/" + Game.nextLevelExp,
                "\u751f\u547d " + hero.stats[2] + "/" + hero.stats[4] + "  \u6cd5\u529b " + hero.stats[3] + "/" + hero.stats[5],
                "\u653b\u51fb " + hero.stats[0] + "  \u9632\u5fa1 " + hero.stats[1],
                "\u88c5\u5907\u653b\u51fb " + hero.getAttackPower() + "  \u88c5\u5907\u9632\u5fa1 " + hero.getDefense(),
                "\u529b\u91cf " + (hero.stats[6] + bonus[4]) + "  \u4f53\u8d28 " + (hero.stats[7] + bonus[5])
                        + "  \u9b54\u529b " + (hero.stats[8] + bonus[6]),
                "\u91d1\u94b1 " + Game.gold
            };
            title = "\u72b6\u6001";
        } else {
            Quest active[] = Game.getActiveQuests();
            options = new String[active.length];
            for (int i = 0; i < active.length; i++) {
                options[i] = active[i].name + (active[i].objectiveDone ? " (\u5df2\u5b8c\u6210)" : "") + ": " + active[i].text;
            }
            title = "\u4efb\u52a1";
        }
        // Keeps selected inside the new list: 5 options shrinking to 3 moves it from 4 to 2, and
        // an empty list leaves 0.
        if (selected >= options.length) {
            selected = options.length > 0 ? options.length - 1 : 0;
        }
    }

    /**
     * Closes the window; a script that still waits on it moves past its command.
     */
    public void close() {
        // Clears the shared slot only while it still holds this window, so closing an older window
        // cannot remove a newer one.
        if (Game.dialog == this) {
            Game.dialog = null;
        }
        Game.resetKeys();
        // The keys' releases go with them, so a hero who walked into the window stands.
        Actor hero = Actor.hero;
        if (hero != null && hero.state == 1) {
            hero.velX = hero.velY = 0;
            hero.setState((byte) 0);
        }
        // The script variable gets the option index; for a yes/no window, 0 is the first option.
        if (kind == CHOICE && var >= 0) {
            Game.scriptVars[var] = (short) selected;
        }
        if (waiting != null && waiting.scriptWaiting) {
            waiting.skipScript();
        }
    }

    public void update() {
        // A timed notice counts down here and closes on the frame its timer reaches 0; timer 3
        // closes on the third update.
        if (kind == NOTICE && timer > 0 && --timer == 0) {
            close();
            return;
        }
        int count = options != null ? options.length : 0;
        // Only one action runs per frame: up wins over down, which wins over paging, closing and
        // fire. Up wraps, so selected 0 of 3 becomes 2.
        if (count > 0 && Game.isKeyPressed(4)) {
            selected = (selected + count - 1) % count;
        } else if (count > 0 && Game.isKeyPressed(8)) {
            selected = (selected + 1) % count;
        } else if (kind == MENU && (Game.isKeyPressed(1) || Game.isKeyPressed(2))) {
            // Left (mask 1) adds 2 and right (mask 2) adds 1, modulo 3. Left from page 0 goes to
            // page 2, and right from page 2 goes back to 0.
            page = (page + (Game.isKeyPressed(1) ? 2 : 1)) % 3;
            selected = 0;
            refreshMenu();
        } else if (kind >= SHOP && Game.isKeyPressed(128)) {
            close();
        } else if (Game.isKeyPressed(16)) {
            if (kind < SHOP) {
                close();
            } else if (count > 0) {
                // Passes null when goods has no entry at selected.
                choose(goods != null && selected < goods.length ? goods[selected] : null);
            }
        }
    }

    /**
     * Shop and smith report through Game.showMessage and keep the window open. The menu branch
     * acts on an item and then rebuilds the page so that counts and equipped marks follow.
     */
    private void choose(Item item) {
        Actor hero = Actor.hero;
        if (kind == SHOP) {
            // Same price formula as setItems but with the current rate; gold is checked before any
            // is taken.
            int price = item.price * rate / 100;
            if (Game.gold < price) {
                Game.showMessage("\u91d1\u94b1\u4e0d\u8db3", 16711680);
                return;
            }
            Game.gold -= price;
            hero.giveItem(item.id, 1);
            Game.showMessage("\u4e70\u5230" + item.name, 65280);
        } else if (kind == SMITH) {
            if (hero.craftItem(item)) {
                Game.showMessage("\u6253\u9020\u4e86" + item.name, 65280);
            } else {
                Game.showMessage("\u6750\u6599\u4e0d\u8db3", 16711680);
            }
        } else if (item != null) {
            if (item.isEquipment() && item.equipped) {
                hero.unequipItem(item);
            } else if (item.isEquipment()) {
                hero.equipItem(item, -1);
            } else if (item.category != 1 || !hero.useItem(item)) {
                Game.showMessage("\u73b0\u5728\u4e0d\u80fd\u7528", 16711680);
            }
            refreshMenu();
        }
    }

    public void paint(Graphics g, int w, int h) {
        Font font = g.getFont();
        int lineHeight = font.getHeight() + 2;
        // Wrapped to the box's inner width, leaving 8 pixels of margin on each side.
        String body[] = wrapAll(lines, font, w - 16);
        int rows = body.length + (options != null ? options.length : 0) + (title != null ? 1 : 0);
        boolean list = kind >= SHOP;
        // List windows fill the screen from y 40 to 20 pixels above the bottom. Text windows grow
        // with their rows up to 9: 3 rows of 14-pixel lines give 3 * 14 + 12 = 54 pixels.
        int height = list ? h - 60 : Math.min(rows, 9) * lineHeight + 12;
        int y = list ? 40 : top ? 36 : h - height - 4;
        g.setColor(0x101840);
        g.fillRect(4, y, w - 8, height);
        g.setColor(colour);
        g.drawRect(4, y, w - 9, height - 1);
        if (portrait != null) {
            portrait.drawAt(g, top ? w - 30 : 30, y - 4, 0, 0, top, false);
        }
        int ty = y + 6;
        if (title != null) {
            g.setColor(0xffcc00);
            g.drawString(kind == MENU ? "\u2190 " + title + " \u2192" : title, 10, ty, Graphics.TOP | Graphics.LEFT);
            ty += lineHeight;
        }
        g.setColor(colour);
        for (int i = 0; i < body.length; i++) {
            g.drawString(body[i], 10, ty, Graphics.TOP | Graphics.LEFT);
            ty += lineHeight;
        }
        if (options == null) {
            return;
        }
        // Options scroll so selected stays in view. With 5 visible rows and selected 7, the list
        // starts at 3 and shows 3 to 7.
        int visible = (y + height - ty) / lineHeight;
        int first = selected >= visible ? selected - visible + 1 : 0;
        for (int i = first; i < options.length && i < first + visible; i++) {
            // The menu's stats page draws no cursor.
            boolean chosen = i == selected && (kind != MENU || page != 1);
            g.setColor(chosen ? 0xffff00 : 0xc0c0c0);
            g.drawString((chosen ? "> " : "  ") + options[i], 10, ty, Graphics.TOP | Graphics.LEFT);
            ty += lineHeight;
        }
    }

    /**
     * Breaks each text into lines no wider than width.
     */
    private static String[] wrapAll(String texts[], Font font, int width) {
        // Greedy per character: once start..end is wider than width, the text up to the previous
        // character becomes a line and the next line starts there. An empty text still adds one
        // empty line.
        ObjList result = new ObjList();
        for (int i = 0; i < texts.length; i++) {
            String text = texts[i];
            int start = 0;
            for (int end = 1; end <= text.length(); end++) {
                if (font.substringWidth(text, start, end - start) > width) {
                    result.add(text.substring(start, end - 1));
                    start = end - 1;
                }
            }
            result.add(text.substring(start));
        }
        String wrapped[] = new String[result.size];
        result.copyInto(wrapped);
        return wrapped;
    }
}
