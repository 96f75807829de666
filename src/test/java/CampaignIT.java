/*
 * Drives the dice game's campaign through the emulator, from the mode menu or from a run already
 * back on the map, by pressing keys, running frames and reading or setting the game's static
 * fields by name. The tests read levelStates as 0 closed, 1 open and 2 won. Tables are ended at
 * once with the WIN or LOSE digits or played out by play(), which picks options from the row the
 * game offers. After each key that leaves or enters a screen, map, table or prompts waits until
 * that screen is settled, so the next step starts from a known state. states returns the game's
 * own array, so writing into it changes the run directly.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Random;

import javax.microedition.media.Player;

import org.junit.Test;

/** The campaign on the world map: a run, its tables, its prompts, its results and its save. */
public class CampaignIT {
    /**
     * These equal CheatsIT.MAVERICK and DALTONS, and typeDigits presses them with no frames in
     * between; the tests then find the table won for WIN and lost for LOSE.
     */
    static final String WIN = "62837425", LOSE = "3258667"; // MAVERICK and DALTONS, typed at a table

    @Test
    public void aNewRunOpensTheStartNodeOnTheMapWithItsIntroAndTheMapMusic() throws Exception {
        // The sound is on here so that the map music can be checked; FIRE on the game-mode menu
        // (12) starts the campaign.
        Emulator phone = modes(Emulator.start(), true);
        phone.type(Emulator.FIRE);
        map(phone);
        assertEquals(100, phone.getInt("gold"));
        assertArrayEquals("no tricks", new boolean[3], (boolean[]) phone.get("isCollected"));
        // Of the 48 nodes, only node 0 is open.
        byte[] nodes = new byte[48];
        nodes[0] = 1;
        assertArrayEquals("the start node open", nodes, states(phone));
        assertEquals("exits read from the level table: right of node 0 is node 1", 1, ((byte[]) phone.get("levelExits"))[1]);
        assertEquals(3, phone.getInt("messageIndex"));
        // prompt joins the help lines with spaces, so label 69 has to match that joined text.
        assertEquals(text(phone, 69), prompt(phone));
        assertEquals("the map music plays", Player.STARTED, StartUpIT.music(phone, 69).getState());
        // restarted relaunches the game with its record store kept, so playMode 1 after it can
        // only come from the saved run.
        assertEquals("the run is saved", 1, restarted(phone).getInt("playMode"));
    }

    @Test
    public void theArrowsMoveAlongOpenExitsTheCameraFollowsAndTheDialogShowsTheNode() throws Exception {
        // onMap leaves a run on node 0 with 100 gold.
        Emulator phone = onMap();
        // Writing into the live array marks node 1 won and opens nodes 2 and 3, while node 4 stays
        // 0. The path is 0 RIGHT to 1, RIGHT to 2, DOWN to 3, UP back to 2, and RIGHT toward the
        // closed node 4 is refused.
        byte[] nodes = states(phone);
        nodes[1] = 2;
        nodes[2] = 1;
        nodes[3] = 1;
        int[] before = phone.screenshot();
        phone.type(Emulator.DOWN, Emulator.LEFT);
        assertEquals("node 0 has no exit down or left", 0, phone.getInt("currentMap"));
        phone.type(Emulator.RIGHT, Emulator.RIGHT, Emulator.DOWN);
        assertEquals(3, phone.getInt("currentMap"));
        phone.type(Emulator.UP, Emulator.RIGHT);
        assertEquals("node 4 is closed", 2, phone.getInt("currentMap"));
        // Thirty frames let the camera finish moving before viewLeft is read.
        phone.frames(30);
        // 8.5 tiles of 12 px is 102 px, and half the 128 px screen is taken off to centre it,
        // giving 38 with a tolerance of 1.
        assertEquals("the camera centres node 2 (8.5 tiles of 12 px)", 102 - 64, phone.getInt("viewLeft"), 1);
        int[] shot = phone.screenshot();
        // node() reads the pixel two columns left of the node's centre.
        assertEquals("the current node, open", 0xFFA020, node(phone, shot, 2));
        assertEquals("a closed node", 0x909090, node(phone, shot, 4));
        assertFalse("the dialog and the view changed", Arrays.equals(before, shot));
        // what the node dialog shows: name, game, one star per opponent, cost, rule
        assertEquals("Gull's Rest, Poker dice, 1, 100, Last one standing", phone.call("getLevelName", 2) + ", "
                + phone.call("getGameName", (int) ((byte[]) phone.get("levelGameTypes"))[2]) + ", " + ((byte[]) phone.get("levelOpponentCounts"))[2] + ", "
                + phone.call("getLevelCost", 2) + ", " + phone.call("getRuleLabel", phone.call("getLevelRule", 2), phone.call("getTargetBalance", 2)));
    }

