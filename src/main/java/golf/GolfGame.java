package golf;

import app.terrain.Font;
import app.terrain.ImageSource;
import app.terrain.LzDecoder;
import app.terrain.MathUtil;
import app.terrain.Platform;
import app.terrain.Menu;
import app.terrain.ProbTable;
import app.terrain.RangeCoder;
import app.terrain.Renderer;
import app.terrain.ShapeDecoder;
import app.terrain.Sprite;
import app.terrain.TerrainRenderer;
import app.terrain.TextBlock;
import app.terrain.Tileset;

import java.io.IOException;

/**
 * The game, root of the sprite tree: a title menu, help, and rounds on the course, each over a
 * terrain view from behind the ball. World units are 32768 to a cell; speeds are per second.
 */
public class GolfGame extends Renderer {
    static final int TITLE = 0;
    static final int HELP = 1;
    static final int PLAY = 2;
    static final String RECORD = "golf";
    // 9.8 cells per second squared, downwards.
    static final int GRAVITY = -321126;
    static final int MAX_SPEED = 55 << 15;
    static final int CAMERA_BACK = 24 << 15;
    static final int CAMERA_UP = 2 << 15;
    static final int CUP_RADIUS = 16384;
    static final int CUP_SPEED = 5 << 15;
    static final int REST_SPEED = 8192;
    // A ball this close above the ground is on it: at rest it touches every other step.
    static final int GROUND = 2048;
    static final int MAP_SIZE = 16777216;
    static final int SKY_TOP = 0xff2050b0;
    static final int SKY_HORIZON = 0xffd0e8ff;

    RangeCoder course;
    Tileset tiles;
    ImageSource sprites;
    Font font;
    ImageSource arrow = new ImageSource(null, null, 0, 0);
    ShapeDecoder shapes = new ShapeDecoder();
    LzDecoder ball = new LzDecoder();

    int screen;
    boolean soundOn = true;
    int best;

    TerrainRenderer view;
    Sprite ballSprite;
    Sprite flagSprite;
    Menu menu;
    TextBlock soundItem;
    Menu buttons;
    Sprite arrowSprite;
    TextBlock strokeText;
    TextBlock powerText;
    TextBlock loftText;
    TextBlock message;

    int hole;
    int strokes;
    int total;
    int aim;
    int loft = 30;
    int windAngle;
    int power;
    boolean charging;
    int turning;
    boolean moving;
    boolean aimAtCup;
    int holedTime;
    boolean roundOver;
    int strikeX;
    int strikeY;
    int strikeZ;

    public void setPlatform(Platform platform) {
        super.setPlatform(platform);
        font = new Font(platform, "font.png", 10, 12);
        TextBlock.setDefaultFont(font);
        Menu.font = font;
        Menu.setDefaultColour(0x80000000);
        tiles = new Tileset(platform, "tiles.png", 64, 64);
        sprites = new ImageSource(platform, "sprites.png", 16, 16);
        MathUtil.lowMemoryListener = sprites;
        try {
            course = new RangeCoder(platform.openResource("/course.bin"));
        } catch (IOException e) {
            throw new RuntimeException(new StringBuffer("course.bin: ").append(e).toString());
        }
        ball.setCourse(course);
        LzDecoder.setGravity(GRAVITY);
        byte[] record = new byte[3];
        if (platform.readRecord(RECORD, record)) {
            soundOn = record[0] != 0;
            best = (record[1] & 255) << 8 | record[2] & 255;
        }
        startHole();
    }

    final void save() {
        platform.writeRecord(RECORD, new byte[] {(byte) (soundOn ? 1 : 0), (byte) (best >> 8), (byte) best});
    }

    public void resize(int w, int h) {
        super.resize(w, h);
        buildScreen();
    }

