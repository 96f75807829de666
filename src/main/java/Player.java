/*
 * Keeps one seat's chips, wager, dice and per-round flags for the table games GameMidlet switches
 * between. It also draws that seat's panel and picks its speech-bubble texts. On each call to a
 * play...Turn method it either opens an input screen for the player's seat or chooses an action
 * for a computer seat and hands it to a GameMidlet apply method. Nearly every decision reads
 * shared GameMidlet state (bet, roundStage, scores, random2), so what a turn does depends on
 * GameMidlet moving roundStage between calls. startRound must come before rollDice, and the poker
 * dice computer turns read the values evaluateDice sets from GameMidlet.scores.
 */
import javax.microedition.lcdui.Graphics;

final class Player
{
	/**
	 * Speech-bubble arrow anchor (Graphics flags) per seat direction; GameMidlet reads it when it
	 * draws a speech bubble.
	 */
	public static final int[] bubbleArrowAnchors = { 20, 17, 24, 33 };
	/**
	 * Percent chances indexed by personality (0..2). Used both as a chance and as 100 minus it.
	 */
	private static int[] riskChances = { 20, 40, 60 };

	/**
	 * Seat kind; 0 marks the player's own seat (see isPlayerSeat), and any other value is treated
	 * as a computer seat.
	 */
	private int type;
	/**
	 * Index into riskChances, so it must stay 0..2; the constructor draws it at random and
	 * setPersonality can replace it.
	 */
	private int personality;

	/**
	 * Real chip count. placeBet, adjustWager and allIn move chips from here into wager, and
	 * addChips pays out.
	 */
	public int balance;
	/**
	 * Shown balance; update eases it toward balance, and draw prints it, so a change to balance
	 * appears gradually.
	 */
	private int displayedBalance;
	/**
	 * Picks this seat's lines in every get...Speech method; those arrays hold five entries per
	 * text (or three per variant for call and raise), so it must stay 0..4.
	 */
	private int variant;
	public Indicator view;
	/**
	 * Running total in dice 21; addToTotal ends the seat's round once it passes 21.
	 */
	public int handTotal;
	/**
	 * Shown dice 21 total, eased toward handTotal by update.
	 */
	private int displayedTotal;
	public boolean wentAllIn;
	public boolean active;
	/**
	 * For the player's seat only, a turn acts while this is true and clears it when it opens an
	 * input screen, so the same screen is not reopened on later calls until startRound or
	 * setActionPending sets it again.
	 */
	private boolean actionPending;
	/**
	 * One-shot flag within a stage: set after a computer seat takes its dice in dice 21, and after
	 * the seat's dice are copied to the table in poker dice stage 4.
	 */
	private boolean finished;
	/**
	 * Chips this seat has put in against GameMidlet.bet in the current round; isReadyToSettle
	 * compares the two.
	 */
	public int wager;
	/**
	 * Five slots. After evaluateDice it holds the shared scores sorted descending, so index 0 is
	 * the highest face.
	 */
	public int[] dice;
	private int[] sortedDice;
	/**
	 * Face with the most dice after evaluateDice (higher face on ties); the raise logic compares
	 * it between seats.
	 */
	private int topFace;
	/**
	 * Face with the next highest count, excluding topFace; 0 when every other face has no dice.
	 */
	private int secondFace;
	/**
	 * Actual poker dice hand score with handRank * 100000 added, so comparing two values orders
	 * two hands.
	 */
	public int handValue;
	private int handRank;
	public int targetValue;
	private int targetRank;
	/**
	 * Strength class set by evaluateDice; the raise logic compares it against the leading seat's
	 * tier before comparing faces.
	 */
	public int tier;
	public int diceCount;
	/**
	 * Time counter cleared by startRound and clearWager. tick() adds one, and computer dice 21
	 * turns add GameCanvas.getFrameInterval(). In poker dice, zero means no time has passed since
	 * it was cleared.
	 */
	private int elapsed;
	/**
	 * Three one-use flags; useTrick clears one and hasAnyTrick reports whether any remain.
	 */
	public boolean[] tricks;

	/**
	 * Drops the arrays and the Indicator. draw, drawSeat, useTrick and hasAnyTrick dereference
	 * them, so these must not be called afterwards.
	 */
	public final void reset()
	{
		dice = null;
		sortedDice = null;
		view = null;
		tricks = null;
	}

	public Player(final String name, final int seatType, final int direction, final int bal, final int var)
	{
		type = seatType;
		balance = bal;
		displayedBalance = bal;
		variant = var;
		// The seat's direction is kept only inside the Indicator; draw reads it back as
		// view.direction.
		view = new Indicator(var, direction);
		active = true;
		tricks = new boolean[3];
		// The upper bound is exclusive, since riskChances has three entries.
		personality = GameMidlet.randomRange(GameMidlet.random2, 0, 3);
	}

	/**
	 * True when the turn passes over this seat: always for an inactive seat, and in roundStage 5 of
	 * dice 21 and poker dice once it has matched the stake or gone all-in.
	 */
	public final boolean skipsTurn()
	{
		if (this.active)
		{
			// Liar's dice never skips an active seat here; only dice 21 and poker dice skip one
			// that has already settled in stage 5.
			return
				(GameMidlet.isDice21Game() && GameMidlet.roundStage == 5 && this.isReadyToSettle())
				|| (GameMidlet.isPokerDiceGame() && GameMidlet.roundStage == 5 && this.isReadyToSettle());
		}

		return true;
	}

	public final void setPersonality(final int d)
	{
		personality = d;
	}

	public final void setTricks(final boolean[] f)
	{
		tricks = GameMidlet.copyBooleans(f);
	}

	public final boolean isBlackjack()
	{
		// Only an exact 21; a larger total has already ended the round through addToTotal.
		return handTotal == 21;
	}

	public final void setViewMode(final int s)
	{
		this.view.setMode(s);
	}

	/**
	 * diceCount goes back to 5 before rollDice, which fills only diceCount slots.
	 */
	public final void startRound(final boolean a)
	{
		active = a;
		finished = false;
		dice = null;
		sortedDice = null;
		wentAllIn = false;
		diceCount = 5;
		elapsed = 0;
		handTotal = 0;
		actionPending = true;
	}

	public final void clearWager()
	{
		// Leaves balance alone, so chips taken by placeBet or adjustWager are not returned.
		wager = 0;
		finished = false;
		elapsed = 0;
	}

	public final void addToTotal(final int i)
	{
		handTotal += i;

		// A bust takes the seat out at once, and through finishRound it can also end the match for
		// the player's seat.
		if (handTotal > 21)
		{
			finishRound();
		}
	}