    @Test
    public void aTableTooDearOrOfANewRuleShowsItsPromptAndOtherwiseTheMatchStarts() throws Exception {
        // Node 1 costs 100, so 50 gold makes the cost prompt show instead of the match.
        Emulator phone = onMap();
        states(phone)[1] = 1;
        phone.set("gold", 50);
        phone.type(Emulator.RIGHT, Emulator.FIRE);
        assertEquals("This table needs 100 gold, but you have only 50.", prompt(phone));
        // FIRE closes the prompt, and 20 frames give any transition time to start; screen type 7
        // means the map is still shown.
        phone.type(Emulator.FIRE);
        phone.frames(20);
        assertEquals("still on the map", 7, phone.screenType());

        // node 6: poker dice for a gold target of 400, entry fee 200
        Arrays.fill(states(phone), 1, 7, (byte) 1);
        // 1000 gold covers node 6's fee of 200.
        phone.set("gold", 1000);
        // The fill opened nodes 1 to 6, so five RIGHTs from node 0 reach node 6.
        phone.type(Emulator.RIGHT, Emulator.RIGHT, Emulator.RIGHT, Emulator.RIGHT, Emulator.RIGHT, Emulator.FIRE);
        assertEquals(6, phone.getInt("currentMap"));
        // This rule's first table shows label 76 and sets isOpened[2].
        assertEquals(text(phone, 76), prompt(phone));
        assertTrue(((boolean[]) phone.get("isOpened"))[2]);
        phone.type(Emulator.FIRE);
        table(phone);
        // 1000 minus the fee of 200 is 800.
        assertEquals("the fee paid", 800, phone.getInt("gold"));
        // Each of the two seats starts with the fee as its balance.
        assertEquals("[200, 200]", Arrays.toString(balances(phone)));
        Object opponent = ((Object[]) phone.get("actors"))[1];
        assertEquals("character and personality from the table", "1 1", Emulator.field(opponent, "variant") + " " + Emulator.field(opponent, "personality"));
        assertEquals("poker dice", 2, phone.getInt("matchGameType"));
        assertEquals("stake", 20, phone.getInt("bet"));
        assertEquals("target", 400, phone.getInt("targetBalance"));
    }

