import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Frame animation read from a .sprite resource and drawn from a sheet image, on one or more layers
public final class AnimatedSprite
{
    // Read by advanceSprite; nothing sets it
    public boolean autoPlay = false;
    // frames[action][frame]: x, y, width and height of the region on the sheet, the draw offset x
    // and y, the number of reference points, then x and y of each point
    private int[][][] frames;
    private Image sheet;
    private boolean playing = true;
    private int[] action;
    private int[] frame;
    private boolean[] loop;
    private boolean[] visible;
    private boolean[] held;

    /**
     * Reads the animation from the resource path. Every layer starts visible, on action 0, frame
     * 0. The sheet may be null and come later through setImage.
     */
    public AnimatedSprite(String path, Image sheet, int layers) {
        this.sheet = sheet;
        this.action = new int[layers];
        this.frame = new int[layers];
        this.loop = new boolean[layers];
        this.visible = new boolean[layers];
        this.held = new boolean[layers];
        for (int layer = 0; layer < layers; layer++) {
            this.visible[layer] = true;
        }
        try {
            InputStream in = this.getClass().getResourceAsStream(path);
            // The file is whole numbers apart: the action count, then for each action its frame
            // count, then for each frame its region, offset and points as stored above.
            this.frames = new int[readInt(in)][][];
            for (int a = 0; a < this.frames.length; a++) {
                this.frames[a] = new int[readInt(in)][];
                for (int f = 0; f < this.frames[a].length; f++) {
                    int[] head = new int[7];
                    for (int i = 0; i < 7; i++) {
                        head[i] = readInt(in);
                    }
                    int[] data = new int[7 + head[6] * 2];
                    System.arraycopy(head, 0, data, 0, 7);
                    for (int i = 7; i < data.length; i++) {
                        data[i] = readInt(in);
                    }
                    this.frames[a][f] = data;
                }
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // Next whole number of the stream; anything but digits and '-' separates them
    private static int readInt(InputStream in) throws IOException {
        int c = in.read();
        while (c != -1 && c != '-' && (c < '0' || c > '9')) {
            c = in.read();
        }
        boolean negative = c == '-';
        if (negative) {
            c = in.read();
        }
        int value = 0;
        while (c >= '0' && c <= '9') {
            value = value * 10 + c - '0';
            c = in.read();
        }
        return negative ? -value : value;
    }

    // Sets the action from frame 0 and the loop flag; visibility stays
    public void playAction(int action, boolean loop, int layer) {
        this.action[layer] = action;
        this.frame[layer] = 0;
        this.loop[layer] = loop;
    }

    // Sets the action from frame 0; the loop flag stays
    public void setAction(int action, int layer) {
        this.action[layer] = action;
        this.frame[layer] = 0;
    }

    public int getAction(int layer) {
        return this.action[layer];
    }

    public void setFrame(int frame, int layer) {
        this.frame[layer] = frame;
    }

    public int getFrame(int layer) {
        return this.frame[layer];
    }

    public int getFrameCount(int layer) {
        return this.frames[this.action[layer]].length;
    }

    public void setVisible(boolean visible, int layer) {
        this.visible[layer] = visible;
    }

    public boolean isVisible(int layer) {
        return this.visible[layer];
    }

    public void setHeld(boolean held, int layer) {
        this.held[layer] = held;
    }

    public boolean isHeld(int layer) {
        return this.held[layer];
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public boolean isPlaying() {
        return this.playing;
    }

    /**
     * Steps the layer one frame while the sprite plays. From the last frame a looping layer goes
     * back to frame 0 and any other stays there.
     */
    public void nextFrame(int layer) {
        if (!this.playing) {
            return;
        }
        if (this.frame[layer] < this.getFrameCount(layer) - 1) {
            this.frame[layer]++;
        } else if (this.loop[layer]) {
            this.frame[layer] = 0;
        }
    }

    // Draws a visible layer's frame at (x, y) plus the frame's offset
    public void draw(Graphics g, int x, int y, int layer) {
        if (this.visible[layer]) {
            int[] data = this.frames[this.action[layer]][this.frame[layer]];
            g.drawRegion(this.sheet, data[0], data[1], data[2], data[3], 0, x + data[4], y + data[5], 0);
        }
    }

    public Image getImage() {
        return this.sheet;
    }

    public void setImage(Image sheet) {
        this.sheet = sheet;
    }

    public void releaseImage() {
        this.sheet = null;
    }

    public int getPointX(int point, int layer) {
        return this.frames[this.action[layer]][this.frame[layer]][7 + point * 2];
    }

    public int getPointY(int point, int layer) {
        return this.frames[this.action[layer]][this.frame[layer]][8 + point * 2];
    }
}
