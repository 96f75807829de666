import javax.microedition.lcdui.Graphics;

final class DicePlayer {
	public static final int[] frameOffsets = { 20, 17, 24, 33 };

	private int seat;

	private int personality;

	private static int[] riskThresholds = { 20, 40, 60 };

	public int strength;

	private int handRank;

	public int handValue;

	public int points;

	private int wins;

	public int gold;

	private int displayedGold;

	public int bet;

	public int claimValue;

	private int claimLevel;

	public int diceCount;

	public PlayerPanel view;

	private int character;

	public int[] dice;

	private int[] sortedDice;

	private int secondFace;

	private int topFace;

	public boolean active;

	private boolean turnPending;

	private boolean rolled;

	private int waitTicks;

	public boolean[] kept;

	public boolean allIn;

	/**
	 * Drops the dice arrays, the panel and the kept flags. After this call, paint, paintView,
	 * setViewState, refresh and every dice method would dereference null, so the object is only
	 * fit to be discarded.
	 */
	public void release() {
		dice = null;
		sortedDice = null;
		view = null;
		kept = null;
	}

	/**
	 * Personality is drawn at random here and can be overwritten through setPersonality. It
	 * indexes riskThresholds, so it must stay within 0..2. The character value indexes every
	 * speech table, which holds five entries per group, so it must stay within 0..4.
	 */
	public DicePlayer(String name, int seat, int position, int startGold, int character) {
		this.seat = seat;
		gold = startGold;
		displayedGold = startGold;
		this.character = character;
		view = new PlayerPanel(character, position);
		active = true;
		kept = new boolean[3];
		personality = Game.randomInt(Game.random, 0, 3);
	}

	/**
	 * An inactive player counts as able to act. An active one qualifies only in phase 5 of the
	 * blackjack or poker game, and only once its bet matches the current bet or it is all-in.
	 */
	public boolean canAct() {
		if (active) {
			if ((Game.isBlackjackGame() && Game.phase == 5) || (Game.isPokerGame() && Game.phase == 5)) {
				return hasMatchedBid();
			}
			return false;
		}
		return true;
	}

	public void setPersonality(int personality) {
		this.personality = personality;
	}

	public void setKept(boolean flags[]) {
		kept = Game.copyFlags(flags);
	}

	public boolean hasBlackjack() {
		return points == 21;
	}

	public void setViewState(int state) {
		view.setState(state);
	}

	/**
	 * Clears per-round state, but gold and bet survive; resetBet clears the bet separately. Dice
	 * become null until rollDice or evaluateHand fills them, and turnPending is set so the seat-0
	 * hints can show again.
	 */
	public void startRound(boolean flag) {
		active = flag;
		rolled = false;
		dice = null;
		sortedDice = null;
		allIn = false;
		diceCount = 5;
		waitTicks = 0;
		points = 0;
		turnPending = true;
	}

	public void resetBet() {
		bet = 0;
		rolled = false;
		waitTicks = 0;
	}

	/**
	 * Going over 21 ends the turn at once. For example, 18 plus 5 gives 23, finishTurn runs, and
	 * getScore then returns -1000 for this player.
	 */
	public void addPoints(int i) {
		points += i;
		if (points > 21) {
			finishTurn();
		}
	}

	public void addGold(int i) {
		gold += i;
	}

	public void removeGold(int i) {
		gold -= i;
	}

	public void placeBet(int i) {
		bet = i;
		removeGold(i);
	}

	/**
	 * Tests whether the given number of bet units would leave no gold, with an exact match
	 * counting as not covered. Example: gold 20, currentBet 10, units 2 gives 20 - 20 = 0, so the
	 * result is true.
	 */
	public boolean cannotCover(int i) {
		return gold - ((Game.currentBet * i)) <= 0;
	}

	/**
	 * The argument is the new total bet, and only the difference is paid. Example: bet 10, target
	 * 30 removes 20 gold, sets bet to 30 and returns 20.
	 */
	public int raiseBetTo(int i) {
		i -= bet;
		removeGold(i);
		bet += i;
		return i;
	}

	/**
	 * Moves all remaining gold into the bet and returns the amount moved, leaving gold at 0.
	 */
	public int betAllIn() {
		int i = gold;
		removeGold(i);
		bet += i;
		return i;
	}

	/**
	 * Marks the player out. When the seat-0 player finishes and the game is still running, the
	 * game ends if the round limit is used up or seat 0 can no longer afford the minimum stake.
	 */
	public void finishTurn() {
		active = false;
		if (!Game.isGameOver() && isFirstSeat()
				&& ((Game.hasRoundLimit() && Game.roundsLeft == 0) || !hasGoldFor(Game.minimumStake()))) {
			Game.endGame();
		}
	}

	public boolean hasAnyGold() {
		return hasGoldFor(1);
	}

	/**
	 * Needs at least one gold more than the amount still owed. Example: currentBet 30, bet 10, so
	 * gold must be at least 21.
	 */
	public boolean canMatchBid() {
		return hasGoldFor((1 + Game.currentBet) - bet);
	}

	public boolean canRaise() {
		return hasGoldFor(1 + Game.currentBet);
	}

	/**
	 * Spending exactly all gold still counts as affordable, because the comparison is >= 0.
	 */
	public boolean hasGoldFor(int i) {
		return gold - i >= 0;
	}