    @Test
    public void aRunPlayedFromTheStartWinsATableLosesTheNextAndAfterARestartContinues() throws Exception {
        // Seeding random2 with 1 fixes the dice, so play() wins node 0 and loses node 1 as
        // asserted.
        Emulator phone = modes(Emulator.start(), false);
        ((Random) phone.get("random2")).setSeed(1);
        phone.type(Emulator.FIRE);
        map(phone);
        prompts(phone);
        play(phone);
        assertEquals("the pot: both stakes", 110, phone.getInt("gold"));
        byte[] nodes = new byte[48];
        nodes[0] = 2;
        nodes[1] = 1;
        assertArrayEquals("won, and its neighbour opened", nodes, states(phone));

        // RIGHT moves onto node 1, which the win opened, and FIRE seats it.
        phone.type(Emulator.RIGHT, Emulator.FIRE);
        table(phone);
        assertEquals("dice 21", 0, phone.getInt("matchGameType"));
        play(phone);
        assertEquals("lost", 50, phone.getInt("gold"));
        assertArrayEquals("nothing won", nodes, states(phone));
        // The flags are captured before the restart so that the reload can be compared with them.
        String seen = flags(phone);

        // The restart keeps the record stores; menu 18 is the continue screen.
        phone.restart();
        modes(phone, false).type(Emulator.FIRE);
        phone.untilMenu(18);
        // Label 58 is the caption shown when the run itself, not its checkpoint, is offered.
        assertEquals(text(phone, 58), phone.get("captionText"));
        assertEquals("The Salty Dog", phone.get("savedLevelName"));
        assertEquals("50", phone.get("savedGoldText"));
        // LEFT_SOFT continues the saved run.
        phone.press(Emulator.LEFT_SOFT);
        map(phone);
        assertEquals(1, phone.getInt("currentMap"));
        assertEquals(50, phone.getInt("gold"));
        assertArrayEquals(nodes, states(phone));
        assertEquals("tricks, rule prompts and intros seen", seen, flags(phone));
        assertNull("no prompt", phone.get("helpLines"));
    }

    @Test
    public void aTrickIsFoundOnceWhereTheTableHidesOne() throws Exception {
        // Node 2 is won, node 3 is open and the cursor is on node 2, so DOWN reaches node 3.
        Emulator phone = onMap();
        byte[] nodes = states(phone);
        nodes[2] = 2;
        nodes[3] = 1;
        phone.set("currentMap", 2);
        // The second pass replays node 3 after winning it: the trick stays collected, and its
        // prompt (label 66) shows only on the first pass.
        for (int time = 0; time < 2; time++) {
            phone.type(Emulator.DOWN, Emulator.FIRE);
            prompts(phone);
            phone.typeDigits(WIN);
            map(phone);
            assertEquals(2, states(phone)[3]);
            assertArrayEquals(new boolean[] {true, false, false}, (boolean[]) phone.get("isCollected"));
            assertEquals(time == 0 ? text(phone, 66) : null, prompt(phone));
            prompts(phone);
            // UP goes back to node 2 so that the next pass can repeat DOWN.
            phone.type(Emulator.UP);
        }
    }

    @Test
    public void nodes11_28And42AreCheckpointsWhereABrokeRunStartsAgain() throws Exception {
        // 10000 gold covers any fee.
        Emulator phone = onMap();
        phone.set("gold", 10000);
        // Node 12 is won first and leaves checkpointMap at 0, while nodes 11, 28 and 42 each set
        // it to themselves.
        for (int node : new int[] {12, 11, 28, 42}) {
            states(phone)[node] = 1;
            phone.set("currentMap", node);
            phone.type(Emulator.FIRE);
            prompts(phone);
            phone.typeDigits(WIN);
            map(phone);
            assertEquals("checkpoint after node " + node, node == 12 ? 0 : node, phone.getInt("checkpointMap"));
        }
        // After the last win, the checkpoint's gold and node states must equal the live ones.
        int purse = phone.getInt("gold");
        byte[] nodes = states(phone).clone();
        assertEquals(purse, phone.getInt("checkpointGold"));
        assertArrayEquals(nodes, (byte[]) phone.get("checkpointLevelStates"));

        // node 43, liar's dice for one round: 400 gold, the cheapest table open, is all the purse
        phone.set("gold", 400);
        // RIGHT from node 42 reaches node 43.
        phone.type(Emulator.RIGHT, Emulator.FIRE);
        prompts(phone);
        // FIRE runs the table until seat 0's balance is 0, so that all 400 gold is staked before
        // LOSE ends the table.
        fireUntil(phone, "the stake paid", 600, () -> balances(phone)[0] == 0);
        phone.typeDigits(LOSE);
        map(phone);
        // playMode 2 marks the lost run; label 70 is its prompt.
        assertEquals("the run is lost", 2, phone.getInt("playMode"));
        assertEquals(text(phone, 70), prompt(phone));
        // Paging past that prompt returns the run to the checkpoint on the map, with label 72.
        prompts(phone);
        map(phone);
        assertEquals(text(phone, 72), prompt(phone));
        // The node, the purse and every node state come back as they were at node 42.
        assertEquals(42, phone.getInt("currentMap"));
        assertEquals(purse, phone.getInt("gold"));
        assertArrayEquals(nodes, states(phone));
    }

