import javax.microedition.lcdui.Graphics;

final class Player
{
	/**
	 * Not read anywhere in this class.
	 */
	public static final int[] sizes = { 20, 17, 24, 33 };
	/**
	 * Percent chances indexed by difficulty (0..2). Used both as a chance and as 100 minus it.
	 */
	private static int[] limits = { 20, 40, 60 };

	private int type;
	private int difficulty;

	public int balance;
	private int initialBalance;
	private int variant;
	public Indicator view;
	public int handTotal;
	private int score;
	public boolean standing;
	public boolean active;
	private boolean actionPending;
	private boolean finished;
	public int wager;
	public int[] cards;
	private int[] dice;
	private int topFace;
	private int secondFace;
	public int handValue;
	private int handRank;
	public int bestValue;
	private int altRank;
	public int tier;
	public int cardCount;
	private int elapsed;
	public boolean[] flags;

	public final void reset()
	{
		cards = null;
		dice = null;
		view = null;
		flags = null;
	}

	public Player(final String name, final int id, final int loc, final int bal, final int var)
	{
		type = id;
		balance = bal;
		initialBalance = bal;
		variant = var;
		view = new Indicator(var, loc);
		active = true;
		flags = new boolean[3];
		// The upper bound is exclusive, since limits has three entries.
		difficulty = Table.nextInt(Table.random, 0, 3);
	}

	/**
	 * An inactive seat never blocks progress. In phase 5 an active one can act only once it has
	 * matched the target or stood.
	 */
	public final boolean canAct()
	{
		if (this.active)
		{
			return
				(Table.isPhaseA() && Table.phase == 5 && this.isReadyToSettle())
				|| (Table.isPhaseB() && Table.phase == 5 && this.isReadyToSettle());
		}

		return true;
	}

	public final void setDifficulty(final int d)
	{
		difficulty = d;
	}

	public final void setFlags(final boolean[] f)
	{
		flags = Table.copy(f);
	}

	public final boolean isBlackjack()
	{
		return handTotal == 21;
	}

	public final void showStage(final int s)
	{
		this.view.setMode(s);
	}

	/**
	 * cardCount goes back to 5 before drawCards, which fills only cardCount slots.
	 */
	public final void startRound(final boolean a)
	{
		active = a;
		finished = false;
		cards = null;
		dice = null;
		standing = false;
		cardCount = 5;
		elapsed = 0;
		handTotal = 0;
		actionPending = true;
	}

	public final void clearWager()
	{
		wager = 0;
		finished = false;
		elapsed = 0;
	}

	/**
	 * Going over 21 ends this seat's round at once.
	 */
	public final void addToTotal(final int i)
	{
		handTotal += i;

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
		this.wager = amt;
		this.removeChips(amt);
	}

	/**
	 * True when n times the target uses up the balance or more. With balance 100, target 50 and n
	 * 2, 100 - 100 = 0 counts as short.
	 */
	public final boolean isShortOf(final int n)
	{
		return (balance - (Table.target * n)) <= 0;
	}

	/**
	 * delta can be negative, so lowering the wager gives the chips back.
	 */
	public final int adjustWager(final int amt)
	{
		final int delta = amt - wager;
		this.removeChips(delta);
		this.wager = amt;
		return delta;
	}

	/**
	 * Adds to any wager already placed and leaves the balance at zero.
	 */
	public final int allIn()
	{
		final int a = balance;
		this.removeChips(a);
		wager += a;
		return a;
	}

	/**
	 * Passes the turn on only from the player's seat, and only when the round is still running and
	 * it is the first dealer round or the player cannot cover the minimum.
	 */
	public final void finishRound()
	{
		active = false;

		if
		(
			!Table.isRoundOver()
			&& this.isPlayerSeat()
			&& ((Table.isDealerTurn() && Table.round == 0) || !this.canAfford(Table.minimum()))
		)
		{
			Table.nextTurn();
		}
	}

	public final boolean canAffordMin()
	{
		return this.canAfford(1);
	}

	public final boolean canAffordDouble()
	{
		// The cost of raising the current wager to one above the target.
		return this.canAfford(1 + Table.target - wager);
	}

	public final boolean canAffordMax()
	{
		return this.canAfford(Table.target + 1);
	}

	public final boolean canAfford(final int a)
	{
		return (balance - a) >= 0;
	}

