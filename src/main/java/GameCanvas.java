/*
 * Runs the game loop on its own thread: each pass times the gap since the last pass, calls
 * GameMidlet.update under the canvas lock, repaints, then waits out the rest of an 83 ms frame.
 * start, stop, pause and resume share the static thread and paused fields with run, and stop and
 * resume wake the loop with notify on the lock it waits on. Key events build the keysHeld bit
 * mask, and soft keys are passed on separately.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class GameCanvas extends Canvas implements Runnable {
    private static boolean started = false;
    private static int frameTime;
    public static int keysHeld;
    private static int averageFrameTime;
    /**
     * A loop runs only while this still equals the thread it started on, so stop() setting null,
     * or a later start(), ends the older loop.
     */
    private static volatile Thread thread;
    private static volatile boolean paused;

    public GameCanvas() {
        setFullScreenMode(true);
    }

    public final synchronized void start() {
        thread = new Thread(this);
        thread.start();
    }

    public final synchronized void stop() {
        thread = null;
        notify();
    }

    public final synchronized void pause() {
        paused = true;
        GameMidlet.stopAllSounds();
        // Cleared so keys held when the canvas paused do not stay set after resume.
        keysHeld = 0;
    }

    public final synchronized void resume() {
        paused = false;
        notify();
        GameMidlet.restartMusic();
    }

    public final synchronized void paint(Graphics graphics) {
        GameMidlet.paint(graphics);
    }

    /**
     * The time run() measured for the current frame, in milliseconds.
     */
    public static final int getFrameTime() {
        return frameTime;
    }

    public static final int getFrameInterval() {
        return 83;
    }

    public final void run() {
        Thread thread = Thread.currentThread();
        long last = System.currentTimeMillis();

        while (thread == GameCanvas.thread) {
            while (paused && thread == GameCanvas.thread) {
                synchronized (this) {
                    try {
                        // Checked again under the lock, so a resume() or stop() since the check
                        // above is not waited past.
                        if (paused && thread == GameCanvas.thread) {
                            wait();
                        }
                    } catch (Exception e) {
                    }
                }
            }
            // stop() can end the inner loop while paused is still true; skipping the frame lets
            // the outer check then exit.
            if (paused) {
                continue;
            }
            long now = System.currentTimeMillis();

            // The first frame counts from when run() began.
            frameTime = (int) (now - last);
            synchronized (this) {
                GameMidlet.update();
            }
            last = now;
            // If update() called stop(), the loop ends without painting.
            if (thread != GameCanvas.thread) {
                break;
            }
            repaint();
            serviceRepaints();
            long timeCPU = System.currentTimeMillis() - now;

            // A running average in 16.16 fixed point that moves one twelfth of the way to the
            // newest work time: from 0 with 24 ms, it gains (24 << 16) / 12 = 131072, that is 2
            // ms.
            averageFrameTime += (((timeCPU << 16) - averageFrameTime) / 12L);
            long sleep;
            // Work of 30 ms leaves wait(53); stop() or resume() can end the wait early through
            // notify.
            if ((sleep = 83 - timeCPU) > 0L) {
                try {
                    synchronized (this) {
                        wait(sleep);
                    }
                } catch (Exception e) {
                }
            } else {
                Thread.yield();
            }
        }
    }

    public final int getGameAction(int keyCode) {
        switch (keyCode) {
            case Canvas.KEY_NUM2: return Canvas.UP;
            case Canvas.KEY_NUM4: return Canvas.LEFT;
            case Canvas.KEY_NUM5: return Canvas.FIRE;
            case Canvas.KEY_NUM6: return Canvas.RIGHT;
            case Canvas.KEY_NUM8: return Canvas.DOWN;
            default: return super.getGameAction(keyCode);
        }
    }

    /**
     * keyPressed ORs these bits into keysHeld and keyReleased clears them; keys with no mapped
     * action give 0 and change nothing.
     */
    public static final int toKeyBits(int keyCode) {
        int action;
        if ((action = GameMidlet.canvas.getGameAction(keyCode)) == Canvas.UP) {
            return 1;
        } else if (action == Canvas.DOWN) {
            return 2;
        } else if (action == Canvas.RIGHT) {
            return 8;
        } else if (action == Canvas.LEFT) {
            return 4;
        } else if (action == Canvas.FIRE) {
            return 16;
        } else {
            return 0;
        }
    }

    public final synchronized void keyPressed(int keyCode) {
        // These two codes go to softKeyPressed as 0 and 1 and never set a bit in keysHeld.
        if (keyCode == -21) {
            GameMidlet.softKeyPressed(0);
            return;
        } else if (keyCode == -22) {
            GameMidlet.softKeyPressed(1);
            return;
        }
        keysHeld |= toKeyBits(keyCode);
        GameMidlet.keyPressed(keyCode);
    }

    public final void keyReleased(int keyCode) {
        keysHeld &= ~toKeyBits(keyCode);
    }

    public final synchronized void hideNotify() {
        pause();
    }

    public final synchronized void showNotify() {
        resume();
    }
}
