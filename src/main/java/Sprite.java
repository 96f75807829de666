/*
 * Places and animates one sprite per type, choosing a screen slot ("variant") from the number of
 * layouts. update() advances frames and, in mode 0, occasionally starts a one-shot idle animation.
 * draw() places the sprite in its slot, or during a layout transition moves it between its current
 * and next slot. When the transition value reaches 0x10000 the next slot becomes the current one,
 * once per transition, guarded by the dirty flag.
 */
import javax.microedition.lcdui.Graphics;

final class Sprite {

    /**
     * Layer per (type << 2) + variant, passed to Game.drawImage, so these 16-entry tables assume
     * type and variant in 0..3.
     */
    private static int[] layerOrder = new int[] { 2, 0, 0, 0, 0, 0, 2, 2, 0, 0, 2, 2, 2, 0, 0, 0 };
    private static int[] offsetX = new int[] { -30,  10, 31, 0, -14, -4, 15, 0, -22, 0, 21, 0, -20, 1, 21, 0 };
    private static int[] offsetY = new int[] {  19,  16, 20, 0,  17,  8, 19, 0,  15, 4, 12, 0,  17, 10, 16, 0 };

    // Whole sprite ID.
    private int spriteId;
    
    public int type;
    public int variant;
    
    /**
     * Set once the new variant is committed at transition end; cleared by any mid-transition draw
     * so the next completion commits again.
     */
    private boolean dirty = false;
    
    // Base/start animation ID
    private int animBase;
    /**
     * Animation row: 0 is base, 1 is the idle animation.
     */
    private int animState;
    
    // Current frame of the current animation. Time tick accumulator, used
    // to select the current frame depending on the animation length.
    private int frameIndex;
    private int tick;
      
    /**
     * 0 waits for an idle roll, 1 plays the idle animation until timer runs out.
     */
    private int mode;
    private int timer;
    
    public Sprite(int type, int variant) {
        this.type = type;
        this.variant = variant;
        
        // Image ID is type + 52; animBase is type + 56.
        this.spriteId = type + (6 << 3) + 4;
        animBase = this.spriteId + 4;
        animState = 0;
        frameIndex = 0;
        tick = 0;
    }
    
    /**
     * Slot after a layout change, clamped to 0..4: with 2 layouts variant 3 gives 1, with 3
     * layouts variant 2 jumps to 0.
     */
    public final int computeVariant() {
        final int stages = Game.layouts.length;
        
        if (stages == 2) {
            return Game.clamp(variant - 2, 0, 4);
        }
        if (stages == 3) {
            if (variant == 2) {
                return 0;
            }
            return Game.clamp(variant - 1, 0, 4);
        }
        return Game.clamp(variant - 1, 0, 4);
    }
    
