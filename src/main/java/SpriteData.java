import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Animation data of one sprite type, read from /sprites.bin (built from data/sprites.txt).
 * Types that share a template share its actions and frames; each type has its own flags and
 * image ids. A frame is 15 shorts: image slot (−1 draws nothing), the clip x, y, width and
 * height, the draw offset x and y, then the body box and the attack box (left, top, right,
 * bottom, relative to the actor's position and depth).
 */
public final class SpriteData {
    private static final int FRAME_SIZE = 15;
    public short imageIds[];
    /**
     * Five bytes per action: mask, x, y and z velocity, gravity.
     */
    public byte motions[];
    /**
     * 4 marks the enemy side and 8 an actor that takes hits.
     */
    public int flags;
    public byte actionLengths[];
    private byte actionTicks[];
    private byte actionFrames[][];
    private short frames[];

    /**
     * Layout: short type count; per type: byte type, byte template, int flags, byte image count,
     * the image ids as shorts. Then short template count; per template: byte action count, per
     * action the five motion bytes, ticks per frame, frame count and the frame ids as bytes; then
     * byte frame count and the frames.
     */
    public static SpriteData load(int type) throws Exception {
        DataInputStream in = new DataInputStream(SpriteData.class.getResourceAsStream("/sprites.bin"));
        try {
            SpriteData data = new SpriteData();
            int template = -1;
            for (int n = in.readShort(); n > 0; n--) {
                int t = in.readUnsignedByte();
                int tpl = in.readUnsignedByte();
                int flags = in.readInt();
                short ids[] = new short[in.readByte()];
                for (int i = 0; i < ids.length; i++) {
                    ids[i] = in.readShort();
                }
                if (t == type) {
                    template = tpl;
                    data.flags = flags;
                    data.imageIds = ids;
                }
            }
            if (template < 0) {
                throw new IllegalArgumentException("sprite " + type);
            }
            int templates = in.readShort();
            for (int tpl = 0; tpl < templates; tpl++) {
                int actions = in.readByte();
                data.motions = new byte[actions * 5];
                data.actionTicks = new byte[actions];
                data.actionLengths = new byte[actions];
                data.actionFrames = new byte[actions][];
                for (int a = 0; a < actions; a++) {
                    in.readFully(data.motions, a * 5, 5);
                    data.actionTicks[a] = in.readByte();
                    data.actionLengths[a] = in.readByte();
                    data.actionFrames[a] = new byte[data.actionLengths[a]];
                    in.readFully(data.actionFrames[a]);
                }
                data.frames = new short[in.readByte() * FRAME_SIZE];
                for (int i = 0; i < data.frames.length; i++) {
                    data.frames[i] = in.readShort();
                }
                if (tpl == template) {
                    return data;
                }
            }
            throw new IllegalArgumentException("template " + template);
        } finally {
            in.close();
        }
    }

    /**
     * A copy on the other side (flag 4), for skill effects that an enemy casts.
     */
    public SpriteData withSide(int side) {
        if ((flags & 4) == side) {
            return this;
        }
        SpriteData data = new SpriteData();
        data.imageIds = imageIds;
        data.motions = motions;
        data.flags = flags ^ 4;
        data.actionLengths = actionLengths;
        data.actionTicks = actionTicks;
        data.actionFrames = actionFrames;
        data.frames = frames;
        return data;
    }

    public int getFrame(int action, int index) {
        return actionFrames[action][index];
    }

    /**
     * animState [1] is the action, [2] the frame index and [3] the ticks spent on that frame.
     * Returns true on the tick the action runs past its last frame; a looping action starts
     * over, any other stays on its last frame.
     */
    public boolean advance(int animState[], boolean loop) {
        int action = animState[1];
        if (++animState[3] < actionTicks[action]) {
            return false;
        }
        animState[3] = 0;
        boolean ended = false;
        if (++animState[2] >= actionLengths[action]) {
            ended = true;
            animState[2] = loop ? 0 : actionLengths[action] - 1;
        }
        animState[0] = actionFrames[action][animState[2]];
        return ended;
    }

    public int getBodyBox(int frame, int i, boolean flip) {
        return getBox(frame * FRAME_SIZE + 7, i, flip);
    }

    public int getAttackBox(int frame, int i, boolean flip) {
        return getBox(frame * FRAME_SIZE + 11, i, flip);
    }

    /**
     * A mirrored box swaps and negates left and right.
     */
    private int getBox(int base, int i, boolean flip) {
        if (flip && (i & 1) == 0) {
            return -frames[base + 2 - i];
        }
        return frames[base + i];
    }

    public void draw(Graphics g, Actor actor, int x, int y, int frame, boolean flip, boolean flipY) {
        int base = frame * FRAME_SIZE;
        if (frames[base] < 0) {
            return;
        }
        Image image = Game.images[imageIds[frames[base]]];
        if (image == null) {
            return;
        }
        int w = frames[base + 3];
        int h = frames[base + 4];
        int transform = flip ? (flipY ? Sprite.TRANS_ROT180 : Sprite.TRANS_MIRROR)
                : (flipY ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_NONE);
        int dx = flip ? x - frames[base + 5] - w : x + frames[base + 5];
        g.drawRegion(image, frames[base + 1], frames[base + 2], w, h, transform, dx, y + frames[base + 6],
                Graphics.TOP | Graphics.LEFT);
    }
}
