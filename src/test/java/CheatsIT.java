import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** The five codes, typed as keypad digits where they act and where they do not. */
public class CheatsIT {
    static final String HAPPYHOURS = "4277946877", MAVERICK = "62837425", DALTONS = "3258667", GOSEGAME = "46734263",
            SPANISHARMADA = "7726474276232";

    /** From the main menu to a quick match table (the game-mode row is row 1 of 0..2, Campaign). */
    static Emulator toQuickTable() throws Exception {
        Emulator phone = MenusIT.toMainMenu();
        MenusIT.choose(phone, MenusIT.PLAY);
        phone.untilMenu(12);
        phone.type(Emulator.UP, Emulator.FIRE);
        phone.untilMenu(15);
        phone.type(Emulator.FIRE);
        phone.until("the table", 300, () -> phone.screenType() == 1 && phone.settled());
        return phone;
    }

    /** From the main menu into a new campaign, up to the first table. */
    static Emulator toFirstCampaignTable() throws Exception {
        Emulator phone = MenusIT.toMainMenu();
        MenusIT.choose(phone, MenusIT.PLAY);
        phone.untilMenu(12);
        phone.type(Emulator.FIRE);
        phone.until("the map", 300, () -> phone.screenType() == 7 && phone.settled());
        // The intro prompt, then the first table of its rule kind explains the rule.
        phone.until("the first table", 300, () -> {
            try {
                if (phone.get("helpLines") != null && phone.screenType() == 7) {
                    phone.press(Emulator.FIRE);
                }
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return phone.screenType() == 1 && phone.settled();
        });
        return phone;
    }

    /**
     * Types a code and checks that its message shows on black for about a second. The 0 first
     * clears what the last code's keys left matched of the others.
     */
    static void cheat(Emulator phone, String code, int message) throws Exception {
        phone.typeDigits("0" + code);
        assertEquals("the code's message", message - 8, phone.get("activeCheat"));
        phone.frames(1);
        assertTrue("on black", StartUpIT.black(phone.screenshot(), 0, 20) > 0.99);
        phone.frames(12);
        assertEquals("gone after a second", false, phone.call("isCheatMessageShown"));
        phone.set("activeCheat", -1);
    }

    static int balance(Object seat) {
        return (Integer) Emulator.field(seat, "balance");
    }

    @Test
    public void inAQuickMatchArmadaPaysSeatZeroAndMaverickWinsWithEveryonesGold() throws Exception {
        Emulator phone = toQuickTable();
        Object[] seats = (Object[]) phone.get("actors");
        int before = balance(seats[0]);
        cheat(phone, SPANISHARMADA, 12);
        assertEquals(before + 100000, balance(seats[0]));
        int all = 0;
        for (Object seat : seats) {
            all += balance(seat);
        }
        cheat(phone, MAVERICK, 9);
        assertEquals(all, balance(seats[0]));
        phone.until("the main menu", 500, () -> phone.settled() && phone.menu() == 3);
    }

    @Test
    public void inTheCampaignDaltonsLosesATableMaverickWinsItAndOnTheMapTheCodesChangeTheRun() throws Exception {
        Emulator phone = toFirstCampaignTable();
        // Once the match is decided and only its last speech plays, neither the match's codes
        // nor the map's act.
        phone.call("endMatchAfterMessage");
        int money = phone.getInt("gold"), run = phone.getInt("playMode");
        byte[] states = ((byte[]) phone.get("levelStates")).clone();
        for (String code : new String[] {MAVERICK, HAPPYHOURS, GOSEGAME, SPANISHARMADA}) {
            phone.typeDigits("0" + code);
        }
        assertEquals(-1, phone.get("activeCheat"));
        assertEquals(money, phone.get("gold"));
        assertEquals(run, phone.get("playMode"));
        assertTrue(Arrays.equals(states, (byte[]) phone.get("levelStates")));
        phone.set("endAfterMessage", false);
        cheat(phone, DALTONS, 10);
        phone.until("the map", 500, () -> phone.screenType() == 7 && phone.settled());
        assertEquals("lost: still open", 1, ((byte[]) phone.get("levelStates"))[0]);

        int purse = phone.getInt("gold");
        cheat(phone, SPANISHARMADA, 12);
        assertEquals(purse + 100000, phone.get("gold"));
        cheat(phone, GOSEGAME, 11);
        phone.until("back on the map", 500, () -> phone.screenType() == 7 && phone.settled());
        assertEquals("the checkpoint's purse", 100, phone.get("gold"));
        assertEquals("the run goes on from there", 1, phone.get("playMode"));
        assertEquals("prompt: restarted at the checkpoint", 6, phone.get("messageIndex"));

        // FIRE closes the prompt, chooses table 0 and closes its rule prompt, which starts the fade.
        phone.until("the fade to table 0", 100, () -> {
            try {
                if (phone.settled()) {
                    phone.press(Emulator.FIRE);
                }
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return !phone.settled() && phone.screenType() == 7;
        });
        phone.typeDigits(SPANISHARMADA);
        assertEquals("not while a fade runs", -1, phone.get("activeCheat"));
        assertEquals(100, phone.get("gold"));
        phone.until("table 0 again", 300, () -> phone.screenType() == 1 && phone.settled());
        cheat(phone, MAVERICK, 9);
        phone.until("the map", 500, () -> phone.screenType() == 7 && phone.settled());
        byte[] nodes = (byte[]) phone.get("levelStates");
        assertEquals("won", 2, nodes[0]);
        assertEquals("its neighbour opened", 1, nodes[((byte[]) phone.get("levelExits"))[1]]);

        cheat(phone, HAPPYHOURS, 8);
        byte[] all = new byte[48];
        Arrays.fill(all, (byte) 2);
        assertTrue(Arrays.equals(all, (byte[]) phone.get("levelStates")));
    }

    @Test
    public void theCodesDoNothingInTheMenus() throws Exception {
        Emulator phone = MenusIT.toMainMenu();
        // As after leaving a campaign for the main menu: campaign mode, the map's board state.
        phone.set("gameMode", 3);
        phone.set("gameMode2", 1);
        for (String code : new String[] {HAPPYHOURS, GOSEGAME, SPANISHARMADA}) {
            phone.typeDigits("0" + code);
        }
        assertEquals(-1, phone.get("activeCheat"));
        assertEquals(0, phone.get("playMode"));
    }
}