	public final void addChips(final int i)
	{
		balance += i;
	}

	public final void removeChips(final int i)
	{
		balance -= i;
	}

	public final void placeBet(final int amt)
	{
		// Sets the wager rather than adding to it, but still removes the full amount. With wager
		// 10, placeBet(30) leaves wager 30 and balance down by 30.
		this.wager = amt;
		this.removeChips(amt);
	}

	/**
	 * True when n times the stake uses up the balance or more. With balance 100, stake 50 and n
	 * 2, 100 - 100 = 0 counts as short.
	 */
	public final boolean isShortOf(final int n)
	{
		return (balance - (GameMidlet.bet * n)) <= 0;
	}

	public final int adjustWager(final int amt)
	{
		// Removes only the difference. With wager 20 and amt 50, delta is 30; a smaller amt gives
		// a negative delta, which puts chips back. The delta is returned to the caller.
		final int delta = amt - wager;
		this.removeChips(delta);
		this.wager = amt;
		return delta;
	}

	/**
	 * Moves the whole balance into the wager, leaving balance 0, and returns the amount moved;
	 * wentAllIn is not set here.
	 */
	public final int allIn()
	{
		final int a = balance;
		this.removeChips(a);
		wager += a;
		return a;
	}

	/**
	 * Takes the seat out of the round. When it is the player's seat and the match is still running,
	 * the match ends after the current message on a one-round campaign table (rule 0) or when the
	 * player cannot cover the minimum stake.
	 */
	public final void finishRound()
	{
		active = false;

		// Skipped once the round is already over. Otherwise it ends the match for the player's
		// seat on a one-round campaign table, or when the player can no longer cover the minimum
		// stake.
		if
		(
			!GameMidlet.isRoundOver()
			&& this.isPlayerSeat()
			&& ((GameMidlet.isCampaign() && GameMidlet.tableRule == 0) || !this.canAfford(GameMidlet.getMinimumStake()))
		)
		{
			GameMidlet.endMatchAfterMessage();
		}
	}

	public final boolean hasMoney()
	{
		// True with at least one chip.
		return this.canAfford(1);
	}

	public final boolean canCoverCall()
	{
		// The cost of raising the current wager to one above the stake.
		return this.canAfford(1 + GameMidlet.bet - wager);
	}

	public final boolean canAffordRaise()
	{
		return this.canAfford(GameMidlet.bet + 1);
	}

	public final boolean canAfford(final int a)
	{
		// Spending down to exactly zero is allowed: balance 10 and a 10 gives true. isShortOf
		// instead treats reaching zero as short.
		return (balance - a) >= 0;
	}

	public final void drawSeat(final Graphics g)
	{
		view.draw(g);
	}

	/**
	 * Inactive seats draw nothing. The panel shows the hand total and balance in dice 21, balance
	 * and dice in poker dice, and balance only in the other game. Its position depends on the seat
	 * direction.
	 */
	public final void draw(final Graphics g)
	{
		if (active)
		{
			final int dir = view.direction;
			final int font = GameMidlet.ensureFont(64);
			final int fh = GameMidlet.fontHeight(font);
			final int icons = GameMidlet.ensureTile(29);
			final int rowH = GameMidlet.getTileHeight(icons);
			final int iconW = GameMidlet.getTileWidth(icons);
			final int dieImage = GameMidlet.ensureTile(33);
			final int dieW = GameMidlet.getTileWidth(dieImage);
			// These one-element arrays are used only through their length, which makes both frame
			// insets 1 + 1 = 2.
			final int[] aff = { 16372510 };
			final int[] nim = { 16378455 };
			final int textW = iconW + GameMidlet.stringWidth(font, " 000000");
			int diceRowW = textW;

			// In poker dice the panel is at least as wide as five dice.
			if (GameMidlet.isPokerDiceGame())
			{
				// room for a row of five dice
				diceRowW = dieW * 5;
			}

			final int pw = GameMidlet.maxInt(textW, diceRowW);
			final int frameInsetX = 1 + aff.length;
			final int frameInsetY = 1 + nim.length;
			final int margin = GameMidlet.maxInt(frameInsetX, frameInsetY) + 1;
			// Liar's dice panels have only the balance row; the other games have two rows.
			final int ph = (GameMidlet.isLiarsDiceGame() ? 1 : 2) * rowH;
			final int halfFigureH = GameMidlet.getFrameHeight(GameMidlet.prepareFrame(view.frameResId), view.getTransform()) / 2;
			// Default position, used for any direction other than 0, 1 or 2: bottom-right of a 128
			// by 149 area, inset by the margin.
			int x = 128 - pw - margin;
			int y = 149 - ph - margin;

			if (dir == 0)
			{
				x = margin;
				// Direction 0 sits at the left margin, below the figure drawn at anchorPoints[1],
				// offset by half the figure's height.
				y = GameMidlet.anchorPoints[1] + halfFigureH;
			}
			else if (dir == 1)
			{
				x = GameMidlet.anchorPoints[2] - pw - halfFigureH;
				y = margin;
			}
			else if (dir == 2)
			{
				x = 128 - pw - margin;
				y = GameMidlet.anchorPoints[5] - (rowH << 1) - (GameMidlet.getFrameHeight(GameMidlet.prepareFrame(view.frameResId), view.getTransform()) / 2);
			}

			// The seat on turn is highlighted, or the speaking seat while roundPhase is 5.
			final Player highlighted = ((GameMidlet.roundPhase != 5) ? GameMidlet.actors[GameMidlet.activePlayer] : GameMidlet.player);
			// displayedBalance is the displayed balance, which update() moves toward the real one.
			final String balanceText = GameMidlet.formatScore(displayedBalance);

			if (this == highlighted)
			{
				// The frame grows by the inset on every side, so it surrounds the panel rather
				// than overlapping it.
				GameMidlet.drawBoxFrame(g, x - frameInsetX, y - frameInsetY, pw + (frameInsetX << 1), ph + (frameInsetY << 1), 3022089);
			}

			if (GameMidlet.isDice21Game())
			{
				GameMidlet.drawTile(icons, g, 1, x, y);
				// Text is right-aligned at the end of the text column and centred vertically in
				// the row: (rowH - fh) / 2.
				GameMidlet.drawString(font, g, Integer.toString(displayedTotal), x + textW, (y) + ((rowH - fh) / 2), Graphics.RIGHT | Graphics.TOP);
				y += rowH;
				GameMidlet.drawTile(icons, g, 0, x, y);
				GameMidlet.drawString(font, g, balanceText, x + textW, y + ((rowH - fh) / 2), Graphics.RIGHT | Graphics.TOP);
			}
			else if (GameMidlet.isPokerDiceGame())
			{
				GameMidlet.drawTile(icons, g, 0, x, y);
				GameMidlet.drawString(font, g, balanceText, x + textW, (y) + ((rowH - fh) / 2), Graphics.RIGHT | Graphics.TOP);
				y += rowH;
				// Dice are placed right to left from the right end of the dice row, so dice[0] is
				// drawn leftmost. The tile index is face minus 1, so faces 1..6 use tiles 0..5.
				x += diceRowW;
				if (dice != null)
				{
					for (int i = dice.length; --i >= 0; )
					{
						x -= dieW;
						GameMidlet.drawTile(dieImage, g, dice[i] - 1, x, y);
					}
				}
			}
			else
			{
				GameMidlet.drawTile(icons, g, 0, x, y);
				GameMidlet.drawString(font, g, balanceText, x + textW, (y) + ((rowH - fh) / 2), Graphics.RIGHT | Graphics.TOP);
			}
		}
	}

