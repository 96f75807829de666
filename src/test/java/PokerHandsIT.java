/*
 * Prepares a match directly with reflective calls, then writes each of nine hands into the scores
 * array and has applyPokerDiceAction with action 3 evaluate seat 0. The hands are listed from rank
 * 1 to rank 9. hands[rank - 1] must give that handRank, and the first speech page, with its line
 * breaks joined by spaces, must equal label 189 + rank.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The poker-dice hand ranks, as the table evaluates a seat's dice and names its hand. */
public class PokerHandsIT {
    @Test
    public void theTableNamesEachPokerDiceHandByItsRank() throws Exception {
        Emulator phone = Emulator.start().stepFrames();
        phone.call("setupQuickGame", 2, 1, 1000);
        phone.call("prepareMatch");
        Object seat = ((Object[]) phone.get("actors"))[0];
        int[][] hands = {
            {1, 2, 3, 4, 6}, {2, 3, 2, 4, 6}, {2, 3, 3, 2, 6}, {5, 1, 5, 5, 2}, {5, 4, 3, 2, 1},
            {2, 3, 4, 5, 6}, {4, 2, 4, 2, 4}, {3, 3, 1, 3, 3}, {6, 6, 6, 6, 6},
        };
        String[] labels = (String[]) phone.get("labels");
        for (int rank = 1; rank <= 9; rank++) {
            // A copy goes in, so the table cannot change the listed hand.
            phone.set("scores", hands[rank - 1].clone());
            phone.call("applyPokerDiceAction", seat, 3, 0);
            assertEquals("rank of " + java.util.Arrays.toString(hands[rank - 1]), rank, Emulator.field(seat, "handRank"));
            String[] speech = (String[]) phone.get("messagePages");
            assertEquals(labels[189 + rank], String.join(" ", speech[0].split("\n")));
        }
    }
}