    @Test
    public void theFinalTables45To47PlayInARowAndWinTheCampaign() throws Exception {
        Emulator phone = onMap();
        // Nodes 0 to 44 are won and 45 is open; from node 43, RIGHT and FIRE start node 45 with
        // the prompt of label 77.
        Arrays.fill(states(phone), 0, 45, (byte) 2);
        states(phone)[45] = 1;
        phone.set("gold", 10000);
        phone.set("currentMap", 43);
        phone.type(Emulator.RIGHT, Emulator.FIRE);
        assertEquals(text(phone, 77), prompt(phone));
        // Each win seats the next final table with no choice on the map. The prompt after 45 is
        // label 78, after 46 is label 79, and after 47 is label 71.
        for (int node = 45; node <= 47; node++) {
            prompts(phone);
            table(phone);
            assertEquals(node, phone.getInt("currentMap"));
            phone.typeDigits(WIN);
            map(phone);
            assertEquals(text(phone, node == 47 ? 71 : node == 45 ? 78 : 79), prompt(phone));
        }
        // playMode 0 means the campaign is won and no run remains.
        assertEquals("the run is over", 0, phone.getInt("playMode"));
        // FIRE leads to menu 3, then FIRE to the mode menu (12), then FIRE starts a new run, whose
        // intro index is 3.
        phone.type(Emulator.FIRE);
        phone.untilMenu(3);
        phone.type(Emulator.FIRE);
        phone.untilMenu(12);
        phone.type(Emulator.FIRE);
        map(phone);
        assertEquals("a new run", 3, phone.getInt("messageIndex"));
    }

    @Test
    public void aTableIsLeftAtTheFirstThrowOrAnyTimeForAGoldTargetButNotAtTheFinal() throws Exception {
        Emulator phone = onMap();
        phone.set("gold", 10000);
        // Nodes 1 and 10 are left early, and 45 is a final table.
        for (int node : new int[] {1, 10, 45}) {
            states(phone)[node] = 1;
            phone.set("currentMap", node);
            phone.type(Emulator.FIRE);
            prompts(phone);
            int[] row = row(phone);
            // At the first throw, option 19 (leave) is offered as the third of three options
            // everywhere but node 45.
            assertEquals("first throw at node " + node, node != 45, row.length == 3 && row[2] == 19);
            if (node == 45) {
                break;
            }
            // The loop chooses option 0, then keeps choosing the row's first option, with 21 in
            // place of 9, until a row starting with 0 waits again.
            select(phone, 0);
            while ((row = row(phone))[0] != 0) {
                select(phone, row[0] == 9 ? 21 : row[0]);
            }
            // Only node 10, with its gold target, still offers the three-option row after the
            // bets.
            assertEquals("after the bets at node " + node, node == 10, row.length == 3);
            // Node 1 is ended with LOSE so that the loop can go on from the map.
            if (node == 1) {
                phone.typeDigits(LOSE);
                map(phone);
                continue;
            }
            // What should come back is the gold plus seat 0's balance at the table.
            int purse = phone.getInt("gold") + balances(phone)[0];
            select(phone, 19);
            map(phone);
            assertEquals("what was left at the table comes back", purse, phone.getInt("gold"));
            // Leaving does not win node 10, which stays open.
            assertEquals(1, states(phone)[10]);
        }
    }