	public final void setActionPending()
	{
		actionPending = true;
	}

	public final void useTrick(final int i)
	{
		// i must be 0..2, since tricks has three entries.
		tricks[i] = false;
	}

	public final boolean hasAnyTrick()
	{
		for (int i = tricks.length; --i >= 0;)
		{
			if (tricks[i])
			{
				return true;
			}
		}

		return false;
	}

	private boolean isFarBehind()
	{
		// True when the best active total leads this hand total by more than 12.
		return ((GameMidlet.getBestActiveTotal() - handTotal) > 12);
	}

	/**
	 * True when the balance cannot cover the gap between the stake and the current wager.
	 */
	public final boolean mustGoAllIn()
	{
		// Example: bet 50, wager 20, balance 30 gives 30 <= 30, so the seat cannot call without
		// going all-in.
		return balance <= (GameMidlet.bet - wager);
	}

	public final String getFoldSpeech()
	{
		// Builds all five lines and returns the one for this seat's variant.
		final String[] a = new String[] { GameMidlet.getString(80), GameMidlet.getString(81), GameMidlet.getString(82), GameMidlet.getString(83), GameMidlet.getString(84) };

		return a[variant];
	}

	public final String getOutSpeech()
	{
		final String[] a = new String[] { GameMidlet.getString(85), GameMidlet.getString(86), GameMidlet.getString(87), GameMidlet.getString(88), GameMidlet.getString(89) };

		return a[variant];
	}

	public final String getCallSpeech()
	{
		final String[] d = new String[]
		{
			GameMidlet.getString(95), GameMidlet.getString(96), GameMidlet.getString(97), GameMidlet.getString(98), GameMidlet.getString(99), GameMidlet.getString(100), GameMidlet.getString(101), GameMidlet.getString(102), GameMidlet.getString(103),
			GameMidlet.getString(104), GameMidlet.getString(105), GameMidlet.getString(106), GameMidlet.getString(107), GameMidlet.getString(108), GameMidlet.getString(109)
		};

		// Three texts per variant, so GameMidlet.rankOf(this) must return 0..2.
		return GameMidlet.formatInt(d[(variant * 3) + GameMidlet.rankOf(this)], GameMidlet.bet - wager);
	}

	public static String formatMultiplier(final int n)
	{
		// Static and independent of any seat; it only fills n into the "%1 * " pattern.
		return GameMidlet.formatInt("%1 * ", n);
	}

	public final String getHandName()
	{
		return GameMidlet.getRankName(handRank);
	}

	public final String getLostDieSpeech()
	{
		final String[] F = new String[]
		{
			GameMidlet.getString(110),
			GameMidlet.getString(111),
			GameMidlet.getString(112),
			GameMidlet.getString(113),
			GameMidlet.getString(114),
		};

		// When no dice are left, the out speech is added below the lost-die speech.
		if (diceCount == 0)
		{
			return GameMidlet.formatPair("%1\n\n%2", F[variant], this.getOutSpeech());
		}

		return F[variant];
	}

	public final String getRevealSpeech(final boolean lied)
	{
		final String[] c = new String[]
		{
			GameMidlet.getString(115),
			GameMidlet.getString(116),
			GameMidlet.getString(117),
			GameMidlet.getString(118),
			GameMidlet.getString(119),
			GameMidlet.getString(120),
			GameMidlet.getString(121),
			GameMidlet.getString(122),
			GameMidlet.getString(123),
			GameMidlet.getString(124)
		};

		// Two lines per variant: the even index for an honest reveal, the odd index for a lie.
		// Variant 2 with lied gives index 5.
		return c[(2 * variant) + (lied ? 1 : 0)];
	}

	public final String getLiarSpeech()
	{
		final String[] a = new String[] { GameMidlet.getString(125), GameMidlet.getString(126), GameMidlet.getString(127), GameMidlet.getString(128), GameMidlet.getString(129) };

		return a[variant];
	}

	public final String getBetSpeech()
	{
		final String[] c = new String[] { GameMidlet.getString(130), GameMidlet.getString(131), GameMidlet.getString(132), GameMidlet.getString(133), GameMidlet.getString(134) };

		// The text is filled with the full current stake, not with the gap to this seat's wager.
		return GameMidlet.formatInt(c[variant], GameMidlet.bet);
	}

	public final String getRaiseSpeech(final int multiplier, final int n)
	{
		final String[] c = new String[]
		{
			GameMidlet.getString(135), GameMidlet.getString(136), GameMidlet.getString(137),
			GameMidlet.getString(138), GameMidlet.getString(139), GameMidlet.getString(140),
			GameMidlet.getString(141), GameMidlet.getString(142), GameMidlet.getString(143),
			GameMidlet.getString(144), GameMidlet.getString(145), GameMidlet.getString(146),
			GameMidlet.getString(147), GameMidlet.getString(148), GameMidlet.getString(149)
		};

		// n selects one of three texts per variant; multiplier multiplies the stake shown.
		return GameMidlet.formatInt(c[(variant * 3) + n], GameMidlet.bet * multiplier);
	}

	public final String getNewDealSpeech(final boolean tied)
	{
		String b;

		// Two separate sets of five lines; tied picks which set, and variant picks the line.
		if (tied)
		{
			final String[] c = new String[] { GameMidlet.getString(150), GameMidlet.getString(151), GameMidlet.getString(152), GameMidlet.getString(153), GameMidlet.getString(154) };
			b = c[variant];
		}
		else
		{
			final String[] c = new String[] { GameMidlet.getString(155), GameMidlet.getString(156), GameMidlet.getString(157), GameMidlet.getString(158), GameMidlet.getString(159) };
			b = c[variant];
		}

		return b;
	}