    public final void draw(Graphics g) {
        // Type 4 has no sprite.
        if (type == 4) {
            return;
        }

        final int transform = Game.getTransition();

        // Commits the next slot exactly once when the transition completes.
        if (transform == 0x10000 && !dirty) {
            dirty = true;
            variant = computeVariant();
        }

        final int variantIndex = (type << 2) + variant;

        // Original base Y.
        int y;
        if (variant == 3) {
            // Slot 3 sits off-screen with its own Y and no offsetY.
            y = (206 - Game.heightOf(Game.random(5)) / 2);
        }
        else {
            // The base Y depends on the current layout, plus a fixed offset.
            y = (206 - Game.heightOf(Game.random(5)) + offsetY[variantIndex]);
        }

        int layer = layerOrder[variantIndex];

        final int width = Game.getWidth(Game.getImage(spriteId));

        // Original X.
        int x = 0;

        // Original X behavior.
        if (variant == 0) {
            x = 0;
        }
        else if (variant == 1) {
            // Centred: with width 40, (176 - 40) / 2 = 68.
            x = (176 - width) / 2;
        }
        else if (variant == 2) {
            x = 176 - width;
        }
        else if (variant == 3) {
            // Slot 3 starts past the right edge, one extra width further with 3 layouts.
            if (Game.layouts.length == 3) {
                x = 176 + width;
            }
            else {
                x = 176;
            }
        }

        // At rest (0 or 0x10000) slot 3 is off-screen and not drawn.
        if (transform == (1 << 16) || transform == 0) {
            if (variant != 3) {
                x += offsetX[variantIndex];
                Game.drawImage(Game.getImage(spriteId), g, Game.getFrame(Game.getAnim(animBase), animState, frameIndex), x, y, Graphics.BOTTOM | Graphics.LEFT, layer);
            }
            return;
        }
        
        // Mid-transition: re-arms the commit for when the value reaches 0x10000.
        dirty = false;
        final int nextVariant = computeVariant();
        final int nextVariantIndex = (type << 2) + nextVariant;

        // Next X.
        int x2 = 0;
        
        // Next X behavior.
        if (nextVariant == 0) {
            x2 = 0;
        }
        else if (nextVariant == 1) {
            x2 = (176 - width) / 2;
        }
        else if (nextVariant == 2) {
            x2 = 176 - width;
        }
        else if (nextVariant == 3) {
            // The next slot 3 lies past the left edge, so the sprite slides out leftwards.
            if (Game.layouts.length == 3) {
                x2 = (-2 * width);
            }
            else {
                x2 = -width;
            }
        }
        
        // Next base Y.
        int y2;
        if (nextVariant == 3) {
            y2 = (206 - Game.heightOf(Game.random(5)) / 2);
        }
        else {
            y2 = (206 - Game.heightOf(Game.random(5)) + offsetY[nextVariantIndex]);
        }

        // Offset entries for slot 3 are all 0, so off-screen positions are unchanged.
        x += offsetX[variantIndex];
        x2 += offsetX[nextVariantIndex];

        // Interpolate!
        Game.drawImage(Game.getImage(spriteId), g, Game.getFrame(Game.getAnim(animBase), animState, frameIndex), Game.transform(x, x2, transform), Game.transform(y, y2, transform), Graphics.BOTTOM | Graphics.LEFT, layer);
    }
    
    public final void setMode(int mode) {
        if (type != 4) {
            setAnimState(mode);
            this.mode = mode;
        }
    }
    
    public final void reset() {
        if (type != 4) {
            setAnimState(0);
            mode = tick = 0;
        }
    }
    
    private void setAnimState(int state) {
        // Setting the same state keeps the running animation instead of restarting it.
        if (animState != state) {
            animState = state;
            frameIndex = tick = 0;
        }
    }

    public final void update() {
        // Type 4 has no sprite.
        if (type == 4) {
            return;
        }

        // Keep animating the current sprite.
        frameIndex = (tick / 83) % Game.animLength(Game.getAnim(animBase), animState);
        final int frameTime = GameCanvas.getFrameInterval();

        // Increment animation timer.
        tick += frameTime;

        if (mode == 0) {
            // Basic idle mode: after a randomized delay, a roll decides
            // whether to play the idle animation.
            if (tick >= 1000 * (4 + Game.getDelay() + Game.getDelay())) {
                if (Game.check(Game.chanceTable, Game.roll(Game.chanceTable, 20, 50))) {
                    setAnimState(1);
                    mode = 1;
                    // Exactly one play of the animation: 6 frames give 498.
                    timer = 83 * Game.animLength(Game.getAnim(animBase), animState);
                }
            }
        }
        else if (mode == 1) {
            // Idle animation. Move back to the base state when the
            // animation duration is reached.
            if (timer <= 0) {
                // Runs on the update after timer drops to 0 or below, and also restarts the idle
                // delay.
                reset();
            }

            timer -= frameTime;
        }
    }

    public static String getPartName(int i) {
        // Index 4 (the sprite-less type) gives an empty name. Any index outside 0..4 throws.
        String[] arr = {Game.text(0), Game.text(1), Game.text(2), Game.text(3), ""};
        return arr[i];
    }
    
    public static String getAltPartName(int i) {
        // Same layout as getPartName, using texts 4 to 7.
        String[] arr = {Game.text(4), Game.text(5), Game.text(6), Game.text(7), ""};
        return arr[i];
    }

}
