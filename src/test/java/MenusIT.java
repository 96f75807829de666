/*
 * Drives the game inside the emulator with key presses and checks the fields it holds after each
 * step. Each test starts with toMainMenu, which answers the language list and the sound question
 * and ends on the main menu (menu 3). From there a test opens main-menu entries, the in-game menu
 * or the settings. The choose helper moves the main-menu cursor from whatever row getListIndex
 * reports, so a test does not depend on where an earlier step left it. Screens change across
 * frames, so keys are only sent after untilMenu or until has seen the expected menu or screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The main menu's entries, the in-game menu and the settings, reached with keys from the start. */
public class MenusIT {
    /**
     * Row indices of the main menu's entries, top to bottom, as choose expects them; from row 0,
     * choose(phone, EXIT) presses DOWN five times before FIRE.
     */
    static final int PLAY = 0, OPTIONS = 1, HELP = 2, ABOUT = 3, EXTRAS = 4, EXIT = 5;

    /** Starts the game and answers the language list and the sound question (no sound). */
    static Emulator toMainMenu() throws Exception {
        // Delegates with sound off, so the right soft key answers the sound question.
        return toMainMenu(false);
    }

    /** Starts the game, stepped, and answers the language list and the sound question. */
    static Emulator toMainMenu(boolean sound) throws Exception {
        // Menu 0 is the language list, where FIRE takes the language under the cursor, and menu 2
        // is the sound question, answered with the left soft key for sound and the right soft key
        // for none.
        Emulator phone = Emulator.start().stepFrames();
        phone.untilMenu(0);
        phone.type(Emulator.FIRE);
        phone.untilMenu(2);
        phone.press(sound ? Emulator.LEFT_SOFT : Emulator.RIGHT_SOFT);
        phone.untilMenu(3);
        return phone;
    }

    /** Moves the main menu's cursor to the entry and chooses it. */
    static void choose(Emulator phone, int entry) throws Exception {
        // Reads the current row, then steps one row per key until it equals entry, and at most one
        // of the two loops runs; from row 1 to EXIT (5) that is four DOWN presses, then FIRE opens
        // the entry.
        int row = (Integer) phone.call("getListIndex");
        for (; row < entry; row++) {
            phone.type(Emulator.DOWN);
        }
        for (; row > entry; row--) {
            phone.type(Emulator.UP);
        }
        phone.type(Emulator.FIRE);
    }

    @Test
    public void optionsToggleTheSoundAndStepTheLanguageAndBackReturnsToTheMainMenu() throws Exception {
        Emulator phone = toMainMenu();
        choose(phone, OPTIONS);
        // Menu 5 is the options list; FIRE on its first row turns the sound on, since toMainMenu
        // left it off, and the row's text is rebuilt to match.
        phone.untilMenu(5);
        phone.type(Emulator.FIRE);
        assertEquals(true, phone.get("soundActive"));
        assertEquals("Sound: on", ((String[]) phone.get("listItems"))[0]);
        // The second row steps languageIndex from 0 to 1, and the whole list is built again, so
        // both rows change language at once.
        phone.type(Emulator.DOWN, Emulator.FIRE);
        assertEquals(1, phone.get("languageIndex"));
        assertEquals("the list is built again in German", "Deutsch", ((String[]) phone.get("listItems"))[1]);
        assertTrue(((String[]) phone.get("listItems"))[0].startsWith("Ton"));
        // Back returns to the main menu, whose rows are now also German.
        phone.press(Emulator.RIGHT_SOFT);
        phone.untilMenu(3);
        assertEquals("Optionen", ((String[]) phone.get("listItems"))[1]);
    }

    @Test
    public void helpPagesItsSixTopicsBothWays() throws Exception {
        Emulator phone = toMainMenu();
        // Help opens on topic 0; RIGHT and FIRE each advance one topic, reaching 2, and three
        // LEFTs go 2, 1, 0 and then wrap round to 5, the last of the six.
        choose(phone, HELP);
        phone.untilMenu(6);
        phone.type(Emulator.RIGHT, Emulator.FIRE);
        assertEquals(2, phone.get("currentChoice"));
        phone.type(Emulator.LEFT, Emulator.LEFT, Emulator.LEFT);
        assertEquals("from the first topic back to the sixth", 5, phone.get("currentChoice"));
        phone.press(Emulator.RIGHT_SOFT);
        phone.untilMenu(3);
    }