	public void paintView(Graphics graphics) {
		view.paint(graphics);
	}
	
	/**
	 * Draws nothing for an inactive player. Positions are computed fresh on each call from the
	 * panel slot, the current frame offsets and Game.layout, so nothing here is cached between
	 * frames.
	 */
	public void paint(Graphics g) {
		 if (active) {
	            int viewSlot = view.slot;
	            int fontSize = Game.font(63);
	            int textWidth = Game.fontHeight(fontSize);
	            int labelFont = Game.sprite(28);
	            int rowHeight = Game.frameHeight(labelFont);
	            int labelWidth = Game.frameWidth(labelFont);
	            int diceFont = Game.sprite(32);
	            int diceIconWidth = Game.frameWidth(diceFont);
	            // Each of these arrays holds one element, so barAWidth and barAHeight below are
	            // both 2 and panelMargin is 3.
	            int[] barAYs = new int[]{16372510};
	            int[] barAXs = new int[]{16378455};
	            // right edge of the gold text, measured from the panel's left side
	            int goldRight = labelWidth + Game.stringWidth(fontSize, " 000000");
	            int panelWidth = goldRight;
	            // In the poker game the panel must also fit a row of five dice icons, so the wider
	            // of the two widths is used for the block.
	            if (Game.isPokerGame()) {
	                panelWidth = diceIconWidth * 5;
	            }
	            int textBlockWidth = Game.max(goldRight, panelWidth);
	            int barAWidth = barAYs.length + 1;
	            int barAHeight = barAXs.length + 1;
	            int panelMargin = Game.max(barAWidth, barAHeight) + 1;
	            // The bidding game shows a single gold row; the other games add a second row for
	            // the points or the dice.
	            int panelHeight = (Game.isBiddingGame() ? 1 : 2) * rowHeight;
	            // This lower-right placement is kept only for slots other than 0, 1 and 2, which
	            // override it below.
	            int panelX = 128 - textBlockWidth - panelMargin;
	            int panelY = 128 - panelHeight - panelMargin;
	            // The frame offset is halved so the panel shifts with the player's animation
	            // frame; slot 2 repeats the same lookup inline.
	            int panelOffset = Game.tableValue(Game.offsetTable(frameOffsets), view.frame()) / 2;
	            if (viewSlot == 0) {
	                panelX = panelMargin;
	                panelY = Game.layout[1] + panelOffset;
	            } else if (viewSlot == 1) {
	                panelX = Game.layout[2] - textBlockWidth - panelOffset;
	                panelY = panelMargin;
	            } else if (viewSlot == 2) {
	                panelX = 128 - textBlockWidth - panelMargin;
	                panelY = Game.layout[5] - (rowHeight << 1) - Game.tableValue(Game.offsetTable(DicePlayer.frameOffsets), view.frame()) / 2;
	            }
	            // On screen 5 the highlight follows the featured player; otherwise it follows the
	            // player whose turn index is current.
	            DicePlayer turnOwner = Game.screen == 5 ? Game.featuredPlayer : Game.players[Game.turnIndex];
	            String goldText = Game.formatGold(displayedGold);
	            if (this == turnOwner) {
	                // The highlight is filled before any text so the labels are drawn on top of
	                // it. It extends by one bar width and height on every side.
	                Game.fillPanel(g, panelX - barAWidth, panelY - barAHeight, textBlockWidth + (barAWidth << 1), panelHeight + (barAHeight << 1), 3022089);
	            }
	            if (Game.isBlackjackGame()) {
	                Game.drawFrame(labelFont, g, 1, panelX, panelY);
	                // Text is vertically centred in its row by (rowHeight - textWidth) / 2. The
	                // anchor 24 matches Graphics.TOP | Graphics.RIGHT, which pins the text's right
	                // edge at goldRight.
	                Game.drawText(fontSize, g, Integer.toString(wins), panelX + goldRight, panelY + (rowHeight - textWidth) / 2, 24);
	                int goldY = panelY + rowHeight;
	                Game.drawFrame(labelFont, g, 0, panelX, goldY);
	                Game.drawText(fontSize, g, goldText, panelX + goldRight, goldY + (rowHeight - textWidth) / 2, 24);
	            } else if (Game.isPokerGame()) {
	                Game.drawFrame(labelFont, g, 0, panelX, panelY);
	                Game.drawText(fontSize, g, goldText, panelX + goldRight, panelY + (rowHeight - textWidth) / 2, 24);
	                if (dice != null) {
	                    int diceY = panelY + rowHeight;
	                    int diceX = panelX + panelWidth;
	                    // Dice are drawn from the right edge leftwards, last die first, and face f
	                    // uses frame f - 1. A die still 0 from rollDice would therefore request
	                    // frame -1.
	                    int i = dice.length;
	                    while (--i >= 0) {
	                        diceX -= diceIconWidth;
	                        Game.drawFrame(diceFont, g, dice[i] - 1, diceX, diceY);
	                    }
	                }
	            } else {
	                Game.drawFrame(labelFont, g, 0, panelX, panelY);
	                Game.drawText(fontSize, g, goldText, panelX + goldRight, panelY + (rowHeight - textWidth) / 2, 24);
	            }
	        }
	}

	public void markReady() {
		turnPending = true;
	}

	public void unkeep(int diceIndex) {
		kept[diceIndex] = false;
	}

