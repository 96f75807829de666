/*
 * Animates and draws one sprite, whose look comes from variant and whose side comes from
 * direction. update steps the frame every 83 ms and, while idle in mode 0, may after a random
 * delay switch to sequence 1 for exactly one pass, then reset back. draw chooses a transform from
 * variant and direction, and places the frame by an anchor point from GameMidlet shifted by a
 * per-variant spacing. Two static helpers pick name strings by character index.
 */
import javax.microedition.lcdui.Graphics;

final class Indicator {
    private static final int[] transforms = {0, 5, 3, 6};
    /**
     * This table and spacingTable have five entries, so variant must be 0 to 4.
     */
    private static final int[] rotationSteps = {2, 0, 3, 1, 1};
    private static final int[] spacingTable = {9, 19, 7, 10, 9};
    public int frameResId;
    private int animResId;
    private int sequence;
    private int frame;
    public int variant;
    public int direction;
    private int mode;
    private int elapsed;
    private int remaining;

    public Indicator(int variant, int direction) {
        this.variant = variant;
        this.direction = direction;
        // Variant 2 uses frame resource 54 and animation resource 59.
        frameResId = variant + 52;
        animResId = variant + 57;
        sequence = 0;
        frame = 0;
        elapsed = 0;
    }

    public final void draw(Graphics graphics) {
        int transform = getTransform();
        int frameSlot = GameMidlet.prepareFrame(frameResId);
        int widthValue = GameMidlet.getFrameWidth(frameSlot, transform);
        int heightValue = GameMidlet.getFrameHeight(frameSlot, transform);
        int spacing = spacingTable[variant];
        // Each direction uses the x, y pair at anchorPoints[2 * direction] and the next index.
        // Direction 0 subtracts the transformed width, so with width 30 and spacing 9, x is the
        // anchor minus 21. Any other direction draws nothing.
        switch (direction) {
            case 0:
                drawFrame(graphics, GameMidlet.anchorPoints[0] - widthValue + spacing, GameMidlet.anchorPoints[1], transform, Graphics.LEFT | Graphics.VCENTER);
                return;
            case 1:
                drawFrame(graphics, GameMidlet.anchorPoints[2], GameMidlet.anchorPoints[3] - heightValue + spacing, transform, Graphics.HCENTER | Graphics.TOP);
                return;
            case 2:
                drawFrame(graphics, GameMidlet.anchorPoints[4] - spacing, GameMidlet.anchorPoints[5], transform, Graphics.LEFT | Graphics.VCENTER);
                return;
            case 3:
                drawFrame(graphics, GameMidlet.anchorPoints[6], GameMidlet.anchorPoints[7] - spacing, transform, Graphics.HCENTER | Graphics.TOP);
                return;
            default:
                return;
        }
    }

    private void drawFrame(Graphics graphics, int x, int y, int transform, int anchor) {
        GameMidlet.drawFrame(GameMidlet.prepareFrame(frameResId), graphics, GameMidlet.getFrameData(GameMidlet.loadAnimation(animResId), sequence, this.frame), x, y, anchor, transform);
    }

    public final int getTransform() {
        // The variant step plus direction, taken mod 4, picks the transform; variant 0, direction 3
        // gives 5 % 4 = 1, so transform 5.
        return transforms[(rotationSteps[variant] + direction) % 4];
    }

    /**
     * The sequence number equals the mode number.
     */
    public final void setMode(int mode) {
        setSequence(mode);
        this.mode = mode;
    }

    public final void reset() {
        setSequence(0);
        mode = 0;
        elapsed = 0;
    }

    /**
     * The frame and timer restart only when the sequence really changes, so setting the same sequence
     * keeps the animation running.
     */
    private void setSequence(int value) {
        if (sequence != value) {
            sequence = value;
            frame = 0;
            elapsed = 0;
        }
    }

    public final void update() {
        // The frame index is taken before elapsed moves on, so a new sequence starts on frame 0.
        frame = (elapsed / 83) % GameMidlet.getSequenceLength(GameMidlet.loadAnimation(animResId), sequence);

        int interval = GameCanvas.getFrameInterval();
        elapsed += interval;
        // The idle test runs again on every update with fresh random values, so it can fire on any
        // frame once elapsed passes the rolled threshold; if both rolls return 3, that threshold
        // is 10000 ms.
        if (mode == 0) {
            // After a random idle delay, occasionally play the sequence-1 animation once
            if (elapsed >= (4 + GameMidlet.rollDie() + GameMidlet.rollDie()) * 1000 &&
                    GameMidlet.randomChance(GameMidlet.random2, GameMidlet.randomRange(GameMidlet.random2, 20, 50))) {
                setSequence(1);
                mode = 1;
                // One pass of the sequence-1 animation: 83 ms times its frame count, for example 6
                // frames gives 498 ms.
                remaining = (83) * GameMidlet.getSequenceLength(GameMidlet.loadAnimation(animResId), sequence);
                return;
            }
        } else if (mode == 1) {
            // The check runs before the decrement, so with 498 ms remaining and 83 ms steps the
            // reset comes on the update after it reaches 0. Any decrement after the reset does not
            // matter, because mode 0 never reads remaining.
            if (remaining <= 0) {
                reset();
            }
            remaining -= interval;
        }
    }

    /**
     * Index 4 gives an empty string, and an index outside 0 to 4 throws
     * ArrayIndexOutOfBoundsException. Each call fetches all four strings.
     */
    public static String getCharacterName(int character) {
        return (new String[]{GameMidlet.getString(0),
                GameMidlet.getString(1),
                GameMidlet.getString(2),
                GameMidlet.getString(3),
                ""})[character];
    }

    /**
     * Works like getCharacterName but uses strings 4 to 7.
     */
    public static String getCharacterShortName(int character) {
        return (new String[]{GameMidlet.getString(4),
                GameMidlet.getString(5),
                GameMidlet.getString(6),
                GameMidlet.getString(7),
                ""})[character];
    }
}