    @Test
    public void theContinueScreenOffersTheRunOrTheCheckpointAndANewRunOnlyIfConfirmed() throws Exception {
        Emulator phone = onMap();
        // Typed on the map, this code returns the run to its checkpoint; messageIndex 6 is that
        // prompt.
        phone.typeDigits("46734263"); // GOSEGAME: the run lost
        phone.until("the checkpoint", 200, () -> phone.getInt("messageIndex") == 6);
        phone.restart();
        modes(phone, false).type(Emulator.FIRE);
        phone.untilMenu(18);
        // Label 59 is the caption shown when the checkpoint is offered.
        assertEquals(text(phone, 59), phone.get("captionText"));
        assertEquals("The Rusty Anchor", phone.get("savedLevelName"));
        assertEquals("100", phone.get("savedGoldText"));
        // RIGHT_SOFT asks for a new run on the confirm menu (19). RIGHT_SOFT there goes to the
        // mode menu, and FIRE returns to menu 18.
        phone.press(Emulator.RIGHT_SOFT);
        phone.untilMenu(19);
        assertEquals(text(phone, 60), phone.get("messageTitle"));
        assertEquals(text(phone, 61), ((String[]) phone.get("cachedCaptions"))[0]);
        phone.press(Emulator.RIGHT_SOFT);
        phone.untilMenu(12);
        phone.type(Emulator.FIRE);
        phone.untilMenu(18);
        phone.press(Emulator.RIGHT_SOFT);
        phone.untilMenu(19);
        // Only LEFT_SOFT on menu 19 confirms and starts the new run.
        phone.press(Emulator.LEFT_SOFT);
        map(phone);
        assertEquals("a new run", 3, phone.getInt("messageIndex"));
        assertEquals(1, phone.getInt("playMode"));
    }

    @Test
    public void aLossAfterGoingBackToTheCheckpointStandsWhenTheRunIsContinued() throws Exception {
        // The code takes the run back to the checkpoint at node 0 with 100 gold.
        Emulator phone = onMap();
        phone.typeDigits(CheatsIT.GOSEGAME);
        phone.until("the checkpoint", 200, () -> phone.getInt("messageIndex") == 6);
        map(phone);
        // FIRE closes the prompt, chooses table 0 and closes its rule prompt.
        prompts(phone);
        phone.type(Emulator.FIRE);
        prompts(phone);
        // LOSE is typed only once some stake has left seat 0, so the loss costs gold.
        fireUntil(phone, "the stake paid", 600, () -> balances(phone)[0] < 100);
        phone.typeDigits(LOSE);
        map(phone);
        int purse = phone.getInt("gold");
        assertTrue("lost", purse < 100);

        phone.restart();
        modes(phone, false).type(Emulator.FIRE);
        phone.untilMenu(18);
        // A loss after going back to the checkpoint saves the run, so label 58 and the reduced
        // purse come back.
        assertEquals("the run, not the checkpoint", text(phone, 58), phone.get("captionText"));
        phone.press(Emulator.LEFT_SOFT);
        map(phone);
        assertEquals(purse, phone.getInt("gold"));
    }

    // ---- helpers

    /** From the start to the game-mode menu, with the sound on or off. */
    static Emulator modes(Emulator phone, boolean sound) throws Exception {
        // stepFrames stops the canvas thread, so every later wait runs its frames in the test.
        phone.stepFrames();
        // Menu 0 leads with FIRE to the sound question (2); LEFT_SOFT turns the sound on and
        // RIGHT_SOFT off. Menu 3 then leads with FIRE to the mode menu (12).
        phone.untilMenu(0);
        phone.type(Emulator.FIRE);
        phone.untilMenu(2);
        phone.press(sound ? Emulator.LEFT_SOFT : Emulator.RIGHT_SOFT);
        phone.untilMenu(3);
        phone.type(Emulator.FIRE);
        phone.untilMenu(12);
        return phone;
    }

    /** A new run whose first table is lost before its stake: back on the map with 100 gold. */
    static Emulator onMap() throws Exception {
        Emulator phone = modes(Emulator.start(), false);
        ((Random) phone.get("random2")).setSeed(2);
        phone.type(Emulator.FIRE);
        map(phone);
        prompts(phone);
        phone.typeDigits(LOSE);
        map(phone);
        return phone;
    }