	/**
	 * Scans the flags from the end and stops at the first kept one.
	 */
	public boolean hasKeptDice() {
		int i = kept.length;
		while (--i >= 0) {
			if (kept[i]) {
				return true;
			}
		}

		return false;
	}

	/**
	 * True when the leader's points exceed this player's by more than 12. Example: leader 20, own
	 * 7 gives a gap of 13, so the result is true.
	 */
	private boolean isFarBehind() {
		return Game.leadingPoints() - points > 12;
	}

	/**
	 * True when the gold left cannot exceed the amount still owed. Example: currentBet 50, bet 20,
	 * gold 30 gives 30 <= 30, so the result is true.
	 */
	public boolean isAllIn() {
		return gold <= Game.currentBet - bet;
	}

	public String passSpeech() {
		String speeches[] = { "Pass I say, and no longer play. ARGH!",
				"Pass! To hundred thousand barrels of rusty case-shots!",
				"Me pass... Me not like you very much.", "Pass.", "Pass." };
		return speeches[character];
	}

	public String loseSpeech() {
		String speeches[] = {
				"I'm down, can you belive, Oh, how it's rotten to live! ARGH!",
				"I'm down! Dog it!",
				"ARGH! Mine be down... My want tear to pieces!",
				"That's the height of impertinence! There are no gentlemen in this world any longer! How can you dogge a woman so? ",
				"Tough luck, I'm going down!" };
		return speeches[character];
	}

	/**
	 * Holds three lines per character, so the index is 3 * character plus a variant from
	 * Game.callVariant. The amount filled in is what is still owed, currentBet - bet.
	 */
	public String callSpeech() {
		String speeches[] = {
				"I call %1, you stop, though it's all a flop. ARGH!",
				"I call %1.",
				"I call %1 for I know, It will be my show. Ha! ",
				"I call %1 for the teeth of Neptune!",
				"I call %1.",
				"I call %1 and who is a cuttlefish, better hide in the sand.",
				"Me call %1 and pluck you head.",
				"Me call %1.",
				"Me call %1, Ha!",
				"I call %1",
				"I call %1, what's next?",
				"I call %1, what's next?",
				"I call %1.",
				"I call %1.",
				"I call %1." };
		return Game.format(speeches[(3 * character) + Game.callVariant(this)],
				Game.currentBet - bet);
	}

	public static String multiplierLabel(int i) {
		return Game.format("%1 * ", i);
	}

	public String handName() {
		return Game.rankName(handRank);
	}

	public String missingDiceSpeech() {
		String speeches[] = {
				"I'm missing some dice. Stealing is not nice! ARGH!",
				"One lost die and dead player do not make a summer.",
				"My lose bone and ...is no patient.",
				"Are you happy? Choke with this bone!",
				"Blow it! The die is gone..." };
		if (diceCount == 0) {
			return Game.formatPair("%1\n\n%2", speeches[character], loseSpeech());
		}
		return speeches[character];
	}

	/**
	 * Holds two lines per character; the flag selects the second of the pair.
	 */
	public String liarSpeech(boolean flag) {
		String speeches[] = { "I didn't lie - the prize is mine!",
				"Because of you I lost my zeal. And now, you rogue, how do you feel?",
				"Ha! And who's the liar?!", "Got me - I lied!", "My not lie!",
				"My lied. How you knows?", "You accuse a lady of lying?!",
				"Oh, I'm so ashamed - I lied...",
				"It's you who lies... And very poorly so, ha!",
				"You've got me!" };
		return speeches[(2 * character) + (flag ? 1 : 0)];
	}

	public String accuseSpeech() {
		String speeches[] = { "Shoody liar you are, I 'll drown you in tar! ARGH!",
				"Liar!", "Liar! Your bad liar!", "Liar! Cheater and rascal! Phew!",
				"Liar!" };
		return speeches[character];
	}

	public String betSpeech() {
		String speeches[] = {
				"For %1 I bet - hope I won't regret.", "I bet %1.",
				"Me bet %1.", "I bet %1... Can I do that?", "I bet %1." };
		return Game.format(speeches[character], Game.currentBet);
	}

	/**
	 * The j argument picks one of three lines per character. The amount shown is i bet units,
	 * currentBet * i.
	 */
	public String raiseSpeech(int i, int j) {
		String speeches[] = {
				"I'm raising %1 now, if I win, you bow! ARGH! ",
				"I'm raising %1 now, you're jumping from prow.",
				"I raise %1 in gold for victory to hold.",
				"I raise %1...blow it cuttlefish!", "I raise %1.",
				"I raise %1, who doesn't call is a horse... er... corpse.",
				"Me raise %1 and reap out you guts.", "Me raise %1.",
				"Me rasie %1 and me wait your gold.", "I raise %1.",
				"I raise %1. How exciting!", "I raise %1. Hee, hee, hee...",
				"I raise %1.", "I raise %1.", "I raise %1." };
		return Game.format(speeches[(3 * character) + j], Game.currentBet * i);
	}

