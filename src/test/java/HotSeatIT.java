import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Hot-seat: people share the phone, each seat waits for its own player's keys. */
public class HotSeatIT {
    /** Play, Multiplayer: the player list (menu 13). */
    static Table players(long seed) throws Exception {
        Table table = Table.start(seed);
        table.phone.type(Emulator.DOWN, Emulator.FIRE);
        table.phone.untilMenu(13);
        return table;
    }

    static String[] lines(Emulator phone) {
        return (String[]) phone.get("listItems");
    }

    @Test
    public void threePlayersPickAvatarsThenPlayDiceTwentyOneWithRaisesCalledToTheEnd() throws Exception {
        Table table = players(2);
        Emulator phone = table.phone;
        String[] labels = (String[]) phone.get("labels");
        // Player 1 takes the third avatar, which a third player would have had: it gets none.
        phone.type(Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
        phone.until("the avatar picker", 300, () -> phone.settled() && phone.menu() == 17);
        assertEquals(6, ((int[]) phone.get("elementTypes"))[((int[]) phone.get("childElements"))[phone.screen()]]);
        phone.type(Emulator.RIGHT, Emulator.RIGHT, Emulator.FIRE);
        phone.untilMenu(13);
        phone.type(Emulator.DOWN, Emulator.FIRE, Emulator.UP);
        assertEquals(labels[51].replace("%1", "3").replace("%2", labels[52]), lines(phone)[4]);
        // Start is refused: the cursor goes to the player without an avatar.
        phone.type(Emulator.FIRE);
        assertEquals(13, phone.menu());
        assertEquals(4, phone.getInt("cursorIndex"));
        phone.type(Emulator.FIRE);
        phone.until("the avatar picker", 300, () -> phone.settled() && phone.menu() == 17);
        phone.press(Emulator.LEFT_SOFT);
        phone.untilMenu(13);
        assertArrayEquals(new int[] {2, 1, 0}, Arrays.copyOf((int[]) phone.get("playerAvatars"), 3));
        phone.type(Emulator.FIRE);
        phone.untilMenu(15);
        assertEquals("game, gold, start: no opponents", 3, lines(phone).length);
        phone.type(Emulator.FIRE);
        table.open();
        Object[] seats = table.seats();
        assertEquals(3, seats.length);

        // The first throws, then a bet, a raise, and a fold that closes the betting round: the
        // player who bet is still asked to call the raise before the next throws.
        for (int i = 0; i < 3; i++) {
            table.turn();
            table.choose(0, 0);
            table.turn();
            table.choose(21, 0);
        }
        table.turn();
        assertEquals(3, table.stage());
        table.choose(2, 0);
        table.turn();
        table.choose(2, 3);
        table.turn();
        table.choose(3, 0);
        table.turn();
        assertEquals("the call round", 5, table.stage());
        assertEquals(0, table.seat());
        table.choose(8, 0);
        table.turn();
        assertEquals(4, table.stage());
        assertEquals(300, Table.field(seats[0], "wager"));
        assertEquals(300, Table.field(seats[1], "wager"));

        table.play();
        assertEquals(3000, table.total());
        assertTrue("a player cannot cover the stake", Arrays.stream(seats).anyMatch(s -> Table.field(s, "balance") < 101));
        // Each turn text named the avatar of the seat whose turn came.
        assertFalse(table.turnTexts.isEmpty());
        for (String text : table.turnTexts) {
            int seat = text.charAt(0) - '0';
            int avatar = (Integer) Emulator.field(Emulator.field(seats[seat], "view"), "variant");
            assertEquals(seat + " " + labels[204].replace("%1", labels[avatar]), text);
        }
    }

    @Test
    public void liarsDiceShowsOnlyTheActivePlayersHandAndSkipsAPlayerWithoutDice() throws Exception {
        Table table = players(2);
        Emulator phone = table.phone;
        phone.type(Emulator.DOWN, Emulator.FIRE, Emulator.UP, Emulator.FIRE);
        phone.untilMenu(15);
        phone.type(Emulator.UP, Emulator.UP, Emulator.FIRE, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
        table.open();
        Object[] seats = table.seats();
        List<Integer> lastIn = new ArrayList<>();
        boolean startedFromAnOutSeat = false;
        while (table.turn()) {
            List<Integer> in = new ArrayList<>();
            for (int i = 0; i < 3; i++) {
                assertEquals("hand of seat " + i, i == table.seat(), table.handShown(seats[i]));
                if (Table.in(seats[i])) {
                    in.add(i);
                }
            }
            startedFromAnOutSeat |= !Table.in(seats[phone.getInt("passStartSeat")]);
            if (in.size() == 3 && lastIn.size() == 2) {
                break; // the first round is over
            }
            lastIn = in;
            table.move();
        }
        // A player lost his last die calling "liar!", so the next bidding began at his seat, and
        // went on past it; the last player with dice took the pot of the three stakes.
        assertTrue(startedFromAnOutSeat);
        int winners = 0;
        for (int i = 0; i < 3; i++) {
            int money = Table.field(seats[i], "balance");
            if (money != 800) {
                assertEquals("stakes of two rounds and the first pot", 1000 - 200 + 300, money);
                assertTrue(lastIn.contains(i));
                winners++;
            }
        }
        assertEquals(1, winners);
    }
}
