/*
 * Places and animates one sprite on a 208-pixel-wide area, chosen by kind and alignment slot.
 * Position, layer and offsets come from static tables indexed by kind and alignment. While a
 * transition is in progress, draw slides the sprite from its current alignment toward the one
 * computeAlign yields, and the finished transition commits that alignment once. update advances
 * the frame from accumulated milliseconds and, after an idle delay, randomly plays phase 1 through
 * once before reset returns it to phase 0. Kind 4 is inert in every public method except
 * computeAlign.
 */
import javax.microedition.lcdui.Graphics;

final class AnimatedSprite {
    /**
     * The tables have 16 entries indexed by (kind << 2) + align, covering kinds 0–3 and aligns
     * 0–3; for example kind 1, align 2 gives index 6: layer 2, x offset 15, y offset 19.
     */
    private static int[] layers;
    private static int[] xOffsets;
    private static int[] yOffsets;

    private int imageId;
    private int animationId;
    private int phase;
    private int frame;

    public int kind;
    public int align;

    private int state;
    private int elapsed;
    private int remaining;

    /**
     * Keeps computeAlign from being applied more than once per completed transition; draw clears
     * it again on any mid-transition frame.
     */
    private boolean alignApplied = false;

    static {
        int[] array = new int[16];
        array[0] = 2;
        array[6] = 2;
        array[7] = 2;
        array[10] = 2;
        array[11] = 2;
        array[12] = 2;
        layers = array;
        int[] array2 = new int[16];
        array2[0] = -30;
        array2[1] = 10;
        array2[2] = 31;
        array2[4] = -14;
        array2[5] = -4;
        array2[6] = 15;
        array2[8] = -22;
        array2[10] = 21;
        array2[12] = -20;
        array2[13] = 1;
        array2[14] = 21;
        xOffsets = array2;
        int[] array3 = new int[16];
        array3[0] = 19;
        array3[1] = 16;
        array3[2] = 20;
        array3[4] = 17;
        array3[5] = 8;
        array3[6] = 19;
        array3[8] = 15;
        array3[9] = 4;
        array3[10] = 12;
        array3[12] = 17;
        array3[13] = 10;
        array3[14] = 16;
        yOffsets = array3;
    }

    public AnimatedSprite(int kind, int align) {
        this.kind = kind;
        this.align = align;
        this.imageId = kind + 53;
        this.animationId = kind + 57;
        this.phase = 0;
        this.frame = 0;
        this.elapsed = 0;
    }

    /**
     * With 2 slots the alignment drops by 2, and with 3 slots alignment 2 wraps to 0 while others
     * drop by 1; results are clamped to 0..4. For example, 2 slots and align 3 give 1, while align
     * 0 clamps from -2 to 0.
     */
    public final int computeAlign() {
        int count;
        if ((count = Game.slots.length) == 2) {
            return Game.clamp(this.align - 2, 0, 4);
        }
        if (count == 3) {
            if (this.align == 2) {
                return 0;
            }
            return Game.clamp(this.align - 1, 0, 4);
        }
        return Game.clamp(this.align - 1, 0, 4);
    }