	/**
	 * A true flag returns the repeat-game line, and false returns the new-deal line for the same
	 * character.
	 */
	public String repeatSpeech(boolean flag) {
		String repeatSpeeches[] = {
				"Once again we play, who's the winner we'll say!",
				"We repeat the game, blow it cuttlefish!\nThere can be only one winner!",
				"Game repeat till one win no two or three...",
				"Well, I'm afraid we'll have to repeat the game to find the winner. ",
				"Nevermind, we are playing once again. There can be only one winner." };
		String s = repeatSpeeches[character];
		if (flag) {
			return s;
		}
		return new String[] {
				"Now it's time to deal. Who will rule and who willl kneel?",
				"A new deal. Ready for dragging under the keel?",
				"We more play. Me want more you gold. ",
				"Let's play once again...I hope nobody is angry with me... hm?",
				"A new deal?" }[character];
	}

	public String endRoundSpeech(boolean flag) {
		String drawSpeeches[] = {
				"No time to play more, we end in a draw. And now alas, gold for both of us.",
				"Blast the draw. There's no way but to share the booty.",
				"Our have draw. Our with you gold sharing. ",
				"Oh, a draw... I think we'll need to share.",
				"A draw. There's no help for it - gold to share." };
		// A draw skips the win text entirely, including the blackjack prefix.
		if (flag) {
			return drawSpeeches[character];
		}
		String winSpeeches[] = {
				"Botchers my dear, time to drop a tear! The gold is mine, you can weep and whine!",
				"That's how you win!", "Mine win! Your gold mine!",
				"Oh! I've won! Hee, hee, hee...", "Ha! I've won this deal." };
		String result = winSpeeches[character];
		if (Game.isBlackjackGame()
				&& Game.blackjackWin) {
			String blackjackSpeeches[] = {
					"Time to lose my friends, Blackjack's in my hands! Wha-ha-ha!",
					"Here comes the Blackjack! \nThank you very much. Wha-ha-ha!",
					"Me have Blackjack. Me Fortune smile.",
					"I've got twenty one points... Is it good? Hee, hee, hee...",
					"Blackjack!" };
			result = Game.formatPair("%1\n\n%2", blackjackSpeeches[character], result);
		}
		return result;
	}

	public String tavernSpeech() {
		String speeches[] = {
				"Ha! Get out your bilge rats! How I hate your guts! Wha-ha-ha!",
				"This tavern is mine! Go and tend the sea cows!",
				"My take every gold! You is food for me!",
				"I won? Really? Oh...hee, hee, hee... Wonerful!",
				"This tavern is mine! Ha!" };
		return speeches[character];
	}

	public String allInSpeech() {
		String speeches[] = { "You'll take your toll - I'm betting all!",
				"All-in!", "Me go all-in! All me have.", "All-in!", "All-in!" };
		return speeches[character];
	}

	public String declineRollSpeech() {
		String speeches[] = {
				"I'm not teling lies - I won't throw the dice.",
				"I pass up.", "No throw, me wait",
				"I will take liberty of not throwing this time.",
				"I'm not throwing." };
		return speeches[character];
	}

	public boolean isFirstSeat() {
		return seat == 0;
	}

	/**
	 * Moves the shown gold one step toward the real gold through Game.approach. In the blackjack
	 * game the wins counter eases toward points the same way, which is the number drawn in the
	 * first panel row.
	 */
	public void refresh() {
		displayedGold = Game.approach(displayedGold, gold);
		view.update();
		if (Game.isBlackjackGame()) {
			wins = Game.approach(wins, points);
		}
	}