    /**
     * restart clears stepping, so stepFrames is called again before waiting for menu 0.
     */
    static Emulator restarted(Emulator phone) throws Exception {
        phone.restart();
        phone.stepFrames();
        phone.untilMenu(0);
        return phone;
    }

    static void map(Emulator phone) throws Exception {
        // The map is screen type 7, and it must have no fade running; the wait gives up after 600
        // frames.
        phone.until("the map", 600, () -> phone.screenType() == 7 && phone.settled());
    }

    static void table(Emulator phone) throws Exception {
        phone.until("the table", 600, () -> phone.screenType() == 1 && phone.settled());
    }

    /** Pages through the map's prompts with FIRE; a prompt that seats a table waits for it. */
    static void prompts(Emulator phone) throws Exception {
        // FIRE is pressed at most 20 times, and only while a prompt shows on the map.
        for (int i = 0; i < 20 && phone.get("helpLines") != null && phone.screenType() == 7; i++) {
            phone.type(Emulator.FIRE);
        }
        // gameMode2 is 2 while a table runs, so a prompt that seated one is followed by a wait for
        // the table.
        if (phone.getInt("gameMode2") == 2) {
            table(phone);
        }
    }

    static String prompt(Emulator phone) {
        String[] lines = (String[]) phone.get("helpLines");
        // null means that no prompt shows.
        return lines == null ? null : String.join(" ", lines);
    }

    static String text(Emulator phone, int index) {
        return ((String[]) phone.get("labels"))[index];
    }

    /** The colour of a node's disc on the screen shot. */
    static int node(Emulator phone, int[] shot, int node) {
        // The node coordinates are read as 16.16 fixed-point tiles: 8.5 tiles is 557056, times 12
        // px shifted right by 16 gives 102 px, and viewLeft or viewTop is then taken off.
        int x = (((int[]) phone.get("levelNodeX"))[node] * 12 >> 16) - phone.getInt("viewLeft");
        int y = (((int[]) phone.get("levelNodeY"))[node] * 12 >> 16) - phone.getInt("viewTop");
        // The shot is stored row by row, 128 px wide.
        return shot[y * 128 + x - 2];
    }

    static String flags(Emulator phone) {
        // The tricks, rule prompts and intros flags are joined in a fixed order, so two runs
        // compare as one string.
        return Arrays.toString((boolean[]) phone.get("isCollected")) + Arrays.toString((boolean[]) phone.get("isOpened"))
                + Arrays.toString((boolean[]) phone.get("isTriggered"));
    }

    static byte[] states(Emulator phone) {
        // Field.get returns the array itself, so writes through it change the game's state.
        return (byte[]) phone.get("levelStates");
    }

    static int[] balances(Emulator phone) {
        // Index i holds seat i's balance, in the order of actors.
        Object[] seats = (Object[]) phone.get("actors");
        int[] money = new int[seats.length];
        for (int i = 0; i < seats.length; i++) {
            money[i] = (Integer) Emulator.field(seats[i], "balance");
        }
        return money;
    }

    /** One frame at the table; FIRE when a text or a speech bubble waits for it. */
    static void fire(Emulator phone) throws Exception {
        // FIRE is pressed only when nothing fades and either a prompt shows or a speech bubble's
        // timer stands at -1; one frame then runs in either case.
        if (phone.settled() && (phone.get("helpLines") != null
                || (Boolean) phone.get("messageActive") && phone.getInt("messageTimer") == -1)) {
            phone.press(Emulator.FIRE);
        }
        phone.frames(1);
    }

