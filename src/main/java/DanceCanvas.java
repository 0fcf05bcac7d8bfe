/*
 * Runs a two-mode rhythm game on a 240×320 full-screen canvas as a state machine keyed by the
 * static gameState. runLoop performs one logic step for the current state every tickLength
 * milliseconds and then repaints synchronously, while paint, keyPressed and keyReleased switch on
 * the same state. changeState moves between states and can drop every cached image and sprite
 * sheet, which the draw helpers then reload on first use. Mode 0 runs list state 5, loader 9, the
 * falling-note lanes in state 7 and results 15, keeping its bests in perfect; mode 1 runs list 6,
 * loader 10, the key-sequence bar in state 8 and results 4, keeping its bests in rhythm. saveData
 * and loadData move both record arrays through the record store "jwyddata".
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

// Game canvas and main rhythm gameplay logic
public final class DanceCanvas extends Canvas
{
    /**
     * The owning MIDlet; showNotify calls its startApp when the canvas comes back from a pause.
     */
    private _AMidlet midlet;
    /**
     * One player shared by every state. The indices passed to play here are 0 to 9 for the song
     * being played, song + 10 for the list preview, and 20 for the menu screens.
     */
    SoundPlayer sound = new SoundPlayer();
    /**
     * Draws and takes keys in state 18. In state 3, its isUnlocked(1) and isUnlocked(0) answers
     * decide whether mode 0 or mode 1 opens its song list or falls through to state 18.
     */
    private MenuBack menubc = new MenuBack(this);
    /**
     * True while the pause menu covers state 7 or 8. The tick logic of those states does nothing
     * while it is set, and the menu image is painted over the playfield. The help and options
     * screens use it to return to lastScreen instead of the main menu.
     */
    private boolean inMenu = false;
    /**
     * Pause menu row, 0 to 3, wrapped with (i + 4) % 4: 0 reloads the song, 1 opens options, 2
     * opens help and 3 returns to the main menu.
     */
    private int menuIndex = 0;
    /**
     * A random value from 0 to 3, picked at loader step 10 of mode 1. paint draws image 66 for 0,
     * image 65 for 1 and 3, and image 6 with lamp image 20 for 2. Falling notes run only for 1 and
     * 3.
     */
    private int stageBackground;
    /**
     * Lamp frame for background 2, advanced modulo 4 in state 8 whenever ballX is a multiple of 4.
     * paint has cases only for 0 to 2, so no lamp frame is drawn while it is 3.
     */
    private int lampFrame;
    /**
     * Set to 2 when a key matches the next chart cell. While it is above 0, paint draws the
     * highlight over the last matched cell. It drops by one each tick.
     */
    private int hitTimer;
    /**
     * Ball x captured at the confirm press. paint draws the second ball frame there while
     * comboTimer is above 0, so the hit point stays visible as the ball moves on.
     */
    private int hitBallX;
    /**
     * Set to 15 after a confirm and counted down each tick. While it is above 0, the chart row and
     * its matched keys are hidden. It is zeroed when the ball wraps to the next bar.
     */
    private int comboTimer;
    /**
     * Loader step 16 of mode 0 calls load with the song's name. The note feed in state 7 reads
     * SongData.rows statically.
     */
    private SongData music = new SongData();
    /**
     * True while no best score has been found. It decides where the main-menu wheel starts, and
     * whether the first entry into a mode shows first-entry screen 16 or 17 before the song list.
     */
    private boolean initialization = true;
    /**
     * Turned on when sprite 0 reaches frame 21 on a results screen. The grade is drawn only once
     * this is set and the score count-up has finished.
     */
    private boolean showGrade;
    /**
     * Grade 0 to 3, picked from per-song thresholds at the end of a song. It selects a 69-pixel
     * row of image 47.
     */
    private int rank;
    /**
     * The grade badge slides from (85, 125) by +16 in x and -24 in y per tick, clamped to 168 and
     * 0. Both reach their ends on the sixth tick: x goes 165 then 181, clamped to 168, and y goes
     * 5 then -19, clamped to 0. Results keys put both back to 85 and 125.
     */
    private int gradeX = 85;
    private int gradeY = 125;
    /**
     * Loader step counter for states 9 and 10. It must be set to 0 before either state is entered.
     * Each tick adds one, up to 30, and paint turns it into the loading bar at 6 pixels per step.
     */
    private int introStep = 0;
    /**
     * Options volume, 0 to 100 in steps of 20, passed to sound.setVolume. The options screen
     * lights volume / 20 of its five slots.
     */
    private int volume = 60;
    // Background and interface images
    private String [] imagePath = {
        "/yueshen.png", "/action1.png", "/action2.png", "/action3.png", "/action4.png",
        "/allnum.png", "/back31.png", "/back.png", "/ball.png", "/ballback2.png",
        "/ballpressback.png", "/bodysonglist.png", "/bodyxing.png", "/bui1.png", "/bui2.png",
        "/button.png", "/buttonback.png", "/buttondis.png", "/buttonpress.png", "/cool.png",
        "/dengta.png", "/diqiu.png", "/door.png", "/gameback.png", "/geback.png",
        "/gezi.png", "/helparrow.png", "/huanchong.png", "/icon.png", "/item1.png",
        "/item2.png", "/item3.png", "/jamtiaoman.png", "/lock.png", "/logo.png",
        "/logob.png", "/logos.png", "/mainmenuxing.png", "/mresult.png", "/onoff.png",
        "/pback.png", "/perfect.png", "/pguang.png", "/press2.png", "/pressed.png",
        "/result.png", "/rg.png", "/sabc.png", "/scool.png", "/seback.png",
        "/seczhuanpan.png", "/selectback.png", "/selectzi.png", "/set.png", "/setarrow.png",
        "/setback.png", "/setlevel.png", "/setlevelback.png", "/sfanhui.png", "/shi.png",
        "/shifou.png", "/sperfect.png", "/sui1.png", "/sui2.png", "/unpress.png",
        "/wuback2.png", "/wuback.png", "/wubacks.png", "/wulin.png", "/x.png",
        "/xiaoguo.png", "/xing.png", "/yinfu.png", "/flower.png", "/wulinh.png",
        "/yueshenh.png", "/arrow.png", "/jinlin.png", "/backword.png", "/payarrow.png",
        "/dcn.png"
    };
    /**
     * Cache parallel to imagePath, with 81 slots for the 81 paths. Slot i holds the image for
     * imagePath[i], or null until a loader step or a draw helper fills it. changeState with
     * releaseImages nulls every slot.
     */
    private Image[] image = new Image[81];

    // Animated sprite assets
    private static AnimatedSprite ziye[] = new AnimatedSprite[17];
    // image index used by each sprite
    private int[] spriteImage = { 22,1,49,9,42,40,46,2,3,4,37,17,18,21,0,68,50 };
    /**
     * Definition files for the 17 sprites in ziye, built in the constructor by createSprite(i,
     * ...). spriteImage[i] is the imagePath index of sprite i's sheet, so sprite 9 uses image 4,
     * "/action4.png".
     */
    private static String [] spritePath = {
        "/door.sprite", "/action1.sprite", "/zhuanpan.sprite", "/guangquan.sprite", "/pguang.sprite",
        "/pback.sprite", "/rg.sprite", "/action2.sprite", "/action3.sprite", "/action4.sprite",
        "/mainmenuxing.sprite", "/buttondis.sprite", "/buttonpress.sprite", "/diqiu.sprite", "/yueshen.sprite",
        "/wulin.sprite", "/seczhuanpan.sprite"
    };

    // Ui state, scoring, and timing counters
    private int combo = 0;
    /**
     * Count of best-grade confirms in mode 1, shown on results state 4.
     */
    private int dancePerfects = 0;
    /**
     * Highest combo reached in the current mode 1 song. It is updated after each tick's logic and
     * shown on state 4.
     */
    private int maxCombo = 0;
    /**
     * Longest held-note streak in the current lane-mode song, copied from streakNotes at the end
     * of each tick and shown on state 15.
     */
    private int maxStreak = 0;
    /**
     * Highest bonusCount reached in the current lane-mode song, shown on state 15.
     */
    private int maxBonusCount = 0;
    /**
     * Lane-mode hit counters for state 15. Presses add to the perfect, great and good counts;
     * misses come from notes passing by or from failed releases. All four are reset at the end of
     * loader state 9.
     */
    private int perfectHits = 0;
    private int greatHits = 0;
    private int goodHits = 0;
    private int missHits = 0;
    /**
     * Picks the action of sprites 4 and 5 from the combo: 0 from a combo of 2, 1 from 3, and 2
     * from 5 upward. Example: combo 4 passes the first two tests and fails the third, giving 1.
     * Below 2 the previous value stays, but the sprites are then not drawn.
     */
    private int comboLevel = 0;
    /**
     * Action started on wheel sprite 2: 1 for keys 2 and 4, 0 for keys 3 and 5. runLoop later
     * reads the action back to turn sel1 and sel2 the matching way.
     */
    private int menuTurn = 0;
    /**
     * Seeded from the clock. Every draw is absValue(nextInt() % n), which gives 0 to n - 1 because
     * Java's remainder takes the sign of the dividend.
     */
    private Random rand = new Random(System.currentTimeMillis());
    /**
     * Pixels the selected list row has slid left. runLoop adds 8 per tick, and each move in the
     * list sets it back to 0, so the new row slides in from its own place.
     */
    private int listSlide = 0;
    /**
     * Ball passes since the song began. Keys are matched and confirmed only from barCount 2, and
     * unjudged rows count as misses only once barCount passes 2, which leaves the first two passes
     * as lead-in.
     */
    private int barCount = 0;
    /**
     * Current row of DanceCharts.patterns[song]. It advances each time the ball wraps after the
     * lead-in and returns to 0 after the last row.
     */
    private int patternIndex = 0;
    /**
     * 0 or 1, kept static. It picks the song list, loader and playfield states, and which record
     * array a result updates.
     */
    private static int gameMode = 0;
    /**
     * Last direction as a chart value: left 2, right 3, up 0, down 1. The value 5 means none, the
     * same value a chart cell holds when it asks for no key.
     */
    private int pendingKey = 5;
    /**
     * Cells of the current row matched in order. A wrong key drops it to 0, and it equals the row
     * length when the row is complete.
     */
    private int matchedCount = 0;
    /**
     * Scratch value for paint in state 8: the chart value of the cell being drawn. It selects a
     * 20-pixel column of images 64 and 44 and a 25-pixel column of image 43.
     */
    private int shownKey = 0;
    /**
     * Ball pixels per tick in state 8, set per song at loader step 2: 2 for songs 0 to 6, and 3
     * for songs 7 to 9.
     */
    private int speed = 2;
    /**
     * Ball x in state 8. It moves speed pixels per tick from 76 and wraps back to 76 once it
     * reaches 205. Judging uses ballX + 7.
     */
    private int ballX = 76;
    /**
     * Confirm result for the current bar: 0 not yet judged, 1 to 3 the hit grade from best to
     * worst, and -1 a miss. A non-zero value blocks further confirms until the ball wraps.
     */
    private int judge = 0;
    /**
     * Width of the title strip shown in state 1. It grows by 10 per tick while logoStep climbs to
     * 24, reaching 240, the full screen width.
     */
    private int logoOffset = 0;
    private int logoStep = 0;
    /**
     * Main menu selection. sel1, 0 to 5, is the item fire acts on; sel2 rotates which wheel point
     * each label is drawn at. Each finished wheel turn moves the two in opposite directions,
     * modulo 6.
     */
    private int sel1 = 0;
    private int sel2 = 0;
    /**
     * Song index 0 to 9. The record arrays, DanceCharts, the sound indices and the title and icon
     * maps all use it.
     */
    private int song = 0;
    /**
     * Row of SongData.rows last fed. It is pre-incremented before use, so after a reset to 0 the
     * first row fed is row 1.
     */
    private int noteRow = 0;
    /**
     * A row is fed when rowTimer goes past rowDelay, so rowDelay 3 feeds a row every 4 ticks.
     */
    private int rowDelay = 0;
    /**
     * Pixels each lane note falls per tick, set per song at loader step 16.
     */
    private int fallSpeed = 0;
    private int rowTimer = 0;
    /**
     * Set to 10 on each judgement and counted down once per tick. paint shows the small judgement
     * image at 10 and 9 and the large one from 8 down to 1.
     */
    private int judgeTimer = 0;
    /**
     * Set to 8 by a lane hit and counted down per tick. It times the bounce of the streak number.
     */
    private int chainTimer = 0;
    /**
     * Row of the judgement images: 0 the best grade, 1 the next, 2 the lowest hit, and 3 a miss.
     * Lane mode counts 0, 1 and 2 as perfect, great and good.
     */
    private int judgeImage = 0;
    /**
     * Scratch array for drawNumber: decimal digits, least significant first, 16 at most.
     */
    private int[] digits = new int[16];
    /**
     * Held-note hits in a row in lane mode. It is cleared when a tick records a miss or a held
     * note is released badly. The dancer sprites show only while it is above 3.
     */
    private int streakNotes = 0;
    /**
     * Points for the current song. Mode 1 adds points per confirm. In this class, lane mode only
     * takes 10 per miss and floors the score at 0; the static accessors at the end let other
     * classes in the package change it.
     */
    private int score = 0;
    /**
     * Times bonusProgress has filled in the current lane-mode song. A miss sets it back to 0.
     */
    private int bonusCount = 0;
    /**
     * Bonus bar, 0 to 69. Held-note hits add 4 for the best grade and 2 for the next; reaching 70
     * empties the bar and adds one to bonusCount. Example: 17 best-grade held hits reach 68, and
     * the 18th makes 72, so the bar empties and bonusCount becomes 1. paint draws it bonusProgress
     * + 16 pixels wide.
     */
    private int bonusProgress = 0;
    /**
     * One note ring per lane, 16 slots each. Notes run from head to tail through nextIndex; the
     * feed adds at tail and judging removes at head.
     */
    private Track[] tracks = new Track[3];
    /**
     * Per lane, -1 when the lane key is up and 1 after a press in state 7. paint lights the lane
     * while the value is not -1, and keyReleased judges only lanes marked held.
     */
    private int[] laneHeld = {-1, -1, -1};
    /**
     * Mode 1 best score, lock flag and difficulty for each song. It is saved and loaded together
     * with perfect.
     */
    private DanceRecord[] rhythm = new DanceRecord[10];
    /**
     * Mode 0 best score, lock flag and difficulty for each song.
     */
    private LegendRecord[] perfect = new LegendRecord[10];
    /**
     * Current screen: 0 splash, 1 title, 2 main menu, 3 mode select, 4 and 15 results, 5 and 6
     * song lists, 7 lanes, 8 key-sequence bar, 9 and 10 loaders, 11 version screen, 12 help, 13
     * options, 14 reset confirmation, 16 and 17 first-entry screens, 18 the MenuBack screen.
     */
    public static int gameState = 0;
    /**
     * Ticks spent in state 0. Below 15 the white splash shows, from 15 the black one, and at 31
     * the game moves to the title with images released.
     */
    private int splashTimer = 0;
    /**
     * Set to 16 on each list move or entry and counted down per tick. The preview sound starts
     * when it reaches 2, and list keys are ignored while it is 1 or 2.
     */
    private int previewDelay = 0;
    /**
     * Set when the song's sound finishes. From then on, input for states 7 and 8 is ignored, and
     * the tick logic only runs the closing animations until the results screen.
     */
    private boolean songEnded = false;
    /**
     * Sprite index of the current dance pose: 1, 7 or 8. nextDancerPose cycles it, and resetDancer
     * sets it back to 1.
     */
    private int dancerPose = 1;
    /**
     * Playfield state, 7 or 8, recorded when a song starts. Help and options opened from the pause
     * menu return to it.
     */
    private static int lastScreen = 0;
    /**
     * While it is above 0, the song list paints the unlock tip and list keys are ignored. paint
     * takes one off per frame drawn.
     */
    private int lockTipTimer;
    /**
     * In state 2 it is false while the wheel turns and true once the turn has been applied; in
     * state 3 the same holds for the mode-switch animation. It stops a finished animation from
     * being applied twice.
     */
    private boolean menuIdle = false;
    /**
     * 0 or 1, flipped each tick in states 12, 16 and 17 to shift arrows by one pixel.
     */
    private int blink = 0;
    /**
     * Help page 0 to 2, clamped by the up and down keys.
     */
    private int helpPage = 0;
    /**
     * Options row: 0 is volume, 1 is the sound toggle.
     */
    private int optionIndex;
    /**
     * Whether sound is on. It is set on the title screen by the soft key chosen and changed on the
     * options screen. showNotify restores the volume only when it is set.
     */
    private boolean soundOn;
    /**
     * Lengths of the loading bar's first and third lines: 4 pixels ahead of and behind the middle
     * line, clamped to 0 to 179.
     */
    private int loadBarTop;
    private int loadBarBottom;
    /**
     * Score shown on the results screen, counted up towards score. The grade and the back key wait
     * until the two are equal.
     */
    private int shownScore = 0;
    /**
     * Per-song horizontal shift of the title cut from image 25 on the results screens, drawn at x
     * 120 + titleOffset and set in paint from song.
     */
    private int titleOffset;
    /**
     * Index of the last matched cell, left behind by paint's loop so the hit highlight can be
     * drawn at its position.
     */
    private int lastMatched;
    /**
     * Counter modulo 3, advanced in paint for background 0. The flash image shows when it is 0.
     */
    private int flashTick;
    /**
     * Row of each song's title in image 25. List rows take the title at y = row * 15 when selected
     * and at 150 + row * 15 otherwise. Example: song 0 maps to row 4, so its unselected title
     * comes from y 210.
     */
    private int[] songRowMap = { 4, 5, 6, 0, 1, 9, 3, 2, 7, 8 };
    /**
     * Row of each song's icon in image 11, taken at y = 22 * value on the playfield HUD. Example:
     * song 1 maps to 2, giving y 44.
     */
    private int[] songIconMap = { 0, 2, 7, 6, 9, 5, 8, 1, 3, 4 };
    /**
     * True while the exit dialog shows on the main menu. The left soft key then calls saveData,
     * and the right soft key closes the dialog.
     */
    private boolean exitConfirm = false;
    /**
     * Raised by changeState while it switches. paint, keyPressed, keyReleased and the tick logic
     * each check it and skip their work while it is set.
     */
    private boolean changingState = false;
    /**
     * Width of one wide character and the font height, both measured in the constructor. paint
     * uses them to centre and space text.
     */
    protected static int STRING_WIDTH = 0;
    protected static int STRING_HEIGHT = 0;
    /**
     * Graphics of the paint call in progress, stored at the start of paint. Every draw helper
     * draws through it, so they are only meant to run from paint.
     */
    private static Graphics g1;
    protected static Font STRING_FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);//文字样子
    /**
     * Milliseconds between logic steps. The loaders set it per song, and lane-mode results put it
     * back to 60.
     */
    private int tickLength = 60;//计时
    private static int tickCount = 0;
    /**
     * runLoop keeps going only while this is true. hideNotify and stopRunning clear it, and
     * showNotify sets it again after a pause.
     */
    public static boolean canRun = true;
    /**
     * Set by saveData even when the write fails; runLoop then leaves its loop and returns true.
     */
    private static boolean saved = false;
    /**
     * Set by hideNotify so that showNotify only resumes after a real pause.
     */
    private boolean onPause = false;
    /**
     * Mapped-key state written by setKeyState: a mask in keyStatus and one flag per key in
     * keyToggle, whose 9 slots fit mapKey's results 0 to 8.
     */
    private static int keyStatus = 0;
    private static boolean[] keyToggle = new boolean[9];
    /**
     * Ticks since the last falling-note spawn. Spawns happen when it goes past 10, so every 11
     * ticks.
     */
    private int flowerTimer = 0;
    /**
     * Pool of 50 background notes for stage backgrounds 1 and 3, all created once in the
     * constructor. A spawn takes the first inactive note and is dropped when none is free.
     */
    private FallingNote[] fallingNotes = new FallingNote[50];

    // Loads an image and makes the colour of its first pixel transparent
    private Image loadKeyedImage(int index) {
        // Returns null when the resource cannot be read. Callers store that null, so the next
        // drawPicture or drawPart for the slot loads the image again, without the colour key.
        try {
            Image source = Image.createImage(this.imagePath[index]);
            switch (index) {
                case 46:
                case 62:
                case 86:
                case 100:
                case 102:
                    return source;
                default:
                    int width = source.getWidth();
                    int height = source.getHeight();
                    int[] pixels = new int[width * height];
                    source.getRGB(pixels, 0, width, 0, 0, width, height);
                    // The key is the top-left pixel's full ARGB value. Matching pixels keep their
                    // RGB but lose the alpha byte, so with processAlpha set the rebuilt image
                    // draws them fully transparent. Example: a key of 0xFFFF00FF becomes
                    // 0x00FF00FF.
                    int keyColor = pixels[0];
                    for (int i = 0; i < pixels.length; i++) {
                        if (pixels[i] == keyColor) {
                            pixels[i] &= 0xffffff;
                        }
                    }
                    return Image.createRGBImage(pixels, width, height, true);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    //绘制数字
    private void drawNumber(int indexImage, int x, int y, int value, int row, int rows, boolean alignLeft) {
        // The digit sheet, image 5, must carry the colour key, so it is loaded through
        // loadKeyedImage here rather than left to drawPicture.
        if (this.image[5] == null) {
            this.image[5] = this.loadKeyedImage(5);
        }
        int digitWidth = 0;
        // row picks the digit style, each a fifth of the sheet's height. Row 0 uses a tenth of the
        // sheet width, rows 1 and 2 use 16 and 14 pixels, and rows 3 and 4 use 8 pixels. Any other
        // row leaves the width at 0.
        switch (row) {
            case 0:
                digitWidth = this.image[5].getWidth() / 10;
                break;
            case 1:
                digitWidth = 16;
                break;
            case 2:
                digitWidth = 14;
                break;
            case 3:
            case 4:
                digitWidth = 8;
                break;
            default:
                break;
        }
        int digitHeight = this.image[5].getHeight() / 5;
        int number = value;
        int count = 0;
        for (int i = 0; i < 16; i++) {
            this.digits[i] = 0;
        }
        // Only the magnitude is drawn; no minus sign appears.
        if (number < 0) {
            number = -number;
        }
        // The do-while makes a value of 0 still yield one digit. At most 16 digits are kept.
        do {
            this.digits[count++] = number % 10;
        } while ((number /= 10) > 0 && count < 16);
        // Without alignLeft, x is the left edge of the last digit and the others grow leftwards.
        // With it, x is shifted so it becomes the left edge of the first digit. Example: 305 with
        // 8-pixel digits at x 180 puts 5, 0 and 3 at 180, 172 and 164; with alignLeft, x becomes
        // 196 and the 3 lands at 180.
        if (alignLeft) {
            x += (count - 1) * digitWidth;
        }
        for (int i = 0; i < count; i++) {
            g1.drawRegion(this.image[5], this.digits[i] * digitWidth, digitHeight * row, digitWidth, digitHeight, 0, x - i * digitWidth, y, 0);
        }
    }

    /**
     * Loads on first use without the colour key. Images that need transparency are loaded through
     * loadKeyedImage beforehand, as happens for 5, 27 and 78.
     */
    private void drawPicture(int indexImage, int x, int y, int anchor) {
        // Loads on first use with createImage. If that throws, the slot stays null and is tried
        // again on the next call.
        if (this.image[indexImage] == null) {
            try {
                this.image[indexImage] = Image.createImage(this.imagePath[indexImage]);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        g1.drawImage(this.image[indexImage], x, y, 0);
    }

    /**
     * Draws a width-by-height part of image indexImage from (srcX, srcY) with a MIDP Sprite
     * transform, such as 1 for the vertical flip used on dialog bottoms. The image is loaded on
     * first use, as in drawPicture.
     */
    private void drawPart(int indexImage, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor) {
        if (this.image[indexImage] == null) {
            try {
                this.image[indexImage] = Image.createImage(this.imagePath[indexImage]);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        g1.drawRegion(this.image[indexImage], srcX, srcY, width, height, transform, x, y, 0);
    }

    /**
     * Replaces ziye slot indexImage with a fresh sprite built from its definition file with no
     * sheet, then starts action 0 on each layer. The sheet comes later through loadSpriteSheet.
     * Calling this again, as the return-to-menu paths do for sprite 2, also resets the sprite's
     * state.
     */
    private static void createSprite(int indexImage, int unused, boolean loop, int layers) {
        ziye[indexImage] = new AnimatedSprite(spritePath[indexImage], null, layers);
        for (int layer = 0; layer < layers; layer++) {
            ziye[indexImage].playAction(0, loop, layer);
        }
    }

    private void loadSpriteSheet(int indexImage) {
        // Reloads the sprite's sheet with the colour key and hands it to the sprite. The image
        // slot is cleared again, so the sheet is held by the sprite and changeState frees it
        // through releaseImage. spriteImage maps sprite index to image index.
        if (ziye[indexImage].getImage() == null) {
            this.image[this.spriteImage[indexImage]] = this.loadKeyedImage(this.spriteImage[indexImage]);
            ziye[indexImage].setImage(this.image[this.spriteImage[indexImage]]);
            this.image[this.spriteImage[indexImage]] = null;
        }
    }

    /**
     * Loads the sheet on first use, so a sprite still draws after a changeState that released
     * images.
     */
    private void drawSprite(int indexImage, int x, int y, int layer) {
        if (ziye[indexImage].getImage() == null) {
            this.loadSpriteSheet(indexImage);
        }
        ziye[indexImage].draw(g1, x, y, layer);
    }

    /**
     * Steps layer 0 by one frame unless the sprite plays itself (autoPlay). Callers use it once
     * per tick for animations the logic drives.
     */
    private void advanceSprite(int indexImage, int unused) {
        if (ziye[indexImage].getImage() == null) {
            this.loadSpriteSheet(indexImage);
        }
        if (!ziye[indexImage].autoPlay) {
            ziye[indexImage].nextFrame(0);
        }
    }

    //初始化
    public DanceCanvas(_AMidlet midlet) {
        // Builds every long-lived object before the first tick: the falling-note pool, all 17
        // sprites, three 16-slot lanes and the 20 song records, which all start unlocked with a
        // best score of 0.
        this.midlet = midlet;
        this.setFullScreenMode(true);
        System.out.print("______FreeMemory(kb)______:");
        System.out.println(Runtime.getRuntime().freeMemory() / 1024L);
        this.initFallingNotes();
        this.tickLength = 60;
        gameState = 0;
        // STRING_WIDTH comes from one wide character, and text centring later assumes every
        // character has that width.
        STRING_WIDTH = STRING_FONT.stringWidth("宽");
        STRING_HEIGHT = STRING_FONT.getHeight();
        // All 17 sprites are built here without sheets, which load later through loadSpriteSheet.
        // Sprite 11 has 7 layers and sprite 12 has 6, one per effect.
        createSprite(0, 0, false, 1);
        createSprite(1, 0, false, 1);
        createSprite(2, 0, false, 1);
        createSprite(3, 0, true, 1);
        createSprite(4, 0, false, 1);
        createSprite(5, 0, false, 1);
        createSprite(6, 0, false, 1);
        createSprite(7, 0, false, 1);
        createSprite(8, 0, false, 1);
        createSprite(9, 0, true, 1);
        createSprite(10, 0, true, 1);
        createSprite(11, 0, false, 7);
        createSprite(12, 0, false, 6);
        createSprite(13, 0, true, 1);
        createSprite(14, 0, false, 1);
        createSprite(15, 0, false, 1);
        createSprite(16, 0, false, 1);
        for (int i = 0; i < 3; i++) {
            this.tracks[i] = new Track(this, 16);
        }
        for (int i = 0; i < 10; i++) {
            this.rhythm[i] = new DanceRecord(this);
            this.rhythm[i].bestScore = 0;
            this.rhythm[i].locked = false;
            this.perfect[i] = new LegendRecord(this);
            this.perfect[i].bestScore = 0;
            this.perfect[i].locked = false;
        }
        this.rhythm[0].locked = false;
        this.perfect[0].locked = false;
        // Difficulty shown on the lists and playfields, the same for both modes: 1, 2, 2, 3, 3, 5,
        // 5, 7, 7, 9 for songs 0 to 9.
        this.rhythm[0].difficulty = 1;
        this.rhythm[1].difficulty = 2;
        this.rhythm[2].difficulty = 2;
        this.rhythm[3].difficulty = 3;
        this.rhythm[4].difficulty = 3;
        this.rhythm[5].difficulty = 5;
        this.rhythm[6].difficulty = 5;
        this.rhythm[7].difficulty = 7;
        this.rhythm[8].difficulty = 7;
        this.rhythm[9].difficulty = 9;
        this.perfect[0].difficulty = 1;
        this.perfect[1].difficulty = 2;
        this.perfect[2].difficulty = 2;
        this.perfect[3].difficulty = 3;
        this.perfect[4].difficulty = 3;
        this.perfect[5].difficulty = 5;
        this.perfect[6].difficulty = 5;
        this.perfect[7].difficulty = 7;
        this.perfect[8].difficulty = 7;
        this.perfect[9].difficulty = 9;
    }

    /**
     * While changingState is set, paint and the key handlers skip their work. With releaseImages,
     * every image and sprite sheet is dropped before gc. Draw calls reload them on next use,
     * sprites through loadSpriteSheet.
     */
    private void changeState(int state, boolean releaseImages) {
        this.changingState = true;
        gameState = state;
        if (releaseImages) {
            for (int i = 0; i < this.image.length; i++) {
                this.image[i] = null;
            }
            for (int i = 0; i < ziye.length; i++) {
                if (ziye[i] != null && ziye[i].getImage() != null) {
                    ziye[i].releaseImage();
                }
            }
            // Requests collection right after the references are dropped, before the next state's
            // draws start reloading.
            System.gc();
        }
        this.changingState = false;
    }

    private void blinkArrow() {
        // Alternates between 0 and 1. From 0 the pre-increment gives 1, and (1 + 2) % 2 is 1; from
        // 1 it gives 2, and (2 + 2) % 2 is 0.
        this.blink = (++this.blink + 2) % 2;
    }

    // Loads the dance mode resources one step per tick
    private void loadDanceStage() {
        // Called once per tick from state 10. Steps 1 to 26 reset state and load resources one
        // piece at a time, while steps 24, 25 and 27 to 30 do nothing and only let the loading bar
        // fill. Each tick therefore loads at most a few resources, and the bar repaints between
        // them.
        if (this.introStep < 30) {
            this.introStep++;
            switch (this.introStep) {
                case 1:
                    this.sound.stop();
                    break;
                case 2:
                    this.songEnded = false;
                    switch (this.song) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                            // Ball timing per song group. Example: songs 0 to 3 move 2 pixels per
                            // 63 ms tick, so the ball needs 65 ticks from 76 to 205, about 4.1
                            // seconds a bar. Songs 7 to 9 move 3 pixels per 60 ms tick, taking 43
                            // ticks, about 2.6 seconds.
                            this.tickLength = 63;
                            this.speed = 2;
                            break;
                        case 4:
                        case 5:
                        case 6:
                            this.tickLength = 60;
                            this.speed = 2;
                            break;
                        case 7:
                        case 8:
                        case 9:
                            this.tickLength = 60;
                            this.speed = 3;
                            break;
                        default:
                            break;
                    }
                    // Clears the mode 1 counters so a reload from the pause menu starts the song
                    // from nothing.
                    this.maxCombo = 0;
                    this.dancePerfects = 0;
                    this.combo = 0;
                    this.comboLevel = 0;
                    this.ballX = 76;
                    this.matchedCount = 0;
                    this.pendingKey = 5;
                    this.judge = 0;
                    this.barCount = 0;
                    this.patternIndex = 0;
                    this.score = 0;
                    this.shownScore = 0;
                    this.showGrade = false;
                    this.lampFrame = 0;
                    this.judgeTimer = 0;
                    break;
                case 3:
                    // Steps 3 and 4 re-randomise the chart in place. Step 3 marks cells holding a
                    // key 0 to 3 with 0 and every other cell with -1; step 4 gives each 0 a random
                    // key 0 to 3 and turns each -1 into 5, the empty cell. Because step 3 runs
                    // first, cells emptied on an earlier play stay empty, and key cells get new
                    // keys on every play.
                    for (int i = 0; i < DanceCharts.patterns[this.song].length; i++) {
                        for (int j = 0; j < DanceCharts.patterns[this.song][i].length; j++) {
                            if (DanceCharts.patterns[this.song][i][j] != 0 && DanceCharts.patterns[this.song][i][j] != 1
                                    && DanceCharts.patterns[this.song][i][j] != 2 && DanceCharts.patterns[this.song][i][j] != 3) {
                                DanceCharts.patterns[this.song][i][j] = -1;
                            } else {
                                DanceCharts.patterns[this.song][i][j] = 0;
                            }
                        }
                    }
                    break;
                case 4:
                    for (int i = 0; i < DanceCharts.patterns[this.song].length; i++) {
                        for (int j = 0; j < DanceCharts.patterns[this.song][i].length; j++) {
                            if (DanceCharts.patterns[this.song][i][j] == 0) {
                                DanceCharts.patterns[this.song][i][j] = (byte) absValue(this.rand.nextInt() % 4);
                            } else {
                                DanceCharts.patterns[this.song][i][j] = 5;
                            }
                        }
                    }
                    break;
                case 5:
                    // The dance pose starts hidden at sprite 1, action 0. The tick logic shows
                    // pose sprites only after a hit.
                    this.loadSpriteSheet(1);
                    this.dancerPose = 1;
                    ziye[this.dancerPose].setAction(0, 0);
                    ziye[this.dancerPose].setVisible(false, 0);
                    break;
                case 6:
                    this.loadSpriteSheet(7);
                    break;
                case 7:
                    this.loadSpriteSheet(8);
                    break;
                case 8:
                    this.loadSpriteSheet(9);
                    // Sprite 9 starts on action 1, the action runLoop returns it to after each
                    // non-looping action finishes.
                    ziye[9].setAction(1, 0);
                    break;
                case 9:
                    this.loadSpriteSheet(5);
                    break;
                case 10:
                    try {
                        // Only the images for the background picked here are preloaded.
                        this.stageBackground = absValue(this.rand.nextInt() % 4);
                        switch (this.stageBackground) {
                            case 0:
                            case 3:
                                this.image[66] = Image.createImage(this.imagePath[66]);
                                this.image[67] = Image.createImage(this.imagePath[67]);
                                break;
                            case 1:
                                this.image[65] = Image.createImage(this.imagePath[65]);
                                this.image[73] = Image.createImage(this.imagePath[73]);
                                break;
                            case 2:
                                this.image[6] = Image.createImage(this.imagePath[6]);
                                this.image[20] = Image.createImage(this.imagePath[20]);
                                break;
                            default:
                                break;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
                case 11:
                    this.loadSpriteSheet(0);
                    ziye[0].setFrame(0, 0);
                    break;
                case 12:
                    // Digit sheet with its colour key, for the score and combo numbers.
                    this.image[5] = this.loadKeyedImage(5);
                    break;
                case 13:
                    try {
                        this.image[11] = Image.createImage(this.imagePath[11]);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
                case 14:
                    try {
                        this.image[10] = Image.createImage(this.imagePath[10]);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
                case 15:
                    this.loadSpriteSheet(6);
                    ziye[6].setFrame(0, 0);
                    break;
                case 16:
                    this.loadSpriteSheet(4);
                    break;
                case 17:
                    this.loadSpriteSheet(3);
                    break;
                case 18:
                    // Sprite 11 has one layer per chart cell. Each layer stays hidden until a
                    // confirm bursts it over the matching cell.
                    this.loadSpriteSheet(11);
                    for (int i = 0; i < 7; i++) {
                        ziye[11].setVisible(false, i);
                    }
                    break;
                case 19:
                    try {
                        this.image[44] = Image.createImage(this.imagePath[44]);
                        this.image[41] = Image.createImage(this.imagePath[41]);
                        this.image[61] = Image.createImage(this.imagePath[61]);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
                case 20:
                    try {
                        this.image[12] = Image.createImage(this.imagePath[12]);
                        this.image[43] = Image.createImage(this.imagePath[43]);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
                case 21:
                    try {
                        this.image[17] = Image.createImage(this.imagePath[17]);
                        this.image[58] = this.loadKeyedImage(58);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
                case 22:
                    try {
                        this.image[8] = Image.createImage(this.imagePath[8]);
                        this.image[64] = Image.createImage(this.imagePath[64]);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
                case 23:
                    try {
                        this.image[76] = Image.createImage(this.imagePath[76]);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
                case 26:
                    // The pause menu panel needs the colour key, so it is loaded keyed here rather
                    // than plain by drawPicture.
                    this.image[78] = this.loadKeyedImage(78);
                    break;
                default:
                    break;
            }
        }
        // Drops the loading-screen images 7, 35 and 27, records state 8 as the screen the pause
        // menu returns to, and starts the song's sound. changeState is called without releasing,
        // so the resources just loaded stay cached.
        if (this.introStep >= 30) {
            this.image[7] = null;
            this.image[35] = null;
            this.image[27] = null;
            this.inMenu = false;
            lastScreen = 8;
            this.changeState(8, false);
            this.sound.play(this.song, 0, false);
        }
    }

    // Dancer reaction to a missed beat
    private void resetDancer() {
        // Miss reaction: hides the three pose sprites and plays a one-shot action on sprite 9, 2
        // when the current pose was on action 0 and 3 when it was on action 1.
        ziye[1].setVisible(false, 0);
        ziye[7].setVisible(false, 0);
        ziye[8].setVisible(false, 0);
        switch (ziye[this.dancerPose].getAction(0)) {
            case 0:
                ziye[9].playAction(2, false, 0);
                break;
            case 1:
                ziye[9].playAction(3, false, 0);
                break;
            default:
                break;
        }
        // Keeps sprite 9 off action 0, which the song-end check in runLoop reads as the closing
        // animation.
        if (ziye[9].getAction(0) == 0) {
            ziye[9].playAction(2, false, 0);
        }
        ziye[9].setVisible(true, 0);
        // The next hit restarts the dance from pose 1, frame 0.
        this.dancerPose = 1;
        ziye[this.dancerPose].setFrame(0, 0);
    }

    // True when the sprite layer shows its last frame
    private static boolean isSpriteFinished(int indexImage, int layer) {
        if (ziye[indexImage].getFrame(layer) == ziye[indexImage].getFrameCount(layer) - 1) {
            return true;
        }
        return false;
    }

    //变换人物形象
    private void nextDancerPose(int indexImage) {
        // Moves to the next pose only when the current one shows its last frame. The order is 1,
        // 7, 8 and back to 1; the action carries over from 1 to 7 and from 7 to 8, and flips from
        // 8 to 1. Example: 1/0, 7/0, 8/0, 1/1, 7/1, 8/1, then 1/0 again, six poses per cycle.
        if (isSpriteFinished(indexImage, 0)) {
            int action = ziye[indexImage].getAction(0);
            switch (indexImage) {
                case 1:
                    switch (action) {
                        case 0:
                            this.dancerPose = 7;
                            ziye[this.dancerPose].setAction(0, 0);
                            return;
                        case 1:
                            this.dancerPose = 7;
                            ziye[this.dancerPose].setAction(1, 0);
                            break;
                        default:
                            break;
                    }
                    return;
                case 7:
                    switch (action) {
                        case 0:
                            this.dancerPose = 8;
                            ziye[this.dancerPose].setAction(0, 0);
                            return;
                        case 1:
                            this.dancerPose = 8;
                            ziye[this.dancerPose].setAction(1, 0);
                            break;
                        default:
                            break;
                    }
                    return;
                case 8:
                    switch (action) {
                        case 0:
                            this.dancerPose = 1;
                            ziye[this.dancerPose].setAction(1, 0);
                            return;
                        case 1:
                            this.dancerPose = 1;
                            ziye[this.dancerPose].setAction(0, 0);
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    // Lane index for a mapped key, or -1
    private static int laneForKey(int key) {
        // Lanes run left to right like the keypad: key 2 (4 or left) is lane 0, key 6 (5 or fire)
        // is lane 1, and key 3 (6 or right) is lane 2. The same index names the effect layer of
        // sprite 12.
        switch (key) {
            case 2:
                return 0;
            case 3:
                return 2;
            case 6:
                return 1;
            default:
                return -1;
        }
    }

    /**
     * State 8 input: direction keys fill the current chart row in order, and fire confirms the row
     * against the ball position. While the game is paused, the same keys drive the pause menu.
     */
    private void handleInGameKey(int key) {
        if (this.songEnded) {
            return;
        }
        if (!this.inMenu) {
            switch (key) {
                // The right soft key pauses: the sound stops and the menu opens on its first row.
                case 1:
                    this.sound.stop();
                    this.inMenu = true;
                    this.menuIndex = 0;
                    return;
                // Direction keys only set pendingKey here, then fall through to the matching step
                // below.
                case 2:
                    this.pendingKey = 2;
                    break;
                case 3:
                    this.pendingKey = 3;
                    break;
                case 4:
                    this.pendingKey = 0;
                    break;
                case 5:
                    this.pendingKey = 1;
                    break;
                case 6:
                    // Fire confirms only while the bar is still unjudged and the ball is at x 120
                    // or beyond; otherwise it does nothing.
                    if (this.judge != 1 && this.judge != 2 && this.judge != 3 && this.judge != -1 && this.ballX >= 120) {
                        // Confirms count from the third ball pass, and only on rows whose first
                        // cell asks for a key. Confirming before every cell is matched is a miss.
                        if (this.barCount >= 2 && DanceCharts.patterns[this.song][this.patternIndex][0] != 5) {
                            if (this.matchedCount != DanceCharts.patterns[this.song][this.patternIndex].length) {
                                this.judgeImage = 3;
                                this.judgeTimer = 10;
                                this.judge = -1;
                                this.combo = 0;
                                this.resetDancer();
                                return;
                            }
                            // Grades by the ball centre, ballX + 7: 180 to 183 gives 3, 184 to 187
                            // gives 2, 188 to 196 gives 1, 197 and 198 give 2, 199 to 201 give 3,
                            // and anything else is a miss. Example: ballX 183 puts the centre at
                            // 190, grade 1.
                            int position = this.ballX;
                            if (180 <= position + 7 && position + 7 < 184) {
                                this.judge = 3;
                            } else if (184 <= position + 7 && position + 7 < 188) {
                                this.judge = 2;
                            } else if (188 <= position + 7 && position + 7 <= 196) {
                                this.judge = 1;
                            } else if (196 < position + 7 && position + 7 <= 198) {
                                this.judge = 2;
                            } else if (198 <= position + 7 && position + 7 < 202) {
                                this.judge = 3;
                            } else {
                                this.judge = -1;
                                this.resetDancer();
                            }
                            switch (this.judge) {
                                case -1:
                                    this.judgeImage = 3;
                                    this.judgeTimer = 10;
                                    this.combo = 0;
                                    this.resetDancer();
                                    break;
                                case 1:
                                    this.judgeImage = 0;
                                    this.judgeTimer = 10;
                                    this.combo++;
                                    this.dancePerfects++;
                                    // The best grade pays more the longer the combo: (80 + 20 *
                                    // (combo - 1)) per cell of the row. Example: a third best
                                    // grade in a row on a 4-cell row adds (80 + 40) * 4 = 480.
                                    // Grades 2 and 3 pay 50 and 30 per cell and end the combo.
                                    this.score += (80 + 20 * (this.combo - 1)) * DanceCharts.patterns[this.song][this.patternIndex].length;
                                    // A hit hides the idle sprite 9 and brings the pose sprites
                                    // back.
                                    ziye[9].setVisible(false, 0);
                                    ziye[1].setVisible(true, 0);
                                    ziye[7].setVisible(true, 0);
                                    ziye[8].setVisible(true, 0);
                                    break;
                                case 2:
                                    this.judgeImage = 1;
                                    this.judgeTimer = 10;
                                    this.combo = 0;
                                    this.score += 50 * DanceCharts.patterns[this.song][this.patternIndex].length;
                                    ziye[9].setVisible(false, 0);
                                    ziye[1].setVisible(true, 0);
                                    ziye[7].setVisible(true, 0);
                                    ziye[8].setVisible(true, 0);
                                    break;
                                case 3:
                                    this.judgeImage = 2;
                                    this.judgeTimer = 10;
                                    this.combo = 0;
                                    this.score += 30 * DanceCharts.patterns[this.song][this.patternIndex].length;
                                    ziye[9].setVisible(false, 0);
                                    ziye[1].setVisible(true, 0);
                                    ziye[7].setVisible(true, 0);
                                    ziye[8].setVisible(true, 0);
                                    break;
                                default:
                                    break;
                            }
                            // Stores the hit position for paint, then bursts one sprite 11 layer
                            // per matched cell with a random action 0 or 1, restarted at frame 0.
                            this.hitBallX = this.ballX;
                            for (int i = 0; i < this.matchedCount; i++) {
                                int action = absValue(this.rand.nextInt() % 2);
                                ziye[11].playAction(action, false, i);
                                ziye[11].setFrame(0, i);
                                ziye[11].setVisible(true, i);
                            }
                            // Hides the row for 15 ticks while the bursts play.
                            this.comboTimer = 15;
                            break;
                        }
                        return;
                    }
                    return;
                default:
                    break;
            }
            // Matching needs an incomplete row, no miss this bar, and the lead-in over. A key
            // equal to the next cell advances matchedCount; any other key sends it back to 0, so
            // the row has to be entered again from its first cell. Outside these conditions the
            // key is dropped by resetting pendingKey to 5.
            if (this.matchedCount != DanceCharts.patterns[this.song][this.patternIndex].length && this.judge != -1 && this.barCount >= 2) {
                if (DanceCharts.patterns[this.song][this.patternIndex][this.matchedCount] == this.pendingKey) {
                    this.matchedCount++;
                    this.hitTimer = 2;
                    return;
                }
                this.matchedCount = 0;
                return;
            }
            this.pendingKey = 5;
            return;
        }
        // Pause menu: up and down move the row with wrap-around, and fire acts on it.
        switch (key) {
            case 4:
                this.menuIndex = (--this.menuIndex + 4) % 4;
                return;
            case 5:
                this.menuIndex = (++this.menuIndex + 4) % 4;
                return;
            case 6:
                switch (this.menuIndex) {
                    // Reload: the mode 1 loader runs again from step 0, with the images still
                    // cached.
                    case 0:
                        this.introStep = 0;
                        this.changeState(10, false);
                        return;
                    case 1:
                        this.changeState(13, false);
                        this.optionIndex = 0;
                        return;
                    case 2:
                        this.changeState(12, false);
                        this.helpPage = 0;
                        return;
                    case 3:
                        // Back to the main menu: sprite 2 is rebuilt so the wheel starts fresh,
                        // the highlight sheet is loaded, and sound 20 starts. The wheel opens on
                        // the second item.
                        createSprite(2, 0, false, 1);
                        this.loadSpriteSheet(10);
                        ziye[2].setPlaying(false);
                        this.changeState(2, false);
                        this.sel1 = 1;
                        this.sel2 = 5;
                        this.menuIdle = true;
                        this.inMenu = false;
                        this.sound.play(20, 0, true);
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    /**
     * State 7 input: a lane key judges the note at the head of its lane by its y position, and
     * held notes wait for keyReleased to judge their tail. The pause menu works as in
     * handleInGameKey.
     */
    private void handleLaneKey(int key) {
        if (this.songEnded) {
            return;
        }
        if (!this.inMenu) {
            switch (key) {
                case 1:
                    this.sound.stop();
                    this.inMenu = true;
                    this.menuIndex = 0;
                    return;
                case 2:
                case 3:
                case 6:
                    {
                        int lane;
                        if ((lane = laneForKey(key)) != -1) {
                            // The lane is marked held before judging, so a press outside every
                            // window still lights the lane until release.
                            this.laneHeld[lane] = 1;
                            NoteEvent note = this.tracks[lane].notes[this.tracks[lane].head];
                            // Press windows on the head note's y: 250 to 274 gives 2, 234 to 249
                            // gives 1 (250 to 254 is taken by the first test), 193 to 233 and 275
                            // to 284 give 0, and anything else gives -1. Example: y 240 gives 1.
                            if (note.position.y >= 250 && note.position.y <= 274) {
                                note.judgement = 2;
                            } else if (note.position.y >= 234 && note.position.y <= 254) {
                                note.judgement = 1;
                            } else if (note.position.y >= 193 && note.position.y <= 233) {
                                note.judgement = 0;
                            } else if (note.position.y >= 275 && note.position.y <= 284) {
                                note.judgement = 0;
                            } else {
                                note.judgement = -1;
                            }
                            switch (this.tracks[lane].notes[this.tracks[lane].head].judgement) {
                                // A good press removes the note at once, held or not, with no
                                // effect sprite and no streak.
                                case 0:
                                    this.judgeImage = 2;
                                    this.judgeTimer = 10;
                                    this.goodHits++;
                                    this.tracks[lane].removeHead();
                                    return;
                                case 1:
                                    this.judgeImage = 1;
                                    this.judgeTimer = 10;
                                    this.greatHits++;
                                    // Only held notes, those of length above 1, extend the streak
                                    // and fill the bonus bar.
                                    if (this.tracks[lane].notes[this.tracks[lane].head].length > 1) {
                                        this.streakNotes++;
                                        this.bonusProgress += 2;
                                        if (this.bonusProgress >= 70) {
                                            this.bonusProgress = 0;
                                            this.bonusCount++;
                                        }
                                    }
                                    break;
                                case 2:
                                    this.judgeImage = 0;
                                    this.judgeTimer = 10;
                                    this.perfectHits++;
                                    if (this.tracks[lane].notes[this.tracks[lane].head].length > 1) {
                                        this.streakNotes++;
                                        this.bonusProgress += 4;
                                        if (this.bonusProgress >= 70) {
                                            this.bonusProgress = 0;
                                            this.bonusCount++;
                                        }
                                    }
                                    break;
                                // A press outside every window changes nothing else; the note
                                // stays at the head and keeps falling.
                                default:
                                    return;
                            }
                            // The effect plays on the sprite 12 layer of the pressed lane. A tap
                            // note restarts action 0 unheld. A held note plays action 1 and is
                            // marked held, so the tick logic keeps the layer visible until release
                            // hides it.
                            switch (key) {
                                case 2:
                                    if (this.tracks[lane].notes[this.tracks[lane].head].length == 1) {
                                        ziye[12].playAction(0, true, 0);
                                        ziye[12].setHeld(false, 0);
                                    } else {
                                        ziye[12].playAction(1, false, 0);
                                        ziye[12].setHeld(true, 0);
                                    }
                                    ziye[12].setFrame(0, 0);
                                    ziye[12].setVisible(true, 0);
                                    break;
                                case 3:
                                    if (this.tracks[lane].notes[this.tracks[lane].head].length == 1) {
                                        ziye[12].playAction(0, true, 2);
                                        ziye[12].setHeld(false, 2);
                                    } else {
                                        ziye[12].playAction(1, false, 2);
                                        ziye[12].setHeld(true, 2);
                                    }
                                    ziye[12].setFrame(0, 2);
                                    ziye[12].setVisible(true, 2);
                                    break;
                                case 6:
                                    if (this.tracks[lane].notes[this.tracks[lane].head].length == 1) {
                                        ziye[12].playAction(0, true, 1);
                                        ziye[12].setHeld(false, 1);
                                    } else {
                                        ziye[12].playAction(1, false, 1);
                                        ziye[12].setHeld(true, 1);
                                    }
                                    ziye[12].setFrame(0, 1);
                                    ziye[12].setVisible(true, 1);
                                    break;
                                default:
                                    break;
                            }
                            // Starts the streak-number bounce.
                            this.chainTimer = 8;
                            // A press finishes a tap note. Held notes stay at the head so
                            // keyReleased can judge their tail.
                            if (this.tracks[lane].notes[this.tracks[lane].head].length == 1) {
                                this.tracks[lane].removeHead();
                            }
                        }
                        return;
                    }
                default:
                    break;
            }
            return;
        }
        switch (key) {
            case 4:
                this.menuIndex = (--this.menuIndex + 4) % 4;
                return;
            case 5:
                this.menuIndex = (++this.menuIndex + 4) % 4;
                return;
            case 6:
                switch (this.menuIndex) {
                    case 0:
                        // Reload: the mode 0 loader runs again, and every lane is emptied so no
                        // notes from the stopped run remain.
                        this.introStep = 0;
                        this.changeState(9, false);
                        for (int i = 0; i < 3; i++) {
                            while (!this.tracks[i].isEmpty()) {
                                this.tracks[i].removeHead();
                            }
                        }
                        return;
                    case 1:
                        this.changeState(13, false);
                        this.optionIndex = 0;
                        return;
                    case 2:
                        this.changeState(12, false);
                        this.helpPage = 0;
                        return;
                    case 3:
                        createSprite(2, 0, false, 1);
                        this.loadSpriteSheet(10);
                        ziye[2].setPlaying(false);
                        this.changeState(2, false);
                        this.menuIdle = true;
                        this.inMenu = false;
                        this.sel1 = 1;
                        this.sel2 = 5;
                        this.sound.play(20, 0, true);
                        // The lanes are emptied so the next lane-mode song starts with no notes.
                        for (int i = 0; i < 3; i++) {
                            while (!this.tracks[i].isEmpty()) {
                                this.tracks[i].removeHead();
                            }
                        }
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    /**
     * Halts the mode-select sprites 14 to 16 and hides the two transition sprites, the same reset
     * keyPressed applies before entering state 3.
     */
    public static void BJExit() {
        ziye[16].setPlaying(false);
        ziye[14].setPlaying(false);
        ziye[15].setPlaying(false);
        ziye[14].setVisible(false, 0);
        ziye[15].setVisible(false, 0);
    }

    /**
     * Used on nextInt() % n, which lies between -(n - 1) and n - 1, so the result is 0 to n - 1.
     */
    private static int absValue(int value) {
        if (value > 0) {
            return value;
        }
        return -value;
    }

    /**
     * State 17, shown when mode 0 opens with no best score yet: background image 75, six arrows
     * cut from image 76 with the first three mirrored by transform 2 and all shifted by blink, and
     * the two soft-key labels.
     */
    private void drawRankScreen() {
        g1.setClip(0, 0, this.getWidth(), this.getHeight());
        this.drawPicture(75, 0, 0, 0);
        this.drawPart(76, 0, 0, 18, 16, 2, 130 + this.blink, 8, 0);
        this.drawPart(76, 0, 0, 18, 16, 2, 149 + this.blink, 37, 0);
        this.drawPart(76, 0, 0, 18, 16, 2, 159 + this.blink, 69, 0);
        this.drawPart(76, 0, 0, 18, 16, 0, 73 + this.blink, 102, 0);
        this.drawPart(76, 0, 0, 18, 16, 0, 39 + this.blink, 205, 0);
        this.drawPart(76, 0, 0, 18, 16, 0, 108 + this.blink, 286, 0);
        this.drawPart(59, 0, 60, 28, 30, 0, 0, 293, 0);
        this.drawPart(59, 0, 90, 28, 30, 0, 212, 293, 0);
    }

    /**
     * State 16, the mode 1 counterpart of drawRankScreen over image 74. Three arrows are mirrored
     * (transform 2) and two are rotated (transform 6), and each arrow moves by blink.
     */
    private void drawSettlementScreen() {
        g1.setClip(0, 0, this.getWidth(), this.getHeight());
        this.drawPicture(74, 0, 0, 0);
        this.drawPart(76, 0, 0, 18, 16, 2, 145 + this.blink, 4, 0);
        this.drawPart(76, 0, 0, 18, 16, 2, 149 + this.blink, 35, 0);
        this.drawPart(76, 0, 0, 18, 16, 2, 154 + this.blink, 66, 0);
        this.drawPart(76, 0, 0, 18, 16, 6, 60, 254 + this.blink, 0);
        this.drawPart(76, 0, 0, 18, 16, 6, 184, 235 + this.blink, 0);
        this.drawPart(59, 0, 60, 28, 30, 0, 0, 293, 0);
        this.drawPart(59, 0, 90, 28, 30, 0, 212, 293, 0);
    }

    /**
     * Lets outside code end runLoop; runLoop then returns saved.
     */
    public static void stopRunning() {
        canRun = false;
    }

    /**
     * Writes 10 entries, each holding the mode 1 score and the mode 0 score as ints, then the two
     * lock flags. That is 10 bytes an entry and 100 bytes in all, and loadData reads the same
     * order. Any failure is printed and dropped.
     */
    public final void saveData() {
        try {
            ByteArrayOutputStream byteAOS = new ByteArrayOutputStream();
            DataOutputStream dataOS = new DataOutputStream(byteAOS);
            for (int i = 0; i < 10; i++) {
                dataOS.writeInt(this.rhythm[i].bestScore);
                dataOS.writeInt(this.perfect[i].bestScore);
                dataOS.writeBoolean(this.rhythm[i].locked);
                dataOS.writeBoolean(this.perfect[i].locked);
            }
            // The byte array is taken before the streams close, so closing them cannot affect what
            // is stored.
            saveRecord(byteAOS.toByteArray(), "jwyddata");
            dataOS.close();
            byteAOS.close();
        } catch (Throwable e) {
            System.out.println(e.getMessage());
        }
        saved = true;
    }

    /**
     * Called by the platform when the canvas is hidden. A song in progress is paused through the
     * same key-1 path as the right soft key, which stops its sound; other screens are muted.
     */
    public final void hideNotify() {
        canRun = false;
        this.onPause = true;
        if (gameState == 7) {
            this.handleLaneKey(1);
        }
        if (gameState == 8) {
            this.handleInGameKey(1);
            return;
        }
        if (gameState != 7 && gameState != 8) {
            this.sound.setVolume(0);
        }
    }

    public final void showNotify() {
        if (this.onPause) {
            canRun = true;
            this.midlet.startApp();
            // On return, game states stay silent behind their menu. Other states get the options
            // volume back if sound is on.
            if (gameState != 8 && gameState != 7 && this.soundOn) {
                this.sound.setVolume(this.volume);
            }
        }
        this.onPause = false;
    }

    /**
     * Draws the screen for gameState into g, which is kept in g1 for the helpers. Most branches
     * load what they draw on first use, so a screen entered after a release still paints in full.
     */
    protected final void paint(Graphics g) {
        if (this.changingState) {
            return;
        }
        g1 = g;
        g.setClip(0, 0, 240, 320);
        g.setFont(STRING_FONT);
        if (!this.changingState) {
            switch (gameState) {
                case 0:
                    // Splash: for the first 15 ticks, a white screen with image 80, centred by
                    // assuming 200 by 74 pixels; after that, a black screen with image 77, assumed
                    // to be 120 by 120.
                    if (this.splashTimer < 15) {
                        g1.setColor(16777215);
                        g1.setClip(0, 0, this.getWidth(), this.getHeight());
                        g1.fillRect(0, 0, this.getWidth(), this.getHeight());
                        this.drawPicture(80, (this.getWidth() - 200) / 2, (this.getHeight() - 74) / 2, 0);
                        break;
                    }
                    g1.setColor(0);
                    g1.setClip(0, 0, this.getWidth(), this.getHeight());
                    g1.fillRect(0, 0, this.getWidth(), this.getHeight());
                    this.drawPicture(77, (this.getWidth() - 120) / 2, (this.getHeight() - 120) / 2, 0);
                    return;
                case 1:
                    g1.setColor(0);
                    g1.fillRect(0, 0, 240, 320);
                    this.drawPicture(34, 0, 0, 0);
                    this.drawPicture(36, 5, 0, 0);
                    // Title: the strip from image 72 grows by logoOffset. Once logoStep reaches
                    // 24, the whole strip, image 60 and the two soft-key labels from image 59 are
                    // drawn.
                    this.drawPart(72, 0, 0, 0 + this.logoOffset, 138, 0, 0, 182, 0);
                    if (this.logoStep == 24) {
                        this.drawPicture(60, 140, 270, 0);
                        this.drawPart(72, 0, 0, 240, 138, 0, 0, 182, 0);
                        this.drawPart(59, 0, 0, 28, 30, 0, 0, 293, 0);
                        this.drawPart(59, 0, 30, 28, 30, 0, 212, 290, 0);
                    }
                    return;
                case 2:
                    g1.setClip(0, 0, 240, 320);
                    this.drawPicture(7, 0, 0, 0);
                    // Main menu: wheel sprite 2 sits at the centre. The highlight sprite 10 shows
                    // only while the wheel rests on frame 0, the same condition keyPressed
                    // requires.
                    this.drawSprite(2, 120, 160, 0);
                    if (ziye[2].getFrame(0) == 0) {
                        this.drawSprite(10, 115, 80, 0);
                    }
                    for (int i = 0; i < 6; i++) {
                        // Six 36-pixel label rows of image 52. Label i sits at wheel point (sel2 +
                        // i) % 6, offset from the wheel centre. Example: with sel2 at 5, label 0
                        // goes to point 5 and label 1 to point 0.
                        int item = (this.sel2 + i) % 6;
                        this.drawPart(52, 0, i * 36, 38, 36, 0, ziye[2].getPointX(item, 0) + 120 + 6, ziye[2].getPointY(item, 0) + 160 + 3, 0);
                    }
                    this.drawPicture(35, 39, 103, 0);
                    if (this.exitConfirm) {
                        // Exit dialog: the top of image 62 at y 85, fourteen 10-pixel middle
                        // strips from y 101, and the same top flipped by transform 1 as the bottom
                        // at y 241, which is 101 + 140.
                        this.drawPicture(62, 28, 85, 0);
                        for (int i = 0; i < 14; i++) {
                            this.drawPicture(63, 28, 101 + i * 10, 0);
                        }
                        this.drawPart(62, 0, 0, 184, 16, 1, 28, 241, 0);
                        g1.setColor(16777215);
                        // Centres the message by counting seven characters of STRING_WIDTH each.
                        // The two single-character labels sit over the soft keys at x 40 and 180.
                        g1.drawString("是否退出游戏？", 240 - STRING_WIDTH * 7 >> 1, 130, 0);
                        g1.drawString("是", 40, 222, 0);
                        g1.drawString("否", 180, 222, 0);
                    }
                    return;
                case 3:
                    g1.setClip(0, 0, 240, 320);
                    this.drawPicture(7, 0, 0, 0);
                    this.drawPicture(36, 5, 0, 0);
                    this.drawPart(59, 0, 60, 28, 30, 0, 0, 293, 0);
                    this.drawPart(59, 0, 90, 28, 30, 0, 212, 293, 0);
                    // Mode select: sprites 14 and 15 play the switch and sprite 16 the wheel. The
                    // still picture for the mode, image 0 for mode 0 and 68 for mode 1, appears
                    // only while neither transition sprite plays.
                    this.drawSprite(14, 120, 203, 0);
                    this.drawSprite(15, 120, 196, 0);
                    this.drawSprite(16, 135, 150, 0);
                    if (!ziye[15].isPlaying() && !ziye[14].isPlaying()) {
                        switch (gameMode) {
                            case 0:
                                this.drawPicture(0, 57, 203, 0);
                                break;
                            case 1:
                                this.drawPicture(68, 71, 203, 0);
                                break;
                            default:
                                break;
                        }
                    }
                    return;
                case 4:
                    g1.setClip(0, 0, 240, 320);
                    switch (this.song) {
                        case 0:
                            this.titleOffset = 13;
                            break;
                        case 1:
                            this.titleOffset = 22;
                            break;
                        case 2:
                            this.titleOffset = 7;
                            break;
                        case 3:
                            this.titleOffset = -10;
                            break;
                        case 4:
                            this.titleOffset = 38;
                            break;
                        case 5:
                            this.titleOffset = -4;
                            break;
                        case 6:
                        case 7:
                            this.titleOffset = 22;
                            break;
                        case 8:
                            this.titleOffset = -4;
                            break;
                        case 9:
                            this.titleOffset = -6;
                            break;
                        default:
                            break;
                    }
                    this.drawPicture(45, 0, 0, 0);
                    // Score, best combo, best-grade count and difficulty, in digit style 4 with
                    // the last digit at x 180.
                    this.drawNumber(5, 180, 223, this.shownScore, 4, 5, false);
                    this.drawNumber(5, 180, 190, this.maxCombo, 4, 5, false);
                    this.drawNumber(5, 180, 157, this.dancePerfects, 4, 5, false);
                    this.drawPart(25, 0, 150 + this.songRowMap[this.song] * 15, 76, 15, 0, 120 + this.titleOffset, 89, 0);
                    this.drawNumber(5, 180, 124, this.rhythm[this.song].difficulty, 4, 5, false);
                    this.drawPart(59, 0, 90, 28, 30, 0, 212, 293, 0);
                    this.drawSprite(0, 119, 161, 0);
                    // The grade appears once the count-up is done and sprite 0 has passed frame
                    // 21.
                    if (this.shownScore == this.score && this.showGrade) {
                        this.drawPart(47, 0, this.rank * 69, 69, 69, 0, this.gradeX, this.gradeY, 0);
                    }
                    return;
                case 5:
                    {
                        g1.setClip(0, 0, 240, 320);
                        // Song list for mode 0. Unselected rows form a staircase at x 84 + 8i and
                        // y 50 + 23i for row i. The selected row is drawn last, with the other
                        // frame of images 24 and 71, its best score in style 3, its difficulty and
                        // its lock icon.
                        this.drawPicture(51, 0, 0, 0);
                        int[] rowMap = {4, 5, 6, 0, 1, 9, 3, 2, 7, 8};
                        for (int i = 0; i < 10; i++) {
                            if (i != this.song) {
                                this.drawPart(24, 0, 35, 188, 35, 0, 84 + (i << 3), 60 + i * 23 - 10, 0);
                                this.drawPart(25, 0, 150 + rowMap[i] * 15, 76, 15, 0, 91 + (i << 3), 70 + i * 23 - 10, 0);
                                this.drawNumber(5, 205 + (i << 3), 72 + i * 23 - 10, this.perfect[i].bestScore, 4, 5, false);
                                this.drawPart(71, 0, 0, 22, 21, 0, 215 + (i << 3), 66 + i * 23 - 10, 0);
                            }
                        }
                        int left;
                        // The selected row starts at its staircase x minus listSlide and stops at
                        // 52. Example: song 5 starts at 124 and stops at 52 once listSlide reaches
                        // 72, after 9 ticks.
                        if ((left = 84 + (this.song << 3) - this.listSlide) < 52) {
                            left = 52;
                        }
                        this.drawPart(24, 0, 0, 188, 35, 0, left, 60 + this.song * 23 - 10, 0);
                        this.drawPart(25, 0, 0 + rowMap[this.song] * 15, 76, 15, 0, left + 6, 70 + this.song * 23 - 10, 0);
                        this.drawNumber(5, left + 118, 72 + this.song * 23 - 10, this.perfect[this.song].bestScore, 3, 5, false);
                        this.drawPart(71, 22, 0, 22, 21, 0, left + 125, 66 + this.song * 23 - 10, 0);
                        this.drawPart(69, 0, 0, 7, 8, 0, left + 147, 74 + this.song * 23 - 10, 0);
                        this.drawNumber(5, left + 154, 72 + this.song * 23 - 10, this.perfect[this.song].difficulty, 3, 5, false);
                        int lockFrame;
                        // Frame 1 of lock image 33 when the record is locked, frame 0 otherwise.
                        if (this.perfect[this.song].locked) {
                            lockFrame = 1;
                        } else {
                            lockFrame = 0;
                        }
                        this.drawPart(33, lockFrame * 14, 0, 14, 19, 0, left + 164, 68 + this.song * 23 - 10, 0);
                        this.drawPart(59, 0, 60, 28, 30, 0, 0, 293, 0);
                        this.drawPart(59, 0, 90, 28, 30, 0, 212, 293, 0);
                        this.drawPicture(0, 120, -18, 0);
                        this.drawSprite(13, 116, 160, 0);
                        // Unlock tip over the list, shown while lockTipTimer runs: a dialog of
                        // image 62 with seven strips of image 63 and two lines of text, the second
                        // chosen per song.
                        if (this.lockTipTimer > 0) {
                            this.drawPicture(62, 28, 125, 0);
                            this.drawPart(62, 0, 0, 184, 16, 1, 28, 211, 0);
                            for (int i = 0; i < 7; i++) {
                                this.drawPicture(63, 28, 141 + i * 10, 0);
                            }
                            g1.setColor(16777215);
                            drawWrappedText(g1, "解锁条件：", 43, 150, 180, 1);
                            switch (this.song) {
                                case 1:
                                case 6:
                                    drawWrappedText(g1, "前一首歌曲达到A级", 43, 180, 180, 1);
                                    break;
                                default:
                                    drawWrappedText(g1, "前一首歌曲达到S级", 43, 180, 180, 1);
                                    break;
                            }
                            this.lockTipTimer--;
                        }
                        return;
                    }
                case 6:
                    {
                        // Song list for mode 1, laid out like state 5 but from the rhythm records.
                        // Only the unlock text chosen per song differs.
                        g1.setClip(0, 0, 240, 320);
                        this.drawPicture(51, 0, 0, 0);
                        for (int i = 0; i < 10; i++) {
                            if (i != this.song) {
                                this.drawPart(24, 0, 35, 188, 35, 0, 84 + (i << 3), 60 + i * 23 - 10, 0);
                                this.drawPart(25, 0, 150 + this.songRowMap[i] * 15, 76, 15, 0, 91 + (i << 3), 70 + i * 23 - 10, 0);
                                this.drawNumber(5, 205 + (i << 3), 72 + i * 23 - 10, this.rhythm[i].bestScore, 4, 5, false);
                                this.drawPart(71, 0, 0, 22, 21, 0, 215 + (i << 3), 66 + i * 23 - 10, 0);
                            }
                        }
                        int left;
                        if ((left = 84 + (this.song << 3) - this.listSlide) < 52) {
                            left = 52;
                        }
                        this.drawPart(24, 0, 0, 188, 35, 0, left, 60 + this.song * 23 - 10, 0);
                        this.drawPart(25, 0, 0 + this.songRowMap[this.song] * 15, 76, 15, 0, left + 6, 70 + this.song * 23 - 10, 0);
                        this.drawNumber(5, left + 118, 72 + this.song * 23 - 10, this.rhythm[this.song].bestScore, 3, 5, false);
                        this.drawPart(71, 22, 0, 22, 21, 0, left + 125, 66 + this.song * 23 - 10, 0);
                        this.drawPart(69, 0, 0, 7, 8, 0, left + 147, 74 + this.song * 23 - 10, 0);
                        this.drawNumber(5, left + 154, 72 + this.song * 23 - 10, this.rhythm[this.song].difficulty, 3, 5, false);
                        int lockFrame;
                        if (this.rhythm[this.song].locked) {
                            lockFrame = 1;
                        } else {
                            lockFrame = 0;
                        }
                        this.drawPart(33, lockFrame * 14, 0, 14, 19, 0, left + 164, 68 + this.song * 23 - 10, 0);
                        this.drawPart(59, 0, 60, 28, 30, 0, 0, 293, 0);
                        this.drawPart(59, 0, 90, 28, 30, 0, 212, 293, 0);
                        this.drawPicture(68, 141, -16, 0);
                        this.drawSprite(13, 116, 160, 0);
                        if (this.lockTipTimer > 0) {
                            this.drawPicture(62, 28, 125, 0);
                            this.drawPart(62, 0, 0, 184, 16, 1, 28, 211, 0);
                            for (int i = 0; i < 7; i++) {
                                this.drawPicture(63, 28, 141 + i * 10, 0);
                            }
                            g1.setColor(16777215);
                            drawWrappedText(g1, "解锁条件：", 43, 150, 180, 1);
                            switch (this.song) {
                                case 1:
                                case 3:
                                case 4:
                                case 5:
                                case 7:
                                case 9:
                                    drawWrappedText(g1, "前一首歌曲达到A级", 43, 180, 180, 1);
                                    break;
                                case 8:
                                    drawWrappedText(g1, "前一首歌曲达到B级", 43, 180, 180, 1);
                                    break;
                                default:
                                    drawWrappedText(g1, "前一首歌曲达到S级", 43, 180, 180, 1);
                                    break;
                            }
                            this.lockTipTimer--;
                        }
                        return;
                    }
                case 7:
                    // Lane playfield: background image 23, then a 32-pixel glow column from image
                    // 70 over each held lane.
                    this.drawPicture(23, 0, 0, 0);
                    for (int i = 0; i < 3; i++) {
                        if (this.laneHeld[i] != -1) {
                            this.drawPart(70, i * 32, 0, 32, 267, 0, 3 + i * 32, 2, 0);
                        }
                    }
                    for (int i = 0; i < 3; i++) {
                        // Walks each lane's ring from head to tail. A note of length L is a top
                        // cap of image 29 at y - 8(L - 1), L - 1 middle pieces of image 31 every 8
                        // pixels, and a bottom cap of image 30 at y + 4. Example: L 3 puts the
                        // caps at y - 16 and y + 4 and the pieces at y - 12 and y - 4.
                        for (int n = this.tracks[i].head; n != this.tracks[i].tail; n = this.tracks[i].nextIndex(n)) {
                            if (this.tracks[i].notes[n].length > 0) {
                                this.drawPart(29, i * 30, 0, 30, 4, 0, this.tracks[i].notes[n].position.x,
                                        this.tracks[i].notes[n].position.y - (this.tracks[i].notes[n].length - 1 << 3), 0);
                                this.drawPart(30, i * 30, 0, 30, 4, 0, this.tracks[i].notes[n].position.x, this.tracks[i].notes[n].position.y + 4, 0);
                                if (this.tracks[i].notes[n].length > 1) {
                                    for (int k = 0; k < this.tracks[i].notes[n].length - 1; k++) {
                                        this.drawPart(31, i * 30, 0, 30, 8, 0, this.tracks[i].notes[n].position.x,
                                                this.tracks[i].notes[n].position.y - (this.tracks[i].notes[n].length - 1 << 3) + 4 + k * 8, 0);
                                    }
                                }
                            }
                        }
                    }
                    // Button bar image 16 at y 270, with pressed buttons of image 15 over held
                    // lanes.
                    this.drawPicture(16, 0, 270, 0);
                    for (int i = 0; i < 3; i++) {
                        if (this.laneHeld[i] != -1) {
                            this.drawPart(15, i * 32, 0, 32, 30, 0, 3 + i * 32, 275, 0);
                        }
                    }
                    // judgeTimer counts down from 10. At 10 and 9 the small judgement image shows;
                    // from 8 to 1 the large one shows.
                    if (this.judgeTimer == 10 || this.judgeTimer == 9) {
                        this.drawPart(48, 0, this.judgeImage * 24, 68, 23, 0, 15, 140, 0);
                    }
                    if (this.judgeTimer > 0 && this.judgeTimer < 9) {
                        this.drawPart(19, 0, this.judgeImage * 31, 88, 31, 0, 8, 137, 0);
                    }
                    // Effect layers 0 to 2 of sprite 12 are drawn over the three buttons at x 18,
                    // 50 and 83.
                    this.drawSprite(12, 18, 277, 0);
                    this.drawSprite(12, 50, 277, 1);
                    this.drawSprite(12, 83, 277, 2);
                    // The streak number appears from 2 hits while chainTimer runs, placed by digit
                    // count at x 40, 50 or 62. Its y is 100 - 2(6 - chainTimer) while chainTimer
                    // is above 2: 104 at 8, rising to 94 at 3, then 100.
                    if (this.streakNotes >= 2 && this.chainTimer > 0) {
                        if (this.streakNotes < 10) {
                            this.drawNumber(5, 40, 100 - (this.chainTimer > 2 ? 6 - this.chainTimer << 1 : 0), this.streakNotes, 0, 5, false);
                        }
                        if (this.streakNotes > 99) {
                            this.drawNumber(5, 62, 100 - (this.chainTimer > 2 ? 6 - this.chainTimer << 1 : 0), this.streakNotes, 0, 5, false);
                        }
                        if (this.streakNotes > 9 && this.streakNotes < 100) {
                            this.drawNumber(5, 50, 100 - (this.chainTimer > 2 ? 6 - this.chainTimer << 1 : 0), this.streakNotes, 0, 5, false);
                        }
                    }
                    // Bonus bar: image 32 cut to bonusProgress + 16 pixels wide.
                    this.drawPart(32, 0, 0, this.bonusProgress + 16, 14, 0, 0, 306, 0);
                    this.drawNumber(5, 215, 66, this.score, 1, 5, false);
                    this.drawPart(12, 0, 0, 41, 21, 0, 175, 35, 0);
                    // The HUD shows the score in style 1 and the mode 0 difficulty.
                    this.drawNumber(5, 216, 34, this.perfect[this.song].difficulty, 1, 5, false);
                    this.drawPart(11, 0, 22 * this.songIconMap[this.song], 88, 22, 0, 147, 5, 0);
                    this.drawSprite(9, 165, 226, 0);
                    switch (this.dancerPose) {
                        case 1:
                            this.drawSprite(this.dancerPose, 165, 193, 0);
                            break;
                        case 7:
                            this.drawSprite(this.dancerPose, 165, 276, 0);
                            break;
                        case 8:
                            this.drawSprite(this.dancerPose, 165, 193, 0);
                            break;
                        default:
                            break;
                    }
                    this.drawPicture(58, 224, 299, 0);
                    this.drawSprite(0, 119, 161, 0);
                    // Pause menu panel image 78, with arrow image 76 on row menuIndex; rows are 34
                    // pixels apart from y 102.
                    if (this.inMenu) {
                        this.drawPicture(78, 31, 77, 0);
                        this.drawPicture(76, 165, 102 + this.menuIndex * 34, 0);
                    }
                    return;
                case 8:
                    {
                        g1.setClip(0, 0, 240, 320);
                        switch (this.stageBackground) {
                            case 0:
                                this.drawPicture(66, 0, 0, 0);
                                // Background 0 flashes image 67 on every third frame while the
                                // ball is past x 100 on even passes. flashTick advances here, in
                                // paint.
                                if (this.ballX > 100 && this.barCount % 2 == 0) {
                                    this.flashTick = (++this.flashTick + 3) % 3;
                                    if (this.flashTick == 0) {
                                        this.drawPicture(67, 0, 9, 0);
                                    }
                                }
                                break;
                            case 1:
                            case 3:
                                this.drawPicture(65, 0, 0, 0);
                                break;
                            case 2:
                                this.drawPicture(6, 0, 0, 0);
                                switch (this.lampFrame) {
                                    case 0:
                                        this.drawPart(20, 0, 0 + this.lampFrame * 25, 56, 25, 0, 173, 76, 0);
                                        break;
                                    case 1:
                                        this.drawPart(20, 0, this.lampFrame * 25, 56, 25, 0, 173, 76, 0);
                                        break;
                                    case 2:
                                        this.drawPart(20, 0, this.lampFrame * 25, 56, 25, 0, 173, 76, 0);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            default:
                                break;
                        }
                        this.drawSprite(9, 120, 218, 0);
                        switch (this.dancerPose) {
                            case 1:
                                this.drawSprite(this.dancerPose, 120, 185, 0);
                                break;
                            case 7:
                                this.drawSprite(this.dancerPose, 120, 268, 0);
                                break;
                            case 8:
                                this.drawSprite(this.dancerPose, 120, 185, 0);
                                break;
                            default:
                                break;
                        }
                        // The combo effects, sprites 4 and 5, appear from a combo of 2.
                        if (this.combo >= 2) {
                            this.drawSprite(4, 120, 100, 0);
                            this.drawSprite(5, 120, 100, 0);
                        }
                        this.drawPart(10, 2, 29, 132, 15, 0, 85, 255, 0);
                        this.drawSprite(3, 190, 263, 0);
                        // The ball is not drawn between x 76 and 86.
                        if (this.ballX >= 87) {
                            this.drawPart(8, 0, 0, 12, 11, 0, this.ballX, 257, 0);
                        }
                        this.drawPart(10, 1, 0, 200, 25, 0, 18, 274, 0);
                        if (this.judge != -1 && this.comboTimer == 0 && this.barCount > 1) {
                            // Centres the row: n cells 20 pixels wide with 5-pixel gaps take 20n +
                            // 5(n - 1) pixels. Example: n 4 gives (240 - 80 - 15) >> 1 = 72, with
                            // cells at 72, 97, 122 and 147. The row is hidden after a miss, while
                            // comboTimer runs, and during the first two passes.
                            int left = 240 - 20 * DanceCharts.patterns[this.song][this.patternIndex].length
                                    - 5 * (DanceCharts.patterns[this.song][this.patternIndex].length - 1) >> 1;
                            for (int i = 0; i < DanceCharts.patterns[this.song][this.patternIndex].length; i++) {
                                this.shownKey = DanceCharts.patterns[this.song][this.patternIndex][i];
                                if (this.shownKey != 5) {
                                    this.drawPart(64, 0 + 20 * this.shownKey, 0, 20, 20, 0, left + i * 25, 276, 0);
                                }
                            }
                        }
                        if (this.judge != -1 && this.comboTimer == 0 && this.barCount > 1) {
                            int left = 240 - 20 * DanceCharts.patterns[this.song][this.patternIndex].length
                                    - 5 * (DanceCharts.patterns[this.song][this.patternIndex].length - 1) >> 1;
                            // Matched cells are drawn again with the pressed image 44, and the
                            // newest one gets the image 43 frame for hitTimer ticks.
                            for (int i = 0; i < this.matchedCount; i++) {
                                this.lastMatched = i;
                                this.shownKey = DanceCharts.patterns[this.song][this.patternIndex][i];
                                if (this.shownKey != 5) {
                                    this.drawPart(44, 0 + 20 * this.shownKey, 0, 20, 20, 0, left + i * 25, 276, 0);
                                }
                            }
                            if (this.hitTimer > 0) {
                                this.drawPart(43, 0 + 25 * this.shownKey, 0, 25, 25, 0, left - 2 + 25 * this.lastMatched, 274, 0);
                            }
                        }
                        // Large judgement image 41, with the combo count when the combo is 2 or
                        // more.
                        if (this.judgeTimer > 0 && this.judgeTimer < 9) {
                            this.drawPart(41, 0, this.judgeImage * 21, 79, 21, 0, 110, 223, 0);
                            if (this.combo >= 2) {
                                this.drawNumber(5, 203, 223, this.combo, 1, 5, true);
                                this.drawPart(12, 43, 0, 21, 21, 0, 187, 225, 0);
                            }
                        }
                        // Small judgement image 61 for the first two ticks of judgeTimer.
                        if (this.judgeTimer == 10 || this.judgeTimer == 9) {
                            this.drawPart(61, 0, this.judgeImage * 15, 56, 15, 0, 115, 225, 0);
                            if (this.combo >= 2) {
                                this.drawNumber(5, 202, 223, this.combo, 2, 5, true);
                                this.drawPart(12, 63, 0, 21, 21, 0, 187, 225, 0);
                            }
                        }
                        // The judging ring, sprite 6, appears after the first ball pass.
                        if (this.barCount > 0) {
                            this.drawSprite(6, 120, 180, 0);
                        }
                        this.drawNumber(5, 215, 61, this.score, 1, 5, false);
                        this.drawPart(12, 0, 0, 41, 21, 0, 175, 34, 0);
                        this.drawNumber(5, 216, 30, this.rhythm[this.song].difficulty, 1, 5, false);
                        this.drawPart(11, 0, 22 * this.songIconMap[this.song], 88, 22, 0, 147, 1, 0);
                        if (this.comboTimer > 0) {
                            this.drawPart(8, 12, 0, 12, 11, 0, this.hitBallX, 257, 0);
                        }
                        int left = 240 - 20 * DanceCharts.patterns[this.song][this.patternIndex].length
                                - 5 * (DanceCharts.patterns[this.song][this.patternIndex].length - 1) >> 1;
                        // Sprite 11 layers burst at each matched cell's centre, left + 10 + 25i.
                        if (this.judge != -1) {
                            for (int i = 0; i < this.matchedCount; i++) {
                                this.drawSprite(11, left + 10 + i * 25, 286, i);
                            }
                        }
                        this.drawPicture(58, 224, 299, 0);
                        if (this.stageBackground == 1 || this.stageBackground == 3) {
                            // Each active falling note uses a 17-pixel frame of image 73, picked
                            // by its type.
                            for (int i = 0; i < this.fallingNotes.length; i++) {
                                if (this.fallingNotes[i].isActive()) {
                                    this.drawPart(73, 17 * this.fallingNotes[i].getType(), 0, 17, 17, 0,
                                            this.fallingNotes[i].getX(), this.fallingNotes[i].getY(), 0);
                                }
                            }
                        }
                        // Sprite 0 is drawn over the playfield; it is stepped only at the song's
                        // end.
                        this.drawSprite(0, 119, 161, 0);
                        if (this.inMenu) {
                            this.drawPicture(78, 31, 77, 0);
                            this.drawPicture(76, 165, 102 + this.menuIndex * 34, 0);
                        }
                        return;
                    }
                case 9:
                case 10:
                    {
                        // Loading bar for states 9 and 10: three 7-pixel lines of image 27. The
                        // middle line grows 6 pixels per step up to 179, and the outer ones run 4
                        // pixels ahead and behind. Example: step 10 gives 64, 60 and 56. From 168,
                        // at step 28, all three lines are drawn whole.
                        g1.setClip(0, 0, 240, 320);
                        this.drawPicture(7, 0, 0, 0);
                        this.drawPicture(35, 39, 103, 0);
                        int progress;
                        if ((progress = this.introStep * 6) >= 179) {
                            progress = 179;
                        }
                        this.loadBarTop = progress + 4;
                        this.loadBarBottom = progress - 4;
                        if (this.loadBarTop >= 179) {
                            this.loadBarTop = 179;
                        }
                        if (this.loadBarBottom <= 0) {
                            this.loadBarBottom = 0;
                        }
                        if (this.image[27] == null) {
                            this.image[27] = this.loadKeyedImage(27);
                        }
                        if (progress >= 168) {
                            this.drawPicture(27, 30, 260, 0);
                            this.drawPicture(27, 30, 269, 0);
                            this.drawPicture(27, 30, 278, 0);
                            break;
                        }
                        this.drawPart(27, 0, 0, this.loadBarTop, 7, 0, 30, 260, 0);
                        this.drawPart(27, 0, 0, progress, 7, 0, 30, 269, 0);
                        this.drawPart(27, 0, 0, this.loadBarBottom, 7, 0, 30, 278, 0);
                        return;
                    }
                case 11:
                    // Version screen: a dialog of image 13 with seventeen strips of image 14 and a
                    // flipped bottom at y 271, text lines spaced by STRING_HEIGHT, and only the
                    // back label.
                    this.drawPicture(7, 0, 0, 0);
                    this.drawPicture(36, 5, 0, 0);
                    this.drawPicture(13, 15, 85, 0);
                    for (int i = 0; i < 17; i++) {
                        this.drawPicture(14, 15, 101 + i * 10, 0);
                    }
                    this.drawPart(13, 0, 0, 210, 16, 1, 15, 271, 0);
                    this.drawPart(59, 0, 90, 28, 30, 0, 212, 293, 0);
                    g1.setColor(255, 255, 255);
                    drawWrappedText(g1, "\u52b2\u821e\u4e50\u961f", 28, 100, 180, 0);
                    drawWrappedText(g1, "V1.0", 28, 100 + STRING_HEIGHT, 180, 0);
                    drawWrappedText(g1, "\u5f00\u53d1\u5546\uff1a\u661f\u8fb0\u5de5\u4f5c\u5ba4", 28, 100 + (STRING_HEIGHT << 1), 180, 0);
                    drawWrappedText(g1, "\u53d1\u884c\u5546\uff1a\u84dd\u6d77\u4f20\u5a92", 28, 100 + STRING_HEIGHT * 3, 180, 0);
                    drawWrappedText(g1, "\u5ba2\u6237\u7535\u8bdd:000-00000000", 28, 100 + (STRING_HEIGHT << 2), 208, 0);
                    return;
                case 12:
                    this.drawPicture(7, 0, 0, 0);
                    this.drawPicture(36, 5, 0, 0);
                    this.drawPicture(13, 15, 85, 0);
                    for (int i = 0; i < 17; i++) {
                        this.drawPicture(14, 15, 101 + i * 10, 0);
                    }
                    this.drawPart(13, 0, 0, 210, 16, 1, 15, 271, 0);
                    this.drawPart(59, 0, 90, 28, 30, 0, 212, 293, 0);
                    g1.setColor(255, 255, 255);
                    // Help pages 0 to 2. Image 26 shows which way the down and up keys can go: at
                    // the bottom on pages 0 and 1, and flipped at the top on pages 1 and 2.
                    switch (this.helpPage) {
                        case 0:
                            drawWrappedText(g1, "\u4f18\u7f8e\u97f3\u4e50\u3001\u6fc0\u60c5\u4e50\u961f\u3002\u4f34\u968f\u7740\u7f8e\u5999\u7684\u65cb\u5f8b\uff0c\u8df3\u7740\u52a8\u611f\u7684\u821e\u6b65\uff0c\u5f39\u51fa\u5fc3\u4e2d\u7684\u8282\u62cd\u3002\u52b2\u821e\u4e50\u961f\u5c06\u7ed9\u60a8\u9001\u53bb\u4e00\u4efd\u5168\u65b0\u7684\u89c6\u542c\u76db\u5bb4\u3002",
                                    30, 110, 180, 1);
                            this.drawPicture(26, 112, 270 + this.blink, 0);
                            return;
                        case 1:
                            this.drawPicture(26, 112, 270 + this.blink, 0);
                            drawWrappedText(g1, "\u821e\u6797\u4e89\u9738\uff1a", 30, 110, 180, 1);
                            drawWrappedText(g1, "\u6b63\u786e\u6309\u4e0b\u6bcf\u4e2a\u97f3\u7b26\uff0c\u5e76\u51c6\u786e\u6309\u4e0b\u786e\u8ba4\u952e\u30022/4/6/8\u952e\uff1a\u97f3\u7b26\u30025\u952e\uff1a\u786e\u8ba4\u3002\u8fde\u7eed\u8df3\u51faPerfect\u72b6\u6001\u8d8a\u591a\uff0c\u5f97\u5206\u8d8a\u591a\u3002",
                                    30, 133, 180, 1);
                            this.drawPart(26, 0, 0, 15, 8, 1, 112, 93 + this.blink, 0);
                            return;
                        case 2:
                            drawWrappedText(g1, "\u4e50\u795e\u4f20\u8bf4\uff1a", 30, 108, 180, 1);
                            drawWrappedText(g1, "\u968f\u7740\u7f8e\u5999\u7684\u97f3\u7b26\uff0c\u6309\u4e0b\u5bf9\u5e94\u8282\u62cd\u30024/5/6\u952e\uff1a\u8282\u62cd\u3002\u5f53\u6e38\u620f\u754c\u9762\u7684\u8fdb\u5ea6\u6761\u6bcf\u79ef\u6ee1\u4e00\u6b21\uff0c\u5f39\u51fa\u7684\u6bcf\u4e2a\u97f3\u7b26\u5206\u6570\u90fd\u4f1a\u5927\u5e45\u5ea6\u589e\u52a0\u3002",
                                    30, 133, 180, 1);
                            this.drawPart(26, 0, 0, 15, 8, 1, 112, 93 + this.blink, 0);
                            break;
                        default:
                            break;
                    }
                    return;
                case 13:
                    this.drawPicture(7, 0, 0, 0);
                    g1.setColor(255, 255, 255);
                    this.drawPicture(36, 5, 0, 0);
                    // Options: image 55 marks the selected row and image 53 supplies both labels.
                    // Five volume slots of image 57 are overdrawn with volume / 20 lit slots of
                    // image 56. Example: volume 60 lights three.
                    switch (this.optionIndex) {
                        case 0:
                            this.drawPicture(55, 0, 117, 0);
                            break;
                        case 1:
                            this.drawPicture(55, 0, 197, 0);
                            break;
                        default:
                            break;
                    }
                    this.drawPart(53, 0, 0, 70, 20, 0, 85, 120, 0);
                    this.drawPart(53, 0, 20, 70, 20, 0, 85, 200, 0);
                    // The on/off icon is frame 0 of image 39 when sound is on and frame 1
                    // otherwise.
                    if (this.soundOn) {
                        this.drawPart(39, 0, 0, 20, 20, 0, 110, 240, 0);
                    } else {
                        this.drawPart(39, 20, 0, 20, 20, 0, 110, 240, 0);
                    }
                    this.drawPart(54, 0, 0, 5, 9, 0, 98, 245, 0);
                    this.drawPart(54, 5, 0, 5, 9, 0, 137, 245, 0);
                    for (int i = 0; i < 5; i++) {
                        this.drawPart(57, 0 + (i << 3), 0, 8, 14, 0, 95 + i * 10, 160, 0);
                    }
                    for (int i = 0; i < this.volume / 20; i++) {
                        this.drawPart(56, 0 + (i << 3), 0, 8, 14, 0, 95 + i * 10, 160, 0);
                    }
                    this.drawPart(59, 0, 60, 28, 30, 0, 0, 293, 0);
                    this.drawPart(59, 0, 90, 28, 30, 0, 212, 293, 0);
                    return;
                case 14:
                    // Reset confirmation dialog: image 62 with fifteen strips and its flipped
                    // bottom at y 251, drawn over whatever the previous screen left.
                    g1.setColor(255, 255, 255);
                    this.drawPicture(62, 28, 85, 0);
                    this.drawPart(62, 0, 0, 184, 16, 1, 28, 251, 0);
                    for (int i = 0; i < 15; i++) {
                        this.drawPicture(63, 28, 101 + i * 10, 0);
                    }
                    drawWrappedText(g1, "\u70b9\u51fb\u5f00\u59cb\u6e38\u620f\u540e\uff0c\u9664\u6ce8\u518c\u4fe1\u606f\u5916\u7684\u6240\u6709\u73a9\u5bb6\u8d44\u6599\u5747\u88ab\u6e05\u7a7a\uff0c\u662f\u5426\u7ee7\u7eed\uff1f",
                            47, 115, 160, 1);
                    this.drawPart(59, 0, 60, 28, 30, 0, 0, 293, 0);
                    this.drawPart(59, 0, 90, 28, 30, 0, 212, 293, 0);
                    return;
                case 15:
                    g1.setClip(0, 0, 240, 320);
                    // Results for mode 0: the same count-up and grade as state 4, plus the streak,
                    // the bonus and the four hit counts.
                    switch (this.song) {
                        case 0:
                            this.titleOffset = 13;
                            break;
                        case 1:
                            this.titleOffset = 22;
                            break;
                        case 2:
                            this.titleOffset = 7;
                            break;
                        case 3:
                            this.titleOffset = -10;
                            break;
                        case 4:
                            this.titleOffset = 38;
                            break;
                        case 5:
                            this.titleOffset = -4;
                            break;
                        case 6:
                        case 7:
                            this.titleOffset = 22;
                            break;
                        case 8:
                            this.titleOffset = -4;
                            break;
                        case 9:
                            this.titleOffset = -6;
                            break;
                        default:
                            break;
                    }
                    this.drawPicture(38, 0, 0, 0);
                    this.drawPart(25, 0, 150 + this.songRowMap[this.song] * 15, 76, 15, 0, 120 + this.titleOffset, 73, 0);
                    this.drawNumber(5, 180, 99, this.perfect[this.song].difficulty, 4, 5, false);
                    this.drawNumber(5, 180, 120, this.shownScore, 4, 5, false);
                    this.drawNumber(5, 180, 142, this.maxStreak, 4, 5, false);
                    this.drawNumber(5, 180, 163, this.maxBonusCount, 4, 5, false);
                    this.drawNumber(5, 180, 185, this.perfectHits, 4, 5, false);
                    this.drawNumber(5, 180, 207, this.greatHits, 4, 5, false);
                    this.drawNumber(5, 180, 228, this.goodHits, 4, 5, false);
                    this.drawNumber(5, 180, 251, this.missHits, 4, 5, false);
                    this.drawPart(59, 0, 90, 28, 30, 0, 212, 293, 0);
                    this.drawSprite(0, 119, 161, 0);
                    if (this.shownScore == this.score && this.showGrade) {
                        this.drawPart(47, 0, this.rank * 69, 69, 69, 0, this.gradeX, this.gradeY, 0);
                    }
                    return;
                case 16:
                    this.drawSettlementScreen();
                    return;
                case 17:
                    this.drawRankScreen();
                    return;
                case 18:
                    // State 18 is drawn entirely by MenuBack.
                    this.menubc.draw(g1);
                    break;
                default:
                    break;
            }
        }
    }

    // Main loop: one logic step per frame delay, then repaint
    public final boolean runLoop() {
        // Starting at 0 makes the first check pass at once, so the first step runs without
        // waiting.
        long lastTick = 0L;
        // Runs until canRun is cleared or saveData sets saved; the return value tells the caller
        // which of the two happened.
        while (canRun && !saved) {
            if (saved) {
                return true;
            }
            long now;
            // tickLength is in ms. The loop polls the clock and, once tickLength has
            // passed since the last step, runs one logic step plus a synchronous repaint. Example:
            // 60 ms gives about 16 steps per second. Each song sets its own value while loading.
            if ((now = System.currentTimeMillis()) >= this.tickLength + lastTick) {
                lastTick = now;
                // tickCount wraps from 9999 back to 0.
                tickCount = tickCount < 9999 ? tickCount + 1 : 0;
                if (!this.changingState) {
                    switch (gameState) {
                        case 0:
                            // The splash lasts 31 ticks, and leaving it releases the splash
                            // images.
                            if (++this.splashTimer > 30) {
                                this.splashTimer = 0;
                                this.changeState(1, true);
                            }
                            break;
                        case 1:
                            // logoStep rises to 24 and stays there; each rise before that adds 10
                            // to logoOffset. loadData runs only on the tick that first brings
                            // logoStep to 1.
                            if (this.logoStep++ < 24) {
                                this.logoOffset += 10;
                            }
                            if (this.logoStep > 24) {
                                this.logoStep = 24;
                            }
                            if (this.logoStep < 2) {
                                this.loadData();
                            }
                            break;
                        case 2:
                            this.advanceSprite(10, 0);
                            this.advanceSprite(2, 0);
                            // A finished wheel turn is applied once: the wheel stops at frame 0
                            // and the selection rotates. Action 0 moves sel2 up and sel1 down, and
                            // action 1 does the reverse. Example: sel1 1 and sel2 5 with action 0
                            // become 0 and 0.
                            if (ziye[2].getFrame(0) == ziye[2].getFrameCount(0) - 1 && !this.menuIdle) {
                                this.menuIdle = true;
                                ziye[2].setPlaying(false);
                                ziye[2].setFrame(0, 0);
                                if (ziye[2].getAction(0) == 0) {
                                    this.sel2 = (++this.sel2 + 6) % 6;
                                    this.sel1 = (--this.sel1 + 6) % 6;
                                    break;
                                }
                                this.sel2 = (--this.sel2 + 6) % 6;
                                this.sel1 = (++this.sel1 + 6) % 6;
                            }
                            break;
                        case 3:
                            // All three mode sprites step every tick. When sprite 16 finishes, the
                            // mode flips between 0 and 1, and every switch sprite is reset and
                            // stopped.
                            ziye[14].nextFrame(0);
                            ziye[15].nextFrame(0);
                            ziye[16].nextFrame(0);
                            if (isSpriteFinished(16, 0) && !this.menuIdle) {
                                this.menuIdle = true;
                                gameMode = (++gameMode + 2) % 2;
                                ziye[16].setAction(gameMode, 0);
                                ziye[16].setFrame(0, 0);
                                ziye[16].setPlaying(false);
                                ziye[15].setVisible(false, 0);
                                ziye[15].setPlaying(false);
                                ziye[15].setFrame(0, 0);
                                ziye[14].setVisible(false, 0);
                                ziye[14].setPlaying(false);
                                ziye[14].setFrame(0, 0);
                            }
                            break;
                        case 4:
                            // The count-up adds score / 180 per tick, rounded down, and any
                            // overshoot is clamped to score. Example: 36000 adds 200 per tick and
                            // takes 180 ticks, while 359 adds 1 and takes 359. Fire ends it at
                            // once.
                            if (this.shownScore < this.score) {
                                this.shownScore += this.score / 180;
                            }
                            if (this.shownScore > this.score || this.score < 180) {
                                this.shownScore = this.score;
                            }
                            // The grade reveal waits for sprite 0's frame 21, counted from the
                            // frame 15 it was set to when the results opened.
                            if (ziye[0].getFrame(0) == 21) {
                                this.showGrade = true;
                            }
                            if (this.shownScore == this.score && this.showGrade) {
                                if (this.gradeX < 168) {
                                    this.gradeX += 16;
                                }
                                if (this.gradeY > 0) {
                                    this.gradeY -= 24;
                                }
                                if (this.gradeX > 168) {
                                    this.gradeX = 168;
                                }
                                if (this.gradeY < 0) {
                                    this.gradeY = 0;
                                }
                            }
                            this.advanceSprite(0, 0);
                            break;
                        case 5:
                        case 6:
                            if (84 + (this.song << 3) - this.listSlide > 52) {
                                // Slides the selected row 8 px per tick until its x, 84 + 8 *
                                // song - listSlide, is 52 or less. Example: song 3 starts at
                                // 108 and reaches 52 after 7 ticks.
                                this.listSlide += 8;
                            }
                            // previewDelay counts down from 16 after each move. The song preview
                            // (sound index song + 10) starts when it reaches 2.
                            if (this.previewDelay > 0) {
                                this.previewDelay--;
                                if (this.previewDelay == 2) {
                                    this.sound.play(this.song + 10, 0, false);
                                }
                            }
                            this.advanceSprite(13, 0);
                            break;
                        case 7:
                            // With the pause menu open, nothing in the lane tick runs, so the
                            // notes freeze.
                            if (!this.inMenu) {
                                // After the song, sprite 9 plays its closing action 0 to the end,
                                // then sprite 0 steps; at its frame 15 the results open.
                                if (this.songEnded) {
                                    this.advanceSprite(9, 0);
                                    if (isSpriteFinished(9, 0) && ziye[9].getAction(0) == 0) {
                                        this.advanceSprite(0, 0);
                                        if (ziye[0].getFrame(0) == 15) {
                                            this.sound.stop();
                                            // Images are released for the results screen. Sprite
                                            // 0's sheet is loaded again at once and its frame set
                                            // back to 15, so its animation continues from there.
                                            this.changeState(15, true);
                                            this.loadSpriteSheet(0);
                                            ziye[0].setFrame(15, 0);
                                            // grade: 0 best .. 3 lowest
                                            switch (this.song) {
                                                case 0:
                                                    // The checks run in order, and a later one overrides
                                                    // an earlier one. Example: 23500 passes the third
                                                    // test, giving rank 1, and then the fourth, giving
                                                    // rank 0; 22000 passes only the third, giving rank
                                                    // 1.
                                                    if (this.score <= 18000) {
                                                        this.rank = 3;
                                                    }
                                                    if (this.score > 18000 && this.score <= 21000) {
                                                        this.rank = 2;
                                                    }
                                                    if (this.score > 21000 && this.score <= 23500) {
                                                        this.rank = 1;
                                                    }
                                                    if (this.score >= 23500) {
                                                        this.rank = 0;
                                                    }
                                                    break;
                                                case 1:
                                                    if (this.score <= 33000) {
                                                        this.rank = 3;
                                                    }
                                                    if (this.score > 33000 && this.score <= 36000) {
                                                        this.rank = 2;
                                                    }
                                                    if (this.score > 36000 && this.score <= 39000) {
                                                        this.rank = 1;
                                                    }
                                                    if (this.score >= 39000) {
                                                        this.rank = 0;
                                                    }
                                                    break;
                                                case 2:
                                                    if (this.score <= 21000) {
                                                        this.rank = 3;
                                                    }
                                                    if (this.score > 21000 && this.score <= 23000) {
                                                        this.rank = 2;
                                                    }
                                                    if (this.score > 23000 && this.score <= 25000) {
                                                        this.rank = 1;
                                                    }
                                                    if (this.score >= 25000) {
                                                        this.rank = 0;
                                                    }
                                                    break;
                                                case 3:
                                                    if (this.score <= 31000) {
                                                        this.rank = 3;
                                                    }
                                                    if (this.score > 31000 && this.score <= 33000) {
                                                        this.rank = 2;
                                                    }
                                                    if (this.score > 33000 && this.score <= 35000) {
                                                        this.rank = 1;
                                                    }
                                                    if (this.score >= 35000) {
                                                        this.rank = 0;
                                                    }
                                                    break;
                                                case 4:
                                                    if (this.score <= 41000) {
                                                        this.rank = 3;
                                                    }
                                                    if (this.score > 41000 && this.score <= 43000) {
                                                        this.rank = 2;
                                                    }
                                                    if (this.score > 43000 && this.score <= 45000) {
                                                        this.rank = 1;
                                                    }
                                                    if (this.score >= 45000) {
                                                        this.rank = 0;
                                                    }
                                                    break;
                                                case 5:
                                                    if (this.score <= 54000) {
                                                        this.rank = 3;
                                                    }
                                                    if (this.score > 54000 && this.score <= 58000) {
                                                        this.rank = 2;
                                                    }
                                                    if (this.score > 58000 && this.score <= 60000) {
                                                        this.rank = 1;
                                                    }
                                                    if (this.score >= 60000) {
                                                        this.rank = 0;
                                                    }
                                                    break;
                                                case 6:
                                                    if (this.score <= 45000) {
                                                        this.rank = 3;
                                                    }
                                                    if (this.score > 45000 && this.score <= 47000) {
                                                        this.rank = 2;
                                                    }
                                                    if (this.score > 47000 && this.score <= 50000) {
                                                        this.rank = 1;
                                                    }
                                                    if (this.score >= 50000) {
                                                        this.rank = 0;
                                                    }
                                                    break;
                                                case 7:
                                                    if (this.score <= 16000) {
                                                        this.rank = 3;
                                                    }
                                                    if (this.score > 16000 && this.score <= 16500) {
                                                        this.rank = 2;
                                                    }
                                                    if (this.score > 16500 && this.score <= 17200) {
                                                        this.rank = 1;
                                                    }
                                                    if (this.score >= 17200) {
                                                        this.rank = 0;
                                                    }
                                                    break;
                                                case 8:
                                                    if (this.score <= 36000) {
                                                        this.rank = 3;
                                                    }
                                                    if (this.score > 36000 && this.score <= 38000) {
                                                        this.rank = 2;
                                                    }
                                                    if (this.score > 38000 && this.score <= 39000) {
                                                        this.rank = 1;
                                                    }
                                                    if (this.score >= 39000) {
                                                        this.rank = 0;
                                                    }
                                                    break;
                                                case 9:
                                                    if (this.score <= 50000) {
                                                        this.rank = 3;
                                                    }
                                                    if (this.score > 50000 && this.score <= 52000) {
                                                        this.rank = 2;
                                                    }
                                                    if (this.score > 52000 && this.score <= 54000) {
                                                        this.rank = 1;
                                                    }
                                                    if (this.score >= 54000) {
                                                        this.rank = 0;
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                            // Only the in-memory record changes here; it reaches
                                            // storage when saveData runs.
                                            if (this.score > this.perfect[this.song].bestScore) {
                                                this.perfect[this.song].bestScore = this.score;
                                            }
                                            // Lane-mode results run at 60 ms, whatever the song
                                            // used.
                                            this.tickLength = 60;
                                        }
                                    }
                                    break;
                                }
                                // The dance shows from a streak of 4. Below that, the idle sprite
                                // 9 shows and the pose restarts from sprite 1, action 0.
                                if (this.streakNotes > 3) {
                                    ziye[this.dancerPose].setVisible(true, 0);
                                    ziye[9].setVisible(false, 0);
                                } else {
                                    ziye[1].setVisible(false, 0);
                                    ziye[7].setVisible(false, 0);
                                    ziye[8].setVisible(false, 0);
                                    ziye[9].setVisible(true, 0);
                                    this.dancerPose = 1;
                                    ziye[1].setAction(0, 0);
                                }
                                if (this.score == 0) {
                                    ziye[9].setVisible(true, 0);
                                }
                                // Only a visible pose is stepped, so the pose cycle pauses while
                                // sprite 9 stands in.
                                if (ziye[this.dancerPose].isVisible(0)) {
                                    ziye[this.dancerPose].nextFrame(0);
                                    this.nextDancerPose(this.dancerPose);
                                }
                                this.advanceSprite(9, 0);
                                // When the song ends, the pose sprites hide and sprite 9 plays
                                // action 0. songEnded blocks input, and the branch above waits
                                // for these animations before the results.
                                if (this.sound.isFinished()) {
                                    this.sound.stop();
                                    ziye[1].setVisible(false, 0);
                                    ziye[7].setVisible(false, 0);
                                    ziye[8].setVisible(false, 0);
                                    ziye[9].playAction(0, false, 0);
                                    ziye[9].setFrame(0, 0);
                                    ziye[9].setVisible(true, 0);
                                    this.songEnded = true;
                                    break;
                                }
                                for (int i = 0; i < 3; i++) {
                                    for (int n = this.tracks[i].head; n != this.tracks[i].tail; n = this.tracks[i].nextIndex(n)) {
                                        // Notes fall fallSpeed px a tick. Example: 4 brings a
                                        // note from 0 to the 250 window after 63 ticks, about 3.8
                                        // s at 61 ms.
                                        this.tracks[i].notes[n].position.y += this.fallSpeed;
                                    }
                                    // A tap note past y 275 leaves the lane. A miss may be
                                    // counted, which costs 10 points and empties the bonus.
                                    if (this.tracks[i].notes[this.tracks[i].head].length == 1 && this.tracks[i].notes[this.tracks[i].head].position.y >= 275) {
                                        this.tracks[i].removeHead();
                                        if (this.tracks[i].notes[this.tracks[i].head].judgement == -1 && this.streakNotes == 0) {
                                            this.judgeImage = 3;
                                            this.judgeTimer = 10;
                                            this.missHits++;
                                            this.score -= 10;
                                            this.bonusCount = 0;
                                            this.bonusProgress = 0;
                                        }
                                    }
                                    // A held note leaves once its head passes 270 + 8 * length
                                    // (294 for length 3), and its effect layer is hidden. It
                                    // counts as a miss when no streak is running or its key is
                                    // still held.
                                    if (this.tracks[i].notes[this.tracks[i].head].length > 1 && this.tracks[i].notes[this.tracks[i].head].position.y
                                            >= 270 + (this.tracks[i].notes[this.tracks[i].head].length << 3)) {
                                        this.tracks[i].removeHead();
                                        ziye[12].setVisible(false, i);
                                        if (this.streakNotes == 0 || this.laneHeld[i] != -1) {
                                            this.judgeImage = 3;
                                            this.judgeTimer = 10;
                                            this.missHits++;
                                            this.score -= 10;
                                            this.bonusCount = 0;
                                            this.bonusProgress = 0;
                                        }
                                    }
                                }
                                // judgeTimer at 10 with the miss image means a miss was recorded
                                // this tick, so the streak ends here.
                                if (this.judgeTimer == 10 && this.judgeImage == 3) {
                                    this.streakNotes = 0;
                                }
                                if (this.score < 0) {
                                    this.score = 0;
                                }
                                // feed the next chart row into the lanes
                                if (++this.rowTimer > this.rowDelay) {
                                    this.rowTimer = 0;
                                    // A row is fed every rowDelay + 1 ticks until SongData.rows
                                    // runs out. Each non-zero cell adds a note of that length at y
                                    // 0 and x 3 + 33 * lane, so lane 2 gets x 69.
                                    if (++this.noteRow < SongData.rows.length) {
                                        for (int i = 0; i < 3; i++) {
                                            if (SongData.rows[this.noteRow][i] != 0) {
                                                Track track = this.tracks[i];
                                                byte length = SongData.rows[this.noteRow][i];
                                                int x = 3 + i * 33;
                                                // The note is added only if advancing tail would not
                                                // meet head; a full lane drops it.
                                                if (track.nextIndex(track.tail) != track.head) {
                                                    track.notes[track.tail].judgement = -1;
                                                    track.notes[track.tail].length = length;
                                                    track.notes[track.tail].position.x = x;
                                                    track.notes[track.tail].position.y = 0;
                                                    track.tail = track.nextIndex(track.tail);
                                                }
                                            }
                                        }
                                    }
                                }
                                if (this.judgeTimer > 0) {
                                    this.judgeTimer--;
                                }
                                if (this.chainTimer > 0) {
                                    this.chainTimer--;
                                }
                                // Effect layers step while visible. A finished layer that is not
                                // held is hidden and set back to action 0.
                                for (int i = 0; i < 6; i++) {
                                    if (ziye[12].isVisible(i)) {
                                        ziye[12].nextFrame(i);
                                    }
                                    if (isSpriteFinished(12, i) && !ziye[12].isHeld(i)) {
                                        ziye[12].setVisible(false, i);
                                        ziye[12].playAction(0, false, i);
                                    }
                                }
                                if (this.streakNotes > this.maxStreak) {
                                    this.maxStreak = this.streakNotes;
                                }
                                if (this.bonusCount > this.maxBonusCount) {
                                    this.maxBonusCount = this.bonusCount;
                                }
                            }
                            break;
                        case 8:
                            // Mode 1 tick; nothing here runs while the pause menu is open.
                            if (!this.inMenu) {
                                if (this.songEnded) {
                                    this.advanceSprite(9, 0);
                                    if (isSpriteFinished(9, 0) && ziye[9].getAction(0) == 0) {
                                        this.advanceSprite(0, 0);
                                        if (ziye[0].getFrame(0) == 15) {
                                            this.sound.stop();
                                            // The same hand-over as in lane mode, into results
                                            // state 4.
                                            this.changeState(4, true);
                                            this.loadSpriteSheet(0);
                                            ziye[0].setFrame(15, 0);
                                            // grade: 0 best .. 3 lowest; a good grade unlocks the next song
                                            switch (this.song) {
                                                case 0:
                                                    // Example: 20000 matches only the second test,
                                                    // giving rank 2; 24000 sets rank 1 at the third test
                                                    // and then rank 0 at the fourth.
                                                    if (this.score <= 16000) {
                                                        this.rank = 3;
                                                    }
                                                    if (this.score > 16000 && this.score <= 20000) {
                                                        this.rank = 2;
                                                    }
                                                    if (this.score > 20000 && this.score <= 24000) {
                                                        this.rank = 1;
                                                    }
                                                    if (this.score >= 24000) {
                                                        this.rank = 0;
                                                    }
                                                    break;
                                                case 1:
                                                    if (this.score <= 40000) {
                                                        this.rank = 3;
                                                    }
                                                    if (this.score > 40000 && this.score <= 45000) {
                                                        this.rank = 2;
                                                    }
                                                    if (this.score > 45000 && this.score <= 53000) {
                                                        this.rank = 1;
                                                    }
                                                    if (this.score >= 53000) {
                                                        this.rank = 0;
                                                    }
                                                    break;
                                                case 2:
                                                    if (this.score <= 28000) {
                                                        this.rank = 3;
                                                    }
                                                    if (this.score > 28000 && this.score <= 38000) {
                                                        this.rank = 2;
                                                    }
                                                    if (this.score > 38000 && this.score <= 47000) {
                                                        this.rank = 1;
                                                    }
                                                    if (this.score >= 47000) {
                                                        this.rank = 0;
                                                    }
                                                    break;
                                                case 3:
                                                    if (this.score <= 38000) {
                                                        this.rank = 3;
                                                    }
                                                    if (this.score > 38000 && this.score <= 47000) {
                                                        this.rank = 2;
                                                    }
                                                    if (this.score > 47000 && this.score <= 50000) {
                                                        this.rank = 1;
                                                    }
                                                    if (this.score >= 50000) {
                                                        this.rank = 0;
                                                    }
                                                    break;
                                                case 4:
                                                    if (this.score <= 20000) {
                                                        this.rank = 3;
                                                    }
                                                    if (this.score > 20000 && this.score <= 24000) {
                                                        this.rank = 2;
                                                    }
                                                    if (this.score > 24000 && this.score <= 28000) {
                                                        this.rank = 1;
                                                    }
                                                    if (this.score >= 28000) {
                                                        this.rank = 0;
                                                    }
                                                    break;
                                                case 5:
                                                    if (this.score <= 23000) {
                                                        this.rank = 3;
                                                    }
                                                    if (this.score > 23000 && this.score <= 30000) {
                                                        this.rank = 2;
                                                    }
                                                    if (this.score > 30000 && this.score <= 38000) {
                                                        this.rank = 1;
                                                    }
                                                    if (this.score >= 38000) {
                                                        this.rank = 0;
                                                    }
                                                    break;
                                                case 6:
                                                    if (this.score <= 28000) {
                                                        this.rank = 3;
                                                    }
                                                    if (this.score > 28000 && this.score <= 35000) {
                                                        this.rank = 2;
                                                    }
                                                    if (this.score > 35000 && this.score <= 40000) {
                                                        this.rank = 1;
                                                    }
                                                    if (this.score >= 40000) {
                                                        this.rank = 0;
                                                    }
                                                    break;
                                                case 7:
                                                    if (this.score <= 17000) {
                                                        this.rank = 3;
                                                    }
                                                    if (this.score > 17000 && this.score <= 28000) {
                                                        this.rank = 2;
                                                    }
                                                    if (this.score > 28000 && this.score <= 35000) {
                                                        this.rank = 1;
                                                    }
                                                    if (this.score >= 35000) {
                                                        this.rank = 0;
                                                        // An S on song 7 (35000 or more) unlocks song 8.
                                                        // song + 1 is at most 9 in the cases that
                                                        // unlock, so it stays inside the 10 records.
                                                        this.rhythm[this.song + 1].locked = false;
                                                    }
                                                    break;
                                                case 8:
                                                    if (this.score <= 38000) {
                                                        this.rank = 3;
                                                    }
                                                    if (this.score > 38000 && this.score <= 50000) {
                                                        this.rank = 2;
                                                    }
                                                    if (this.score > 50000 && this.score <= 70000) {
                                                        this.rank = 1;
                                                        // Within this switch only songs 7 and 8 change a
                                                        // lock. Song 8 unlocks song 9 at rank 1 or 0, that
                                                        // is, with more than 50000 points.
                                                        this.rhythm[this.song + 1].locked = false;
                                                    }
                                                    if (this.score >= 70000) {
                                                        this.rank = 0;
                                                        this.rhythm[this.song + 1].locked = false;
                                                    }
                                                    break;
                                                case 9:
                                                    if (this.score <= 40000) {
                                                        this.rank = 3;
                                                    }
                                                    if (this.score > 40000 && this.score <= 60000) {
                                                        this.rank = 2;
                                                    }
                                                    if (this.score > 60000 && this.score <= 80000) {
                                                        this.rank = 1;
                                                    }
                                                    if (this.score >= 80000) {
                                                        this.rank = 0;
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                            // Only the in-memory record changes until saveData
                                            // runs.
                                            if (this.score > this.rhythm[this.song].bestScore) {
                                                this.rhythm[this.song].bestScore = this.score;
                                            }
                                        }
                                    }
                                    break;
                                }
                                if (this.sound.isFinished()) {
                                    this.sound.stop();
                                    ziye[1].setVisible(false, 0);
                                    ziye[7].setVisible(false, 0);
                                    ziye[8].setVisible(false, 0);
                                    ziye[9].playAction(0, false, 0);
                                    ziye[9].setFrame(0, 0);
                                    ziye[9].setVisible(true, 0);
                                    this.songEnded = true;
                                    break;
                                }
                                // The ball moves each tick; reaching 205 wraps it to 76 and counts
                                // a pass.
                                this.ballX += this.speed;
                                if (this.ballX >= 205) {
                                    this.ballX = 76;
                                    this.comboTimer = 0;
                                    this.barCount++;
                                    // At the end of each pass from the third on, a row still
                                    // unjudged that asked for keys is a miss. The next row then
                                    // begins with a clean match.
                                    if (this.barCount > 2) {
                                        if (this.judge == 0 && DanceCharts.patterns[this.song][this.patternIndex][0] != 5) {
                                            this.judgeTimer = 10;
                                            this.judgeImage = 3;
                                            this.combo = 0;
                                            this.resetDancer();
                                        }
                                        this.judge = 0;
                                        this.patternIndex++;
                                        this.matchedCount = 0;
                                        this.pendingKey = 5;
                                        if (this.patternIndex == DanceCharts.patterns[this.song].length) {
                                            this.patternIndex = 0;
                                        }
                                    }
                                }
                                if (this.judgeTimer > 0) {
                                    this.judgeTimer--;
                                }
                                if (this.combo > this.maxCombo) {
                                    this.maxCombo = this.combo;
                                }
                                this.advanceSprite(3, 0);
                                if (this.barCount > 0) {
                                    this.advanceSprite(6, 0);
                                }
                                // Sprite 9 goes back to its looping action 1 when a one-shot
                                // action ends.
                                if (isSpriteFinished(9, 0)) {
                                    ziye[9].playAction(1, true, 0);
                                }
                                if (this.score == 0) {
                                    ziye[9].setVisible(true, 0);
                                }
                                if (ziye[this.dancerPose].isVisible(0)) {
                                    ziye[this.dancerPose].nextFrame(0);
                                    this.nextDancerPose(this.dancerPose);
                                }
                                this.advanceSprite(4, 0);
                                this.advanceSprite(5, 0);
                                this.advanceSprite(9, 0);
                                if (this.combo >= 2) {
                                    this.comboLevel = 0;
                                }
                                if (this.combo >= 3) {
                                    this.comboLevel = 1;
                                }
                                if (this.combo >= 5) {
                                    this.comboLevel = 2;
                                }
                                ziye[4].setAction(this.comboLevel, 0);
                                ziye[5].setAction(this.comboLevel, 0);
                                // The lamp steps when ballX is a multiple of 4. At speed 2 from 76
                                // that is every second tick; at speed 3 it is every fourth tick
                                // (76, 88, 100, ...).
                                if (this.ballX % 4 == 0) {
                                    this.lampFrame = ++this.lampFrame % 4;
                                }
                                if (this.hitTimer > 0) {
                                    this.hitTimer--;
                                }
                                if (this.comboTimer > 0) {
                                    this.comboTimer--;
                                }
                                // Burst layers step while visible and hide on their last frame.
                                for (int i = 0; i < 7; i++) {
                                    if (ziye[11].isVisible(i)) {
                                        ziye[11].nextFrame(i);
                                    }
                                    if (isSpriteFinished(11, i)) {
                                        ziye[11].setVisible(false, i);
                                    }
                                }
                                if (this.stageBackground == 1 || this.stageBackground == 3) {
                                    // Every 11 ticks, 0 to 3 notes spawn at y -10 with x from 100
                                    // to 319. Notes starting past 240 use dx 2 and the others 1 or
                                    // 2; type 0 falls 1 to 3 per move and type 1 falls 1 to 2.
                                    // Each takes the first free pool slot.
                                    if (++this.flowerTimer > 10) {
                                        this.flowerTimer = 0;
                                        int count = absValue(this.rand.nextInt() % 4);
                                        for (int i = 0; i < count; i++) {
                                            int type = absValue(this.rand.nextInt() % 2);
                                            int x;
                                            int dx;
                                            if ((x = 100 + absValue(this.rand.nextInt() % 220)) > 240) {
                                                dx = 2;
                                            } else {
                                                dx = 1 + absValue(this.rand.nextInt() % 2);
                                            }
                                            int dy;
                                            if (type == 0) {
                                                dy = 1 + absValue(this.rand.nextInt() % 3);
                                            } else {
                                                dy = 1 + absValue(this.rand.nextInt() % 2);
                                            }
                                            for (int j = 0; j < this.fallingNotes.length; j++) {
                                                if (!this.fallingNotes[j].isActive()) {
                                                    this.fallingNotes[j].spawn(type, x, -10, dx, dy);
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                    // Notes that are off screen are freed, and the rest move.
                                    for (int i = 0; i < this.fallingNotes.length; i++) {
                                        if (this.fallingNotes[i].isOutOfScreen()) {
                                            this.fallingNotes[i].deactivate();
                                        } else {
                                            this.fallingNotes[i].move();
                                        }
                                    }
                                }
                            }
                            break;
                        case 9:
                            // Mode 0 loader, one step per tick like loadDanceStage. Steps 17 to 30
                            // load nothing and only fill the bar.
                            if (this.introStep < 30) {
                                this.introStep++;
                                switch (this.introStep) {
                                    case 1:
                                        this.sound.stop();
                                        this.songEnded = false;
                                        break;
                                    case 2:
                                        this.loadSpriteSheet(1);
                                        this.dancerPose = 1;
                                        ziye[this.dancerPose].setVisible(false, 0);
                                        break;
                                    case 3:
                                        this.loadSpriteSheet(7);
                                        break;
                                    case 4:
                                        this.loadSpriteSheet(8);
                                        break;
                                    case 5:
                                        this.loadSpriteSheet(9);
                                        ziye[9].setAction(1, 0);
                                        break;
                                    case 6:
                                        try {
                                            this.image[23] = Image.createImage(this.imagePath[23]);
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                        break;
                                    case 7:
                                        try {
                                            this.image[70] = Image.createImage(this.imagePath[70]);
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                        break;
                                    case 8:
                                        // Sprite 12 has six effect layers, all hidden until a lane
                                        // press.
                                        this.loadSpriteSheet(12);
                                        for (int i = 0; i < 6; i++) {
                                            ziye[12].setVisible(false, i);
                                        }
                                        break;
                                    case 9:
                                        // The digit sheet is loaded keyed, and arrow image 76 is
                                        // loaded for the pause menu.
                                        this.image[5] = this.loadKeyedImage(5);
                                        try {
                                            this.image[76] = Image.createImage(this.imagePath[76]);
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                        break;
                                    case 10:
                                        this.loadSpriteSheet(0);
                                        ziye[0].setFrame(0, 0);
                                        break;
                                    case 11:
                                        try {
                                            this.image[11] = Image.createImage(this.imagePath[11]);
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                        break;
                                    case 12:
                                        try {
                                            this.image[19] = Image.createImage(this.imagePath[19]);
                                            this.image[48] = Image.createImage(this.imagePath[48]);
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                        break;
                                    case 13:
                                        try {
                                            this.image[29] = Image.createImage(this.imagePath[29]);
                                            this.image[30] = Image.createImage(this.imagePath[30]);
                                            this.image[31] = Image.createImage(this.imagePath[31]);
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                        break;
                                    case 14:
                                        try {
                                            this.image[16] = Image.createImage(this.imagePath[16]);
                                            this.image[15] = Image.createImage(this.imagePath[15]);
                                            this.image[12] = Image.createImage(this.imagePath[12]);
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                        break;
                                    case 15:
                                        try {
                                            this.image[58] = Image.createImage(this.imagePath[58]);
                                            this.image[32] = Image.createImage(this.imagePath[32]);
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                        // The pause menu panel is loaded keyed.
                                        this.image[78] = this.loadKeyedImage(78);
                                        break;
                                    case 16:
                                        // Per-song chart speed: rowDelay sets the ticks between
                                        // rows, fallSpeed the fall per tick, and tickLength the
                                        // tick length.
                                        // Example: song 9 feeds a row every 2 ticks and drops
                                        // notes 14 px per tick at 73 ms.
                                        switch (this.song) {
                                            case 0:
                                                this.rowDelay = 3;
                                                this.fallSpeed = 4;
                                                this.tickLength = 61;
                                                this.music.load("Kge");
                                                break;
                                            case 1:
                                                this.rowDelay = 1;
                                                this.fallSpeed = 5;
                                                this.tickLength = 75;
                                                this.music.load("Jiandan");
                                                break;
                                            case 2:
                                                this.rowDelay = 2;
                                                this.fallSpeed = 4;
                                                this.tickLength = 74;
                                                this.music.load("Buxiang");
                                                break;
                                            case 3:
                                                this.rowDelay = 1;
                                                this.fallSpeed = 6;
                                                this.tickLength = 75;
                                                this.music.load("Kexi");
                                                break;
                                            case 4:
                                                this.rowDelay = 3;
                                                this.fallSpeed = 5;
                                                this.tickLength = 63;
                                                this.music.load("Pengyou");
                                                break;
                                            case 5:
                                                this.rowDelay = 1;
                                                this.fallSpeed = 7;
                                                this.tickLength = 62;
                                                this.music.load("Just");
                                                break;
                                            case 6:
                                                this.rowDelay = 1;
                                                this.fallSpeed = 8;
                                                this.tickLength = 62;
                                                this.music.load("Qili");
                                                break;
                                            case 7:
                                                this.rowDelay = 2;
                                                this.fallSpeed = 8;
                                                this.tickLength = 62;
                                                this.music.load("Qinghua");
                                                break;
                                            case 8:
                                                this.rowDelay = 3;
                                                this.fallSpeed = 10;
                                                this.tickLength = 62;
                                                this.music.load("Poker");
                                                break;
                                            case 9:
                                                this.rowDelay = 1;
                                                this.fallSpeed = 14;
                                                this.tickLength = 73;
                                                this.music.load("Believe");
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                            // Resets the lane-mode counters so a reload from the pause menu starts
                            // clean. It then drops the loading images, records state 7 for the
                            // pause menu and starts the song's sound. The lanes are not touched
                            // here; the pause-menu and results paths empty them.
                            if (this.introStep >= 30) {
                                this.noteRow = 0;
                                this.streakNotes = 0;
                                this.score = 0;
                                this.shownScore = 0;
                                this.judgeTimer = 0;
                                this.bonusCount = 0;
                                this.bonusProgress = 0;
                                this.showGrade = false;
                                this.maxStreak = 0;
                                this.maxBonusCount = 0;
                                this.perfectHits = 0;
                                this.greatHits = 0;
                                this.goodHits = 0;
                                this.missHits = 0;
                                this.inMenu = false;
                                lastScreen = 7;
                                this.image[7] = null;
                                this.image[35] = null;
                                this.image[27] = null;
                                this.changeState(7, false);
                                this.sound.play(this.song, 0, false);
                            }
                            break;
                        case 10:
                            this.loadDanceStage();
                            break;
                        case 12:
                            this.blinkArrow();
                            break;
                        case 15:
                            // The same count-up and grade slide as state 4, for the lane-mode
                            // results.
                            if (this.shownScore < this.score) {
                                this.shownScore += this.score / 180;
                            }
                            if (this.shownScore > this.score || this.score < 180) {
                                this.shownScore = this.score;
                            }
                            if (ziye[0].getFrame(0) == 21) {
                                this.showGrade = true;
                            }
                            if (this.shownScore == this.score && this.showGrade) {
                                if (this.gradeX < 168) {
                                    this.gradeX += 16;
                                }
                                if (this.gradeY > 0) {
                                    this.gradeY -= 24;
                                }
                                if (this.gradeX > 168) {
                                    this.gradeX = 168;
                                }
                                if (this.gradeY < 0) {
                                    this.gradeY = 0;
                                }
                            }
                            this.advanceSprite(0, 0);
                            break;
                        case 16:
                        case 17:
                            this.blinkArrow();
                            break;
                        default:
                            break;
                    }
                    this.repaint();
                    this.serviceRepaints();
                }
            }
        }
        return saved;
    }

    // Maps a key code to the game's key index (0 left soft, 1 right soft, 2-5 directions, 6 fire)
    private int mapKey(int keyCode) {
        // getGameAction throws IllegalArgumentException for a code that is not a key, so such
        // codes fall back to -1 and are matched by their raw value.
        int gameAction;
        try {
            gameAction = this.getGameAction(keyCode);
        } catch (Exception e) {
            gameAction = -1;
        }
        // Game actions are folded into numeric keys, so the joystick and the keypad give the same
        // index.
        switch (gameAction) {
            case UP:
                keyCode = KEY_NUM2;
                break;
            case LEFT:
                keyCode = KEY_NUM4;
                break;
            case RIGHT:
                keyCode = KEY_NUM6;
                break;
            case DOWN:
                keyCode = KEY_NUM8;
                break;
            case FIRE:
                keyCode = KEY_NUM5;
                break;
            default:
                break;
        }
        // Raw codes -6 and -7 are the soft keys. Any code not listed maps to 0, the same as the
        // left soft key.
        switch (keyCode) {
            case -7:
                return 1;
            case -6:
                return 0;
            case KEY_NUM1:
                return 7;
            case KEY_NUM2:
                return 4;
            case KEY_NUM3:
                return 8;
            case KEY_NUM4:
                return 2;
            case KEY_NUM5:
                return 6;
            case KEY_NUM6:
                return 3;
            case KEY_NUM8:
                return 5;
            default:
                return 0;
        }
    }

    private static void setKeyState(int key, boolean pressed) {
        if (pressed) {
            keyStatus |= key;
        } else {
            keyStatus &= ~key;
        }
        keyToggle[key] = pressed;
    }

    /**
     * Handles a press for the current state, mapping the code once for the key state and once for
     * dispatch. Nothing happens while changingState is set.
     */
    protected final void keyPressed(int keyCode) {
        setKeyState(this.mapKey(keyCode), true);
        int key = this.mapKey(keyCode);
        if (!this.changingState) {
            switch (gameState) {
                case 1:
                    switch (key) {
                        // Title: the left soft key enters with sound on at 60, and the right soft
                        // key enters with sound off. Both act only after the reveal, and fire
                        // completes the reveal at once.
                        case 0:
                            this.soundOn = true;
                            this.volume = 60;
                            if (this.logoStep == 24) {
                                this.loadSpriteSheet(2);
                                this.changeState(2, false);
                                this.sound.setVolume(this.volume);
                                this.sound.play(20, 0, true);
                                this.menuIdle = true;
                                // Any saved score clears initialization, and the wheel then opens
                                // on the second item (sel1 1, sel2 5) instead of the first.
                                for (int i = 0; i < 10; i++) {
                                    if (this.rhythm[i].bestScore != 0 || this.perfect[i].bestScore != 0) {
                                        this.initialization = false;
                                    }
                                }
                                if (this.initialization) {
                                    this.sel1 = 0;
                                    this.sel2 = 0;
                                } else {
                                    this.sel1 = 1;
                                    this.sel2 = 5;
                                }
                                ziye[2].setFrame(0, 0);
                                ziye[2].setPlaying(false);
                            }
                            break;
                        case 1:
                            this.volume = 0;
                            this.soundOn = false;
                            if (this.logoStep == 24) {
                                this.loadSpriteSheet(2);
                                this.changeState(2, false);
                                this.sound.setVolume(this.volume);
                                this.sound.play(20, 0, true);
                                this.menuIdle = true;
                                for (int i = 0; i < 10; i++) {
                                    if (this.rhythm[i].bestScore != 0 || this.perfect[i].bestScore != 0) {
                                        this.initialization = false;
                                    }
                                }
                                if (this.initialization) {
                                    this.sel1 = 0;
                                    this.sel2 = 0;
                                } else {
                                    this.sel1 = 1;
                                    this.sel2 = 5;
                                }
                                ziye[2].setFrame(0, 0);
                                ziye[2].setPlaying(false);
                            }
                            break;
                        case 6:
                            this.logoStep = 24;
                            break;
                        default:
                            break;
                    }
                    return;
                case 2:
                    // Menu keys act only while the wheel rests on frame 0, so turns cannot be
                    // stacked.
                    if (ziye[2].getFrame(0) == 0) {
                        switch (key) {
                            case 0:
                                // Confirming exit saves, and setting saved ends runLoop.
                                if (this.exitConfirm) {
                                    this.saveData();
                                }
                                break;
                            case 1:
                                this.exitConfirm = false;
                                break;
                            case 2:
                            case 4:
                                this.menuIdle = false;
                                this.menuTurn = 1;
                                ziye[2].playAction(this.menuTurn, false, 0);
                                ziye[2].setPlaying(true);
                                break;
                            case 3:
                            case 5:
                                this.menuIdle = false;
                                this.menuTurn = 0;
                                ziye[2].playAction(this.menuTurn, false, 0);
                                ziye[2].setPlaying(true);
                                break;
                            case 6:
                                // Fire acts on sel1. 0 goes straight to mode select if nothing is
                                // saved and otherwise asks in state 14 before resetting; 1 goes to
                                // mode select; 2 opens options; 3 the version screen; 4 help; 5
                                // the exit dialog.
                                switch (this.sel1) {
                                    case 0:
                                        if (this.initialization) {
                                            gameMode = 0;
                                            ziye[16].setAction(0, 0);
                                            ziye[16].setPlaying(false);
                                            ziye[14].setPlaying(false);
                                            ziye[15].setPlaying(false);
                                            ziye[14].setVisible(false, 0);
                                            ziye[15].setVisible(false, 0);
                                            this.changeState(3, false);
                                            break;
                                        }
                                        this.changeState(14, false);
                                        break;
                                    case 1:
                                        gameMode = 0;
                                        ziye[16].setAction(0, 0);
                                        ziye[16].setPlaying(false);
                                        ziye[14].setPlaying(false);
                                        ziye[15].setPlaying(false);
                                        ziye[14].setVisible(false, 0);
                                        ziye[15].setVisible(false, 0);
                                        this.changeState(3, false);
                                        break;
                                    case 2:
                                        this.changeState(13, false);
                                        this.optionIndex = 0;
                                        break;
                                    case 3:
                                        this.changeState(11, false);
                                        break;
                                    case 4:
                                        this.changeState(12, false);
                                        this.helpPage = 0;
                                        break;
                                    case 5:
                                        this.exitConfirm = true;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    return;
                case 3:
                    // Keys act only while sprite 16 is at rest.
                    if (ziye[16].getFrame(0) == 0) {
                        switch (key) {
                            case 0:
                            case 6:
                                this.sound.stop();
                                switch (gameMode) {
                                    case 0:
                                        // Mode 0 opens only when menubc.isUnlocked(1) holds;
                                        // otherwise state 18 shows. The loop clears initialization
                                        // on the first non-zero mode 0 score; with none, state 17
                                        // shows before the list.
                                        if (this.menubc.isUnlocked(1)) {
                                            for (int i = 0; i < 10; i++) {
                                                if (this.perfect[i].bestScore != 0) {
                                                    this.initialization = false;
                                                    break;
                                                }
                                                this.initialization = true;
                                            }
                                            if (!this.initialization) {
                                                this.song = 0;
                                                this.changeState(5, false);
                                                break;
                                            }
                                            this.changeState(17, false);
                                            break;
                                        }
                                        this.changeState(18, false);
                                        this.sound.stop();
                                        break;
                                    case 1:
                                        if (this.menubc.isUnlocked(0)) {
                                            for (int i = 0; i < 10; i++) {
                                                if (this.rhythm[i].bestScore != 0) {
                                                    this.initialization = false;
                                                    break;
                                                }
                                                this.initialization = true;
                                            }
                                            if (!this.initialization) {
                                                this.song = 0;
                                                this.changeState(6, false);
                                                break;
                                            }
                                            this.changeState(16, false);
                                            break;
                                        }
                                        this.changeState(18, false);
                                        this.sound.stop();
                                        break;
                                    default:
                                        break;
                                }
                                // The preview starts 14 ticks after entering a list.
                                this.previewDelay = 16;
                                this.loadSpriteSheet(13);
                                break;
                            case 1:
                                if (ziye[2].getImage() != null) {
                                    this.loadSpriteSheet(2);
                                }
                                this.loadSpriteSheet(10);
                                ziye[2].setPlaying(false);
                                this.changeState(2, false);
                                this.menuIdle = true;
                                // initialization is recomputed from both record arrays before the
                                // wheel position is chosen.
                                this.initialization = true;
                                for (int i = 0; i < 10; i++) {
                                    if (this.rhythm[i].bestScore != 0 || this.perfect[i].bestScore != 0) {
                                        this.initialization = false;
                                    }
                                }
                                if (!this.initialization) {
                                    this.sel1 = 1;
                                    this.sel2 = 5;
                                }
                                break;
                            case 2:
                            case 4:
                                this.menuIdle = false;
                                // Left or up, and right or down, start the mode switch; runLoop
                                // flips gameMode when sprite 16 finishes.
                                ziye[16].setPlaying(true);
                                ziye[14].setPlaying(true);
                                ziye[15].setPlaying(true);
                                switch (gameMode) {
                                    case 0:
                                        ziye[15].setVisible(true, 0);
                                        break;
                                    case 1:
                                        ziye[14].setVisible(true, 0);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 3:
                            case 5:
                                this.menuIdle = false;
                                ziye[16].setPlaying(true);
                                ziye[14].setPlaying(true);
                                ziye[15].setPlaying(true);
                                switch (gameMode) {
                                    case 0:
                                        ziye[15].setVisible(true, 0);
                                        break;
                                    case 1:
                                        ziye[14].setVisible(true, 0);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    return;
                case 4:
                case 15:
                    // Results keys: the right soft key leaves once the count-up is done, and fire
                    // finishes the count-up at once.
                    switch (key) {
                        case 0:
                            break;
                        case 1:
                            if (this.shownScore == this.score) {
                                this.song = 0;
                                switch (gameMode) {
                                    case 0:
                                        // Returns to the list of the same mode with images
                                        // released; mode 0 also empties the lanes.
                                        this.changeState(5, true);
                                        for (int i = 0; i < 3; i++) {
                                            while (!this.tracks[i].isEmpty()) {
                                                this.tracks[i].removeHead();
                                            }
                                        }
                                        break;
                                    case 1:
                                        this.changeState(6, true);
                                        break;
                                    default:
                                        break;
                                }
                                this.judgeTimer = 0;
                                // The grade badge and the list slide go back to their start
                                // values.
                                this.gradeX = 85;
                                this.gradeY = 125;
                                this.listSlide = 0;
                            }
                            break;
                        case 6:
                            this.shownScore = this.score;
                            break;
                        default:
                            break;
                    }
                    return;
                case 5:
                case 6:
                    // List keys wait for the tip to end and are ignored while previewDelay is 1 or
                    // 2, around the tick that starts the preview.
                    if (this.lockTipTimer <= 0 && this.previewDelay != 1 && this.previewDelay != 2) {
                        switch (key) {
                            case 0:
                            // Fire or the left soft key stops the preview and starts the loader of
                            // the current mode with images released.
                            case 6:
                                switch (gameMode) {
                                    case 0:
                                        this.introStep = 0;
                                        this.sound.stop();
                                        this.changeState(9, true);
                                        break;
                                    case 1:
                                        this.introStep = 0;
                                        this.sound.stop();
                                        this.changeState(10, true);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 1:
                                // The right soft key returns to mode select with sound 20, after
                                // recomputing initialization from the records.
                                for (int i = 0; i < 10; i++) {
                                    if (this.rhythm[i].bestScore != 0 || this.perfect[i].bestScore != 0) {
                                        this.initialization = false;
                                    }
                                }
                                this.sound.play(20, 0, true);
                                this.changeState(3, false);
                                this.listSlide = 0;
                                break;
                            case 2:
                            case 4:
                                this.sound.stop();
                                this.previewDelay = 16;
                                // Moves wrap within 0 to 9: up from 0 gives 9, and down from 9
                                // gives 0. Each move stops the preview and restarts its delay.
                                this.song = (--this.song + 10) % 10;
                                this.listSlide = 0;
                                break;
                            case 3:
                            case 5:
                                this.sound.stop();
                                this.previewDelay = 16;
                                this.song = (++this.song + 10) % 10;
                                this.listSlide = 0;
                                break;
                            default:
                                break;
                        }
                    }
                    return;
                case 7:
                    this.handleLaneKey(key);
                    return;
                case 8:
                    this.handleInGameKey(key);
                    return;
                case 11:
                    switch (key) {
                        // The right soft key returns to the main menu.
                        case 1:
                            this.loadSpriteSheet(2);
                            this.loadSpriteSheet(10);
                            ziye[2].setPlaying(false);
                            this.changeState(2, false);
                            break;
                        default:
                            break;
                    }
                    return;
                case 12:
                    switch (key) {
                        case 1:
                            // Opened from the main menu, back returns there; opened from the pause
                            // menu, it returns to the playfield in lastScreen with inMenu still
                            // set.
                            if (!this.inMenu) {
                                this.loadSpriteSheet(2);
                                this.loadSpriteSheet(10);
                                ziye[2].setPlaying(false);
                                this.changeState(2, false);
                                this.menuIdle = true;
                                break;
                            }
                            this.changeState(lastScreen, false);
                            break;
                        case 4:
                            this.helpPage--;
                            if (this.helpPage < 0) {
                                this.helpPage = 0;
                            }
                            break;
                        case 5:
                            this.helpPage++;
                            if (this.helpPage > 2) {
                                this.helpPage = 2;
                            }
                            break;
                        default:
                            break;
                    }
                    return;
                case 13:
                    // Options keys. Either soft key leaves. On the volume row, left lowers the
                    // volume by 20 and turns sound off at 0, and right raises it by 20 up to 100
                    // and turns sound on. On the toggle row, left, right and fire flip sound
                    // between off and 60. Example: 60 lowered three times gives 40, 20, then 0
                    // with sound off.
                    switch (key) {
                        case 0:
                        case 1:
                            if (!this.inMenu) {
                                createSprite(2, 0, false, 1);
                                this.loadSpriteSheet(10);
                                ziye[2].setPlaying(false);
                                this.changeState(2, false);
                                this.menuIdle = true;
                                break;
                            }
                            this.changeState(lastScreen, false);
                            break;
                        case 2:
                            switch (this.optionIndex) {
                                case 0:
                                    this.volume -= 20;
                                    if (this.volume <= 0) {
                                        this.volume = 0;
                                        this.soundOn = false;
                                    }
                                    break;
                                case 1:
                                    this.soundOn = !this.soundOn;
                                    if (this.soundOn) {
                                        this.volume = 60;
                                        break;
                                    }
                                    this.volume = 0;
                                    break;
                                default:
                                    break;
                            }
                            // Each change is applied to the player at once.
                            this.sound.setVolume(this.volume);
                            break;
                        case 3:
                            switch (this.optionIndex) {
                                case 0:
                                    this.soundOn = true;
                                    this.volume += 20;
                                    if (this.volume > 100) {
                                        this.volume = 100;
                                    }
                                    break;
                                case 1:
                                    this.soundOn = !this.soundOn;
                                    if (this.soundOn) {
                                        this.volume = 60;
                                        break;
                                    }
                                    this.volume = 0;
                                    break;
                                default:
                                    break;
                            }
                            this.sound.setVolume(this.volume);
                            break;
                        case 4:
                            this.optionIndex = (--this.optionIndex + 2) % 2;
                            break;
                        case 5:
                            this.optionIndex = (++this.optionIndex + 2) % 2;
                            break;
                        case 6:
                            switch (this.optionIndex) {
                                case 1:
                                    this.soundOn = !this.soundOn;
                                    if (this.soundOn) {
                                        this.volume = 60;
                                        break;
                                    }
                                    this.volume = 0;
                                    break;
                                default:
                                    break;
                            }
                            this.sound.setVolume(this.volume);
                            break;
                        default:
                            break;
                    }
                    return;
                case 14:
                    switch (key) {
                        case 0:
                            // Confirmed reset: fresh records, all unlocked, with no best score and
                            // the standard difficulties, followed by mode select. Storage keeps
                            // the old scores until saveData runs.
                            for (int i = 0; i < 10; i++) {
                                this.rhythm[i] = new DanceRecord(this);
                                this.rhythm[i].bestScore = 0;
                                this.rhythm[i].locked = false;
                                this.perfect[i] = new LegendRecord(this);
                                this.perfect[i].bestScore = 0;
                                this.perfect[i].locked = false;
                            }
                            this.rhythm[0].locked = false;
                            this.perfect[0].locked = false;
                            this.rhythm[0].difficulty = 1;
                            this.rhythm[1].difficulty = 2;
                            this.rhythm[2].difficulty = 2;
                            this.rhythm[3].difficulty = 3;
                            this.rhythm[4].difficulty = 3;
                            this.rhythm[5].difficulty = 5;
                            this.rhythm[6].difficulty = 5;
                            this.rhythm[7].difficulty = 7;
                            this.rhythm[8].difficulty = 7;
                            this.rhythm[9].difficulty = 9;
                            this.perfect[0].difficulty = 1;
                            this.perfect[1].difficulty = 2;
                            this.perfect[2].difficulty = 2;
                            this.perfect[3].difficulty = 3;
                            this.perfect[4].difficulty = 3;
                            this.perfect[5].difficulty = 5;
                            this.perfect[6].difficulty = 5;
                            this.perfect[7].difficulty = 7;
                            this.perfect[8].difficulty = 7;
                            this.perfect[9].difficulty = 9;
                            gameMode = 0;
                            ziye[16].setAction(0, 0);
                            ziye[16].setPlaying(false);
                            ziye[14].setPlaying(false);
                            ziye[15].setPlaying(false);
                            ziye[14].setVisible(false, 0);
                            ziye[15].setVisible(false, 0);
                            this.changeState(3, false);
                            break;
                        case 1:
                            // The right soft key cancels back to the main menu.
                            this.loadSpriteSheet(2);
                            this.loadSpriteSheet(10);
                            this.changeState(2, false);
                            this.menuIdle = true;
                            break;
                        default:
                            break;
                    }
                    return;
                case 16:
                case 17:
                    switch (key) {
                        case 0:
                        case 6:
                            // First-entry screens: fire or the left soft key opens the matching
                            // list on song 0, and the right soft key returns to mode select.
                            switch (gameState) {
                                case 16:
                                    this.song = 0;
                                    this.changeState(6, false);
                                    return;
                                case 17:
                                    this.song = 0;
                                    this.changeState(5, false);
                                    return;
                                default:
                                    return;
                            }
                        case 1:
                            this.changeState(3, false);
                            break;
                        default:
                            break;
                    }
                    return;
                case 18:
                    this.menubc.handleKey(key);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Repeats only refresh the key state; no screen acts on them.
     */
    protected final void keyRepeated(int keyCode) {
        setKeyState(this.mapKey(keyCode), true);
    }

    /**
     * Handles a release; only lane mode reacts to it.
     */
    protected final void keyReleased(int keyCode) {
        setKeyState(this.mapKey(keyCode), false);
        int key = this.mapKey(keyCode);
        if (!this.changingState) {
            switch (gameState) {
                case 7:
                    {
                        int lane;
                        // Acts only on lane keys whose lane is marked held. A lane whose head note
                        // was never judged (-1) is just released.
                        if ((lane = laneForKey(key)) != -1 && this.laneHeld[lane] != -1) {
                            if (this.tracks[lane].notes[this.tracks[lane].head].judgement != -1) {
                                // Judges only while the note's head is above 272 + 8 * length;
                                // past that, the note is removed without a judgement.
                                if (this.tracks[lane].notes[this.tracks[lane].head].position.y < 272 + (this.tracks[lane].notes[this.tracks[lane].head].length << 3)) {
                                    NoteEvent note = this.tracks[lane].notes[this.tracks[lane].head];
                                    // a held note is judged again by its tail position
                                    if (note.length > 1) {
                                        // Held notes are judged again by their tail, 8 * length
                                        // above the head, using the same windows as a press.
                                        // Example: length 2 released at y 276 puts the tail at
                                        // 260, judgement 2.
                                        int tail = note.length << 3;
                                        if (note.position.y - tail >= 250 && note.position.y - tail <= 274) {
                                            note.judgement = 2;
                                        } else if (note.position.y - tail >= 234 && note.position.y - tail <= 254) {
                                            note.judgement = 1;
                                        } else if (note.position.y - tail >= 193 && note.position.y - tail <= 233) {
                                            note.judgement = 0;
                                        } else if (note.position.y - tail >= 275 && note.position.y - tail <= 284) {
                                            note.judgement = 0;
                                        } else {
                                            note.judgement = -1;
                                        }
                                        ziye[12].setVisible(false, lane);
                                    }
                                    // A miss or a good release ends the streak; the two better
                                    // grades are counted and keep it going.
                                    switch (this.tracks[lane].notes[this.tracks[lane].head].judgement) {
                                        case -1:
                                            this.judgeImage = 3;
                                            this.judgeTimer = 10;
                                            this.missHits++;
                                            this.score -= 10;
                                            this.streakNotes = 0;
                                            this.bonusProgress = 0;
                                            this.bonusCount = 0;
                                            this.laneHeld[lane] = -1;
                                            this.tracks[lane].removeHead();
                                            this.streakNotes = 0;
                                            return;
                                        case 0:
                                            this.judgeImage = 2;
                                            this.judgeTimer = 10;
                                            this.goodHits++;
                                            this.laneHeld[lane] = -1;
                                            this.tracks[lane].removeHead();
                                            this.streakNotes = 0;
                                            return;
                                        case 1:
                                            this.judgeImage = 1;
                                            this.judgeTimer = 10;
                                            this.greatHits++;
                                            break;
                                        case 2:
                                            this.judgeImage = 0;
                                            this.judgeTimer = 10;
                                            this.perfectHits++;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                this.tracks[lane].removeHead();
                            }
                            // The lane is unmarked in every case that reaches this line.
                            this.laneHeld[lane] = -1;
                        }
                        break;
                    }
                default:
                    break;
            }
        }
    }

    private static void saveRecord(byte[] data, String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            // Record 1 holds the whole save. An empty store receives it through addRecord, which
            // gives ID 1 in a new store. Later saves overwrite ID 1 in place, so this method never
            // adds a second record to a store that already has one. The store is closed even when
            // the write fails.
            try {
                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(1, data, 0, data.length);
                }
            } finally {
                store.closeRecordStore();
            }
            return;
        } catch (RecordStoreNotOpenException e) {
            System.out.println(e);
            e.printStackTrace();
            return;
        } catch (InvalidRecordIDException e) {
            System.out.println(e);
            e.printStackTrace();
            return;
        } catch (RecordStoreFullException e) {
            System.out.println(e);
            e.printStackTrace();
            return;
        } catch (RecordStoreNotFoundException e) {
            System.out.println(e);
            e.printStackTrace();
            return;
        } catch (RecordStoreException e) {
            System.out.println(e);
            e.printStackTrace();
            return;
        }
    }

    private static byte[] loadRecord(String name) {
        try {
            // listRecordStores returns null when the suite has no stores yet, that is, on a first
            // run with nothing to load.
            if (RecordStore.listRecordStores() == null) {
                System.out.println("the stores is null");
                return null;
            }
            // Opened without creating it, so a missing store or record throws a
            // RecordStoreException subclass and the method returns null.
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[] record = store.getRecord(1);
            store.closeRecordStore();
            return record;
        } catch (RecordStoreException e) {
            System.out.println(e);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads the layout saveData writes. A short or damaged record stops at the first failed read:
     * entries read before it keep their new values, and the rest keep what they had.
     */
    private void loadData() {
        try {
            byte[] data;
            if ((data = loadRecord("jwyddata")) == null) {
                return;
            }
            ByteArrayInputStream byteAIS = new ByteArrayInputStream(data);
            DataInputStream dataIS = new DataInputStream(byteAIS);
            for (int i = 0; i < 10; i++) {
                this.rhythm[i].bestScore = dataIS.readInt();
                this.perfect[i].bestScore = dataIS.readInt();
                this.rhythm[i].locked = dataIS.readBoolean();
                this.perfect[i].locked = dataIS.readBoolean();
            }
            byteAIS.close();
            dataIS.close();
            return;
        } catch (Throwable e) {
            System.out.println(e.getMessage());
            return;
        }
    }

    // Draws text wrapped to maxWidth; returns the y below the last line
    private static int drawWrappedText(Graphics g, String text, int x, int y, int maxWidth, int lineGap) {
        g.setFont(STRING_FONT);
        // Lines are spaced by the font height plus lineGap.
        int lineHeight = STRING_FONT.getHeight() + lineGap;
        int line = 0;
        int start = 0;
        // Breaks lines greedily by character. When start..end is wider than maxWidth, the text up
        // to end - 1 is drawn and the next line starts there.
        for (int end = 1; end <= text.length(); end++) {
            if (STRING_FONT.substringWidth(text, start, end - start) > maxWidth) {
                g.drawString(text.substring(start, end - 1), x, y + line * lineHeight, Graphics.TOP | Graphics.LEFT);
                start = end - 1;
                line++;
            }
        }
        g.drawString(text.substring(start, text.length()), x, y + line * lineHeight, Graphics.TOP | Graphics.LEFT);
        // Returns the y just below the last line. Example: font height 12, lineGap 1 and three
        // lines from y 150 give 189.
        return y + (line + 1) * lineHeight;
    }

    private void initFallingNotes() {
        // Fills the whole pool once, so spawning and paint can call methods on every slot.
        for (int i = 0; i < this.fallingNotes.length; i++) {
            this.fallingNotes[i] = new FallingNote();
        }
    }

    /**
     * Package-level static accessors for the lane-mode score, streak and bonus fields of a given
     * canvas.
     */
    static int getStreak(DanceCanvas canvas) {
        return canvas.streakNotes;
    }

    static void setStreak(DanceCanvas canvas, int streakNotes) {
        canvas.streakNotes = streakNotes;
    }

    static int getBonusProgress(DanceCanvas canvas) {
        return canvas.bonusProgress;
    }

    static void setBonusProgress(DanceCanvas canvas, int bonusProgress) {
        canvas.bonusProgress = bonusProgress;
    }

    static int getBonusCount(DanceCanvas canvas) {
        return canvas.bonusCount;
    }

    static void setBonusCount(DanceCanvas canvas, int bonusCount) {
        canvas.bonusCount = bonusCount;
    }

    static int getScore(DanceCanvas canvas) {
        return canvas.score;
    }

    static void setScore(DanceCanvas canvas, int score) {
        canvas.score = score;
    }

    /**
     * Sets chainTimer to 8, the value a lane hit sets, which restarts the streak-number bounce.
     */
    static void resetComboFlash(DanceCanvas canvas, int unused) {
        canvas.chainTimer = 8;
    }
}
