import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * The board is stored row-major in cellFlags, 8 cells per row, so index = row * 8 + col (row << 3
 * is the same product). An empty cell holds -1.
 */
public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    // ---- NEW FIELDS (not in GameScreen.java) ----
    private static int blockedCell;
    private static final int MODE_CLASSIC = 1;
    private static final int MODE_RUSH = 2;

    /**
     * Success on difficulty 2 or in the last branch raises cursorPath[difficulty] to cellParam + 1
     * in classic mode and never lowers it. In build, flash or special-pending states, success only
     * sets gridHole, which turns settleGems into a no-op.
     */
    private static void finishTurn(boolean success) {
	dialogLength = -1;

	if (difficulty == 2) {
	    inputFocus = true;
	    finishRound(success);

	    if (gameMode == MODE_CLASSIC && cursorPath[difficulty] <= cellParam) {
		cursorPath[difficulty] = cellParam + 1;
	    }
	} else if (hasSpawned || bouncing || ((difficulty == 3) && animating3)) {
	    if (success) {
		gridVisible = true;
	    } else {
		inputFocus = true;
		focusFirstCell();
	    }

	} else {
	    inputFocus = true;

	    if (success) {
		if (difficulty != 5) {
		    animTick2 = 0;
		}

		if (gameMode == MODE_CLASSIC && (difficulty != 5) && (difficulty != 6) && cursorPath[difficulty] <= cellParam) {
		    cursorPath[difficulty] = cellParam + 1;
		}

		if (!updateFinishedState()) {
		    finishRound(success);
		}

	    } else {
		focusFirstCell();
	    }
	}

	// animating2 is set but never cleared here, so a true value left from earlier still starts
	// animation 24 or 23.
	if (inputFocus) {
	    if (success) {
		pauseSounds();
		playSound(24, 1);
	    } else {
		pauseSounds();
		playSound(23, 1);
	    }

	}
    }

    /**
     * Returns true without changes while gridHole is set. Otherwise it pushes a new row in
     * (fromTop: every cell takes the one 8 below and the bottom row comes from borderCells; else
     * the reverse, with the top row from nextPhaseList). On a blocked move it returns false with
     * blockedCell set.
     */
    private static boolean settleGems(boolean fromTop) {
	if (!gridVisible) {
	    int bonusFlag = 0;

	    if (fromTop) {
		for (int i = 0; i < boardCellCount() - 8; i++) {
		    if (getCell(i + 8) == -1) {
			continue;
		    }

		    // A filled top-row cell would be pushed off the board. Rush mode with difficulty3 == 5
		    // clears it with effects instead of blocking.
		    if (i < 8 && (!isCellFlagged(i)) && getCell(i) != -1) {
			if (gameMode == MODE_RUSH && stageIndex == 5) {
			    splashTimer = 1;
			    if (messageVisible) {
				splashTimer++;
			    }

			    bonusFlag = 1;

			    for (int u = 0; u < 25; u++) {
				spawnUnitEffect(i, getCell(i), 3, -1);
			    }

			    for (int u = 0; u < 2; u++) {
				spawnMissEffect(i, 500, -1);
				spawnHitEffect(i, nextPositiveRandom() % 3, 3000);
			    }

			    baseTiles[i] = -1;
			    continue;
			}
			blockedCell = i;
			return false;
		    }

		    // A filled marked2 cell stays put, so it blocks when the cell below is not also
		    // marked2.
		    if ((getCell(i) != -1) && isCellFlagged(i) && (!isCellFlagged(i + 8))) {
			blockedCell = i;
			return false;
		    }

		    if ((!isCellFlagged(i) || (getCell(i) == -1))) {
			baseTiles[i] = baseTiles[i + 8];

			if (isCellFlagged(i + 8)) {
			    flagCell(i);
			} else {
			    unflagCell(i);
			}
		    }

		}
		fadeStep = 0;
	    } else {
		// On difficulty 4 the board does not shift. The top row only has to be empty before it is
		// refilled.
		if (difficulty == 4) {
		    for (int i = 0; i < 8; i++) {
			if (getCell(i) != -1) {
			    return false;
			}

		    }
		} else {

		    // Cells are copied from row r-1 into row r, so the scan runs from the bottom up. This
		    // way no source row is overwritten before it is read; the fromTop loop runs upward for
		    // the same reason.
		    for (int i = boardCellCount() - 1; i >= 8; i--) {
			if ((getCell(i - 8) == -1)) {
			    continue;
			}

			if ((i >= boardCellCount() - 8) && isCellFlagged(i) && getCell(i) != -1) {
			    blockedCell = i;
			    return false;
			}

			if (getCell(i) != -1 && !isCellFlagged(i) && isCellFlagged(i - 8)) {
			    blockedCell = i;
			    return false;
			}

			if (isCellFlagged(i) || (getCell(i) == -1)) {
			    baseTiles[i] = baseTiles[i - 8];

			    if (isCellFlagged(i - 8)) {
				flagCell(i);
			    } else {
				unflagCell(i);
			    }
			}

		    }
		}
	    }
	    boolean topCopy = fromTop;

	    if (fromTop) {
		for (int i = 0; i < 8; i++) {
		    baseTiles[i + boardCellCount() - 8] = borderCells[i];
		    unflagCell(i + boardCellCount() - 8);
		}

		moveCursorAcrossFlag(topCopy);
	    } else {
		for (int i = 0; i < 8; i++) {
		    baseTiles[i] = previewGems[i];

		    if (difficulty != 4) {
			flagCell(i);
		    }
		}

		moveCursorAcrossFlag(topCopy);
	    }

	    // One row is 8 cells.
	    elapsedSteps += 8;

	    if (bridgeOpen && (fromTop || (difficulty != 4))) {
		animTick2--;

		// Every getConfig(9) steps of the bestScore2 countdown, one more gem type becomes
		// possible, up to getConfig(4).
		if ((levelParam(12) - animTick2) % levelParam(9) == 0) {
		    if (levelParam(4) > hiddenLimit) {
			visited[hiddenLimit] = false;
			hiddenLimit++;
		    }

		}

		if (animTick2 == 5) {
		    showPopup(243, screenHeight >> 1, -1);
		}

	    }

	    if (fromTop) {
		if (bonusFlag != 0) {
		    int doorsNow = splashTimer;
		    int originX = boardX2 + 57;

		    if (doorsNow == 2) {
			originX += 110;
		    }

		    int originY = boardY2 >> 1;
		    int pixelX = originX << 12;
		    int pixelY = originY << 12;

		    // Positions are fixed point with 12 fraction bits (pixel << 12). The result is -pixelY
		    // with its size capped at a quarter screen height. Example: originY = 40 and
		    // screenHeight = 320 give pixelY = 163840 under a cap of 327680, so i = -163840.
		    int i = sign(-(pixelY = originY << 12)) * min(abs(-pixelY),
			    (screenHeight >> 2 << 12));
		    createEntity(29, 1000, pixelX, pixelY, (char) - 1, 0, i);
		    blockRange = 600;
		}
		bouncing = true;
		shakeFrames = 0;
		updateColumnMask();
	    } else {
		animating3 = true;
		rumbleStrength = 0;
		updateColumnMask();
	    }

	    if (bridgeOpen) {
		int soundId = 38;

		playSound(soundId, 1, 1);
	    }
	    gridDirty = false;
	}
	return true;
    }

    /**
     * Values run 0..hiddenLimit-1, so hiddenLimit must be positive. With threshold 20, rolls 0-19
     * copy the left neighbour in the pending row and rolls 20-39 copy the gem at the edge the row
     * will touch. Anything else, or a copy source that is not a plain gem, falls through to a
     * uniform pick.
     */
    private static int pickGemType(int column, boolean fromTop) {
	int lowerGem = getCell((boardCellCount() - 8) + column);
	int upperGem = getCell(column);
	int roll = nextPositiveRandom() % 100;
	int threshold = 20;

	if (saveData[4] == 1) {
	    if (!(difficulty == 5) && !(difficulty == 6)) {
		if (difficulty == 1) {
		    threshold = cellParam;
		}
	    } else {
		threshold = 10;
	    }

	}

	// This relies on column - 1 being filled earlier, so columns are spawned left to right.
	if (column > 0 && roll < threshold && borderCells[column - 1] < hiddenLimit && borderCells[column - 1] >= 0) {
	    return borderCells[column - 1];
	}

	if (fromTop && lowerGem > -1 && lowerGem < hiddenLimit && roll >= threshold && roll < threshold << 1) {
	    return lowerGem;
	}

	if (!fromTop && upperGem > -1 && upperGem < hiddenLimit && roll >= threshold && roll < threshold << 1) {
	    return upperGem;
	}

	return nextPositiveRandom() % hiddenLimit;
    }

    /**
     * On difficulty 1 only one row (columns up to 7) is made until settleGems clears gridGoal
     * again. A blank cell holds 48.
     */
    private static void spawnGem(int column, boolean fromTop, boolean blank) {
	if (difficulty != 1 || !gridDirty) {
	    if ((difficulty == 1) && (column == 7)) {
		gridDirty = true;
	    }

	    int value;

	    if (!blank) {
		value = pickGemType(column, fromTop);
	    } else {
		value = 48;
	    }

	    if (fromTop) {
		borderCells[column] = value;
	    } else {
		previewGems[column] = value;
	    }

	    int maxRun = max(bonusCount4,
				  cursorPath[0] + cursorPath[3]
			    + cursorPath[1] + cursorPath[4]);
	    int bonusRoll = -1;

	    if (maxRun >= 4) {
		if (gameMode != 2 || stageIndex != 5) {
		    bonusRoll = nextPositiveRandom() % 200;
		}

	    }

	    // Value 32 is the bonus gem, a 1 in 200 chance once maxRun reaches 4.
	    if (fromTop && bonusRoll == 0 && !blank) {
		borderCells[column] = 32;
	    }
	    int turnPos;

	    if (bridgeOpen && dropCount > 0 && !blank) {
		int cycle;

		if (difficulty == 5 || difficulty == 6) {
		    // bestScore2 counts down, so turnPos counts up. Specials can appear only in the first
		    // windowEnd steps of each getConfig(5)-step cycle.
		    turnPos = Integer.MAX_VALUE - animTick2;

		    cycle = turnPos / levelParam(5);
		} else {
		    turnPos = levelParam(12) - animTick2;

		    cycle = turnPos / levelParam(5);
		}
		int windowEnd = levelParam(6) - levelParam(5);
		int offset = turnPos % levelParam(5);

		// Shift binds looser than minus, so the divisor is 8 - column + ((windowEnd - offset) <<
		// 3). At column 7 with offset == windowEnd it is 1, so a special always spawns. At column
		// 0 two steps before the window end it is 8 + 16 = 24, a 1 in 24 chance.
		if (cycle < levelParam(11) - dropCount + 1 || offset > windowEnd
			|| nextPositiveRandom() % (8 - column + (windowEnd - offset << 3)) != 0) {
		    return;
		}

		int found = 0;
		int remaining = 2;

		// A special is placed only while at least two of the 12 slots are unused. This also
		// guarantees the do-while below finds a free slot and ends.
		for (int slot = 0; slot < 12; slot++) {
		    if (!visited[slot]) {
			remaining--;
		    }

		    if (remaining == 0) {
			found = 1;
			break;
		    }

		}

		if (found != 0) {
		    int chosen;

		    do {
			if (gameMode == MODE_RUSH && (cursorHistoryY[1] == 1)) {
			    if (nextPositiveRandom() % 4 < 2) {
				// In rush mode the two ranges overlap, so slot 6 can come from either one.
				chosen = nextPositiveRandom() % 7;
			    } else {
				chosen = 6 + (nextPositiveRandom() % 6);
			    }
			} else {
			    chosen = nextPositiveRandom() % 12;
			}
		    } while (visited[chosen]);

		    visited[chosen] = true;

		    // visited has already recorded slot 9 as used, even though the cell gets 10 + 16.
		    if ((difficulty == 1) && (chosen == 9)) {
			chosen++;
		    }

		    if (fromTop) {
			borderCells[column] = chosen + 16;
		    } else {
			previewGems[column] = chosen + 16;
		    }
		    dropCount--;
		}

	    }
	}
    }

    private static void removeGemsOfType(int type) {
	if (type < 6) {
	    for (int i = 0; i < boardCellCount(); i++) {
		// A value of type + 16 is the special form of the same colour. It is marked too and sets
		// hasCascade.
		if ((getCell(i) == type) || ((getCell(i) - 16) == type)) {
		    setMarked(i);
		}

		if (isMarked(i)) {
		    if (getCell(i) == type) {
			blockType++;
		    } else {
			blockSolid = true;
			blockType++;
		    }

		}

	    }
	} else {
	    if (type == 9) {
		enableAutoPlay();
	    }

	}
    }

    /**
     * With marked false, cells are only highlighted. Freeing special slots and the bonus gem
     * effect happen only when marked.
     */
    private static void clearByEffect(int cellIndex, int type, boolean marked) {
	if (type < 6) {
	    for (int i = 0; i < boardCellCount(); i++) {
		int gem;

		if (((gem = getCell(i)) == type) || ((gem - 16) == type)) {
		    if (marked) {
			setMarked(i);
		    } else {
			setHighlighted(i);
		    }
		}

		if (isMarked(i) || isHighlighted(i)) {
		    if (gem != type) {
			blockSolid = true;
		    }
		    blockType++;
		}
	    }
	} else if (type == 6) {
	    int col = cellIndex % 8;
	    int row = cellIndex / 8;

	    for (int idx = 0; idx < boardCellCount(); idx++) {
		int gem = getCell(idx);
		int gc = idx % 8;
		int gr = idx / 8;
		boolean inRange = false;

		// The default area is 5x5 minus its corners (21 cells). Rush with cursorHistoryY[4] == 1
		// uses the full 5x5.
		if (gameMode == 2 && cursorHistoryY[4] == 1) {
		    if (absValue(col - gc) <= 2 && absValue(row - gr) <= 2) {
			inRange = true;
		    }
		} else if (absValue(col - gc) <= 1 && absValue(row - gr) <= 2
			|| absValue(col - gc) <= 2 && absValue(row - gr) <= 1) {
		    inRange = true;
		}

		if (!inRange) {
		    continue;
		}

		// Specials count toward linesThisTurn only when marked. Plain gems always count.
		if (gem > -1) {
		    if (gem >= 6) {
			if (marked) {
			    if (gem < 32) {
				visited[gem - 16] = false;
			    } else if (gem == 32) {
				if (gameMode == 2) {
				    drawCursorEffect(idx);
				} else {
				    bonusScore += 1000;
				}
			    }
			    blockType++;
			}
		    } else {
			blockType++;
		    }

		    if (marked) {
			setMarked(idx);
		    } else {
			setHighlighted(idx);
		    }
		}
	    }
	    blockSolid = true;
	} else if (type == 11) {
	    int col = cellIndex % 8;
	    int row = cellIndex / 8;

	    for (int idx = 0; idx < boardCellCount(); idx++) {
		int gem = getCell(idx);
		int gc = idx % 8;
		int gr = idx / 8;
		boolean inRange = false;

		if (gameMode == 2 && cursorHistoryY[4] == 1) {
		    if (absValue(col - gc) <= 2 && absValue(row - gr) <= 2) {
			inRange = true;
		    }

		} else if (absValue(col - gc) <= 1 && absValue(row - gr) <= 2
			|| absValue(col - gc) <= 2 && absValue(row - gr) <= 1) {
		    inRange = true;
		}

		if (!inRange || gem <= -1) {
		    continue;
		}

		if (gem >= 6) {
		    if (marked) {
			if (gem < 32) {
			    visited[gem - 16] = false;
			} else if (gem == 32) {
			    if (gameMode == 2) {
				drawCursorEffect(idx);
			    } else {
				bonusScore += 1000;
			    }
			}
			blockType++;
		    }
		} else {
		    blockType++;
		}

		if (marked) {
		    setMarked(idx);
		} else {
		    setHighlighted(idx);
		}
	    }
	    blockSolid = true;

	    // The row and column are walked after the area, so cells already covered by the area count
	    // again.
	    for (int x = 0; x < 8; x++) {
		int index = (row << 3) + x;
		int gem;

		if ((gem = getCell(index)) <= -1) {
		    continue;
		}

		if (gem >= 6) {
		    if (marked) {
			if (gem < 32) {
			    visited[gem - 16] = false;
			} else if (gem == 32) {
			    if (gameMode == 2) {
				drawCursorEffect(index);
			    } else {
				bonusScore += 1000;
			    }
			}
			blockType++;
		    }
		} else {
		    blockType++;
		}

		if (marked) {
		    setMarked(index);
		} else {
		    setHighlighted(index);
		}
	    }

	    // The row loop already handled cellIndex.
	    for (int y = 0; y < boardRows(); y++) {
		int index = col + y * 8;
		int gem = getCell(index);

		if ((index == cellIndex) || gem <= -1) {
		    continue;
		}

		if (gem >= 6) {
		    if (marked) {
			if (gem < 32) {
			    visited[gem - 16] = false;
			} else if (gem == 32) {
			    if (gameMode == 2) {
				drawCursorEffect(index);
			    } else {
				bonusScore += 1000;
			    }
			}

			blockType++;
		    }
		} else {
		    blockType++;
		}

		if (marked) {
		    setMarked(index);
		} else {
		    setHighlighted(index);
		}
	    }
	} else {
	    if (type == 7) {
		int col = cellIndex % 8;
		int row = cellIndex / 8;

		for (int x = 0; x < 8; x++) {
		    int index = (row << 3) + x;
		    int gem;

		    if ((gem = getCell(index)) <= -1) {
			continue;
		    }

		    if (gem >= 6) {
			if (marked) {
			    if (gem < 32) {
				visited[gem - 16] = false;
			    } else if (gem == 32) {
				if (gameMode == 2) {
				    drawCursorEffect(index);
				} else {
				    bonusScore += 1000;
				}
			    }

			    blockType++;
			}

		    } else {
			blockType++;
		    }

		    if (marked) {
			setMarked(index);
		    } else {
			setHighlighted(index);
		    }
		}

		for (int y = 0; y < boardRows(); y++) {
		    int index = col + y * 8;
		    int gem = getCell(index);

		    if ((index == cellIndex) || gem <= -1) {
			continue;
		    }

		    if (gem >= 6) {
			if (marked) {
			    if (gem < 32) {
				visited[gem - 16] = false;
			    } else if (gem == 32) {
				if (gameMode == 2) {
				    drawCursorEffect(index);
				} else {
				    bonusScore += 1000;
				}
			    }

			    blockType++;
			}
		    } else {
			blockType++;
		    }

		    if (marked) {
			setMarked(index);
		    } else {
			setHighlighted(index);
		    }
		}
	    } else {
		if (type == 8) {
		    int row = cellIndex / 8;

		    for (int x = 0; x < 8; x++) {
			int index = (row << 3) + x;
			int gem;

			if ((gem = getCell(index)) <= -1) {
			    continue;
			}

			if (gem >= 6) {
			    if (marked) {
				if (gem < 32) {
				    visited[gem - 16] = false;
				} else if (gem == 32) {
				    if (gameMode == 2) {
					drawCursorEffect(index);
				    } else {
					bonusScore += 1000;
				    }
				}
				blockType++;
			    }
			} else {
			    blockType++;
			}

			if (marked) {
			    setMarked(index);
			} else {
			    setHighlighted(index);
			}
		    }
		} else if (type == 9) {
		    blockType++;

		    if (marked) {
			enableAutoPlay();
			visited[getCell(cellIndex) - 16] = false;
			setMarked(cellIndex);
		    } else {
			setHighlighted(cellIndex);
		    }

		}
	    }
	}
    }

    /**
     * Empty cells stay empty, and every non-empty cell gets the next shuffled non-empty value, so
     * the set of gems is kept.
     */
    private static void shuffleBoard(int removed) {
	if (removed > -1) {
	    baseTiles[removed] = -1;
	}
	int scan = 0;

	System.arraycopy(baseTiles, 0, gridNormalsX, 0, boardCellCount());
	System.arraycopy(baseTiles, 0, gridNormalsY, 0, boardCellCount());

	int[] normals = gridNormalsX;
	int count = boardCellCount();
	int[] normalsRef = normals;

	for (int pos = 0; pos < count - 1; pos++) {
	    int pick = pos + (nextPositiveRandom() % (count - pos));
	    int tmp = normalsRef[pos];
	    normalsRef[pos] = normalsRef[pick];
	    normalsRef[pick] = tmp;
	}

	for (int cell = 0; cell < boardCellCount(); cell++) {
	    if (getCell(cell) > -1) {
		for (int src = scan; src < boardCellCount(); src++) {
		    if (gridNormalsX[src] > -1) {
			scan = src + 1;
			int match = 0;

			// Each source position is cleared in gridShapes2 once used, so duplicate values map to
			// distinct origins for the move animation.
			for (int dst = 0; dst < boardCellCount(); dst++) {
			    if (gridNormalsX[src] == gridNormalsY[dst]) {
				match = dst;
				gridNormalsY[dst] = -1;
				break;
			    }

			}

			if (isCellFlagged(cell)) {
			    baseTiles[cell] = gridNormalsX[src];
			    flagCell(cell);
			} else {
			    baseTiles[cell] = gridNormalsX[src];
			    unflagCell(cell);
			}

			createEntity(19, 350, match, cell, getCell(cell), 0, 0);

			break;
		    }

		}
	    }

	}

	visited[10] = false;

	int soundId = 44;

	playSound(soundId, 1, 1);
    }

    /**
     * Left, right and up recurse; down is done by looping. Marking a cell before spreading keeps
     * the fill from revisiting it, so it ends.
     */
    private static void floodFill(int cell, int type, boolean marked) {
	for (;;) {
	    if ((getCell(cell) == -1)) {
		return;
	    }

	    int col = cell % 8;
	    int row = cell / 8;

	    if (col < 0 || col >= 8 || row < 0 || row >= boardRows()) {
		return;
	    }

	    if (getCell(cell) != type) {
		return;
	    }

	    if (marked) {
		if (isMarked(cell)) {
		    return;
		}

		setMarked(cell);
	    } else {
		if (isHighlighted(cell) || isMarked(cell)) {
		    return;
		}

		setHighlighted(cell);
	    }

	    blockType++;

	    if ((col - 1) >= 0) {
		floodFill(cell - 1, type, marked);
	    }

	    if ((col + 1) < 8) {
		floodFill(cell + 1, type, marked);
	    }

	    if ((row - 1) >= 0) {
		floodFill(cell - 8, type, marked);
	    }

	    if ((row + 1) >= boardRows()) {
		break;
	    }

	    cell += 8;

	}
    }

    /**
     * Sound tiers by index: up to 2 plays 6, 3-4 plays 26, 5-7 plays 27, 8-14 plays 28, and 15 or
     * more plays 29.
     */
    private static void updateProgress(int index, boolean preview, int code) {
	if (flashDuration < 0) {
	    int soundId;

	    if (index <= 2) {
		soundId = 6;
		playSound(soundId, 1, 1);
	    } else if ((index > 2) && (index <= 4)) {
		soundId = 26;
		playSound(soundId, 1, 1);
	    } else if ((index > 4) && (index <= 7)) {
		soundId = 27;
		playSound(soundId, 1, 1);
	    } else if ((index > 7) && (index <= 14)) {
		soundId = 28;
		playSound(soundId, 1, 1);
	    } else if (index > 14) {
		soundId = 29;
		playSound(soundId, 1, 1);
	    }

	}

	if (code <= -1 || isBonusActive()) {
	    return;
	}

	if (preview || code >= 22) {
	    if (preview) {
		animColumns = 6;
		animRows = 0;
		animStartX = 0;
		return;
	    }

	    // Codes 23-27 map to animColumns 7-11. Code 22 or 28 and up leaves the animation
	    // unchanged.
	    if (!preview && (code >= 23) && (code < 28)) {
		animColumns = code - 16;

		if ((animColumns == 7) || (animColumns == 8)) {
		    animRows = 3;
		} else if (animColumns == 9) {
		    animRows = 4;
		} else if (animColumns == 10) {
		    animRows = 5;
		} else if (animColumns == 11) {
		    animRows = 0;
		}

	    }

	} else {
	    if ((code < 6) && (index >= 20)) {
		animRows = 1;
		animColumns = code;
	    } else if (code >= 16) {
		animRows = 2;
		animColumns = code - 16;
		animStartX = 0;
	    }

	    // The test amounts to index >= 20 || code >= 16.
	    if ((index >= 40) || (index >= 30) || (index >= 20) || (code >= 16)) {
		animStartY = 1;
		animStartX = 0;
	    }

	}
    }

    private static int countEmptyInColumn(int col) {
	int count = 0;

	for (int row = 0; row < boardRows(); row++) {
	    int cell;

	    if (getCell(cell = (row << 3) + col) == -1) {
		count++;
	    }

	}

	return count;
    }

    /**
     * Returns getMapRows() when the column is empty.
     */
    private static int firstFilledRow(int col) {
	for (int row = 0; row < boardRows(); row++) {
	    int cell;

	    if (getCell(cell = (row << 3) + col) != -1) {
		return row;
	    }

	}

	return boardRows();
    }

    // Cell values carry state flags in bit 28 (marked), bit 29 and bit 30 (highlighted).
    private static boolean isMarked(int cell) {
	// setMarked and setHighlighted never touch negative values, so an empty -1 never carries
	// flags.
	if (baseTiles[cell] < 0) {
	    return false;
	}
	boolean result = false;

	if ((baseTiles[cell] & 1 << 28) == (1 << 28)) {
	    result = true;
	}

	return result;
    }

    private static void setMarked(int cell) {
	if (baseTiles[cell] > -1) {
	    baseTiles[cell] |= 1 << 28;
	}

    }

    private static void clearMarked(int cell) {
	if (isMarked(cell)) {
	    // Subtraction is safe only because the bit is known to be set.
	    baseTiles[cell] -= 1 << 28;
	}

    }

    /**
     * Strips all three flag bits. An empty cell still reads -1.
     */
    private static int getCell(int cell) {
	int value = baseTiles[cell];

	if (isMarked(cell)) {
	    value -= 1 << 28;
	}

	if (isHighlighted(cell)) {
	    value -= 1 << 30;
	}

	if (isCellFlagged(cell)) {
	    value -= 1 << 29;
	}

	return value;
    }

    private static boolean isHighlighted(int cell) {
	if (baseTiles[cell] < 0) {
	    return false;
	}
	boolean result = false;

	if ((baseTiles[cell] & 1 << 30) == (1 << 30)) {
	    result = true;
	}

	return result;
    }

    private static void setHighlighted(int cell) {
	if (baseTiles[cell] > -1) {
	    baseTiles[cell] |= 1 << 30;
	}

    }

    private static void clearHighlighted(int cell) {
	if (isHighlighted(cell)) {
	    baseTiles[cell] -= 1 << 30;
	}

    }

}