	/**
	 * Rolled dice are copied rather than shared, so later rolls cannot change this hand. The dice
	 * are then scored into handRank and handValue, and a possibly bluffed claimLevel and
	 * claimValue are chosen. The strength field is a coarse 1..9 level that other players compare
	 * against in takeCallTurn.
	 */
	public void evaluateHand() {
		dice = Game.copyDice(Game.rolledDice);
		sortedDice = Game.copyDice(Game.rolledDice);
		Game.sortDice(dice);
		Game.sortDice(sortedDice);
		int count = sortedDice.length;
		int place = 1;
		// the sorted dice read as one decimal number, e.g. 65432
		int diceNumber = 0;
		// The first sorted element ends up as the most significant digit. For this reason the
		// straight checks below match only when the sort places the highest face first.
		for (int i = count; --i >= 0;) {
			diceNumber += sortedDice[i] * place;
			place *= 10;
		}

		strength = 0;
		// With threshold 20, for example, the claim is truthful 80% of the time. When not
		// truthful, bluffStyle is drawn at random instead of following the personality.
		boolean truthful = Game.chance(Game.random,
				100 - riskThresholds[personality]);
		int bluffStyle = truthful ? personality
				: Game.randomInt(Game.random, 0, 3);
		if (diceNumber == 65432) {
			topFace = 6;
			secondFace = 5;
			handValue = 0;
			handRank = 6;
			claimValue = 0;
			claimLevel = 6;
			strength = 6;
		} else if (diceNumber == 54321) {
			topFace = 5;
			secondFace = 4;
			handValue = 0;
			handRank = 5;
			if (truthful) {
				claimValue = 0;
				claimLevel = 5;
				strength = 5;
			} else {
				claimValue = 0;
				claimLevel = 6;
				strength = 2;
			}
		} else {
			// Slot 0 is never incremented, so it stays 0 and works as the zero-count starting
			// point for both searches below.
			int faceCounts[] = new int[7];
			for (int i = count; --i >= 0;) {
				faceCounts[sortedDice[i]]++;
			}

			// The scan runs from face 6 down and uses a strict >, so on a tie in counts the higher
			// face wins.
			int mainFace = 0;
			for (int face = 7; --face >= 1;) {
				if (faceCounts[face] > faceCounts[mainFace]) {
					mainFace = face;
				}
			}

			// Finds the most frequent face other than mainFace. It stays 0 when every die shows
			// mainFace, as in five of a kind.
			int otherFace = 0;
			for (int face = 7; --face >= 1;) {
				if (face != mainFace && faceCounts[face] > faceCounts[otherFace]) {
					otherFace = face;
				}
			}

			int mainCount = faceCounts[mainFace];
			int otherCount = faceCounts[otherFace];
			if ((mainCount == 2) && (otherCount == 2) && (otherFace > mainFace)) {
				int swap = mainFace;
				mainFace = otherFace;
				otherFace = swap;
			}
			topFace = mainFace;
			secondFace = otherFace;
			// Sums the faces not equal to mainFace. Example: 4,4,4,2,1 gives restSum 3.
			int restSum = 0;
			for (int face = 7; --face >= 1;) {
				if (face != mainFace) {
					restSum += faceCounts[face] * face;
				}
			}

			if (mainCount == 5) {
				handValue = mainFace * 100;
				handRank = 9;
				claimValue = handValue;
				claimLevel = 9;
				strength = 9;
			} else if (mainCount == 4) {
				handValue = mainFace * 100;
				handValue += otherFace * 10;
				handRank = 8;
				claimValue = mainFace * 100;
				claimLevel = 9;
				strength = 8;
			} else if (mainCount == 3) {
				// Full house. Example: 3,3,3,5,5 gives handValue 350, which becomes 700350 after
				// the rank is added at the end. A bluff claims either four of a kind or five of a
				// kind depending on bluffStyle.
				if (otherCount == 2) {
					handValue = mainFace * 100;
					handValue += otherFace * 10;
					handRank = 7;
					if (truthful) {
						claimValue = handValue;
						claimLevel = 7;
						strength = 7;
					} else {
						strength = 4;
						if (bluffStyle > 1) {
							claimValue = mainFace * 100;
							claimLevel = 9;
						} else {
							claimValue = mainFace * 100;
							claimValue += otherFace * 10;
							claimLevel = 8;
						}
					}
				} else {
					// Three of a kind scores the face plus the other dice. Example: 4,4,4,2,1
					// gives 403, which becomes 400403 after the rank is added.
					handValue = mainFace * 100;
					handValue += restSum;
					handRank = 4;
					strength = 4;
					if (truthful) {
						claimValue = mainFace * 100;
						claimValue += otherFace * 10;
						claimLevel = 8;
					} else {
						claimValue = mainFace * 100;
						claimLevel = 9;
					}
				}
			} else if (mainCount == 2) {
				if (otherCount == 2) {
					handValue = mainFace * 100;
					handValue += otherFace * 10;
					// Subtracting both dice of the second pair leaves only the odd die. Example:
					// 5,5,3,3,2 gives restSum 8 minus 6 = 2, so handValue is 500 + 30 + 2 = 532,
					// and 300532 once the rank is added.
					handValue += restSum - (otherFace << 1);
					handRank = 3;
					if (truthful) {
						claimValue = mainFace * 100;
						claimValue += otherFace * 10;
						claimLevel = 7;
						strength = 3;
					} else {
						strength = 2;
						// Style 0 claims a number-plus-two-dice value at level 4, style 1 a face
						// plus random tens at level 8, and style 2 five of mainFace at level 9.
						if (bluffStyle == 0) {
							claimValue = mainFace * 100;
							claimValue += Game.rollDie()
									+ Game.rollDie();
							claimLevel = 4;
						} else if (bluffStyle == 1) {
							claimValue = mainFace * 100;
							claimValue += 10 * Game.rollDie();
							claimLevel = 8;
						} else {
							claimValue = mainFace * 100;
							claimLevel = 9;
						}
					}
				} else {
					handValue = mainFace * 100;
					handValue += restSum;
					handRank = 2;
					strength = 2;
					// A single pair is never claimed truthfully. Whatever the personality, it goes
					// straight into one of the bluff styles.
					if (bluffStyle == 0) {
						claimValue = mainFace * 100;
						claimValue += Game.rollDie()
								+ Game.rollDie();
						claimLevel = 4;
					} else if (bluffStyle == 1) {
						claimValue = mainFace * 100;
						claimValue += 10 * Game.rollDie();
						claimLevel = 8;
					} else {
						claimValue = mainFace * 100;
						claimLevel = 9;
					}
				}
			} else {
				handRank = 1;
				// With no pattern, the five-digit dice number itself is the tiebreak value.
				handValue = diceNumber;
				strength = 1;
				if (truthful
						&& Game.chance(Game.random,
								riskThresholds[personality])) {
					claimValue = 0;
					claimLevel = 6;
				} else if (bluffStyle == 0) {
					claimValue = mainFace * 100;
					claimValue += Game.rollDie()
							+ Game.rollDie();
					claimLevel = 4;
				} else if (bluffStyle == 1) {
					claimValue = mainFace * 100;
					claimValue += 10 * Game.rollDie();
					claimLevel = 8;
				} else {
					claimValue = mainFace * 100;
					claimLevel = 9;
				}
			}
		}
		// Rank sits in the hundred-thousands. Every detail value stays below 100000 because the
		// largest is a five-digit number no higher than 66666, so any higher rank always beats any
		// lower one.
		handValue += handRank * 100000;
		claimValue += claimLevel * 100000;
	}

