import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Test helper: runs the packaged game jar in MicroEmulator's headless emulator, so its classes
 * come through the MIDlet class loader that serves its resources, and drives it the way a phone
 * does: key presses go through the emulator's display to the game canvas, and frames through the
 * game's own update hook.
 */
final class Emulator {
    static final int LEFT_SOFT = -21, RIGHT_SOFT = -22;
    static final int UP = '2', LEFT = '4', FIRE = '5', RIGHT = '6', DOWN = '8';

    private final Common common;
    /** GameMidlet as the emulator loaded it. */
    Class<?> game;
    MIDlet midlet;
    Object canvas;
    private boolean stepping;

    private Emulator() throws Exception {
        Headless headless = new Headless();
        Field f = Headless.class.getDeclaredField("emulator");
        f.setAccessible(true);
        common = (Common) f.get(headless);
        String jar = System.getProperty("game.jar", "target/dice-saloon.jar");
        java.util.List<String> args = new java.util.ArrayList<>(java.util.List.of("--rms", "memory",
                "--device", "org/microemu/device/default/dice-phone.xml", jar));
        common.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
    }

    /** Starts the game, and waits until its canvas runs. */
    static Emulator start() throws Exception {
        Emulator emulator = new Emulator();
        emulator.launch();
        return emulator;
    }

    /** Starts the game again in the same emulator, as after switching the phone off and on; the record stores stay. */
    void restart() throws Exception {
        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        midlet.notifyDestroyed();
        stepping = false;
        launch();
    }

    private void launch() throws Exception {
        common.initMIDlet(true);
        midlet = MIDletBridge.getCurrentMIDlet();
        game = midlet.getClass();
        if (!game.getName().equals("GameMidlet")) {
            throw new AssertionError("the game did not start: " + game);
        }
        canvas = get("canvas");
    }

    /**
     * Stops the canvas's own frame loop, so that the test runs each frame itself with frame(); the
     * game's clocks count 83 ms a frame either way.
     */
    Emulator stepFrames() throws Exception {
        Field threadField = canvas.getClass().getDeclaredField("thread");
        threadField.setAccessible(true);
        Thread loop = (Thread) threadField.get(null);
        Method stop = canvas.getClass().getMethod("stop");
        stop.setAccessible(true);
        stop.invoke(canvas);
        if (loop != null) {
            loop.join(5000);
        }
        Field frameTime = canvas.getClass().getDeclaredField("frameTime");
        frameTime.setAccessible(true);
        frameTime.set(null, 83);
        stepping = true;
        return this;
    }

    /** Runs n frames of the game loop. */
    void frames(int n) throws Exception {
        if (!stepping) {
            Thread.sleep(83L * n);
            return;
        }
        Method update = game.getMethod("update");
        for (int i = 0; i < n; i++) {
            synchronized (canvas) {
                update.invoke(null);
            }
        }
    }

    /** Runs frames until the condition holds; fails after the given number of frames. */
    void until(String what, int maxFrames, BooleanSupplier condition) throws Exception {
        for (int i = 0; i < maxFrames; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            frames(1);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out waiting for " + what);
        }
    }

    /** Presses and releases a key on the phone, and waits until the canvas has had both. */
    void press(int keyCode) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        display.keyPressed(keyCode);
        display.keyReleased(keyCode);
        idle("key " + keyCode);
    }

    /** Waits until the emulator's event thread has run every event queued so far. */
    void idle(String what) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(done::countDown);
        if (!done.await(10, TimeUnit.SECONDS)) {
            throw new AssertionError(what + " was not delivered");
        }
    }

    /** Presses each key in turn, each time running frames until no fade and no list scroll runs. */
    void type(int... keyCodes) throws Exception {
        for (int key : keyCodes) {
            press(key);
            frames(1);
            until("the screen to settle", 100, () -> settled() && (Integer) get("listScrollTimer") == 0);
        }
    }

    /** Types a cheat code by its keypad digits. */
    void typeDigits(String digits) throws Exception {
        for (char c : digits.toCharArray()) {
            press(c);
        }
    }

    /** A static field of the game class or of another class of the game. */
    Object get(String name) {
        return get(game, name);
    }

    Object get(Class<?> type, String name) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    int getInt(String name) {
        return (Integer) get(name);
    }

    void set(String name, Object value) {
        try {
            Field f = game.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A field of one of the game's objects, such as a Player. */
    static Object field(Object target, String name) {
        try {
            Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Sets a field of one of the game's objects. */
    static void setField(Object target, String name, Object value) {
        try {
            Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            f.set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Calls a static method of the game class by name and argument count. */
    Object call(String name, Object... args) throws Exception {
        for (Method m : game.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                synchronized (canvas) {
                    try {
                        return m.invoke(null, args);
                    } catch (java.lang.reflect.InvocationTargetException e) {
                        throw (Exception) (e.getCause() instanceof Exception ? e.getCause() : e);
                    }
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    /** The slot shown on screen. */
    int screen() {
        return ((int[]) get("activeScreens"))[0];
    }

    /** The element type of the slot shown: 1 table, 2 list, 3 menu, 4 loading, 5 text, 6 avatar, 7 map, 8 status, 9 gallery. */
    int screenType() {
        return ((int[]) get("elementTypes"))[screen()];
    }

    /** The menu number of the shown menu screen (the handler its list reports to), or -1. */
    int menu() {
        int slot = screen();
        return screenType() == 3 ? ((int[]) get("elementHandlers"))[slot] : -1;
    }

    /** True while no fade or screen transition runs. */
    boolean settled() {
        return (Integer) get("effectTimeLeft") == 0;
    }

    /** Runs frames until no fade runs and the given menu is shown. */
    void untilMenu(int menu) throws Exception {
        until("menu " + menu, 200, () -> settled() && menu() == menu);
    }

    /** Paints the game into a 128x149 image and returns its pixels, 0xRRGGBB. */
    int[] screenshot() throws Exception {
        Image image = Image.createImage(128, 149);
        Graphics g = image.getGraphics();
        synchronized (canvas) {
            game.getMethod("paint", Graphics.class).invoke(null, g);
        }
        int[] rgb = new int[128 * 149];
        image.getRGB(rgb, 0, 128, 0, 0, 128, 149);
        for (int i = 0; i < rgb.length; i++) {
            rgb[i] &= 0xFFFFFF;
        }
        return rgb;
    }
}