    @Test
    public void aboutHasTwoPages() throws Exception {
        Emulator phone = toMainMenu();
        // The about pages wrap after two: RIGHT goes from 0 to 1 and then back to 0.
        choose(phone, ABOUT);
        phone.untilMenu(7);
        phone.type(Emulator.RIGHT);
        assertEquals(1, phone.get("currentChoice"));
        phone.type(Emulator.RIGHT);
        assertEquals(0, phone.get("currentChoice"));
        phone.press(Emulator.RIGHT_SOFT);
        phone.untilMenu(3);
    }

    @Test
    public void extrasShowThreePicturesAndTheTextAndBackReleasesThem() throws Exception {
        Emulator phone = toMainMenu();
        choose(phone, EXTRAS);
        // The extras screen (menu 14) loads its pictures, so the wait is on settled as well as on
        // the menu number.
        phone.until("the extras", 300, () -> phone.settled() && phone.menu() == 14);
        // The array is kept, and after Back the same slots must be null.
        Object[] images = (Object[]) phone.get("images");
        for (int i = 0; i < 3; i++) {
            assertNotNull("picture " + i, images[i]);
        }
        // Three RIGHTs from page 0 reach page 3, whose extrasPageImages entry is -1 for the text
        // page; one more RIGHT wraps to page 0, and LEFT wraps back to 3.
        phone.type(Emulator.RIGHT, Emulator.RIGHT, Emulator.RIGHT);
        assertEquals("the text page", -1, ((int[]) phone.get("extrasPageImages"))[phone.getInt("extrasPage")]);
        phone.type(Emulator.RIGHT);
        assertEquals(0, phone.get("extrasPage"));
        phone.type(Emulator.LEFT);
        assertEquals(3, phone.get("extrasPage"));
        phone.press(Emulator.RIGHT_SOFT);
        phone.until("the main menu", 300, () -> phone.settled() && phone.menu() == 3);
        for (int i = 0; i < 3; i++) {
            assertNull("picture " + i + " released", images[i]);
        }
    }

