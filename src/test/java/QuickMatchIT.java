/*
 * Plays one quick match of each dice game through the Table helper, which starts it from the main
 * menu and plays seat 0 with keys. Each test checks how the match ended: the result code, that
 * every AI seat spoke its stake, and that the seats' gold still adds up to the starting total. The
 * liar's-dice and poker-dice tests go turn by turn and take over only at the choice they check,
 * leaving every other turn to table.move. turn returns false once the match is over.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A quick match of each table game against AI seats, from the main menu through the quick setup
 * to the match's end and back to the main menu, the player's seat played with the keys.
 */
public class QuickMatchIT {
    /** Each AI seat put in its stake with its own character's words. */
    static void eachAiSaidItsStake(Table table) {
        // Label 130 + character is that character's stake line, with %1 set to 100; each speech
        // entry starts with its seat number and a space. Seat 0 is the player and is skipped.
        String[] labels = (String[]) table.phone.get("labels");
        for (int i = 1; i < table.seats().length; i++) {
            int character = (Integer) Emulator.field(Emulator.field(table.seats()[i], "view"), "variant");
            assertTrue(table.speech.contains(i + " " + labels[130 + character].replace("%1", "100")));
        }
    }

    @Test
    public void diceTwentyOneAgainstTwoAiSeatsIsLostOnceThePlayerCannotCoverTheStake() throws Exception {
        // Three seats at 1000 keep 3000 between them; the loss comes once seat 0 is down to 100 or
        // less, and seat 2 ends holding all of it.
        Table table = Table.quick(3, 0, 2, 1000);
        assertEquals("the table's music", 68, table.phone.get("currentMusic"));
        Object[] seats = table.seats();
        assertEquals(3, seats.length);
        table.play();
        assertEquals("lost", 19, table.result);
        eachAiSaidItsStake(table);
        assertEquals("no gold made or lost", 3000, table.total());
        assertTrue(Table.field(seats[0], "balance") < 101);
        assertEquals("all of it won by seat 2", 3000, Table.field(seats[2], "balance"));
        assertEquals("the menu's music", 68, table.phone.get("currentMusic"));
    }

    @Test
    public void liarsDiceAgainstAnAiChecksEachBidAndIsLostWhenThePlayerIsOutOfDiceAndGold() throws Exception {
        Table table = Table.quick(1, 1, 1, 1000);
        Emulator phone = table.phone;
        assertEquals("the table's music", 69, phone.get("currentMusic"));
        Object[] seats = table.seats();
        int[] lost = new int[2];
        while (table.turn()) {
            // Only turns offering choice 15, calling "liar!", are taken over.
            if (!table.offered(15)) {
                table.move();
                continue;
            }
            // "Liar!" on the AI's bid: the bidder loses a die when fewer dice show the face.
            int quantity = phone.getInt("bidQuantity");
            int face = phone.getInt("bidFace");
            int showing = 0;
            int[] dice = new int[2];
            for (int i = 0; i < 2; i++) {
                dice[i] = Table.field(seats[i], "diceCount");
                for (int k = 0; k < dice[i]; k++) {
                    showing += ((int[]) Emulator.field(seats[i], "dice"))[k] == face ? 1 : 0;
                }
            }
            table.choose(15, 0);
            // Stage 6 follows once a die is taken. For example, a bid of three 4s with two 4s
            // showing makes seat 1 lose a die, and with three or more showing seat 0 loses one.
            phone.until("a die lost", 1000, () -> table.stage() == 6);
            int loser = showing < quantity ? 1 : 0;
            assertEquals(dice[loser] - 1, Table.field(seats[loser], "diceCount"));
            assertEquals(dice[1 - loser], Table.field(seats[1 - loser], "diceCount"));
            lost[loser]++;
        }
        phone.untilMenu(3);
        assertTrue("the bidder and the caller each lost dice " + lost[0] + "/" + lost[1], lost[0] > 0 && lost[1] > 0);
        // Result 0 is recorded once seat 0 has no dice and less than the stake; the two seats'
        // 1000 each stay 2000.
        assertEquals("the player's seat dropped out", 0, table.result);
        eachAiSaidItsStake(table);
        assertEquals(0, Table.field(seats[0], "diceCount"));
        assertTrue(Table.field(seats[0], "balance") < 100);
        assertEquals(2000, table.total());
    }

    @Test
    public void pokerDiceAgainstTwoAiSeatsKeepsTheUnmarkedDiceAndIsWonOnceNeitherCanCoverTheStake() throws Exception {
        Table table = Table.quick(1, 2, 2, 2000);
        Emulator phone = table.phone;
        assertEquals("the table's music", 70, phone.get("currentMusic"));
        Object[] seats = table.seats();
        // Three seats at 2000 each.
        assertEquals("the gold chosen", 6000, table.total());
        int throwsAgain = 0;
        int rounds = 0;
        while (table.turn()) {
            // Choice 0 starts a round's first throw, so the rethrow count restarts there.
            if (table.offered(0)) {
                throwsAgain = 0;
                rounds++;
            }
            if (!table.offered(12)) {
                table.move();
                continue;
            }
            // Marks the dice whose face shows once, and throws them again: the others stay.
            int[] dice = ((int[]) phone.get("scores")).clone();
            int[] faces = new int[7];
            for (int die : dice) {
                faces[die]++;
            }
            for (int i = 0; i < 5; i++) {
                if (faces[dice[i]] == 1) {
                    phone.press(Emulator.FIRE);
                }
                phone.press(Emulator.RIGHT);
            }
            // After the rethrow, every unmarked die must keep its face; throwsAgain resets only on
            // choice 0, so a third rethrow in one round fails the check.
            table.choose(12, 0);
            table.turn();
            int[] thrown = (int[]) phone.get("scores");
            for (int i = 0; i < 5; i++) {
                assertTrue(faces[dice[i]] == 1 || thrown[i] == dice[i]);
            }
            assertTrue("three throws at most", ++throwsAgain <= 2);
        }
        phone.untilMenu(3);
        assertTrue(rounds > 1);
        assertEquals("won", 18, table.result);
        eachAiSaidItsStake(table);
        assertEquals(6000, table.total());
        // Won once both AI seats are down to 100 or less.
        assertTrue(Table.field(seats[1], "balance") < 101 && Table.field(seats[2], "balance") < 101);
        assertEquals("the menu's music", 68, phone.get("currentMusic"));
    }
}
