/*
 * Runs one round of a side-scrolling dodge game. The sprite at a fixed birdX falls under gravity
 * and is pushed up by key 5 or 53, and it must stay between the upper and lower rock rows and
 * clear of block stacks while the columns scroll left. render is the frame step: only in gameState
 * 2 does it advance time, physics, scrolling and hit tests, and in every state it draws the scene
 * and HUD and returns resultState to the caller. Columns sit in a ring buffer reached through
 * wrapIndex and are refilled in sloped runs, and difficulty drives gap height, block spacing and
 * stack size.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BirdGame implements GameScene {
    /**
     * Compared with modeTimed (30) and modeEndless (33). Timed rounds end at timeLimit and endless
     * ones raise difficulty instead; any other value does neither.
     */
    private int mode;
    private byte modeTimed;
    private byte modeEndless;
    private int difficulty;
    private int maxDifficulty;
    /**
     * States 0 and 1 draw the standing pose, and holding the fire key in state 1 starts the run.
     * State 2 is running, 3 is crashed and 4 is the time-up fly-away; only state 2 moves anything
     * in render.
     */
    private int gameState;
    private boolean invincible;
    private int score;
    private int screenWidth;
    private int screenHeight;
    /**
     * The value render returns: 999 while playing, 0 after a hit, 1 when time runs out, 2 after
     * the pause key, and 10 plus gameState if render threw.
     */
    private int resultState;
    public int elapsedMillis;
    public long nowTime;
    public long startTime;
    public int timeLimit;
    public int lastKey;
    public Image blockImage;
    public Image rockImage;
    public Image leonImage;
    public Image barImage;
    public int blockSize;
    public int spawnInterval;
    public int spawnCounter;
    public int columnWidth;
    public int rockHeight;
    public int birdWidth;
    public int birdHeight;
    /**
     * Horizontal shift of the head column. It gains scrollSpeed each frame and is folded back by
     * one columnWidth, so with speed -7 it stays between -30 and 0.
     */
    public int scrollOffset;
    public int offsetY;
    public int birdX;
    public int birdY;
    /**
     * Pixels added to birdY per running frame, positive downward.
     */
    public int velocity;
    public int maxVelocity;
    public int gapHeight;
    public int gapMax;
    /**
     * Ring buffer of columns, each holding {top rock y, bottom rock y, block stack y, block
     * count}; -99 in every field marks an empty slot.
     */
    public int[][] columns;
    /**
     * Slot of the leftmost column. The columnCount slots from here, wrapping round, hold live
     * columns.
     */
    public int headIndex;
    public int columnCount;
    public int scrollSpeed;
    public int columnsVisible;
    /**
     * Head-relative positions of the columns under the sprite's left and right edges, each rounded
     * up; positions firstVisible through lastVisible - 1 are hit-tested.
     */
    public int firstVisible;
    public int lastVisible;
    public CardAnimation sprite;
    public int maxHoldVelocity;
    public int hudY;
    /**
     * Number of blocks in each stack placed in new columns.
     */
    public int fallStep;
    /**
     * Frames spent in state 4; the fly-away drawing moves by this count.
     */
    public int fallFrames;

    /**
     * updateDifficulty must run before the first columns are filled, because their bottoms use
     * gapHeight.
     */
    public BirdGame(int difficultyLevel, int gameMode) {
        this.modeTimed = 30;
        this.modeEndless = 33;
        this.difficulty = 0;
        this.maxDifficulty = 5;
        this.screenWidth = GameCanvas.sw;
        this.screenHeight = GameCanvas.sh;
        this.resultState = 999;
        this.invincible = false;
        this.blockSize = 11;
        this.spawnInterval = 0;
        this.spawnCounter = 0;
        this.columnWidth = 23;
        this.rockHeight = 61;
        this.birdWidth = 32;
        this.birdHeight = 32;
        this.birdX = 30;
        this.maxVelocity = 15;
        this.scrollSpeed = -7;
        // One more than fit across the screen; a 176-pixel screen gives 176 / 23 + 1 = 8.
        this.columnsVisible = this.screenWidth / this.columnWidth + 1;
        this.maxHoldVelocity = 126;
        this.hudY = 11;
        this.difficulty = difficultyLevel;
        this.mode = gameMode;
        // Twice the visible count: refills start when at most columnsVisible columns remain and
        // add fewer than columnsVisible, so the ring never overflows.
        this.columns = new int[this.columnsVisible * 2][4];
        for (int col = 0; col < this.columns.length; col++) {
            this.columns[col][0] = -99;
            this.columns[col][1] = -99;
            this.columns[col][2] = -99;
            this.columns[col][3] = -99;
        }
        // The limit in milliseconds: level 2 gives (6 + 30) * 1000 = 36000. In endless mode it is
        // the period between difficulty steps.
        this.timeLimit = (difficultyLevel * 3 + 30) * 1000;
        this.headIndex = 0;
        this.columnCount = 0;
        updateDifficulty();
        // Starts with a flat floor: every visible column has its top at 0 and its bottom gapHeight
        // lower.
        for (int col = 0; col < this.columnsVisible; col++) {
            this.columns[col][0] = 0;
            this.columns[col][1] = this.columns[col][0] + this.gapHeight;
            this.columns[col][2] = -99;
            this.columns[col][3] = -99;
            this.columnCount++;
        }
        // Picks the slot for the starting block: 30 / 23 = 1 and 30 % 23 = 7, which is not 1, so
        // slot 2.
        int row = this.birdX / this.columnWidth;
        if (this.birdX % this.columnWidth != 1) {
            row++;
        }
        // One block whose top sits 50 pixels plus one block height above the lower rock.
        this.columns[row][2] = this.columns[row][1] - this.blockSize - 50;
        this.columns[row][3] = 1;
        // Places the sprite so its bottom edge meets that block's top: bottom - 32 - 11 - 50.
        this.birdY = this.columns[0][1] - this.birdHeight - this.blockSize - 50;
        this.sprite = new CardAnimation();
        this.sprite.start();
        setState(0);
    }

    public void updateDifficulty() {
        // Difficulty 0 gives a gap of 190, a block every 10 columns, one-block stacks and gapMax
        // 50; difficulty 5 gives 180, 7, 3 and 60.
        this.gapHeight = 190 - this.difficulty * 2;
        this.spawnInterval = 10 - (this.difficulty + 1) / 2;
        this.fallStep = 1 + this.difficulty / 2;
        this.gapMax = 50 + this.difficulty * 2;
        // rockHeight (61) only caps gapMax once difficulty exceeds 5, where 50 + 12 = 62.
        if (this.gapMax > this.rockHeight) {
            this.gapMax = this.rockHeight;
        }
    }

    public void loadImages() {
        System.out.println("q41");
        try {
            // Resets the result to running before loading.
            this.resultState = 999;
            this.blockImage = Image.createImage("/Game_17_Bird/Game_17_Bird_block.png");
            this.rockImage = Image.createImage("/Game_17_Bird/Game_17_Bird_rock.png");
            this.barImage = Image.createImage("/bar.png");
            this.leonImage = Image.createImage("/Game_17_Bird/Game_17_Bird_leon.png");
        } catch (Exception ex) {
            // On failure, images not yet loaded stay null and GameCanvas.errStr carries an error
            // tag.
            System.out.println("Game_17_Bird Create error:InitPauseDate");
            GameCanvas.errStr = "G:InitPauseDate";
        }
    }

    public int render(Graphics graphics) {
        try {
            switch(this.gameState) {
                case 2:
                {
                	this.nowTime = GameCanvas.currentMillis();
                	// A startTime of 0 marks the first running frame.
                	if(this.startTime == 0L) {
                		GameCanvas.pausedTotal = 0L;
                		this.startTime = this.nowTime;
                	}
                	// Paused time, kept in GameCanvas.pausedTotal, is subtracted. It is cleared
                	// on the first running frame.
                	this.elapsedMillis = (int)(this.nowTime - this.startTime - GameCanvas.pausedTotal);
                	// Timed mode: past the limit, the clock is pinned at the limit and the sprite
                	// switches to the fly-away state with result 1.
                	if(this.mode == this.modeTimed) {
                		if(this.elapsedMillis > this.timeLimit) {
                			this.elapsedMillis = this.timeLimit;
                			this.fallFrames = 0;
                			this.gameState = 4;
                			this.resultState = 1;
                		}
                	} else if(this.mode == this.modeEndless && this.difficulty < this.maxDifficulty && this.elapsedMillis / this.timeLimit > this.difficulty) {
                		++this.difficulty;
                		this.updateDifficulty();
                		if(this.difficulty >= this.maxDifficulty) {
                			this.difficulty = this.maxDifficulty;
                		}
                	}
                	
                	// Gravity adds one pixel of downward speed per frame, capped at maxVelocity
                	// (15).
                	if(this.velocity < this.maxVelocity) {
                		++this.velocity;
                	}
                	
                	this.birdY += this.velocity;
                	this.scrollOffset += this.scrollSpeed;
                	// scrollSpeed is negative, so the columns move left. Once more than one
                	// column width has scrolled out, the head slot is cleared and the ring
                	// advances.
                	if(0 - this.scrollOffset > this.columnWidth) {
                		// Only the head slot is cleared; at speed 7 the fold advances the ring by
                		// exactly one column.
                		this.columns[this.headIndex][0] = -99;
                		this.columns[this.headIndex][1] = -99;
                		this.columns[this.headIndex][2] = -99;
                		this.columns[this.headIndex][3] = -99;
                		this.headIndex = this.wrapIndex(this.headIndex, (0 - this.scrollOffset) / this.columnWidth);
                		this.columnCount -= (0 - this.scrollOffset) / this.columnWidth;
                		this.scrollOffset += this.columnWidth;
                		// Refills when no more than a screenful of columns remains.
                		if(this.columnCount <= this.columnsVisible) {
                			// prevTop is the top of the last live column, where the new slope
                			// starts.
                			int prevTop = this.columns[this.wrapIndex(this.headIndex, this.columnCount - 1)][0];
                			// The slope aims at a top between 0 and gapMax - 1.
                			int target = GraphicsUtil.randomInt(this.gapMax);
                			int stepCount = this.columnsVisible;

                			// draw run lengths until one is shorter than the visible column count
                			for(; stepCount >= this.columnsVisible; stepCount = 7 - this.difficulty + GraphicsUtil.randomInt(12)) {
                				;
                			}

                			// Rise per column, rounded up for a positive difference: going from 0
                			// to 40 over 9 columns gives 40 / 9 = 4 remainder 4, so 5, ending at
                			// 45. A difference of -10 over 3 gives -3, which becomes -2.
                			int stepY = (target - prevTop) / stepCount;
                			if((target - prevTop) % stepCount != 0) {
                				++stepY;
                			}

                			for(int step = 0; step < stepCount; ++step) {
                				// Appends each new column just past the last live one.
                				int slot = this.wrapIndex(this.headIndex, this.columnCount);
                				this.columns[slot][0] = this.columns[this.wrapIndex(this.headIndex, this.columnCount - 1)][0] + stepY;
                				this.columns[slot][1] = this.columns[slot][0] + this.gapHeight;
                				this.columns[slot][2] = -99;
                				this.columns[slot][3] = -99;
                				++this.columnCount;
                				++this.spawnCounter;
                				// spawnCounter carries over between runs, so stacks come every
                				// spawnInterval new columns whatever the run boundaries.
                				if(this.spawnCounter >= this.spawnInterval) {
                					this.spawnCounter -= this.spawnInterval;
                					// Block y lies in the gap below the top rock with room for the
                					// sprite: at difficulty 0 it is top + 61 + 32 + 0..64.
                					this.columns[slot][2] = this.columns[slot][0] + this.rockHeight + this.birdHeight + GraphicsUtil.randomInt(this.gapHeight - this.rockHeight - 2 * this.birdHeight);
                					this.columns[slot][3] = this.fallStep;
                				}
                			}
                		}
                	}

                	// Example with scrollOffset -5: (30 + 5) / 23 = 1 remainder 12, so 2. The
                	// right edge gives 67 / 23 = 2 remainder 21, so 3, and only position 2 is
                	// tested.
                	this.firstVisible = (this.birdX - this.scrollOffset) / this.columnWidth;
                	if((this.birdX - this.scrollOffset) % this.columnWidth != 0) {
                		++this.firstVisible;
                	}

                	this.lastVisible = (this.birdX - this.scrollOffset + this.birdWidth) / this.columnWidth;
                	if((this.birdX - this.scrollOffset + this.birdWidth) % this.columnWidth != 0) {
                		++this.lastVisible;
                	}

                	if(!this.invincible) {
                		for(int i = 0; i < this.lastVisible - this.firstVisible; ++i) {
                			int idx = this.wrapIndex(this.headIndex, this.firstVisible + i);
                			// A hit if the top rock's lower edge (top + 61) or the bottom rock's
                			// upper edge overlaps the sprite, each with a 5-pixel allowance.
                			if(this.columns[idx][0] + this.rockHeight > this.birdY + 5 || this.columns[idx][1] < this.birdY + this.birdHeight - 5) {
                				this.gameState = 3;
                				this.resultState = 0;
                				break;
                			}

                			// The stack spans block y to y + count * 11. Empty slots hold -99 in
                			// both fields, so their span lies far above the play area.
                			if(this.columns[idx][2] < this.birdY + this.birdHeight - 5 && this.columns[idx][2] + this.columns[idx][3] * this.blockSize > this.birdY + 5) {
                				this.gameState = 3;
                				this.resultState = 0;
                				break;
                			}
                		}
                	}
                    break;
                }
                default:
                    break;
            }
            // Clears the whole screen to the background colour before the columns are drawn.
            GraphicsUtil.fillRectClipped(graphics, 0, 0, this.screenWidth, this.screenHeight, 7258593);

            for(int i = 0; i < this.columnCount; ++i) {
                int idx = this.wrapIndex(this.headIndex, i);
                // The upper rock comes from source x 0 and the lower from x 66. Each 66-wide piece
                // starts 22 pixels left of its 23-pixel column, so it overlaps its neighbours.
                GraphicsUtil.drawImageClipped(graphics, this.rockImage, this.scrollOffset + i * this.columnWidth - 22, this.offsetY + this.columns[idx][0], 0, 0, 66, this.rockHeight);
                GraphicsUtil.drawImageClipped(graphics, this.rockImage, this.scrollOffset + i * this.columnWidth - 22, this.offsetY + this.columns[idx][1], 66, 0, 66, this.rockHeight);
                // Stacks are drawn downward, one blockSize tile per block.
                if(this.columns[idx][2] != -99) {
                    for(int blockIdx = 0; blockIdx < this.columns[idx][3]; ++blockIdx) {
                        GraphicsUtil.drawImageClipped(graphics, this.blockImage, this.scrollOffset + i * this.columnWidth, this.offsetY + this.columns[idx][2] + blockIdx * this.blockSize, 0, 0, this.blockSize, this.blockSize);
                    }
                }
            }

            switch(this.gameState) {
            case 0:
            case 1:
                GraphicsUtil.drawImageClipped(graphics, this.leonImage, this.birdX, this.birdY + this.offsetY + 4, 0, 0, this.birdWidth, this.birdHeight + 5);
                break;
            case 2:
            	// Alternates two frames, at source x 0 and x birdWidth, through the CardAnimation.
            	this.sprite.paintFrames(graphics, this.leonImage, this.birdX, this.birdY + this.offsetY, new int[][]{{0, 0, 1}, {this.birdWidth, 0, 1}}, this.birdWidth, this.birdHeight);
                break;
            case 3:
                GraphicsUtil.drawImageClipped(graphics, this.leonImage, this.birdX, this.birdY + this.offsetY - 2, 2 * this.birdWidth, 0, this.birdWidth, this.birdHeight + 5);
                break;
            case 4:
                ++this.fallFrames;
            	// Moves 6 pixels right and 3 up per frame in state 4.
            	GraphicsUtil.drawImageClipped(graphics, this.leonImage, this.birdX + 6 * this.fallFrames, this.birdY + this.offsetY - 3 * this.fallFrames, this.birdWidth, 0, this.birdWidth, this.birdHeight + 5);
                break;
            default:
                break;
            }

            // A black band covers the top offsetY + gapMax + 5 pixels, and the 21-pixel HUD bar
            // sits at its bottom edge.
            GraphicsUtil.fillRectClipped(graphics, 0, 0, this.screenWidth, this.offsetY + this.gapMax + 5, 0);
            this.hudY = this.offsetY + this.gapMax + 5 - 21;
            GraphicsUtil.drawImageClipped(graphics, this.barImage, 0, this.hudY, 0, 0, 126, 21);
            // Elapsed seconds, zero-padded to 4 digits and right-aligned to x 67, use digit glyphs
            // 8 wide from y 21 of the bar image.
            GraphicsUtil.drawPaddedDigits(graphics, this.barImage, 67, this.hudY + 6, 0, 21, "" + this.elapsedMillis / 1000, 8, 10, 4);
            // Timed mode shows the limit in two digits; otherwise a 16 by 10 piece of the bar
            // image is drawn there.
            if(this.mode == this.modeTimed) {
            	GraphicsUtil.drawPaddedDigits(graphics, this.barImage, 99, this.hudY + 6, 0, 21, "" + this.timeLimit / 1000, 8, 10, 2);
            } else {
            	GraphicsUtil.drawImageClipped(graphics, this.barImage, 80, this.hudY + 6, 80, 21, 16, 10);
            }

            // Black fill from offsetY + gapHeight + rockHeight downward, the lower edge of a lower
            // rock whose column top is 0.
            GraphicsUtil.fillRectClipped(graphics, 0, this.offsetY + this.gapHeight + this.rockHeight, this.screenWidth, this.screenHeight - (this.offsetY + this.gapHeight + this.rockHeight - 5), 0);
            if(this.invincible) {
            	// A yellow square in the corner shows the cheat is on.
            	GraphicsUtil.fillRectClipped(graphics, this.screenWidth - 7, 2, 5, 5, 16776960);
            }
        } catch (Exception ex) {
            System.out.println(" gameState=" + this.gameState);
            // Any exception becomes result 10 + gameState, e.g. 12 for a failure while running.
            this.resultState = 10 + this.gameState;
        }

        return this.resultState;
    }

    // index into the circular column buffer
    public int wrapIndex(int base, int offset) {
        int index;
        if(offset >= 0) {
            for(index = base + offset; index >= this.columns.length; index -= this.columns.length) {
                ;
            }
        } else {
            for(index = base + offset; index < 0; index += this.columns.length) {
                ;
            }
        }

        return index;
    }

    public void onKey(int key, int x, int y) {
        switch(key) {
        case 5:
        case 53:
            // A press sets an upward speed of 3, replacing the current speed.
            this.velocity = -3;
            break;
        case 6:
            // Records in GameCanvas when the pause began.
            GameCanvas.pauseStart = GameCanvas.currentMillis();
            // resultState 2 is passed back up from render.
            this.resultState = 2;
            break;
        default:
            break;
        }

    }

    public void onKeyHeld(int key) {
        // Ignored whenever GameCanvas.checkKey0() is true.
        if(GameCanvas.checkKey0()) {
            return;
        }

        // Kept so onKeyReleased can act on the held key.
        this.lastKey = key;
        switch(this.lastKey) {
        case 5:
        case 53:
            switch(this.gameState) {
            case 0:
            default:
                break;
            case 1:
                this.gameState = 2;
                break;
            case 2:
                // Each held repeat pushes 2 more upward while speed is above -15, so it can end at
                // -16 when starting from -14.
                if(this.velocity > -this.maxVelocity) {
                    this.velocity -= 2;
                }
            }
        default:
        }
    }

    public void onKeyReleased(int key) {
        // Switches on lastKey, not on the released key, and stops vertical motion; gravity then
        // builds speed again.
        switch(this.lastKey) {
        case 5:
        case 53:
            this.velocity = 0;
            break;
        default:
        }

    }

    public void setState(int state) {
        this.gameState = state;
    }

    public int getRoundsWon() {
        // Score is elapsed time in whole seconds, e.g. 36000 ms gives 36.
        this.score = this.elapsedMillis / 1000;
        return this.score;
    }

    /**
     * Message 9 turns the cheat on (no collisions), -1 turns it off, and 999 resets the result to
     * running.
     */
    public void handleCheat(int msg) {
        if(msg == 9) {
            this.invincible = true;
        }

        if(msg == -1) {
            this.invincible = false;
        }

        if(msg == 999) {
            this.resultState = 999;
        }

    }

    public void release() {
        // Nothing is dropped while GameCanvas.checkKey0() is true.
        if(GameCanvas.checkKey0()) {
            return;
        }

        // Drops the references to images, animation and columns so they can be collected.
        this.rockImage = null;
        this.blockImage = null;
        this.barImage = null;
        this.leonImage = null;
        this.sprite = null;
        this.columns = null;
        System.gc();
    }
}