	public final String getRoundEndSpeech(final boolean tied)
	{
		String b;

		if (tied)
		{
			final String[] c = new String[] { GameMidlet.getString(160), GameMidlet.getString(161), GameMidlet.getString(162), GameMidlet.getString(163), GameMidlet.getString(164) };
			b = c[variant];
		}
		else
		{
			final String[] c = new String[] { GameMidlet.getString(165), GameMidlet.getString(166), GameMidlet.getString(167), GameMidlet.getString(168), GameMidlet.getString(169) };
			b = c[variant];

			// After a dice 21 win with exactly 21, the extra line is placed above the normal
			// round-end line.
			if (GameMidlet.isDice21Game() && GameMidlet.wonWithTwentyOne)
			{
				final String[] s = new String[] { GameMidlet.getString(170), GameMidlet.getString(171), GameMidlet.getString(172), GameMidlet.getString(173), GameMidlet.getString(174) };
				b = GameMidlet.formatPair("%1\n\n%2", s[variant], b);
			}
		}

		return b;
	}

	public final String getTableWonSpeech()
	{
		final String[] s = new String[] { GameMidlet.getString(175), GameMidlet.getString(176), GameMidlet.getString(177), GameMidlet.getString(178), GameMidlet.getString(179) };

		return s[variant];
	}

	public final String getAllInSpeech()
	{
		final String[] s = new String[]
		{
			GameMidlet.getString(180), GameMidlet.getString(181), GameMidlet.getString(182), GameMidlet.getString(183), GameMidlet.getString(184)
		};
		return s[variant];
	}

	public final String getStandSpeech()
	{
		final String[] s = new String[] { GameMidlet.getString(185), GameMidlet.getString(186), GameMidlet.getString(187), GameMidlet.getString(188), GameMidlet.getString(189) };

		return s[variant];
	}

	public final boolean isPlayerSeat()
	{
		return type == 0;
	}

	public final void update()
	{
		// approachValue is called once per update, so the shown numbers follow the real ones over
		// several frames.
		displayedBalance = GameMidlet.approachValue(displayedBalance, balance);
		view.update();

		if (GameMidlet.isDice21Game())
		{
			displayedTotal = GameMidlet.approachValue(displayedTotal, handTotal);
		}
	}

	/**
	 * Copies the shared dice and scores them. handValue is the actual hand; targetValue and targetRank
	 * are the hand aimed for on a reroll, partly random. Both get the rank added at the end so one
	 * integer comparison orders hands.
	 */
	public final void evaluateDice()
	{
		// Both arrays are copies of GameMidlet.scores sorted descending, so dice shown by draw are
		// also highest first.
		dice = GameMidlet.copyInts(GameMidlet.scores);
		sortedDice = GameMidlet.copyInts(GameMidlet.scores);
		GameMidlet.sortDescending(dice);
		GameMidlet.sortDescending(sortedDice);
		// read the sorted dice as one decimal number
		int roll = 0;
		int pow = 1;
		int c = sortedDice.length;

		// Example: sorted 6,5,4,3,2 is read from the last die as 2 + 30 + 400 + 5000 + 60000 =
		// 65432. This assumes five dice of one digit each.
		while (--c >= 0)
		{
			roll += (sortedDice[c] * pow);
			pow *= 10;
		}

		// Reset here; each branch below sets it for the hand found.
		tier = 0;
		// riskChances[personality] needs personality 0..2, so with 20/40/60 the chance here is 80%, 60%
		// or 40%. Any value passed to setPersonality must stay in that range.
		boolean magic = GameMidlet.randomChance(GameMidlet.random2, 100 - riskChances[personality]);
		// When magic holds, the aim follows the seat's personality; otherwise it is drawn at
		// random from 0..2.
		final int meld = magic ? personality : GameMidlet.randomRange(GameMidlet.random2, 0, 3);

		// The sorted roll 6,5,4,3,2 is rank 6, and the seat aims to keep it.
		if (roll == 65432)
		{
			topFace = 6;
			secondFace = 5;
			handValue = 0;
			handRank = 6;
			targetValue = 0;
			targetRank = 6;
			tier = 6;
		}
		else if (roll == 54321)
		{
			topFace = 5;
			secondFace = 4;
			handValue = 0;
			handRank = 5;

			if (magic)
			{
				targetValue = 0;
				targetRank = 5;
				tier = 5;
			}
			else
			{
				targetValue = 0;
				targetRank = 6;
				tier = 2;
			}
		}
		else
		{
			// Faces index 1..6 directly; slot 0 counts only dice showing 0.
			final int[] faceCounts = new int[7];

			for (int i = sortedDice.length; --i >= 0;)
			{
				faceCounts[sortedDice[i]]++;
			}

			int top = 0;

			// The loop runs from face 6 down with a strict comparison, so among equal counts the
			// higher face wins. For 3,3,5,5,1 it checks 5 before 3 and keeps top = 5.
			for (int i = 7; --i >= 1;)
			{
				if (faceCounts[i] > faceCounts[top])
				{
					top = i;
				}
			}

			// Starts at 0, whose count is normally 0, so any other face that appears replaces it.
			int second = 0;

			for (int i = 7; --i >= 1;)
			{
				if (i != top)
				{
					if (faceCounts[i] > faceCounts[second])
					{
						second = i;
					}
				}
			}

			final int topCount = faceCounts[top];
			final int secondCount = faceCounts[second];

			if (topCount == 2 && secondCount == 2 && second > top)
			{
				final int temp = top;
				top = second;
				second = temp;
			}

			topFace = top;
			secondFace = second;
			int rest = 0;

			// Sum of every die not showing top. For 4,4,6,2,1 it is 6 + 2 + 1 = 9, and the
			// one-pair value becomes 400 + 9 = 409 before the rank is added.
			for (int i = 7; --i >= 1;)
			{
				if (i != top)
				{
					rest += (i * faceCounts[i]);
				}
			}

			if (topCount == 5)
			{
				// Five of a kind, rank 9; the aim equals the hand.
				handValue = (100 * top);
				handRank = 9;
				targetValue = handValue;
				targetRank = 9;
				tier = 9;
			}
			else if (topCount == 4)
			{
				// Four of a kind, rank 8, scored by the four's face then the odd die; it aims at
				// five of a kind.
				handValue = (top * 100) + (10 * second);
				handRank = 8;
				targetValue = (top * 100);
				targetRank = 9;
				tier = 8;
			}
			else if (topCount == 3)
			{
				if (secondCount == 2)
				{
					// Full house, rank 7, scored by the triple's face then the pair's.
					handValue = (top * 100) + (10 * second);
					handRank = 7;
					if (magic)
					{
						targetValue = handValue;
						targetRank = 7;
						tier = 7;
					}
					else
					{
						tier = 4;
						if (meld <= 1)
						{
							targetValue = (top * 100) + (second * 10);
							targetRank = 8;
						}
						else
						{
							targetValue = (top * 100);
							targetRank = 9;
						}
					}
				}
				else
				{
					// Three of a kind, rank 4, scored by the triple's face plus the sum of the
					// other two dice.
					handValue = (top * 100) + rest;
					handRank = 4;
					tier = 4;
					if (magic)
					{
						targetValue = (top * 100) + (second * 10);
						targetRank = 8;
					}
					else
					{
						targetValue = (top * 100);
						targetRank = 9;
					}
				}
			}
			else if (topCount == 2)
			{
				if (secondCount == 2)
				{
					// Two pair, rank 3. rest already holds the lower pair twice, so subtracting 2
					// * second leaves only the odd die. For 5,5,3,3,6: 500 + 30 + 12 - 6 = 536.
					handValue = (top * 100) + (second * 10) + rest - (second << 1);
					handRank = 3;
					if (magic)
					{
						targetValue = (top * 100) + (second * 10);
						targetRank = 7;
						tier = 3;
					}
					else if (meld == 0)
					{
						targetValue = (top * 100) + GameMidlet.rollDie() + GameMidlet.rollDie();
						targetRank = 4;
						tier = 2;
					}
					else if (meld == 1)
					{
						targetValue = (top * 100) + (10 * GameMidlet.rollDie());
						targetRank = 8;
						tier = 2;
					}
					else
					{
						targetValue = (top * 100);
						targetRank = 9;
						tier = 2;
					}
				}
				else
				{
					// One pair, rank 2; the aim is picked by meld: three of a kind, four of a kind
					// or five of a kind, with random dice filling any value part.
					handValue = (100 * top) + rest;
					handRank = 2;
					tier = 2;
					if (meld == 0)
					{
						targetValue = (top * 100) + GameMidlet.rollDie() + GameMidlet.rollDie();
						targetRank = 4;
					}
					else if (meld == 1)
					{
						targetValue = (top * 100) + (10 * GameMidlet.rollDie());
						targetRank = 8;
					}
					else
					{
						targetValue = (top * 100);
						targetRank = 9;
					}
				}
			}
			else
			{
				// No pattern, rank 1; the value is the roll number itself. That stays below
				// 100000, so it cannot overtake rank 2.
				handRank = 1;
				handValue = roll;
				tier = 1;
				// Two draws in a row: at personality 0 this is 80% then 20%, so about a 16% chance
				// to aim for the high straight.
				if (magic && GameMidlet.randomChance(GameMidlet.random2, riskChances[personality]))
				{
					targetValue = 0;
					targetRank = 6;
				}
				else if (meld == 0)
				{
					targetValue = (top * 100) + GameMidlet.rollDie() + GameMidlet.rollDie();
					targetRank = 4;
				}
				else if (meld == 1)
				{
					targetValue = (top * 100) + (10 * GameMidlet.rollDie());
					targetRank = 8;
				}
				else
				{
					targetValue = (top * 100);
					targetRank = 9;
				}
			}
		}

		// The rank term dominates every value part, which stays well below 100000. One pair 200409
		// therefore beats high-card 65431 after its 100000 is added.
		handValue += (handRank * 100000);
		targetValue += (targetRank * 100000);
	}

