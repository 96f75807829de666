import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * Test helper: reaches the table from a fresh start and plays there through the option row, the
 * way a player does: left and right pick a button, up raises the number on it, 5 uses it.
 */
final class Table {
    final Emulator phone;
    /** The round stage the match ended in: 18 won, 19 lost; 0 when the player's seat dropped out. */
    int result;
    /** The hot-seat turn texts paged so far, each after the seat it was shown for: "2 Grog, ...". */
    final List<String> turnTexts = new ArrayList<>();
    /** The speech bubbles seen so far, each after the seat that spoke: "1 I bet 100.". */
    final List<String> speech = new ArrayList<>();
    private Object bubble;

    Table(Emulator phone) {
        this.phone = phone;
    }

    /** Starts the game with the game's Random seeded, and goes to the game modes (menu 12). */
    static Table start(long seed) throws Exception {
        Emulator phone = Emulator.start().stepFrames();
        ((Random) phone.get("random2")).setSeed(seed);
        phone.untilMenu(0);
        phone.type(Emulator.FIRE);
        phone.untilMenu(2);
        phone.press(Emulator.RIGHT_SOFT);
        phone.untilMenu(3);
        phone.type(Emulator.FIRE);
        phone.untilMenu(12);
        return new Table(phone);
    }

    /** Quick game, then in the quick setup the game type, the opponents, the gold, and Start. */
    static Table quick(long seed, int type, int opponents, int gold) throws Exception {
        Table table = start(seed);
        Emulator phone = table.phone;
        phone.type(Emulator.UP, Emulator.FIRE);
        phone.untilMenu(15);
        phone.type(Emulator.UP, Emulator.UP, Emulator.UP);
        for (int i = 0; i < type; i++) {
            phone.type(Emulator.FIRE);
        }
        phone.type(Emulator.DOWN);
        for (int i = 1; i < opponents; i++) {
            phone.type(Emulator.FIRE);
        }
        phone.type(Emulator.DOWN);
        for (int i = 1000; i < gold; i += 1000) {
            phone.type(Emulator.FIRE);
        }
        phone.type(Emulator.DOWN, Emulator.FIRE);
        table.open();
        return table;
    }

    void open() throws Exception {
        phone.until("the table", 3000, () -> phone.screenType() == 1 && phone.settled());
    }

    Object[] seats() {
        return (Object[]) phone.get("actors");
    }

    static int field(Object seat, String name) {
        return (Integer) Emulator.field(seat, name);
    }

    static boolean in(Object seat) {
        return (Boolean) Emulator.field(seat, "active");
    }

    /** The money at the table: the seats' and the pot. */
    int total() {
        int total = phone.getInt("pot");
        for (Object seat : seats()) {
            total += field(seat, "balance");
        }
        return total;
    }

    /** The seat whose option row is up. */
    int seat() {
        return Arrays.asList(seats()).indexOf(phone.get("optionSeat"));
    }

    int stage() {
        return phone.getInt("roundStage");
    }

    /**
     * Runs the table until a seat's option row waits for a key, paging on the way the speech that
     * waits for a key and the hot-seat turn text; false once the table is left.
     */
    boolean turn() throws Exception {
        for (int i = 0; i < 20000; i++) {
            if (phone.screenType() != 1) {
                return false;
            }
            if (stage() == 18 || stage() == 19) {
                result = stage();
            }
            if ((Boolean) phone.call("hasLines")) {
                turnTexts.add(phone.get("activePlayer") + " " + String.join(" ", (String[]) phone.get("helpLines")));
                phone.press(Emulator.FIRE);
            } else if ((Boolean) phone.get("messageActive")) {
                if (bubble != phone.get("messagePages")) {
                    bubble = phone.get("messagePages");
                    speech.add(Arrays.asList(seats()).indexOf(phone.get("player")) + " " + String.join(" ", (String[]) bubble).replace('\n', ' '));
                }
                if (phone.getInt("messageTimer") == -1) {
                    phone.press(Emulator.FIRE);
                }
            } else if (phone.getInt("focusStep") == 3) {
                if (!in(phone.get("optionSeat"))) {
                    throw new AssertionError("seat " + seat() + " has the turn but is out of the round");
                }
                return true;
            }
            phone.frames(1);
        }
        throw new AssertionError("neither a turn nor the end, at stage " + stage());
    }

    int[] row() {
        return (int[]) phone.get("options");
    }

    /** True when the row shows the button and it is not greyed out. */
    boolean offered(int option) throws Exception {
        return Arrays.stream(row()).anyMatch(o -> o == option) && !(Boolean) phone.call("isOptionLocked", option);
    }

    /** The highlighted button. */
    int selected() {
        int at = phone.getInt("selectedOption");
        return ((Boolean) phone.get("altList") ? (int[]) phone.get("subOptions") : row())[at];
    }

    /** Moves to the button with right, presses up ups times on it, then uses it with 5. */
    void choose(int option, int ups) throws Exception {
        for (int i = 0; i < 12 && selected() != option; i++) {
            phone.press(Emulator.RIGHT);
        }
        if (selected() != option) {
            throw new AssertionError("no button " + option + " in " + Arrays.toString(row()));
        }
        for (int i = 0; i < ups; i++) {
            phone.press(Emulator.UP);
        }
        phone.press(Emulator.FIRE);
        phone.frames(1);
    }

    /**
     * One turn of a plain player: takes the dice, stands from 17, throws, calls "liar!" on a bid
     * or bids, calls, goes all-in, and raises as high as the row allows.
     */
    void move() throws Exception {
        for (int option : new int[] {21, 10, 12, 0, 15, 16, 8, 11, 2}) {
            if (offered(option)) {
                choose(option, option == 2 ? 3 : 0);
                return;
            }
        }
        choose(row()[row().length - 1], 0);
    }

    /** Plays every turn to the end of the match, and waits for the main menu. */
    void play() throws Exception {
        while (turn()) {
            move();
        }
        phone.untilMenu(3);
    }

    /** True when the seat's dice show on screen: taking its hand away changes the picture. */
    boolean handShown(Object seat) throws Exception {
        Object hand = Emulator.field(seat, "dice");
        int[] shown = phone.screenshot();
        Emulator.setField(seat, "dice", null);
        int[] hidden = phone.screenshot();
        Emulator.setField(seat, "dice", hand);
        return !Arrays.equals(shown, hidden);
    }
}