	public final void drawSeat(final Graphics g)
	{
		view.draw(g);
	}

	public final void draw(final Graphics g)
	{
		if (active)
		{
			// Lays out the seat's balance panel. Its position depends on the seat direction;
			// directions other than 0..2 keep the default corner.
			final int dir = view.direction;
			final int size = Table.font(64);
			final int fh = Table.fontHeight(size);
			final int icons = Table.image(29);
			final int len = Table.imageHeight(icons);
			final int iconW = Table.imageWidth(icons);
			final int dieImage = Table.image(33);
			final int membW = Table.imageWidth(dieImage);
			final int[] aff = { 16372510 };
			final int[] nim = { 16378455 };
			final int textW = iconW + Table.measure(size, " 000000");
			int cardsW = textW;

			// In phase B the panel is at least as wide as five dice.
			if (Table.isPhaseB())
			{
				// room for a row of five dice
				cardsW = membW * 5;
			}

			final int pw = Table.max(textW, cardsW);
			final int SL_SQUARE = 1 + aff.length;
			final int SH = 1 + nim.length;
			final int ps = Table.max(SL_SQUARE, SH) + 1;
			final int ph = (Table.singleRow() ? 1 : 2) * len;
			final int go = Table.min(Table.select(Indicator.slot), view.getPhase()) / 2;
			int xl = 128 - pw - ps;
			int yl = 149 - ph - ps;

			if (dir == 0)
			{
				xl = ps;
				yl = Table.layout[1] + go;
			}
			else if (dir == 1)
			{
				xl = Table.layout[2] - pw - go;
				yl = ps;
			}
			else if (dir == 2)
			{
				xl = 128 - pw - ps;
				yl = Table.layout[5] - (len << 1) - (Table.min(Table.select(Indicator.slot), view.getPhase()) / 2);
			}

			// Outside stage 5 the seat on turn is highlighted; in stage 5 the dealer is.
			final Player t = ((Table.stage != 5) ? Table.players[Table.turn] : Table.dealer);
			// initialBalance is the displayed balance, which update() moves toward the real one.
			final String strThree = Table.label(initialBalance);

			if (this == t)
			{
				Table.highlight(g, xl - SL_SQUARE, yl - SH, pw + (SL_SQUARE << 1), ph + (SH << 1), 3022089);
			}

			if (Table.isPhaseA())
			{
				Table.frame(icons, g, 1, xl, yl);
				Table.drawText(size, g, Integer.toString(score), xl + textW, (yl) + ((len - fh) / 2), Graphics.RIGHT | Graphics.TOP);
				yl += len;
				Table.frame(icons, g, 0, xl, yl);
				Table.drawText(size, g, strThree, xl + textW, yl + ((len - fh) / 2), Graphics.RIGHT | Graphics.TOP);
			}
			else if (Table.isPhaseB())
			{
				Table.frame(icons, g, 0, xl, yl);
				Table.drawText(size, g, strThree, xl + textW, (yl) + ((len - fh) / 2), Graphics.RIGHT | Graphics.TOP);
				yl += len;
				xl += cardsW;
				if (cards != null)
				{
					// Draws right to left from the panel's right edge. Faces are 1..6, so the
					// frame is face - 1.
					for (int i = cards.length; --i >= 0; )
					{
						xl -= membW;
						Table.frame(dieImage, g, cards[i] - 1, xl, yl);
					}
				}
			}
			else
			{
				Table.frame(icons, g, 0, xl, yl);
				Table.drawText(size, g, strThree, xl + textW, (yl) + ((len - fh) / 2), Graphics.RIGHT | Graphics.TOP);
			}
		}
	}

	public final void setActionPending()
	{
		actionPending = true;
	}

	public final void clearFlag(final int i)
	{
		flags[i] = false;
	}

	public final boolean hasAnyFlag()
	{
		for (int i = flags.length; --i >= 0;)
		{
			if (flags[i])
			{
				return true;
			}
		}

		return false;
	}

	private boolean exceedsThreshold()
	{
		// True when the dealer leads this hand total by more than 12.
		return ((Table.dealerValue() - handTotal) > 12);
	}

	/**
	 * True when the balance cannot cover the gap between the target and the current wager.
	 */
	public final boolean isBroke()
	{
		return balance <= (Table.target - wager);
	}