	public final void tick()
	{
		// Each call adds one to elapsed; poker dice turns treat any non-zero value as time having
		// passed.
		elapsed++;
	}

	public final boolean isReadyToSettle()
	{
		// Settled once the wager equals the stake or the seat has gone all-in.
		return GameMidlet.bet == wager || wentAllIn;
	}

	public final void playLiarsDiceTurn()
	{
		// The player's seat acts only while actionPending is set. In stage 3 it presets the lowest
		// legal bid on the current face and opens screen 15.
		if (this.isPlayerSeat())
		{
			if (actionPending)
			{
				final Player who = this;

				if (GameMidlet.roundStage == 1)
				{
					GameMidlet.applyLiarsDiceActionBasic(who, 1);
				}
				else if (GameMidlet.roundStage == 3)
				{
					GameMidlet.presetBid(GameMidlet.getMinBidQuantity(), GameMidlet.bidFace);
					GameMidlet.setScreenMode(15);
					who.actionPending = false;
				}
			}
		}
		else
		{

			final Player who = this;

			if (GameMidlet.roundStage == 1)
			{
				GameMidlet.applyLiarsDiceActionBasic(who, 1);
			}
			else if (GameMidlet.roundStage == 3)
			{
				final Player contestant = who;
				// Counts only this seat's first diceCount dice, so rollDice must have run for this
				// round.
				final int ownMatches = who.countFace(GameMidlet.bidFace);
				final int otherDice = GameMidlet.countActiveDice() - contestant.diceCount;
				// Best case for the standing bid: every die under the other cups matches, plus
				// this seat's own matches.
				final int maxMatches = otherDice + ownMatches;
				// One sixth of the dice under the other cups is the slack allowed in the bidderDice
				// below.
				final int safetyMargin = otherDice / 6;
				final int standingQuantity = GameMidlet.bidQuantity;
				final int bidderDice = GameMidlet.actors[GameMidlet.lastPlayer].diceCount;

				// Challenge (action 5) without a draw when the next quantity would reach 9 or the
				// bid is impossible. Otherwise: no challenge if a risk draw passes and the
				// bidder's dice could cover the shortfall, no challenge if own matches plus slack
				// cover the bid, else a 100 - risk draw decides. Example: own 2, otherDice 12,
				// standing 4 reaches the slack test, 4 <= 2 + 2, and bids instead.
				if
				(
					((standingQuantity + 1) >= 9) ? true
					: (maxMatches < standingQuantity) ? true
					: (GameMidlet.randomChance(GameMidlet.random2, riskChances[contestant.personality]) && bidderDice <= (standingQuantity - ownMatches)) ? false
					: (standingQuantity <= (ownMatches + safetyMargin)) ? false
					: GameMidlet.randomChance(GameMidlet.random2, 100 - riskChances[contestant.personality])
				)
				{
					GameMidlet.applyLiarsDiceActionBasic(who, 5);
				}
				else
				{
					// Raising path: starts from the lowest legal quantity and a random face, then
					// tries to base the bid on the face this seat holds most.
					final Player comparative = who;
					final int ownCount = who.countFace(GameMidlet.bidFace);
					final int expectedOthers = (GameMidlet.countActiveDice() - comparative.diceCount) / 6;
					int quantity = GameMidlet.getMinBidQuantity();
					int face = GameMidlet.rollDie();
					final int lastBidderDice = GameMidlet.actors[GameMidlet.lastPlayer].diceCount;
					int commonFace = 0;
					int commonCount = 0;

					// For each own die it counts that face; a strict comparison keeps the first
					// face found at the highest index when counts tie.
					for (int i = comparative.diceCount; --i >= 0;)
					{
						final int count = comparative.countFace(comparative.dice[i]);

						if (count > commonCount)
						{
							commonCount = count;
							commonFace = comparative.dice[i];
						}
					}

					// Own dice already meet the minimum: bid that face, and on a risk draw raise
					// the quantity to the full own count.
					if (commonCount >= quantity)
					{
						if (GameMidlet.randomChance(GameMidlet.random2, riskChances[comparative.personality]))
						{
							quantity = commonCount;
						}

						face = commonFace;
					}
					else if (expectedOthers + commonCount >= quantity)
					{
						face = commonFace;
					}
					else if (GameMidlet.randomChance(GameMidlet.random2, riskChances[comparative.personality]) && lastBidderDice <= (quantity - ownCount))
					{
						face = GameMidlet.bidFace;
					}

					// The bid is passed as action 4 with the chosen quantity and face.
					GameMidlet.applyLiarsDiceAction(comparative, 4, quantity, face);
				}
			}
		}
	}

