import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** From the MIDlet's start to the main menu, the canvas loop, the fade wipe and the music. */
public class StartUpIT {
    @Test
    public void theStartShowsTheLoadingScreenThenTheLanguagesThenTheSoundQuestionThenTheMainMenu() throws Exception {
        Emulator phone = Emulator.start();
        // The canvas's own loop runs this part: the loading screen, shown first, runs the start-up loads.
        assertEquals("loading screen", 4, phone.screenType());
        phone.until("the start-up loads", 100, () -> (Integer) phone.get("queueRead") == 15);
        assertEquals("music chosen by the start-up loads", 68, phone.get("currentMusic"));
        phone.until("the language list", 100, () -> phone.menu() == 0 && phone.settled());
        assertTrue("frame time measured", (Integer) phone.get(phone.canvas.getClass(), "frameTime") > 0);
        assertArrayEquals(new String[] {"English", "Deutsch", "Fran\u00e7ais", "Italiano", "Espa\u00f1ol"}, (String[]) phone.get("listItems"));

        phone.stepFrames();
        phone.type(Emulator.DOWN, Emulator.UP, Emulator.FIRE);
        phone.untilMenu(2);
        assertEquals("English strings", "Enable sound?", ((String[]) phone.get("labels"))[62]);
        phone.press(Emulator.LEFT_SOFT);
        phone.untilMenu(3);
        assertTrue("sound on", (Boolean) phone.get("soundActive"));
        assertEquals("the menu music plays", Player.STARTED, music(phone, 68).getState());
    }

    @Test
    public void theFadeToTheLanguagesWipesTheScreenWithRowsOfDiceOverBlack() throws Exception {
        Emulator phone = Emulator.start().stepFrames();
        // Going out, black covers the screen from the left behind the rows of dice...
        phone.until("half the fade out", 100, () -> (Integer) phone.get("effectMode") == 2 && (Integer) phone.get("effectTimeLeft") <= 800);
        int[] out = phone.screenshot();
        assertTrue("left covered", black(out, 0, 8) > 0.9);
        assertTrue("right not yet", black(out, 120, 128) < 0.1);
        // ...and coming in it leaves the new screen from the left again.
        phone.until("the fade in", 20, () -> (Integer) phone.get("effectMode") == 1);
        phone.frames(3);
        int[] in = phone.screenshot();
        assertTrue("left shown", black(in, 0, 8) < 0.1);
        assertTrue("right still covered", black(in, 120, 128) > 0.9);
        phone.until("the end of the fade", 20, phone::settled);
        assertTrue("all shown", black(phone.screenshot(), 0, 128) < 0.05);
    }

    @Test
    public void soundOffStopsTheMusicAndOnStartsItAgain() throws Exception {
        Emulator phone = MenusIT.toMainMenu(true);
        Player menuMusic = music(phone, 68);
        assertEquals(Player.STARTED, menuMusic.getState());

        // Options, then the sound row: off stops the music, on starts the same track again.
        phone.type(Emulator.DOWN, Emulator.FIRE);
        phone.untilMenu(5);
        phone.type(Emulator.FIRE);
        assertFalse((Boolean) phone.get("soundActive"));
        assertTrue("stopped", menuMusic.getState() != Player.STARTED);
        phone.type(Emulator.FIRE);
        assertEquals("playing again", Player.STARTED, music(phone, 68).getState());
    }

    @Test
    public void aPauseStopsTheFrameLoopAndTheMusicAndAStartRunsThemAgain() throws Exception {
        // The canvas's own loop runs the frames here, as in the emulator's window.
        Emulator phone = Emulator.start();
        phone.untilMenu(0);
        phone.type(Emulator.FIRE);
        phone.untilMenu(2);
        phone.press(Emulator.LEFT_SOFT);
        phone.untilMenu(3);
        int screen = phone.screen();

        // The window is minimised: the emulator pauses the MIDlet.
        MIDletAccess access = MIDletBridge.getMIDletAccess(phone.midlet);
        access.pauseApp();
        assertTrue("paused music", music(phone, 68).getState() != Player.STARTED);
        int frame = phone.getInt("frameCount");
        Thread.sleep(500);
        assertEquals("no frames while paused", frame, phone.getInt("frameCount"));

        // Restored: the emulator starts it again; then every event that start queued runs.
        access.startApp();
        phone.idle("the start");
        phone.idle("the start's notifications");
        frame = phone.getInt("frameCount");
        Thread.sleep(500);
        assertTrue("frames run again", phone.getInt("frameCount") > frame + 3);
        assertEquals("same screen", screen, phone.screen());
        assertEquals("music as it was", Player.STARTED, music(phone, 68).getState());
    }

    @Test
    public void aStartThatComesWhileThePausedLoopIsOnItsWayToWaitRunsTheFramesAgain() throws Exception {
        Emulator phone = Emulator.start();
        phone.untilMenu(0);
        Object canvas = phone.canvas;
        Thread loop = (Thread) phone.get(canvas.getClass(), "thread");
        Method pause = canvas.getClass().getMethod("pause");
        Method resume = canvas.getClass().getMethod("resume");
        pause.setAccessible(true);
        resume.setAccessible(true);
        pause.invoke(canvas);
        phone.until("the loop to wait", 100, () -> loop.getState() == Thread.State.WAITING);

        // The waiting loop is woken until it is caught after its pause check, at the lock it waits
        // under; the start comes then.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            synchronized (canvas) {
                StackTraceElement[] at = loop.getStackTrace();
                if (loop.getState() == Thread.State.BLOCKED && at.length > 0 && at[0].getMethodName().equals("run")) {
                    resume.invoke(canvas);
                    break;
                }
                canvas.notifyAll();
            }
            assertTrue("the loop caught at its lock", System.currentTimeMillis() < end);
        }
        int frame = phone.getInt("frameCount");
        Thread.sleep(500);
        assertTrue("frames run again", phone.getInt("frameCount") > frame + 3);
    }

    @Test
    public void aTrackAskedForWhileAnotherIsStartingPlaysNext() throws Exception {
        Emulator phone = MenusIT.toMainMenu(true);
        // The sound thread is held while it starts track 69...
        CountDownLatch starting = new CountDownLatch(1);
        CountDownLatch go = new CountDownLatch(1);
        ((Object[]) phone.get("soundPlayers"))[1] = Proxy.newProxyInstance(Player.class.getClassLoader(), new Class<?>[] {Player.class}, (proxy, method, args) -> {
            if (method.getName().equals("start")) {
                starting.countDown();
                go.await();
            }
            return null;
        });
        ((byte[]) phone.get("soundLoaded"))[1] = 1;
        phone.call("setMusic", 69);
        assertTrue("track 69 starting", starting.await(5, TimeUnit.SECONDS));

        // ...and the screen asks for track 70 meanwhile.
        phone.call("setMusic", 70);
        go.countDown();
        assertEquals("track 70 plays", Player.STARTED, music(phone, 70).getState());
        assertEquals(2, phone.getInt("currentSound"));
    }

    /** The player of a music resource (68 to 70), once the sound thread had time to act. */
    static Player music(Emulator phone, int id) throws Exception {
        Thread.sleep(300);
        return (Player) ((Object[]) phone.get("soundPlayers"))[id - 68];
    }

    /** The share of black pixels in columns from..to. */
    static double black(int[] rgb, int from, int to) {
        int count = 0;
        for (int y = 0; y < 149; y++) {
            for (int x = from; x < to; x++) {
                if (rgb[y * 128 + x] == 0) {
                    count++;
                }
            }
        }
        return count / (149.0 * (to - from));
    }
}