	public void tick() {
		waitTicks++;
	}

	public boolean hasMatchedBid() {
		return (Game.currentBet == bet) || allIn;
	}

	/**
	 * Seat 0 only starts the action or shows a hint, once per turnPending. Every other seat
	 * decides on its own whether to doubt the standing bid (action 5) or to make a new claim
	 * (action 4).
	 */
	public void takeBidTurn() {
		if (isFirstSeat()) {
			if (turnPending) {
				if (Game.phase == 1) {
					Game.bidTurnAction(this, 1);
				} else if (Game.phase == 3) {
					Game.presetBid(Game.minBidQuantity(), Game.bidFace);
					Game.showHint(15);
					turnPending = false;
				}
			}
		} else if (Game.phase == 1) {
			Game.bidTurnAction(this, 1);
		} else if (Game.phase == 3) {
			int ownBidFaceCount = countDice(Game.bidFace);
			int othersDice = Game.totalDice() - diceCount;
			int facingDiceCount = othersDice + ownBidFaceCount;
			// This is the expected number of the bid face among the other players' dice, one in
			// six. Example: 12 other dice gives 2.
			int facingDiceSum = othersDice / 6;
			int facingGuessQuantity = Game.bidQuantity;
			int bidderDice = Game.seatedPlayers[Game.lastBidder].diceCount;

			// decide whether to doubt the standing bid
			boolean doubt;
			// Bids of quantity 8 or more are always doubted, as is any bid that even all other
			// dice plus this player's own matches could not reach.
			if (facingGuessQuantity + 1 >= 9) {
				doubt = true;
			} else if (facingDiceCount < facingGuessQuantity) {
				doubt = true;
			} else if (Game.chance(Game.random, riskThresholds[personality])
					&& bidderDice <= facingGuessQuantity - ownBidFaceCount) {
				doubt = false;
			} else if (facingGuessQuantity <= ownBidFaceCount + facingDiceSum) {
				doubt = false;
			} else {
				doubt = Game.chance(Game.random,
						100 - riskThresholds[personality]);
			}
			if (doubt) {
				Game.bidTurnAction(this, 5);
			} else {
				int bidFaceCount = countDice(Game.bidFace);
				int expectedOthers = (Game.totalDice() - diceCount) / 6;
				int quantity = Game.minBidQuantity();
				int face = Game.rollDie();
				int lastBidderDice = Game.seatedPlayers[Game.lastBidder].diceCount;
				int bestFace = 0;
				int bestCount = 0;
				// Finds the face this player holds most often. The strict > keeps the first die
				// found on ties, and only the first diceCount dice are read.
				for (int i = diceCount; --i >= 0;) {
					int faceCount = countDice(dice[i]);
					if (faceCount > bestCount) {
						bestCount = faceCount;
						bestFace = dice[i];
					}
				}

				// When the hand alone meets the minimum quantity, the player sometimes jumps the
				// quantity up to its full count of that face.
				if (bestCount >= quantity) {
					if (Game.chance(Game.random, riskThresholds[personality])) {
						quantity = bestCount;
					}
					face = bestFace;
				} else if ((expectedOthers + bestCount) >= quantity) {
					face = bestFace;
				} else if (Game.chance(Game.random, riskThresholds[personality])
						&& (lastBidderDice <= quantity - bidFaceCount)) {
					face = Game.bidFace;
				}
				Game.bidTurnClaim(this, 4, quantity, face);
			}
		}
	}