	public final void playDice21Turn()
	{
		if (this.isPlayerSeat())
		{
			if (actionPending)
			{
				final Player who = this;

				if (GameMidlet.roundStage == 1)
				{
					GameMidlet.applyDice21ActionBasic(who, 1);
				}
				else if (GameMidlet.roundStage == 2)
				{
					// Stages 2 and 4 open screen 3 once every score is set and screen 1 before
					// that; both clear actionPending.
					if (GameMidlet.allScoresSet())
					{
						GameMidlet.setScreenMode(3);
						who.actionPending = false;
					}
					else
					{
						GameMidlet.setScreenMode(1);
						who.actionPending = false;
					}
				}
				else if (GameMidlet.roundStage == 4)
				{
					if (GameMidlet.allScoresSet())
					{
						GameMidlet.setScreenMode(3);
						who.actionPending = false;
					}
					else
					{
						GameMidlet.setScreenMode(1);
						who.actionPending = false;
					}
				}
				else if (GameMidlet.roundStage == 3)
				{
					GameMidlet.setScreenMode(2);
					who.actionPending = false;
				}
				else if (GameMidlet.roundStage == 5)
				{
					// The player's seat settles at once when it has matched or gone all-in, and
					// otherwise opens screen 6 to answer the stake.
					if (GameMidlet.bet == who.wager || who.wentAllIn)
					{
						GameMidlet.applyDice21ActionBasic(who, 5);
					}
					else
					{
						GameMidlet.setScreenMode(6);
						who.actionPending = false;
					}
				}
			}
		}
		else
		{
			final Player who = this;

			if (GameMidlet.roundStage == 1)
			{
				GameMidlet.applyDice21ActionBasic(who, 1);
			}
			else if (GameMidlet.roundStage == 2 || GameMidlet.roundStage == 4)
			{
				// While dice are still unset, a computer seat chooses between throwing (action 2)
				// and stopping (action 9).
				if (!GameMidlet.allScoresSet())
				{
					final Player other = who;
					final int bestTotal = GameMidlet.getBestActiveTotal();
					boolean continueGambling = true;

					// Once someone has gone all-in (allInMade) the seat stops only when its total is
					// both 20 and the best active total.
					if (GameMidlet.allInMade)
					{
						// Example without all-in: total 18 against best 20 falls through every
						// branch and keeps throwing; total 20 equal to best 20 stops; total 19
						// equal to best 19 at personality 1 throws again 40% of the time.
						continueGambling = other.handTotal != bestTotal || other.handTotal != 20;
					}
					else if (other.handTotal == bestTotal)
					{
						if (other.handTotal == 20)
						{
							continueGambling = false;
						}
						else
						{
							continueGambling = GameMidlet.randomChance(GameMidlet.random2, riskChances[other.personality]);
						}
					}
					else if (other.handTotal >= 17)
					{
						if (other.handTotal >= bestTotal)
						{
							continueGambling = GameMidlet.randomChance(GameMidlet.random2, (riskChances[other.personality]) / 2);
						}
					}

					// A total of 17 or more that is not below the best throws again only at half
					// the risk chance; at personality 0 that is 10%.
					if (continueGambling)
					{
						// Restarts the wait timer and lets the next throw's dice be taken once.
						who.elapsed = 0;
						who.finished = false;
						GameMidlet.applyDice21ActionBasic(who, 2);
					}
					else
					{
						GameMidlet.applyDice21ActionBasic(who, 9);
					}
				}
				else
				{
					// Time in this stage accumulates from the frame interval and drives the pause
					// before the final action.
					who.elapsed += GameCanvas.getFrameInterval();

					if (!who.finished)
					{
						if (GameMidlet.roundStage == 4)
						{
							final Player other = who;
							final int[] thrownDice = GameMidlet.scores;

							// expectation is the total when both dice count, possibility1 and
							// possibility2 when only die 0 or die 1 does. Nothing is toggled when
							// both dice together make 21 or stay below it.
							final int expectation = other.handTotal + GameMidlet.getScoreTotal();
							final int possibility1 = other.handTotal + thrownDice[0];
							final int possibility2 = other.handTotal + thrownDice[1];

							// If one die alone reaches 21, the other die's score is toggled; total
							// 15 with dice 6 and 4 gives 25 together and 21 for die 0, so index 1
							// is toggled. If together they pass 21, the die not giving the higher
							// single total that stays within 21 is toggled. If both singles bust,
							// nothing is toggled.
							if (expectation != 21)
							{
								if (possibility1 == 21)
								{
									GameMidlet.toggleScoreSelected(1);
								}
								else if (possibility2 == 21)
								{
									GameMidlet.toggleScoreSelected(0);
								}
								else if (21 <= expectation)
								{
									if (possibility1 <= 21 && possibility2 <= 21)
									{
										if (possibility1 > possibility2)
										{
											GameMidlet.toggleScoreSelected(1);
										}
										else
										{
											GameMidlet.toggleScoreSelected(0);
										}
									}
									else if (possibility1 <= 21 && possibility2 > 21)
									{
										GameMidlet.toggleScoreSelected(1);
									}
									else if (possibility2 <= 21 && possibility1 > 21)
									{
										GameMidlet.toggleScoreSelected(0);
									}
								}
							}
						}

						// Applies action 3 once per stage; finished then routes later calls to the
						// wait branch.
						GameMidlet.applyDice21ActionBasic(who, 3);
						who.finished = true;
					}
					else
					{
						// After taking the dice the seat waits until elapsed reaches 1000 before the
						// final action.
						if (who.elapsed >= 1000)
						{
							GameMidlet.applyDice21ActionBasic(who, 11);
						}
					}
				}
			}
			else if (GameMidlet.roundStage == 3)
			{
				// More than 12 behind the best active total means action 6 in both betting stages.
				if (who.isFarBehind())
				{
					GameMidlet.applyDice21ActionBasic(who, 6);
				}
				else
				{
					// Random bet from 1 up to the balance in stake units, clamped to
					// 1..GameMidlet.maxBetUnits.
					final int amt = GameMidlet.randomRange(GameMidlet.random2, 1, 1 + GameMidlet.clampInt((who.balance / GameMidlet.bet), 1, GameMidlet.maxBetUnits));

					// Example: balance 200, stake 20, maxBetUnits 5: 10 units clamp to 5, so amt
					// is 1..5 (the upper bound is exclusive). If the seat cannot cover the stake
					// or amt stakes, it takes action 10 instead.
					if (!who.mustGoAllIn() && !who.isShortOf(amt))
					{
						GameMidlet.applyDice21Action(who, 4, amt);
					}
					else
					{
						GameMidlet.applyDice21ActionBasic(who, 10);
					}
				}
			}
			else if (GameMidlet.roundStage == 5)
			{
				if (who.isFarBehind())
				{
					GameMidlet.applyDice21ActionBasic(who, 6);
				}
				else
				{
					// Calls (action 5) whenever it has matched, gone all-in or can still cover the
					// gap; otherwise action 10.
					if (GameMidlet.bet == who.wager || who.wentAllIn || !who.mustGoAllIn())
					{
						GameMidlet.applyDice21ActionBasic(who, 5);
					}
					else
					{
						GameMidlet.applyDice21ActionBasic(who, 10);
					}
				}
			}
		}
	}