    public final void draw(final Graphics graphics) {
        if (this.kind == 4) {
            return;
        }
        final int t = Game.transitionProgress();
        // At progress 65536 the target alignment is written into align, so later frames draw at
        // rest in the new position.
        if (t == 65536 && !this.alignApplied) {
            this.alignApplied = true;
            this.align = this.computeAlign();
        }
        final int index = (this.kind << 2) + this.align;
        int x = 0;
        // Alignment 3 centres vertically on half the font height; other alignments sit a font
        // height above 208, shifted by the table offset.
        final int y = (this.align == 3) ? (208 - Game.fontHeight(Game.font(6)) / 2) : (208 - Game.fontHeight(Game.font(6)) + AnimatedSprite.yOffsets[index]);
        final int layer = AnimatedSprite.layers[index];
        final int imageWidth = Game.imageWidth(Game.image(this.imageId));
        // Align 0 is the left edge, 1 centred, 2 right-aligned, 3 past the right edge; with an
        // image 48 wide, align 1 gives x = 80 and align 2 gives x = 160.
        if (this.align == 0) {
            x = 0;
        }
        else if (this.align == 1) {
            x = (208 - imageWidth) / 2;
        }
        else if (this.align == 2) {
            x = 208 - imageWidth;
        }
        else if (this.align == 3) {
            if (Game.slots.length == 3) {
                x = 208 + imageWidth;
            }
            else {
                x = 208;
            }
        }
        // At rest, alignment 3 lies off-screen, so nothing is drawn.
        if (t == 65536 || t == 0) {
            if (this.align == 3) {
                return;
            }
            Game.drawFrame(Game.image(this.imageId), graphics, Game.frame(Game.animation(this.animationId), this.phase, this.frame), x + AnimatedSprite.xOffsets[index], y, 36, layer);
        }
        else {
            // mid-transition: interpolate between the current and the next alignment
            this.alignApplied = false;
            // The target is computed without changing align, so each frame of the transition
            // interpolates from the same start.
            final int nextAlign = this.computeAlign();
            final int nextIndex = (this.kind << 2) + nextAlign;
            int nextX = 0;
            if (nextAlign == 0) {
                nextX = 0;
            }
            else if (nextAlign == 1) {
                nextX = (208 - imageWidth) / 2;
            }
            else if (nextAlign == 2) {
                nextX = 208 - imageWidth;
            }
            else if (nextAlign == 3) {
                if (Game.slots.length == 3) {
                    // An alignment-3 target lies past the left edge, so the sprite slides out on
                    // that side.
                    nextX = -2 * imageWidth;
                }
                else {
                    nextX = -imageWidth;
                }
            }
            final int nextY = (nextAlign == 3) ? (208 - Game.fontHeight(Game.font(6)) / 2) : (208 - Game.fontHeight(Game.font(6)) + AnimatedSprite.yOffsets[nextIndex]);
            Game.drawFrame(Game.image(this.imageId), graphics, Game.frame(Game.animation(this.animationId), this.phase, this.frame), Game.interpolate(x + AnimatedSprite.xOffsets[index], nextX + AnimatedSprite.xOffsets[nextIndex], t), Game.interpolate(y, nextY, t), 36, layer);
        }
    }

    public final void setMode(final int state) {
        if (this.kind == 4) {
            return;
        }
        // The frame and timer restart only when the phase actually changes.
        this.setPhase(state);
        this.state = state;
    }

    public final void reset() {
        if (this.kind == 4) {
            return;
        }
        this.setPhase(0);
        this.state = 0;
        this.elapsed = 0;
    }

    private void setPhase(final int phase) {
        if (this.phase != phase) {
            this.phase = phase;
            this.frame = 0;
            this.elapsed = 0;
        }
    }

    public final void update() {
        if (this.kind == 4) {
            return;
        }
        // each animation frame lasts 83 ms
        this.frame = this.elapsed / 83 % Game.frameCount(Game.animation(this.animationId), this.phase);
        // The frame index uses the time before this tick's delta is added, so it trails by one
        // update.
        final int delta = Clock.elapsed();
        this.elapsed += delta;
        if (this.state == 0) {
            // Idle sprites wait at least 4 + 2 × delayFactor seconds, then on each update pass a
            // chance check with a random value between 20 and 50; remaining becomes one full
            // cycle, for example 6 frames × 83 = 498 ms.
            if (this.elapsed >= (4 + Game.delayFactor() + Game.delayFactor()) * 1000 && Game.chance(Game.random, Game.randomBetween(Game.random, 20, 50))) {
                final AnimatedSprite animatedSprite = this;
                if (animatedSprite.kind == 4) {
                    return;
                }
                animatedSprite.setPhase(1);
                animatedSprite.state = 1;
                animatedSprite.remaining = 83 * Game.frameCount(Game.animation(animatedSprite.animationId), animatedSprite.phase);
            }
        }
        else if (this.state == 1) {
            // The reset happens on the update after remaining reaches zero; the subtraction below
            // still runs but no longer matters once state is 0.
            if (this.remaining <= 0) {
                this.reset();
            }
            this.remaining -= delta;
        }
    }

    /**
     * Indices 0–3 return text entries and 4 returns an empty string; any other index throws
     * ArrayIndexOutOfBoundsException.
     */
    public static String anchorLabel(final int index) {
        return new String[] { Game.text(0), Game.text(1), Game.text(2), Game.text(3), "" }[index];
    }

    /**
     * Same layout as anchorLabel, but taken from text entries 4–7.
     */
    public static String modeLabel(final int index) {
        return new String[] { Game.text(4), Game.text(5), Game.text(6), Game.text(7), "" }[index];
    }
}