	/**
	 * Handles the game with points and a 21 target, which addPoints enforces. Seat 0 gets hints
	 * gated by turnPending. Other seats choose to draw (action 2) or stand (action 9), make the
	 * choice once the roll is showing, and bet in phases 3 and 5.
	 */
	public void takeRollTurn() {
		if (isFirstSeat()) {
			if (turnPending) {
				if (Game.phase == 1) {
					Game.rollTurnAction(this, 1);
				} else if (Game.phase == 2) {
					if (Game.isRolling()) {
						Game.showHint(3);
						turnPending = false;
					} else {
						Game.showHint(1);
						turnPending = false;
					}
				} else if (Game.phase == 4) {
					if (Game.isRolling()) {
						Game.showHint(3);
						turnPending = false;
					} else {
						Game.showHint(1);
						turnPending = false;
					}
				} else if (Game.phase == 3) {
					Game.showHint(2);
					turnPending = false;
				} else if (Game.phase == 5) {
					if ((Game.currentBet == bet) || allIn) {
						Game.rollTurnAction(this, 5);
					} else {
						Game.showHint(6);
						turnPending = false;
					}
				}
			}
		} else if (Game.phase == 1) {
			Game.rollTurnAction(this, 1);
		} else if ((Game.phase == 2) || (Game.phase == 4)) {
			if (!Game.isRolling()) {
				int facingDiceCount = Game.leadingPoints();
				boolean roll = true;
				// In the final deal the player keeps drawing unless it is level with the leader at
				// exactly 20.
				if (Game.finalDeal) {
					roll = (points != facingDiceCount) || (points != 20);
				} else if (points == facingDiceCount) {
					if (points == 20) {
						roll = false;
					}

					if (roll) {
						roll = Game.chance(Game.random,
								riskThresholds[personality]);
					}
				} else if (points < 17) {
					roll = true;
				} else if (points < facingDiceCount) {
					roll = true;
				} else {
					roll = Game.chance(Game.random,
							riskThresholds[personality] / 2);
				}
				if (roll) {
					waitTicks = 0;
					rolled = false;
					Game.rollTurnAction(this, 2);
				} else {
					Game.rollTurnAction(this, 9);
				}
			} else {
				// Time is added while the roll is showing. The option choice is made once, guarded
				// by rolled, and action 11 follows after 1000 units have passed.
				waitTicks += Clock.elapsed();
				if (!rolled) {
					if (Game.phase == 4) {
						int options[] = Game.rolledDice;
						// The first option maps to chooseOption(1) and the second to
						// chooseOption(0). An option landing on 21 is taken unless the default
						// draw already makes 21. When the draw would bust, the higher non-busting
						// option is chosen. Example: points 15, card 8 gives 23, while options 4
						// and 3 give 19 and 18, so option 1 is chosen. With both options busting,
						// nothing is chosen.
						int drawTotal = points
								+ Game.cardValue();
						int firstTotal = points + options[0];
						int secondTotal = points + options[1];
						if (drawTotal != 21) {
							if (firstTotal == 21) {
								Game.chooseOption(1);
							} else if (secondTotal == 21) {
								Game.chooseOption(0);
							} else if (21 <= drawTotal) {
								if ((firstTotal <= 21) && (secondTotal <= 21)) {
									if (firstTotal > secondTotal) {
										Game.chooseOption(1);
									} else {
										Game.chooseOption(0);
									}
								} else if ((firstTotal <= 21) && (secondTotal > 21)) {
									Game.chooseOption(1);
								} else if ((secondTotal <= 21) && (firstTotal > 21)) {
									Game.chooseOption(0);
								}
							}
						}
					}
					Game.rollTurnAction(this, 3);
					rolled = true;
				} else if (waitTicks >= 1000) {
					Game.rollTurnAction(this, 11);
				}
			}
		} else if (Game.phase == 3) {
			if (isFarBehind()) {
				Game.rollTurnAction(this, 6);
			} else {
				int units = Game.randomInt(Game.random, 1,
						1 + Game.clamp(gold / Game.currentBet, 1, Game.maxBetUnits));
				boolean cannotRaise;
				if (isAllIn() || cannotCover(units)) {
					cannotRaise = true;
				} else {
					cannotRaise = false;
				}
				if (cannotRaise) {
					Game.rollTurnAction(this, 10);
				} else {
					Game.rollTurnRaise(this, 4, units);
				}
			}
		} else if (Game.phase == 5) {
			if (isFarBehind()) {
				Game.rollTurnAction(this, 6);
			} else if ((Game.currentBet == bet) || allIn) {
				Game.rollTurnAction(this, 5);
			} else if (isAllIn()) {
				Game.rollTurnAction(this, 10);
			} else {
				Game.rollTurnAction(this, 5);
			}
		}
	}