    @Test
    public void exitAsksFirstAndYesEndsTheMidlet() throws Exception {
        Emulator phone = toMainMenu();
        // Menu 11 is the exit question; the right soft key declines it and leaves the main-menu
        // cursor on Exit, so FIRE alone asks again.
        choose(phone, EXIT);
        phone.untilMenu(11);
        assertEquals("Exit the game?", ((String[]) phone.get("cachedCaptions"))[0]);
        phone.press(Emulator.RIGHT_SOFT);
        phone.untilMenu(3);
        phone.type(Emulator.FIRE);
        phone.untilMenu(11);
        // The yes key goes through MIDletBridge's display access instead of the Emulator helpers.
        // The loop then polls up to 100 times, 50 ms apart (about five seconds), until the bridge
        // no longer reports this MIDlet as current.
        MIDletBridge.getMIDletAccess(phone.midlet).getDisplayAccess().keyPressed(Emulator.LEFT_SOFT);
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == phone.midlet; i++) {
            Thread.sleep(50);
        }
        assertNotSame(phone.midlet, MIDletBridge.getCurrentMIDlet());
        assertNull("destroyApp stopped the canvas loop", phone.get(phone.canvas.getClass(), "thread"));
    }

    @Test
    public void theInGameMenuResumesOpensOptionsAndHelpAndQuitsBehindItsQuestion() throws Exception {
        Emulator phone = toMainMenu();
        // Menu 12 is the play menu; UP and FIRE reach the setup (menu 15), and FIRE there starts a
        // match whose table is screenType 1.
        choose(phone, PLAY);
        phone.untilMenu(12);
        phone.type(Emulator.UP, Emulator.FIRE);
        phone.untilMenu(15);
        phone.type(Emulator.FIRE);
        phone.until("the table", 300, () -> phone.screenType() == 1 && phone.settled());

        // The left soft key opens the in-game menu (menu 4), and FIRE on its first row resumes the
        // table; gameLoaded is still false afterwards.
        phone.press(Emulator.LEFT_SOFT);
        phone.untilMenu(4);
        phone.type(Emulator.FIRE);
        phone.until("the table again", 100, () -> phone.screenType() == 1 && phone.settled());
        assertEquals(false, phone.get("gameLoaded"));

        // The right soft key opens the same menu. Back keeps its cursor, so each DOWN and FIRE
        // pair opens the next row: options (5), help (9), then the quit question (8). Each is
        // closed again with the right soft key.
        phone.press(Emulator.RIGHT_SOFT);
        phone.untilMenu(4);
        phone.type(Emulator.DOWN, Emulator.FIRE);
        phone.untilMenu(5);
        phone.press(Emulator.RIGHT_SOFT);
        phone.untilMenu(4);
        phone.type(Emulator.DOWN, Emulator.FIRE);
        phone.untilMenu(9);
        phone.press(Emulator.RIGHT_SOFT);
        phone.untilMenu(4);
        phone.type(Emulator.DOWN, Emulator.FIRE);
        phone.untilMenu(8);
        assertEquals("Quit to the main menu?", ((String[]) phone.get("cachedCaptions"))[0]);
        phone.press(Emulator.RIGHT_SOFT);
        phone.untilMenu(4);
        // Three further DOWNs from the quit row still land on it, as the wait for menu 8 shows.
        phone.type(Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
        phone.untilMenu(8);
        // Yes leaves the match for the main menu, after which actors must be null.
        phone.press(Emulator.LEFT_SOFT);
        phone.until("the main menu", 300, () -> phone.settled() && phone.menu() == 3);
        assertNull("the match is released", phone.get("actors"));
    }

    @Test
    public void theInGameMenuOpensOnTheWorldMapAndResumesIt() throws Exception {
        // CheatsIT's helpers reach the campaign's first table and apply a cheat that leads to the
        // map (screenType 7); the in-game menu opened there resumes the map, not a table.
        Emulator phone = CheatsIT.toFirstCampaignTable();
        CheatsIT.cheat(phone, CheatsIT.DALTONS, 10);
        phone.until("the map", 500, () -> phone.screenType() == 7 && phone.settled());
        phone.press(Emulator.RIGHT_SOFT);
        phone.untilMenu(4);
        phone.type(Emulator.FIRE);
        phone.until("the map again", 100, () -> phone.screenType() == 7 && phone.settled());
    }

    @Test
    public void theSettingsSurviveARestart() throws Exception {
        Emulator phone = toMainMenu();
        choose(phone, OPTIONS);
        phone.untilMenu(5);
        // DOWN and two FIREs step the language twice, from 0 to 2, the index the restart must
        // preselect.
        phone.type(Emulator.DOWN, Emulator.FIRE, Emulator.FIRE);
        phone.press(Emulator.RIGHT_SOFT);
        phone.untilMenu(3);
        choose(phone, PLAY);
        phone.untilMenu(12);
        phone.type(Emulator.DOWN, Emulator.FIRE);
        phone.untilMenu(13);
        // Three players; the third takes the second player's avatar, who gets the third's.
        phone.type(Emulator.DOWN, Emulator.FIRE, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
        // On the avatar picker (menu 17), LEFT moves to the neighbouring avatar and the left soft
        // key confirms it; after the restart seat 2 must hold avatar 1 and seat 1 avatar 2.
        phone.untilMenu(17);
        phone.type(Emulator.LEFT);
        phone.press(Emulator.LEFT_SOFT);
        phone.untilMenu(13);
        phone.press(Emulator.RIGHT_SOFT);
        phone.untilMenu(12);
        phone.type(Emulator.UP, Emulator.UP, Emulator.FIRE);
        phone.untilMenu(15);
        // From Start up: 5000 gold, two opponents, poker dice.
        phone.type(Emulator.UP);
        for (int i = 0; i < 4; i++) {
            phone.type(Emulator.FIRE);
        }
        phone.type(Emulator.UP, Emulator.FIRE, Emulator.UP, Emulator.FIRE, Emulator.FIRE);
        phone.press(Emulator.RIGHT_SOFT);
        phone.untilMenu(12);

        // After the restart, every check below reads a value that was set before it, so these
        // values must come from the game's stored settings rather than its defaults.
        phone.restart();
        phone.stepFrames();
        phone.untilMenu(0);
        assertEquals("Italian preselected", 2, phone.call("getListIndex"));
        assertEquals(3, phone.get("playerCount"));
        assertEquals(1, ((int[]) phone.get("playerAvatars"))[2]);
        assertEquals(2, ((int[]) phone.get("playerAvatars"))[1]);
        assertEquals("game-mode row", 0, phone.get("gameModeSelection"));
        assertEquals("game type", 2, phone.get("quickGameType"));
        assertEquals("opponents", 2, phone.get("quickOpponents"));
        assertEquals("money", 5000, phone.get("quickStartMoney"));
    }
}
