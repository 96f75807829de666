import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Rules of the table games that the matches rest on. */
public class TableRulesIT {
    @Test
    public void diceTwentyOneDoublesTheFirstThrowAddsOnlyTheChosenDiceAndPutsABustSeatOut() throws Exception {
        Table table = Table.quick(3, 0, 1, 1000);
        Emulator phone = table.phone;
        Object me = table.seats()[0];
        String[] labels = (String[]) phone.get("labels");
        // The first throw: no standing yet; both dice count, twice.
        table.turn();
        assertFalse("stand before the first throw", table.offered(10));
        table.choose(0, 0);
        table.turn();
        int[] dice = ((int[]) phone.get("scores")).clone();
        table.choose(21, 0);
        assertEquals(2 * (dice[0] + dice[1]), Table.field(me, "handTotal"));
        // A bet, another throw, and the dice that count: both are marked at first, and the way
        // back is closed while none is.
        table.turn();
        table.choose(2, 0);
        table.turn();
        table.choose(0, 0);
        table.turn();
        int total = Table.field(me, "handTotal");
        dice = ((int[]) phone.get("scores")).clone();
        table.choose(9, 0);
        table.turn();
        assertEquals("a counted die", labels[211], phone.call("labelForIndex", 30));
        assertTrue("back with both dice counted", table.offered(22));
        phone.press(Emulator.FIRE);
        assertEquals("a die left out", labels[212], phone.call("labelForIndex", 30));
        phone.press(Emulator.RIGHT);
        phone.press(Emulator.FIRE);
        assertFalse("back with no die counted", table.offered(22));
        phone.press(Emulator.FIRE);
        table.choose(22, 0);
        table.turn();
        table.choose(21, 0);
        assertEquals("only the second die counts", total + dice[1], Table.field(me, "handTotal"));
        // Throwing on until over 21: the seat is out of the round and says so.
        while (Table.in(me) && table.turn()) {
            table.choose(table.offered(21) ? 21 : table.offered(0) ? 0 : table.offered(2) ? 2 : 8, 0);
        }
        assertTrue(Table.field(me, "handTotal") > 21);
        assertEquals(labels[89], String.join(" ", (String[]) phone.get("messagePages")).replace('\n', ' '));
    }

    @Test
    public void tiedSeatsShareThePotTheRemainderStaysAndTheMatchGoesOn() throws Exception {
        Table table = Table.quick(1, 0, 2, 1000);
        Emulator phone = table.phone;
        Object[] seats = table.seats();
        table.turn();
        int[] money = new int[3];
        int[] totals = {20, 20, 15};
        for (int i = 0; i < 3; i++) {
            money[i] = Table.field(seats[i], "balance");
            Emulator.setField(seats[i], "handTotal", totals[i]);
        }
        // The pot holds 301 when the round is ranked, with seats 0 and 1 tied at 20.
        phone.set("pot", 301);
        phone.call("setNextStage", 7);
        phone.set("focusStep", 2);
        phone.until("the draw", 100, () -> table.stage() == 17);
        assertEquals(money[0] + 150, Table.field(seats[0], "balance"));
        assertEquals(money[1] + 150, Table.field(seats[1], "balance"));
        assertEquals(money[2], Table.field(seats[2], "balance"));
        assertEquals(1, phone.getInt("pot"));
        // The round's leader calls it a draw, and a new round starts with the odd coin in the pot.
        int variant = (Integer) Emulator.field(Emulator.field(seats[phone.getInt("rotationSeat")], "view"), "variant");
        String[] labels = (String[]) phone.get("labels");
        assertEquals(labels[160 + variant], String.join(" ", (String[]) phone.get("messagePages")).replace('\n', ' '));
        table.turn();
        assertEquals(2, table.stage());
        assertEquals(1 + 3 * 100, phone.getInt("pot"));
    }
}