    /** Runs the table, with FIRE for its texts, until the condition holds. */
    static void fireUntil(Emulator phone, String what, int frames, java.util.function.BooleanSupplier condition) throws Exception {
        // The condition is checked again after the last frame, so a condition met on that frame
        // still passes.
        for (int i = 0; i < frames && !condition.getAsBoolean(); i++) {
            fire(phone);
        }
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    /** Runs the table until the option row waits for the player, and returns it. */
    static int[] row(Emulator phone) throws Exception {
        // focusStep 3 means the option row waits for the player; a whole table may need up to 2000
        // frames to get there.
        fireUntil(phone, "the option row", 2000, () -> phone.getInt("focusStep") == 3);
        return (int[]) phone.get("options");
    }

    /** Moves to an option of the row (LEFT out of the row of dice, then RIGHT) and uses it with FIRE. */
    static void select(Emulator phone, int option) throws Exception {
        // While altList is set, LEFT leaves the dice row; otherwise RIGHT steps through the
        // options. At most 8 presses are made, and FIRE then uses the option selected.
        for (int i = 0; i < 8 && ((Boolean) phone.get("altList") || ((int[]) phone.get("options"))[phone.getInt("selectedOption")] != option); i++) {
            phone.press((Boolean) phone.get("altList") ? Emulator.LEFT : Emulator.RIGHT);
        }
        phone.press(Emulator.FIRE);
        phone.frames(1);
    }

    /**
     * Plays the table to its end and waits for the map: liar's dice with open eyes (a false bid is
     * called, else the commonest face is bid one higher), else stand, take or throw, call or raise.
     */
    static void play(Emulator phone) throws Exception {
        // gameMode2 leaves 2 when the table ends, which ends the loop; 20000 frames bound it.
        for (int frame = 0; frame < 20000 && phone.getInt("gameMode2") == 2; frame++) {
            fire(phone);
            // Only a row that waits for the player, at a table still running, is acted on.
            if (phone.getInt("focusStep") != 3 || phone.getInt("gameMode2") != 2) {
                continue;
            }
            int[] row = (int[]) phone.get("options");
            // A row starting with 13 is taken as liar's dice.
            if (row[0] == 13) {
                int bid = phone.getInt("bidQuantity");
                // best is the face with the most dice across every cup, with ties going to the
                // lower face.
                int best = 1;
                for (int face = 2; face <= 6; face++) {
                    best = count(phone, face) > count(phone, best) ? face : best;
                }
                // The bid is called (15) when fewer dice show its face than it claims, or when no
                // face beats its quantity. For example, a bid of 3 fives is called when only 2
                // fives lie out.
                if (bid > 0 && (count(phone, phone.getInt("bidFace")) < bid || count(phone, best) <= bid)) {
                    select(phone, 15);
                    continue;
                }
                // RIGHT enters the face chooser, where UP and DOWN step chosenBidFace to best
                // within 6 presses; 16 then places the bid.
                phone.press(Emulator.RIGHT);
                for (int i = 0; i < 6 && phone.getInt("chosenBidFace") != best; i++) {
                    phone.press(phone.getInt("chosenBidFace") < best ? Emulator.UP : Emulator.DOWN);
                }
                select(phone, 16);
                continue;
            }
            // The options are tried in this order, and the first present and not locked is used.
            for (int option : new int[] {21, 10, 0, 12, 8, 2, 11, 3}) {
                if (Arrays.stream(row).anyMatch(o -> o == option) && !(Boolean) phone.call("isOptionLocked", option)) {
                    select(phone, option);
                    break;
                }
            }
        }
        map(phone);
    }

    /** How many dice of a face lie on the table, under every cup. */
    static int count(Emulator phone, int face) {
        int n = 0;
        for (Object seat : (Object[]) phone.get("actors")) {
            int[] dice = (int[]) Emulator.field(seat, "dice");
            // Dice are counted from diceCount-1 down; a seat that is not active stops the loop at
            // once, so its dice count as none.
            for (int i = (Integer) Emulator.field(seat, "diceCount"); --i >= 0 && (Boolean) Emulator.field(seat, "active");) {
                n += dice[i] == face ? 1 : 0;
            }
        }
        return n;
    }
}