    /**
     * Lays the current screen out anew for the screen size: the course view, then the screen's
     * own sprites over it.
     */
    final void buildScreen() {
        if (view != null) {
            view.removeAll();
        }
        removeAll();
        view = new TerrainRenderer(width, height, true);
        view.heightMap = course;
        view.tileSet = tiles;
        view.buildLookup(SKY_TOP, SKY_HORIZON);
        view.setZOrder(1000);
        insertByZOrder(view);
        flagSprite = new Sprite(view, sprites, 1, 0, 0);
        flagSprite.setScale(8192);
        ballSprite = new Sprite(view, sprites, 0, 0, 0);
        ballSprite.setScale(1365);
        flagSprite.anchorX = ballSprite.anchorX = 8;
        flagSprite.anchorY = ballSprite.anchorY = 16;
        follow();
        if (screen == TITLE) {
            menu = new Menu();
            menu.createKeyedItem("1 Play");
            menu.createKeyedItem("2 Help");
            soundItem = menu.createKeyedItem("3 Sound: Off");
            menu.createKeyedItem("4 Quit");
            showSound();
            menu.centerWithin(0, 0, width, height);
            insertByZOrder(menu);
            if (best != 0) {
                TextBlock bestText = label("Best ", 3, best);
                bestText.setPositionPx(width - bestText.width >> 1, (menu.posY >> 15) + menu.height + 4);
                insertByZOrder(bestText);
            }
        } else if (screen == HELP) {
            TextBlock help = new TextBlock();
            help.width = width - 8;
            help.loadText(platform, "help.txt");
            help.setColour(0xa0000000);
            help.setPositionPx(4, 4);
            insertByZOrder(help);
        } else {
            Sprite hud = new Sprite();
            hud.setPositionPx(2, 2);
            hud.appendTextWithCapacity("Hole ", 1).setNumber(hole + 1);
            strokeText = hud.appendTextWithCapacity("Strokes ", 2);
            strokeText.setNumber(strokes);
            loftText = hud.appendTextWithCapacity("Loft ", 2);
            loftText.setNumber(loft);
            powerText = hud.appendTextWithCapacity("Power ", 3);
            powerText.setNumber(power);
            insertByZOrder(hud);
            buttons = new Menu();
            buttons.layoutMode = 32;
            // Left, right, up, down and fire, with the codes the keys give.
            String heads = "<>^v*";
            for (int i = 0; i < 5; ++i) {
                buttons.addHeaderBox(i + 1, heads.charAt(i) - 32);
            }
            buttons.layoutItems(width, height);
            // The grid is a group drawn over the whole view: only its boxes are shaded.
            buttons.setColour(0);
            buttons.setPositionPx(0, height - buttons.height);
            insertByZOrder(buttons);
            drawArrow();
            arrowSprite = new Sprite(this, arrow, 0, width - 28, 4);
            if (message != null) {
                centerChild(message);
            }
        }
    }

    /**
     * Text followed by a number of up to digits digits, on a shaded box.
     */
    static TextBlock label(String text, int digits, int n) {
        TextBlock label = new TextBlock(text);
        label.setCapacity(digits);
        label.setNumber(n);
        label.setColour(0x80000000);
        return label;
    }

    final void showSound() {
        String text = soundItem.toString();
        soundItem.setText(new StringBuffer(text.substring(0, text.indexOf(':') + 2))
            .append(soundOn ? "On" : "Off").toString());
    }

    /**
     * Draws the wind arrow at the wind's angle to the view: up is the way the view looks.
     */
    final void drawArrow() {
        shapes.load(platform, arrow, "wind.swf", 0, 0, 24, 24, windAngle - aim);
        if (arrowSprite != null) {
            arrowSprite.invalidate();
        }
    }

    /**
     * Puts the ball on the tee of the current hole, aimed at the cup, with a new wind.
     */
    final void startHole() {
        int[] h = course.holes;
        int x = h[hole << 2];
        int z = h[(hole << 2) + 1];
        strokes = 0;
        placeBall(x, course.heightAt(x, z), z);
        windAngle = MathUtil.randomInRange(0, 32767);
        int speed = MathUtil.randomInRange(0, 4) << 15;
        ball.wind.set(MathUtil.multiplyFixed(speed, MathUtil.sinFixed(windAngle)), 0,
            -MathUtil.multiplyFixed(speed, MathUtil.cosFixed(windAngle)));
    }

    /**
     * Sets the ball at rest at (x, y, z); the view turns the aim to the cup when it next follows.
     */
    final void placeBall(int x, int y, int z) {
        moving = false;
        ball.setPosition(x, y, z);
        ball.setVelocity(0, 0, 0);
        aimAtCup = true;
    }

    /**
     * The view stands behind the ball along the aim, above the ground and the ball; ball and flag
     * take their world positions.
     */
    final void follow() {
        ProbTable p = ball.position;
        int[] h = course.holes;
        view.setPosition(p.x, p.y, p.z);
        if (aimAtCup) {
            aimAtCup = false;
            view.setAngleTo(h[(hole << 2) + 2], h[(hole << 2) + 3]);
            aim = view.getAngle() & 32767;
        }
        view.setAngle(aim);
        view.moveForward(-CAMERA_BACK);
        view.adjustHeight(CAMERA_UP);
        if (view.posY < p.y + CAMERA_UP) {
            view.setPosition(view.posX, p.y + CAMERA_UP, view.posZ);
        }
        // The horizon moves so that the ball stays at three fifths of the height.
        int pitch = Math.max(0, height * 3 / 5 - (int) (((long) (view.posY - p.y) << 10) / CAMERA_BACK));
        if (pitch != view.pitch) {
            view.setPitch(pitch);
            view.buildLookup(SKY_TOP, SKY_HORIZON);
        }
        ballSprite.posX = p.x;
        ballSprite.posY = p.y;
        ballSprite.posZ = p.z;
        flagSprite.posX = h[(hole << 2) + 2];
        flagSprite.posZ = h[(hole << 2) + 3];
        flagSprite.posY = course.heightAt(flagSprite.posX, flagSprite.posZ);
    }