	/**
	 * Plays the dice-hand game. Seat 0 gets hints gated by turnPending. The other seats throw,
	 * reveal, choose which dice to re-throw from handRank and claimLevel, and then raise, fold or
	 * call by comparing their strength with the current leader.
	 */
	public void takeCallTurn() {
		if (isFirstSeat()) {
			if (turnPending) {
				if (Game.phase == 1) {
					Game.callTurnAction(this, 1);
				} else if (Game.phase == 4) {
					if (!rolled) {
						rolled = true;
						Game.revealDice(dice);
						Game.showHint(14);
						turnPending = false;
					} else if (Game.isRolling()) {
						if (waitTicks == 0) {
							Game.showHint(11);
							turnPending = false;
						} else {
							Game.callTurnAction(this, 11);
						}
					}
				} else if (Game.phase == 2) {
					if (Game.isRolling()) {
						if (waitTicks == 0) {
							Game.showHint(11);
							turnPending = false;
						} else {
							Game.callTurnAction(this, 11);
						}
					} else {
						Game.showHint(10);
						turnPending = false;
					}
				} else if (Game.phase == 3) {
					Game.showHint(12);
					turnPending = false;
				} else if (Game.phase == 5) {
					if ((Game.currentBet == bet) || allIn) {
						Game.callTurnAction(this, 5);
					} else {
						Game.showHint(13);
						turnPending = false;
					}
				}
			}
		} else if (Game.phase == 1) {
			Game.callTurnAction(this, 1);
		} else if (Game.phase == 2) {
			if (Game.isRolling()) {
				if (waitTicks == 0) {
					Game.callTurnAction(this, 3);
				} else {
					Game.callTurnAction(this, 11);
				}
			} else {
				Game.callTurnAction(this, 2);
			}
		} else if (Game.phase == 4) {
			if (!rolled) {
				rolled = true;
				Game.revealDice(dice);
				// choose which dice to throw again, depending on the hand
				if (handRank == 1) {
					// A claim of level 6 made with rank 1 or rank 5 dice re-throws only the last
					// die; otherwise the player keeps its best face.
					if (claimLevel == 6) {
						Game.rerollDie(dice.length - 1);
					} else {
						Game.keepFace(dice[0]);
					}
				} else if (handRank == 2) {
					Game.keepFace(topFace);
				} else if (handRank == 3) {
					if (claimLevel == 7) {
						Game.keepFace(topFace);
					} else {
						Game.keepFaces(topFace, secondFace);
					}
				} else if (handRank == 4) {
					Game.keepFace(topFace);
				} else if (handRank == 5) {
					if (claimLevel == 6) {
						Game.rerollDie(dice.length - 1);
					}
				} else if (handRank == 6) {
					// A high straight is nearly always left untouched; only 10% of the time does
					// the player keep the first face.
					if (Game.chance(Game.random, 10)) {
						Game.keepFace(dice[0]);
					}
				} else if (handRank == 7) {
					if (claimLevel != 7) {
						Game.keepFace(topFace);
					}
				} else if (handRank == 8) {
					Game.keepFace(topFace);
				}
				Game.callTurnAction(this, 10);
			} else if (Game.isRolling()) {
				if (waitTicks == 0) {
					Game.callTurnAction(this, 3);
				} else {
					Game.callTurnAction(this, 11);
				}
			}
		} else if (Game.phase == 3) {
			boolean raise;
			// In the first round, while the bet is at most twice the base bet, every player
			// raises.
			if ((Game.roundNumber <= 1) && (Game.currentBet <= 2 * Game.baseBet())) {
				raise = true;
			} else {
				DicePlayer dicePlayer = Game.leadingPlayer();
				if (dicePlayer == this) {
					raise = true;
				} else {
					boolean stronger = false;
					// If the leader's claim is no higher than this player's, strength decides,
					// then topFace, then secondFace, and an otherwise weaker hand gets a coin
					// flip. If the leader claims higher, only greater strength earns the coin
					// flip.
					if (dicePlayer.claimLevel <= claimLevel) {
						if (dicePlayer.strength < strength) {
							stronger = true;
						} else if (dicePlayer.strength == strength) {
							if (dicePlayer.topFace < topFace) {
								stronger = true;
							} else if ((dicePlayer.topFace == topFace)
									&& (dicePlayer.secondFace < secondFace)) {
								stronger = true;
							}
						} else {
							stronger = Game.chance(Game.random, 50);
						}
					} else if (dicePlayer.strength < strength) {
						stronger = Game.chance(Game.random, 50);
					}
					raise = stronger ? true : Game.chance(Game.random,
							riskThresholds[personality]);
				}
			}
			if (raise) {
				// Raise size in bet units. Example: with 12 units affordable, a non-chip-leader
				// halves it to 6; personality 0 cuts it to 2 and personality 1 to 4; the final
				// amount is drawn from 1 up to cnt.
				int cnt = Game.clamp(gold / Game.currentBet, 1, Game.maxBetUnits);
				if (this != Game.chipLeader()) {
					cnt /= 2;
				}
				if (personality == 0) {
					cnt /= 3;
				} else if (personality == 1) {
					cnt = (cnt << 1) / 3;
				}
				// The divisions can reach 0, so the count is lifted back to at least one unit.
				cnt = Game.max(1, cnt);
				int amount = Game.randomInt(Game.random, 1, cnt + 1);
				boolean bet = isAllIn() || cannotCover(amount);
				if (!bet) {
					Game.callTurnRaise(this, 4, amount);
				} else {
					Game.callTurnAction(this, 9);
				}
			} else {
				Game.callTurnAction(this, 6);
			}
		} else if (Game.phase == 5) {
			// This is false only when this player is both the chip leader and the leading player.
			// In every other case the player may fold (action 6) by its risk chance.
			boolean isAggresive = this != Game.chipLeader()
					|| this != Game.leadingPlayer();
			if (Game.currentBet == bet) {
				Game.callTurnAction(this, 5);
			} else if (isAggresive
					&& Game.chance(Game.random,
							100 - riskThresholds[personality])) {
				Game.callTurnAction(this, 6);
			} else if ((Game.currentBet == bet) || allIn) {
				Game.callTurnAction(this, 5);
			} else if (isAllIn()) {
				Game.callTurnAction(this, 9);
			} else {
				Game.callTurnAction(this, 5);
			}
		}
	}

	/**
	 * Higher is better for ranking. In the blackjack game, 21 scores 0 and 18 scores -3, while a
	 * bust has already made the player inactive and so returns -1000. The poker game uses the
	 * encoded handValue, and the bidding game uses the dice left.
	 */
	public int getScore() {
		if (active) {
			if (Game.isBlackjackGame()) {
				return points - 21;
			} else if (Game.isPokerGame()) {
				return handValue;
			} else {
				return diceCount;
			}
		}

		return -1000;
	}

	/**
	 * Losing the last die ends the player's participation through finishTurn.
	 */
	public void loseDie() {
		diceCount--;
		if (diceCount == 0) {
			finishTurn();
		}
	}

	/**
	 * The array is always five long, but only the first diceCount entries are rolled; the rest
	 * stay 0.
	 */
	public void rollDice() {
		dice = new int[5];
		for (int i = diceCount; --i >= 0;) {
			dice[i] = Game.rollDie();
		}
	}

	/**
	 * Counts matches among the first diceCount dice only, so dice must already be filled.
	 */
	public int countDice(int faceValue) {
		int count = 0;
		for (int i = diceCount; --i >= 0;) {
			if (dice[i] == faceValue) {
				count++;
			}
		}

		return count;
	}

}