	public final String getHeading()
	{
		final String[] a = new String[] { Table.text(80), Table.text(81), Table.text(82), Table.text(83), Table.text(84) };

		// variant must be 0..4 for every text table below.
		return a[variant];
	}

	public final String getHint()
	{
		final String[] a = new String[] { Table.text(85), Table.text(86), Table.text(87), Table.text(88), Table.text(89) };

		return a[variant];
	}

	public final String getStatusText()
	{
		final String[] d = new String[]
		{
			Table.text(95), Table.text(96), Table.text(97), Table.text(98), Table.text(99), Table.text(100), Table.text(101), Table.text(102), Table.text(103),
			Table.text(104), Table.text(105), Table.text(106), Table.text(107), Table.text(108), Table.text(109)
		};

		// Three texts per variant, so Table.rank(this) must return 0..2.
		return Table.format(d[(variant * 3) + Table.rank(this)], Table.target - wager);
	}

	public static String formatMultiplier(final int n)
	{
		return Table.format("%1 * ", n);
	}

	public final String getDisplayValue()
	{
		return Table.name(handRank);
	}

	public final String getPrompt()
	{
		final String[] F = new String[]
		{
			Table.text(110),
			Table.text(111),
			Table.text(112),
			Table.text(113),
			Table.text(114),
		};

		// When no cards are left, the hint is added below the prompt.
		if (cardCount == 0)
		{
			return Table.format("%1\n\n%2", F[variant], this.getHint());
		}

		return F[variant];
	}

	public final String getOptionLabel(final boolean b)
	{
		final String[] c = new String[]
		{
			Table.text(115),
			Table.text(116),
			Table.text(117),
			Table.text(118),
			Table.text(119),
			Table.text(120),
			Table.text(121),
			Table.text(122),
			Table.text(123),
			Table.text(124)
		};

		// Two labels per variant, the second for b == true.
		return c[(2 * variant) + (b ? 1 : 0)];
	}

	public final String getShortLabel()
	{
		final String[] a = new String[] { Table.text(125), Table.text(126), Table.text(127), Table.text(128), Table.text(129) };

		return a[variant];
	}

	public final String getAmountText()
	{
		final String[] c = new String[] { Table.text(130), Table.text(131), Table.text(132), Table.text(133), Table.text(134) };

		return Table.format(c[variant], Table.target);
	}

	public final String formatAmount(final int a, final int n)
	{
		final String[] c = new String[]
		{
			Table.text(135), Table.text(136), Table.text(137),
			Table.text(138), Table.text(139), Table.text(140),
			Table.text(141), Table.text(142), Table.text(143),
			Table.text(144), Table.text(145), Table.text(146),
			Table.text(147), Table.text(148), Table.text(149)
		};

		// n selects one of three texts per variant; a multiplies the target shown.
		return Table.format(c[(variant * 3) + n], Table.target * a);
	}

	public final String getActionText(final boolean a)
	{
		String b;

		if (a)
		{
			final String[] c = new String[] { Table.text(150), Table.text(151), Table.text(152), Table.text(153), Table.text(154) };
			b = c[variant];
		}
		else
		{
			final String[] c = new String[] { Table.text(155), Table.text(156), Table.text(157), Table.text(158), Table.text(159) };
			b = c[variant];
		}

		return b;
	}

	public final String getDetailText(final boolean a)
	{
		String b;

		if (a)
		{
			final String[] c = new String[] { Table.text(160), Table.text(161), Table.text(162), Table.text(163), Table.text(164) };
			b = c[variant];
		}
		else
		{
			final String[] c = new String[] { Table.text(165), Table.text(166), Table.text(167), Table.text(168), Table.text(169) };
			b = c[variant];

			if (Table.isPhaseA() && Table.standing)
			{
				final String[] s = new String[] { Table.text(170), Table.text(171), Table.text(172), Table.text(173), Table.text(174) };
				b = Table.format("%1\n\n%2", s[variant], b);
			}
		}

		return b;
	}

	public final String getTag()
	{
		final String[] s = new String[] { Table.text(175), Table.text(176), Table.text(177), Table.text(178), Table.text(179) };

		return s[variant];
	}