	public final void playPokerDiceTurn()
	{
		if (this.isPlayerSeat())
		{
			if (actionPending)
			{
				final Player who = this;

				if (GameMidlet.roundStage == 1)
				{
					GameMidlet.applyPokerDiceActionBasic(who, 1);
				}
				else if (GameMidlet.roundStage == 4)
				{
					// First call in stage 4 puts the seat's dice on the table and opens screen 14.
					// Later calls wait until every score is set, then open screen 11 if no time
					// has passed or apply action 11.
					if (!who.finished)
					{
						who.finished = true;
						// The seat's dice go on the table once per round; finished stops a second copy.
						GameMidlet.setScoresFromArray(who.dice);
						GameMidlet.setScreenMode(14);
						who.actionPending = false;
					}
					else
					{
						if (GameMidlet.allScoresSet())
						{
							if (who.elapsed == 0)
							{
								GameMidlet.setScreenMode(11);
								who.actionPending = false;
							}
							else
							{
								GameMidlet.applyPokerDiceActionBasic(who, 11);
							}
						}
					}
				}
				else if (GameMidlet.roundStage == 2)
				{
					// Same ending as stage 4, but with no scores set yet the seat opens screen 10.
					if (GameMidlet.allScoresSet())
					{
						if (who.elapsed == 0)
						{
							GameMidlet.setScreenMode(11);
							who.actionPending = false;
						}
						else
						{
							GameMidlet.applyPokerDiceActionBasic(who, 11);
						}
					}
					else
					{
						GameMidlet.setScreenMode(10);
						who.actionPending = false;
					}
				}
				else if (GameMidlet.roundStage == 3)
				{
					GameMidlet.setScreenMode(12);
					who.actionPending = false;
				}
				else if (GameMidlet.roundStage == 5)
				{
					// Settles directly when matched or all-in; otherwise screen 13 lets the player
					// answer the stake.
					if (GameMidlet.bet == who.wager || who.wentAllIn)
					{
						GameMidlet.applyPokerDiceActionBasic(who, 5);
					}
					else
					{
						GameMidlet.setScreenMode(13);
						who.actionPending = false;
					}
				}
			}
		}
		else
		{

			final Player who = this;

			if (GameMidlet.roundStage == 1)
			{
				GameMidlet.applyPokerDiceActionBasic(who, 1);
			}
			else if (GameMidlet.roundStage == 2)
			{
				// Action 2 repeats until every score is set; then action 3 if elapsed is still 0,
				// else action 11.
				if (!GameMidlet.allScoresSet())
				{
					GameMidlet.applyPokerDiceActionBasic(who, 2);
				}
				else
				{
					if (who.elapsed == 0)
					{
						GameMidlet.applyPokerDiceActionBasic(who, 3);
					}
					else
					{
						GameMidlet.applyPokerDiceActionBasic(who, 11);
					}
				}
			}
			else if (GameMidlet.roundStage == 4)
			{
				// Runs once per round: copies the dice to the table, picks which dice to mark from
				// handRank and targetRank, then applies action 10.
				if (!who.finished)
				{
					who.finished = true;
					GameMidlet.setScoresFromArray(who.dice);
					final Player other = who;
					final int position = 0;

					// position 0 is the highest die because dice are sorted descending. A
					// high-card hand aiming at the high straight toggles only the last, lowest
					// die; otherwise the highest face is passed to clearAllExcept.
					if (who.handRank == 1)
					{
						if (other.targetRank == 6)
						{
							GameMidlet.toggleClearFlag(other.dice.length - 1);
						}
						else
						{
							GameMidlet.clearAllExcept(other.dice[position]);
						}
					}
					else if (other.handRank == 2)
					{
						GameMidlet.clearAllExcept(other.topFace);
					}
					else if (other.handRank == 3)
					{
						if (other.targetRank == 7)
						{
							GameMidlet.clearAllExcept(other.topFace);
						}
						else
						{
							GameMidlet.clearScoresExcluding(other.topFace, other.secondFace);
						}
					}
					else if (other.handRank == 4)
					{
						GameMidlet.clearAllExcept(other.topFace);
					}
					else if (other.handRank == 5)
					{
						// The low straight aiming at the high straight also toggles only the
						// lowest die, which after sorting is the 1. Without that aim nothing is
						// marked.
						if (other.targetRank == 6)
						{
							GameMidlet.toggleClearFlag(other.dice.length - 1);
						}
					}
					else if (other.handRank == 6)
					{
						// A high straight is marked for a reroll only on a 10% draw. A five of a
						// kind (rank 9) marks nothing.
						if (GameMidlet.randomChance(GameMidlet.random2, 10))
						{
							GameMidlet.clearAllExcept(other.dice[position]);
						}
					}
					else if (other.handRank == 7)
					{
						if (other.targetRank != 7)
						{
							GameMidlet.clearAllExcept(other.topFace);
						}
					}
					else if (other.handRank == 8)
					{
						GameMidlet.clearAllExcept(other.topFace);
					}

					// Reached after every rank branch, including those that marked nothing.
					GameMidlet.applyPokerDiceActionBasic(who, 10);
				}
				else if (GameMidlet.allScoresSet())
				{
					if (who.elapsed == 0)
					{
						GameMidlet.applyPokerDiceActionBasic(who, 3);
					}
					else
					{
						GameMidlet.applyPokerDiceActionBasic(who, 11);
					}
				}
			}
			else if (GameMidlet.roundStage == 3)
			{
				final Player other = who;
				boolean raise = true;

				// In the first betting round, with a stake of no more than two base stakes, this seat
				// always raises.
				if (GameMidlet.roundCount > 1 || (GameMidlet.bet > (2 * GameMidlet.getBaseStake())))
				{
					// leader is the seat GameMidlet ranks first; if that is this seat, it raises.
					final Player leader = GameMidlet.getTopPlayerByRank();

					if (leader == other)
					{
						raise = true;
					}
					else
					{
						boolean stronger = false;

						// When the leader aims no higher, this seat counts as stronger with a
						// higher tier, or with an equal tier and a higher top face, or the same
						// top face and a higher second face. A lower tier gets a 50% draw.
						if (leader.targetRank <= other.targetRank)
						{
							if (leader.tier < other.tier)
							{
								stronger = true;
							}
							else if (leader.tier == other.tier)
							{
								if (leader.topFace < other.topFace)
								{
									stronger = true;
								}
								else if (leader.topFace == other.topFace && (leader.secondFace < other.secondFace))
								{
									stronger = true;
								}
							}
							else
							{
								stronger = GameMidlet.randomChance(GameMidlet.random2, 50);
							}
						}
						else
						{
							// When the leader aims higher, only a higher tier gives this seat a
							// 50% draw.
							if (leader.tier < other.tier)
							{
								stronger = GameMidlet.randomChance(GameMidlet.random2, 50);
							}
						}

						// A seat that is not stronger still raises on a risk draw: 20%, 40% or 60%
						// by personality.
						raise = stronger ? true : GameMidlet.randomChance(GameMidlet.random2, riskChances[other.personality]);
					}
				}

				if (raise)
				{
					// Max bet in stake units, halved unless this seat holds the best hand, then scaled
					// by personality. For 9: 3, 6 or 9 at personality 0, 1 or 2.
					int a = GameMidlet.clampInt(who.balance / GameMidlet.bet, 1, GameMidlet.maxBetUnits);
					// The halving uses integer division, so 9 units become 4 for a seat that is
					// not on top by points.
					a = (who == GameMidlet.getTopPlayerByPoints()) ? a : (a / 2);
					// With a = 4 the scaling gives 1, 2 or 4; maxInt then keeps at least 1, so amt
					// is never below one stake unit.
					a = who.personality == 0 ? (a / 3) : (who.personality == 1 ? ((a << 1) / 3) : a);
					final int b = GameMidlet.maxInt(1, a);
					final int amt = GameMidlet.randomRange(GameMidlet.random2, 1, b + 1);

					// Raises by amt (action 4) only if the seat can cover both the gap to the
					// stake and amt stakes; otherwise action 9.
					if (!who.mustGoAllIn() && !who.isShortOf(amt))
					{
						GameMidlet.applyPokerDiceAction(who, 4, amt);
					}
					else
					{
						GameMidlet.applyPokerDiceActionBasic(who, 9);
					}
				}
				else
				{
					GameMidlet.applyPokerDiceActionBasic(who, 6);
				}
			}
			else if (GameMidlet.roundStage == 5)
			{
				// Only a seat with both the best hand and the best aimed hand never folds at random here.
				final boolean mayFold = !(((who == GameMidlet.getTopPlayerByPoints()) && (who == GameMidlet.getTopPlayerByRank())));

				// An already matched wager calls without any fold draw.
				if (GameMidlet.bet == who.wager)
				{
					GameMidlet.applyPokerDiceActionBasic(who, 5);
				}
				else if (mayFold && GameMidlet.randomChance(GameMidlet.random2, 100 - riskChances[who.personality]))
				{
					// The fold draw uses 100 - risk, so personality 0 folds 80% of the time when
					// it may fold.
					GameMidlet.applyPokerDiceActionBasic(who, 6);
				}
				else
				{
					// Calls if it has matched, gone all-in or can still cover the gap; otherwise
					// action 9.
					if (GameMidlet.bet == who.wager || who.wentAllIn || !who.mustGoAllIn())
					{
						GameMidlet.applyPokerDiceActionBasic(who, 5);
					}
					else
					{
						GameMidlet.applyPokerDiceActionBasic(who, 9);
					}
				}
			}
		}
	}