    final void show(int s) {
        screen = s;
        buildScreen();
    }

    protected void handleKey(char key, boolean pressed, int x, int y) {
        if (screen == TITLE) {
            if (pressed) {
                choose(menu.handleInput(key, x, y));
            }
        } else if (screen == HELP) {
            if (pressed && key == 5) {
                show(TITLE);
            }
        } else if (!pressed) {
            turning = 0;
            if (charging && key == 5) {
                strike();
            }
        } else if (roundOver) {
            if (key == 5) {
                roundOver = false;
                message = null;
                hole = 0;
                startHole();
                show(TITLE);
            }
        } else {
            key = buttons.handleInput(key, x, y);
            if (moving || holedTime > 0) {
                return;
            }
            if (key == 1 || key == 2) {
                turning = (key << 1) - 3;
            } else if (key == 3 || key == 4) {
                loft += key == 3 ? 5 : -5;
                loft = Math.max(5, Math.min(60, loft));
                loftText.setNumber(loft);
            } else if (key == 5) {
                charging = true;
                power = 0;
            }
        }
    }

    /**
     * Acts on the title menu's answer: the item's key.
     */
    final void choose(char item) {
        if (item == '1') {
            hole = 0;
            total = 0;
            startHole();
            show(PLAY);
        } else if (item == '2') {
            show(HELP);
        } else if (item == '3') {
            soundOn = !soundOn;
            showSound();
            save();
        } else if (item == '4') {
            platform.quit();
        }
    }

    /**
     * Sends the ball along the aim at the loft, as fast as the power says.
     */
    final void strike() {
        charging = false;
        if (power == 0) {
            return;
        }
        ProbTable p = ball.position;
        strikeX = p.x;
        strikeY = p.y;
        strikeZ = p.z;
        strokeText.setNumber(++strokes);
        int speed = MAX_SPEED / 100 * power;
        int angle = loft * 32768 / 360;
        int along = MathUtil.multiplyFixed(speed, MathUtil.cosFixed(angle));
        ball.setVelocity(MathUtil.multiplyFixed(along, MathUtil.sinFixed(aim)),
            MathUtil.multiplyFixed(speed, MathUtil.sinFixed(angle)),
            -MathUtil.multiplyFixed(along, MathUtil.cosFixed(aim)));
        moving = true;
        power = 0;
        powerText.setNumber(0);
        if (soundOn && platform.supportsWav()) {
            platform.playSound("hit");
        }
    }

    protected void animate(int elapsed) {
        // A drag counts only while the aim can turn.
        int drag = dragX;
        dragX = 0;
        if (screen != PLAY) {
            return;
        }
        buttons.handleInput((char) 0, 0, 0);
        if (!moving && holedTime <= 0 && (turning != 0 || drag != 0)) {
            aim = aim + turning * elapsed * 4 + drag * 16 & 32767;
            drawArrow();
            follow();
        }
        if (charging && power < 100) {
            power = Math.min(100, power + (elapsed + 9) / 10);
            powerText.setNumber(power);
        }
        if (moving) {
            fly(elapsed);
        }
        if (holedTime > 0) {
            holedTime -= elapsed;
            if (holedTime <= 0) {
                nextHole();
            }
        }
    }

    /**
     * Moves the ball on by elapsed milliseconds. It is holed when on the ground within the cup
     * and slow enough, at rest below REST_SPEED, and played again from where it was struck when it
     * leaves the map.
     */
    final void fly(int elapsed) {
        ball.advance(elapsed * 32768 / 1000);
        ProbTable p = ball.position;
        if (p.x < 0 || p.z < 0 || p.x >= MAP_SIZE || p.z >= MAP_SIZE) {
            placeBall(strikeX, strikeY, strikeZ);
        } else if (ball.heightAboveGround < GROUND) {
            int speed = ball.velocity.length();
            int[] h = course.holes;
            if (MathUtil.hypotenuse(p.x - h[(hole << 2) + 2], p.z - h[(hole << 2) + 3]) < CUP_RADIUS
                && speed < CUP_SPEED) {
                moving = false;
                holedTime = 2000;
                total += strokes;
                message = label("Holed in ", 2, strokes);
                centerChild(message);
            } else if (speed < REST_SPEED) {
                placeBall(p.x, p.y, p.z);
            }
        }
        follow();
        if (!moving) {
            drawArrow();
        }
    }

    /**
     * The next hole, or after the last the round's total, kept as the best when lowest.
     */
    final void nextHole() {
        removeChild(message);
        message = null;
        if ((hole + 1) << 2 < course.holes.length) {
            ++hole;
            startHole();
            buildScreen();
            return;
        }
        roundOver = true;
        message = label("Total ", 3, total);
        centerChild(message);
        if (best == 0 || total < best) {
            best = total;
            save();
        }
    }
}