	public final String getSummary()
	{
		final String[] s = new String[]
		{
			Table.text(180), Table.text(181), Table.text(182), Table.text(183), Table.text(184)
		};
		return s[variant];
	}

	public final String getCaption()
	{
		final String[] s = new String[] { Table.text(185), Table.text(186), Table.text(187), Table.text(188), Table.text(189) };

		return s[variant];
	}

	public final boolean isPlayerSeat()
	{
		return type == 0;
	}

	/**
	 * Moves shown values one step toward the real ones each call, so changes animate instead of
	 * jumping.
	 */
	public final void update()
	{
		initialBalance = Table.approach(initialBalance, balance);
		view.update();

		if (Table.isPhaseA())
		{
			score = Table.approach(score, handTotal);
		}
	}

	/**
	 * Copies the shared dice and scores them. handValue is the actual hand; bestValue and altRank
	 * are the hand aimed for on a reroll, partly random. Both get the rank added at the end so one
	 * integer comparison orders hands.
	 */
	public final void evaluateDice()
	{
		cards = Table.copy(Table.deck);
		dice = Table.copy(Table.deck);
		Table.sort(cards);
		Table.sort(dice);
		// read the sorted dice as one decimal number
		int roll = 0;
		int pow = 1;
		int c = dice.length;

		while (--c >= 0)
		{
			roll += (dice[c] * pow);
			pow *= 10;
		}

		tier = 0;
		// limits[difficulty] needs difficulty 0..2, so with 20/40/60 the chance here is 80%, 60%
		// or 40%. Any value passed to setDifficulty must stay in that range.
		boolean magic = Table.chance(Table.random, 100 - limits[difficulty]);
		final int meld = magic ? difficulty : Table.nextInt(Table.random, 0, 3);

		// These two exact sequences are scored before counting faces, because no face repeats in
		// them and the count branches below would not tell them apart.
		if (roll == 65432)
		{
			topFace = 6;
			secondFace = 5;
			handValue = 0;
			handRank = 6;
			bestValue = 0;
			altRank = 6;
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
				bestValue = 0;
				altRank = 5;
				tier = 5;
			}
			else
			{
				bestValue = 0;
				altRank = 6;
				tier = 2;
			}
		}
		else
		{
			// Indexed by face 1..6. Slot 0 is never filled, so top and second start on a zero
			// count and any present face replaces them.
			final int[] cardCounts = new int[7];

			for (int i = dice.length; --i >= 0;)
			{
				cardCounts[dice[i]]++;
			}

			int top = 0;

			// The scan runs from 6 down with a strict >, so on equal counts the higher face is
			// kept.
			for (int i = 7; --i >= 1;)
			{
				if (cardCounts[i] > cardCounts[top])
				{
					top = i;
				}
			}

			int second = 0;

			for (int i = 7; --i >= 1;)
			{
				if (i != top)
				{
					if (cardCounts[i] > cardCounts[second])
					{
						second = i;
					}
				}
			}

			final int t = cardCounts[top];
			final int s = cardCounts[second];

			if (t == 2 && s == 2 && second > top)
			{
				final int temp = top;
				top = second;
				second = temp;
			}

			topFace = top;
			secondFace = second;
			// rest sums every die that is not the top face, the second face included.
			int rest = 0;

			for (int i = 7; --i >= 1;)
			{
				if (i != top)
				{
					rest += (i * cardCounts[i]);
				}
			}

			if (t == 5)
			{
				handValue = (100 * top);
				handRank = 9;
				bestValue = handValue;
				altRank = 9;
				tier = 9;
			}
			else if (t == 4)
			{
				handValue = (top * 100) + (10 * second);
				handRank = 8;
				bestValue = (top * 100);
				altRank = 9;
				tier = 8;
			}
			else if (t == 3)
			{
				if (s == 2)
				{
					handValue = (top * 100) + (10 * second);
					handRank = 7;
					if (magic)
					{
						bestValue = handValue;
						altRank = 7;
						tier = 7;
					}
					else
					{
						tier = 4;
						if (meld <= 1)
						{
							bestValue = (top * 100) + (second * 10);
							altRank = 8;
						}
						else
						{
							bestValue = (top * 100);
							altRank = 9;
						}
					}
				}
				else
				{
					handValue = (top * 100) + rest;
					handRank = 4;
					tier = 4;
					if (magic)
					{
						bestValue = (top * 100) + (second * 10);
						altRank = 8;
					}
					else
					{
						bestValue = (top * 100);
						altRank = 9;
					}
				}
			}
			else if (t == 2)
			{
				if (s == 2)
				{
					// rest holds the second pair twice, so subtracting 2*second leaves only the
					// kicker. For 5,5,3,3,1: 500 + 30 + 7 - 6 = 531.
					handValue = (top * 100) + (second * 10) + rest - (second << 1);
					handRank = 3;
					if (magic)
					{
						bestValue = (top * 100) + (second * 10);
						altRank = 7;
						tier = 3;
					}
					else if (meld == 0)
					{
						bestValue = (top * 100) + Table.roll() + Table.roll();
						altRank = 4;
						tier = 2;
					}
					else if (meld == 1)
					{
						bestValue = (top * 100) + (10 * Table.roll());
						altRank = 8;
						tier = 2;
					}
					else
					{
						bestValue = (top * 100);
						altRank = 9;
						tier = 2;
					}
				}
				else
				{
					handValue = (100 * top) + rest;
					handRank = 2;
					tier = 2;
					if (meld == 0)
					{
						bestValue = (top * 100) + Table.roll() + Table.roll();
						altRank = 4;
					}
					else if (meld == 1)
					{
						bestValue = (top * 100) + (10 * Table.roll());
						altRank = 8;
					}
					else
					{
						bestValue = (top * 100);
						altRank = 9;
					}
				}
			}
			else
			{
				handRank = 1;
				// With no repeats the whole sorted roll is the value, so it compares digit by
				// digit.
				handValue = roll;
				tier = 1;
				if (magic && Table.chance(Table.random, limits[difficulty]))
				{
					bestValue = 0;
					altRank = 6;
				}
				else if (meld == 0)
				{
					bestValue = (top * 100) + Table.roll() + Table.roll();
					altRank = 4;
				}
				else if (meld == 1)
				{
					bestValue = (top * 100) + (10 * Table.roll());
					altRank = 8;
				}
				else
				{
					bestValue = (top * 100);
					altRank = 9;
				}
			}
		}