	/**
	 * -1000 puts inactive seats below every active one. In dice 21 a total of 21 maps to 0 and a
	 * bust is positive.
	 */
	public final int getScore()
	{
		if (active)
		{
			if (GameMidlet.isDice21Game())
			{
				// Example: total 18 gives -3 and total 23 gives 2, so a bust ranks above an exact
				// 21 unless the caller handles that case.
				return handTotal - 21;
			}
			else if (GameMidlet.isPokerDiceGame())
			{
				return handValue;
			}

			// In the remaining game the score is the number of dice the seat still holds.
			return diceCount;
		}

		return -1000;
	}

	/**
	 * When the last die is lost the round ends for this seat.
	 */
	public final void loseDie()
	{
		diceCount--;

		if (diceCount == 0)
		{
			finishRound();
		}
	}

	public final void rollDice()
	{
		// Always five slots, but only the first diceCount are rolled; the rest stay 0.
		dice = new int[5];

		// Fills from index diceCount - 1 down to 0, so with diceCount 3 only slots 0..2 get faces.
		for (int i = diceCount; --i >= 0; )
		{
			dice[i] = GameMidlet.rollDie();
		}
	}

	/**
	 * Needs dice to be filled up to diceCount. A face of 0 also matches the unfilled slots below
	 * it.
	 */
	public final int countFace(final int face)
	{
		int count = 0;

		for (int i = diceCount; --i >= 0;)
		{
			// Only the first diceCount slots count, so dice lost by loseDie are ignored even if
			// slots beyond them still hold faces.
			if (dice[i] == face)
			{
				count++;
			}
		}

		return count;
	}
}