		// The rank sits above any in-rank value, which stays below 100000. Rank 8 with top 5 and
		// second 2 gives 800000 + 520 = 800520.
		handValue += (handRank * 100000);
		bestValue += (altRank * 100000);
	}

	public final void tick()
	{
		elapsed++;
	}

	public final boolean isReadyToSettle()
	{
		return Table.target == wager || standing;
	}

	/**
	 * Player seats send one input and then wait for setActionPending. Other seats decide on their
	 * own every call.
	 */
	public final void autoPlayPrimary()
	{
		if (this.isPlayerSeat())
		{
			if (actionPending)
			{
				final Player who = this;

				if (Table.phase == 1)
				{
					Table.setAction(who, 1);
				}
				else if (Table.phase == 3)
				{
					Table.bid(Table.dealerCard(), Table.lastCard);
					Table.press(15);
					who.actionPending = false;
				}
			}
		}
		else
		{

			final Player who = this;

			if (Table.phase == 1)
			{
				Table.setAction(who, 1);
			}
			else if (Table.phase == 3)
			{
				final Player contestant = who;
				final int item = who.countCard(Table.lastCard);
				final int futureDepth = Table.totalCards() - contestant.cardCount;
				final int visibleSum = futureDepth + item;
				// One sixth of the cards not yet held is the slack allowed in the comparison
				// below.
				final int safetyMargin = futureDepth / 6;
				final int usableChips = Table.balance;
				final int comparison = Table.seats[Table.seat].cardCount;

				// The chain is checked in order; the first condition that holds decides.
				if
				(
					((usableChips + 1) >= 9) ? true
					: (visibleSum < usableChips) ? true
					: (Table.chance(Table.random, limits[contestant.difficulty]) && comparison <= (usableChips - item)) ? false
					: (usableChips <= (item + safetyMargin)) ? false
					: Table.chance(Table.random, 100 - limits[contestant.difficulty])
				)
				{
					Table.setAction(who, 5);
				}
				else
				{
					final Player comparative = who;
					final int memory = who.countCard(Table.lastCard);
					final int margin = (Table.totalCards() - comparative.cardCount) / 6;
					int consensus = Table.dealerCard();
					int text = Table.roll();
					final int contrast = Table.seats[Table.seat].cardCount;
					int threshold = 0;
					int total = 0;

					// Finds the face this seat holds most often, with its count.
					for (int i = comparative.cardCount; --i >= 0;)
					{
						final int index = i;
						final int temp = comparative.countCard(comparative.cards[index]);

						if (temp > total)
						{
							total = temp;
							threshold = comparative.cards[index];
						}
					}

					if (total >= consensus)
					{
						if (Table.chance(Table.random, limits[comparative.difficulty]))
						{
							consensus = total;
						}

						text = threshold;
					}
					else if (margin + total >= consensus)
					{
						text = threshold;
					}
					else if (Table.chance(Table.random, limits[comparative.difficulty]) && contrast <= (consensus - memory))
					{
						text = Table.lastCard;
					}

					Table.act(comparative, 4, consensus, text);
				}
			}
		}
	}

	public final void autoPlayHit()
	{
		if (this.isPlayerSeat())
		{
			if (actionPending)
			{
				final Player who = this;

				if (Table.phase == 1)
				{
					Table.hit(who, 1);
				}
				else if (Table.phase == 2)
				{
					if (Table.isBusted())
					{
						Table.press(3);
						who.actionPending = false;
					}
					else
					{
						Table.press(1);
						who.actionPending = false;
					}
				}
				else if (Table.phase == 4)
				{
					if (Table.isBusted())
					{
						Table.press(3);
						who.actionPending = false;
					}
					else
					{
						Table.press(1);
						who.actionPending = false;
					}
				}
				else if (Table.phase == 3)
				{
					Table.press(2);
					who.actionPending = false;
				}
				else if (Table.phase == 5)
				{
					// Same test as isReadyToSettle.
					if (Table.target == who.wager || who.standing)
					{
						Table.hit(who, 5);
					}
					else
					{
						Table.press(6);
						who.actionPending = false;
					}
				}
			}
		}
		else
		{
			final Player who = this;

			if (Table.phase == 1)
			{
				Table.hit(who, 1);
			}
			else if (Table.phase == 2 || Table.phase == 4)
			{
				if (!Table.isBusted())
				{
					final Player other = who;
					final int value = Table.dealerValue();
					boolean continueGambling = true;

					// Under altRules the seat stops only when its total is both 20 and the
					// dealer's value.
					if (Table.altRules)
					{
						continueGambling = other.handTotal != value || other.handTotal != 20;
					}
					else if (other.handTotal == value)
					{
						if (other.handTotal == 20)
						{
							continueGambling = false;
						}
						else
						{
							continueGambling = Table.chance(Table.random, limits[other.difficulty]);
						}
					}
					else if (other.handTotal >= 17)
					{
						if (other.handTotal >= value)
						{
							continueGambling = Table.chance(Table.random, (limits[other.difficulty]) / 2);
						}
					}

					if (continueGambling)
					{
						// Restarts the post-bust timer and lets the next bust branch run once.
						who.elapsed = 0;
						who.finished = false;
						Table.hit(who, 2);
					}
					else
					{
						Table.hit(who, 9);
					}
				}
				else
				{
					who.elapsed += GameCanvas.getFrameInterval();

					if (!who.finished)
					{
						if (Table.phase == 4)
						{
							final Player other = who;
							// Prefers the option that gives exactly 21. Otherwise it keeps the
							// larger total that stays within 21.
							final int[] all = Table.deck;

							final int expectation = other.handTotal + Table.currentValue();
							final int possibility1 = other.handTotal + all[0];
							final int possibility2 = other.handTotal + all[1];

							if (expectation != 21)
							{
								if (possibility1 == 21)
								{
									Table.pick(1);
								}
								else if (possibility2 == 21)
								{
									Table.pick(0);
								}
								else if (21 <= expectation)
								{
									if (possibility1 <= 21 && possibility2 <= 21)
									{
										if (possibility1 > possibility2)
										{
											Table.pick(1);
										}
										else
										{
											Table.pick(0);
										}
									}
									else if (possibility1 <= 21 && possibility2 > 21)
									{
										Table.pick(1);
									}
									else if (possibility2 <= 21 && possibility1 > 21)
									{
										Table.pick(0);
									}
								}
							}
						}

						Table.hit(who, 3);
						who.finished = true;
					}
					else
					{
						// After a bust the seat waits until elapsed reaches 1000 before the final
						// action.
						if (who.elapsed >= 1000)
						{
							Table.hit(who, 11);
						}
					}
				}
			}
			else if (Table.phase == 3)
			{
				if (who.exceedsThreshold())
				{
					Table.hit(who, 6);
				}
				else
				{
					// Random bet from 1 up to the balance in target units, clamped to
					// 1..Table.limit.
					final int amt = Table.nextInt(Table.random, 1, 1 + Table.clamp((who.balance / Table.target), 1, Table.limit));

					if (!who.isBroke() && !who.isShortOf(amt))
					{
						Table.dealOut(who, 4, amt);
					}
					else
					{
						Table.hit(who, 10);
					}
				}
			}
			else if (Table.phase == 5)
			{
				if (who.exceedsThreshold())
				{
					Table.hit(who, 6);
				}
				else
				{
					if (Table.target == who.wager || who.standing || !who.isBroke())
					{
						Table.hit(who, 5);
					}
					else
					{
						Table.hit(who, 10);
					}
				}
			}
		}
	}

	public final void autoPlaySecondary()
	{
		if (this.isPlayerSeat())
		{
			if (actionPending)
			{
				final Player who = this;

				if (Table.phase == 1)
				{
					Table.dealOut(who, 1);
				}
				else if (Table.phase == 4)
				{
					if (!who.finished)
					{
						who.finished = true;
						// Shuffled once per round; finished stops a second shuffle.
						Table.shuffle(who.cards);
						Table.press(14);
						who.actionPending = false;
					}
					else
					{
						if (Table.isBusted())
						{
							if (who.elapsed == 0)
							{
								Table.press(11);
								who.actionPending = false;
							}
							else
							{
								Table.dealOut(who, 11);
							}
						}
					}
				}
				else if (Table.phase == 2)
				{
					if (Table.isBusted())
					{
						if (who.elapsed == 0)
						{
							Table.press(11);
							who.actionPending = false;
						}
						else
						{
							Table.dealOut(who, 11);
						}
					}
					else
					{
						Table.press(10);
						who.actionPending = false;
					}
				}
				else if (Table.phase == 3)
				{
					Table.press(12);
					who.actionPending = false;
				}
				else if (Table.phase == 5)
				{
					if (Table.target == who.wager || who.standing)
					{
						Table.dealOut(who, 5);
					}
					else
					{
						Table.press(13);
						who.actionPending = false;
					}
				}
			}
		}
		else
		{

			final Player who = this;

			if (Table.phase == 1)
			{
				Table.dealOut(who, 1);
			}
			else if (Table.phase == 2)
			{
				if (!Table.isBusted())
				{
					Table.dealOut(who, 2);
				}
				else
				{
					if (who.elapsed == 0)
					{
						Table.dealOut(who, 3);
					}
					else
					{
						Table.dealOut(who, 11);
					}
				}
			}
			else if (Table.phase == 4)
			{
				if (!who.finished)
				{
					who.finished = true;
					Table.shuffle(who.cards);
					final Player other = who;
					final int position = 0;
					final int leadingCount = 1;

					// Picks which dice to keep for the reroll, by the current rank and the rank
					// aimed for.
					if (who.handRank == leadingCount)
					{
						if (other.altRank == 6)
						{
							Table.dealLast(other.cards.length - 1);
						}
						else
						{
							Table.dealAt(other.cards[position]);
						}
					}
					else if (other.handRank == 2)
					{
						Table.dealAt(other.topFace);
					}
					else if (other.handRank == 3)
					{
						if (other.altRank == 7)
						{
							Table.dealAt(other.topFace);
						}
						else
						{
							Table.dealPair(other.topFace, other.secondFace);
						}
					}
					else if (other.handRank == 4)
					{
						Table.dealAt(other.topFace);
					}
					else if (other.handRank == 5)
					{
						if (other.altRank == 6)
						{
							Table.dealLast(other.cards.length - 1);
						}
					}
					else if (other.handRank == 6)
					{
						if (Table.chance(Table.random, 10))
						{
							Table.dealAt(other.cards[position]);
						}
					}
					else if (other.handRank == 7)
					{
						if (other.altRank != 7)
						{
							Table.dealAt(other.topFace);
						}
					}
					else if (other.handRank == 8)
					{
						Table.dealAt(other.topFace);
					}

					Table.dealOut(who, 10);
				}
				else if (Table.isBusted())
				{
					if (who.elapsed == 0)
					{
						Table.dealOut(who, 3);
					}
					else
					{
						Table.dealOut(who, 11);
					}
				}
			}
			else if (Table.phase == 3)
			{
				final Player other = who;
				boolean hitA = true;

				// With one opponent left and a target of no more than two antes, this seat always
				// raises.
				if (Table.playersLeft > 1 || (Table.target > (2 * Table.ante())))
				{
					final Player warrior = Table.leader();

					if (warrior == other)
					{
						hitA = true;
					}
					else
					{
						boolean flip = false;

						// Compares with the leading seat. A weaker or equal goal with a stronger
						// current tier, or a tie broken by higher faces, makes this seat raise.
						if (warrior.altRank <= other.altRank)
						{
							if (warrior.tier < other.tier)
							{
								flip = true;
							}
							else if (warrior.tier == other.tier)
							{
								if (warrior.topFace < other.topFace)
								{
									flip = true;
								}
								else if (warrior.topFace == other.topFace && (warrior.secondFace < other.secondFace))
								{
									flip = true;
								}
							}
							else
							{
								flip = Table.chance(Table.random, 50);
							}
						}
						else
						{
							if (warrior.tier < other.tier)
							{
								flip = Table.chance(Table.random, 50);
							}
						}

						hitA = flip ? true : Table.chance(Table.random, limits[other.difficulty]);
					}
				}

				if (hitA)
				{
					// Max bet in target units, halved unless this seat opened, then scaled by
					// difficulty. For 9: 3, 6 or 9 at difficulty 0, 1 or 2.
					int a = Table.clamp(who.balance / Table.target, 1, Table.limit);
					a = (who == Table.opener()) ? a : (a / 2);
					a = who.difficulty == 0 ? (a / 3) : (who.difficulty == 1 ? ((a << 1) / 3) : a);
					// Keeps the upper bound at least 1, because the scaled value can drop to 0.
					final int b = Table.max(1, a);
					final int amt = Table.nextInt(Table.random, 1, b + 1);

					if (!who.isBroke() && !who.isShortOf(amt))
					{
						Table.act(who, 4, amt);
					}
					else
					{
						Table.dealOut(who, 9);
					}
				}
				else
				{
					Table.dealOut(who, 6);
				}
			}
			else if (Table.phase == 5)
			{
				// Only a seat that both opened and leads never folds at random here.
				final boolean stRejectable = !(((who == Table.opener()) && (who == Table.leader())));

				if (Table.target == who.wager)
				{
					Table.dealOut(who, 5);
				}
				else if (stRejectable && Table.chance(Table.random, 100 - limits[who.difficulty]))
				{
					Table.dealOut(who, 6);
				}
				else
				{
					if (Table.target == who.wager || who.standing || !who.isBroke())
					{
						Table.dealOut(who, 5);
					}
					else
					{
						Table.dealOut(who, 9);
					}
				}
			}
		}
	}

	/**
	 * -1000 puts inactive seats below every active one. In phase A a total of 21 maps to 0 and a
	 * bust is positive.
	 */
	public final int getDisplayValue_()
	{
		if (active)
		{
			if (Table.isPhaseA())
			{
				return handTotal - 21;
			}
			else if (Table.isPhaseB())
			{
				return handValue;
			}

			return cardCount;
		}

		return -1000;
	}

	/**
	 * When the last card is used up the round ends.
	 */
	public final void decrementCount()
	{
		cardCount--;

		if (cardCount == 0)
		{
			finishRound();
		}
	}

	public final void drawCards()
	{
		// Always five slots, but only the first cardCount are rolled; the rest stay 0.
		cards = new int[5];

		for (int i = cardCount; --i >= 0; )
		{
			cards[i] = Table.roll();
		}
	}

	/**
	 * Needs cards to be filled up to cardCount. A face of 0 also matches the unfilled slots below
	 * it.
	 */
	public final int countCard(final int type)
	{
		int count = 0;

		for (int i = cardCount; --i >= 0;)
		{
			if (cards[i] == type)
			{
				count++;
			}
		}

		return count;
	}
}
