/*
 * Runs a tap-the-lit-card game on a 3×3 board, drawing and advancing the game in one call to
 * render per frame. Each card index 0–8 has a state (0 off, 1 shown, 5 vanishing, 7 exploding) and
 * its own CardAnimation. render ticks a small state machine (1 starts a round, 2 plays, 3 freezes
 * the board) and returns nextState to the caller. onKey turns a tap or digit key into a card hit:
 * hitting a shown card scores after its vanish animation, and any other hit on an off card costs a
 * life unless the shield is on.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CardGame implements GameScene {
	private int mode;
	
	private byte modeTimed = 30;
	/**
	 * Only modeTimed is ever compared, so every other mode value plays as endless.
	 */
	private byte modeEndless = 33; 
	private int screenWidth = GameCanvas.sw;
	private int screenHeight = GameCanvas.sh;

	private int nextState = 999;

	private boolean shield = false;
	private int stage = 0;
	private int flipDelay = 5;

	private int gameState;

	private int score;
	private int targetScore;
	public int lives = 3;
	public int keyCode;
	
	public Image cardImage;
	public Image barImage;
	
	public int cardSize = 52; // card size
	public int cellSize = 60; // card position/pitch
	/**
	 * Centres the grid, whose width is two pitches plus one card (2*60+52 = 172).
	 */
	public int boardX = (screenWidth - cellSize * 2 - cardSize) / 2; // top left of cards
	public int boardY = 90;
	
	public int[] cardStates; // cards states
	public int flipTimer;// frames until the next flip
	public int revealTime;	// turn on time
	public CardAnimation[] cardAnims;
	
	public int barY = 38;

	public CardGame(int curStage,int gameMode){
		this.stage = curStage;
		this.mode = gameMode;
		cardStates = new int [9];
		for (int i = 0; i < cardStates.length; i++) {
			cardStates[i] = 0;
		}
		cardAnims = new CardAnimation[9];
		for (int i = 0; i < cardAnims.length; i++) {
			cardAnims[i] = new CardAnimation();
		}
		setState(0);
	}

	public void loadImages() {
		if(GameCanvas.checkKey1())return;
		
		try {
			nextState = 999;
			cardImage = Image.createImage("/Game_16_Photo/Game_16_photo.png");
			barImage = Image.createImage("/bar.png");	
		} catch (Exception e) {
			System.out.println("Game_16_Photo Create error:InitPauseDate");
			GameCanvas.errStr = "G:InitPauseDate";
		}
	}

	public int render(Graphics g) {
		try {
			GraphicsUtil.fillRectClipped(g, 0, 0, screenWidth, screenHeight, 0x000000);
			// card background
			for (int i= 0; i< cardStates.length; i++) {
				GraphicsUtil.drawImageClipped(g, cardImage, boardX + (i % 3) * cellSize, boardY + (i / 3) * cellSize,
						0, 0, cardSize, cardSize);
			}

			GraphicsUtil.drawImageClipped(g,barImage, 0 , barY,0, 0, 126, 21);
			GraphicsUtil.fillRectClipped(g, 0, barY +20, screenWidth, 1, 0x999999);
			
			GraphicsUtil.drawPaddedDigits(g,barImage, 67, barY +6,0, 21,""+score, 8, 10, 4);
			if (mode == modeTimed) {
				GraphicsUtil.drawPaddedDigits(g,barImage, 99, barY +6,0, 21,targetScore+"", 8, 10,2);
			} else {
				GraphicsUtil.drawImageClipped(g,barImage, 80, barY +6,80, 21, 16, 10);
			}
			// No life icons are drawn once lives goes above 3.
			if(lives<=3){
				for (int i= 0; i< lives; i++) {
					GraphicsUtil.drawImageClipped(g, barImage, screenWidth-(i+1)*22-3, barY+1, 143, 1, 20, 18);
				}
			}
		
			if (shield) {
				GraphicsUtil.fillRectClipped(g, screenWidth - 7, 2, 5, 5, 0xffff00);
			}
		
			switch (gameState) {
			case 1:
				for (int i = 0; i < cardAnims.length; i++) {
					cardAnims[i].start();
				}
				score = 0;
				setupRound();
				setState(2);
				break;
			case 2:

				// check whether it is time to flip cards, then count
				// how many cards are available to flip
				if (GraphicsUtil.countFrames(flipTimer)) {
					GraphicsUtil.resetFrameCounter();

					// add some randomness to when cards flip and
					// when multiple cards flip at once
					// as we get better the intervals will get shorter too
					flipTimer = GraphicsUtil.randomInt(4) + 15 - stage * 2;
					int numberFlips = 1;
					// A double flip becomes likelier as stage rises, since the random range
					// shrinks to 9 - stage.
					if (0 == GraphicsUtil.randomInt(9 - stage))
						numberFlips = 2;
					int availableCards = 0;
					for (int i = 0; i < cardStates.length; i++) {
						if (cardStates[i] == 0)
							availableCards++;
					}
					// now we can set the card to turn
					if (numberFlips < availableCards) {
						for (int j = 0; j < numberFlips; j++) {
							int card = GraphicsUtil.randomInt(9);
							while (cardStates[card] != 0)
								card = GraphicsUtil.randomInt(9);
							cardStates[card] = 1;
							GraphicsUtil.resetSlot(card);
						}
					}
				}

				for (int i = 0; i < cardStates.length; i++) {
					switch (cardStates[i]) {
					case 1:// shown
						GraphicsUtil.drawImageClipped(g, cardImage, boardX + (i % 3) * cellSize, boardY + (i / 3) * cellSize,
								0, cardSize, cardSize, cardSize);
						// The per-slot counter reset when the card turned on reaches revealTime,
						// and the unclaimed card then explodes.
						if (GraphicsUtil.incrementSlot(i, revealTime)) {
							cardStates[i] = 7;// explode
							if(lives!=1){
								SoundPlayer.reset();
								OptionStore.playSound(GameCanvas.soundSeven);
							}
						}
						break;
					case 5:// disappear
						// With durations 1, 1 and 8 the three frames take 10 render calls, and
						// paintFrames returns 1 on the tenth, once the list wraps.
						int complete = cardAnims[i].paintFrames(g, cardImage, boardX + (i % 3) * cellSize, boardY + (i / 3) * cellSize,
								new int[][] { { cardSize, 0, 1 }, { cardSize * 2, 0, 1 }, { cardSize * 3, 0, 8 } }, cardSize, cardSize);
						if (1 == complete) {
							cardAnims[i].start();
							cardStates[i] = 0; // turn off
							score++;
							if (score >= targetScore) {
								if (mode == modeTimed) {
									// finished
									nextState = 1;
									gameState = 3;
								} else if (score / targetScore > stage) {
									// next stage
									if(stage<7)stage++;
									setupRound();
								}
							}
						}
						break;
					case 7: // explosion
						complete = cardAnims[i].paintFrames(g, cardImage, boardX + (i % 3) * cellSize, boardY + (i / 3) * cellSize,
								new int[][] { { cardSize, cardSize, 1 }, { 2 * cardSize, cardSize, 1 },
										{ cardSize * 3, cardSize, 8 } }, cardSize, cardSize);
						if (1 == complete) {
							cardAnims[i].start();
							cardStates[i] = 0;// back to off
							if (!shield) { // if no shield lose a life
								lives--;
								if (lives <= 0) {
									nextState = 0;
									gameState = 3;

								}

							}
						}
						break;
					default:
						break; // ignore off (0)
					}
				}
				break;
			// Game over or finished: the board is drawn without new flips, and animating cards
			// loop on their last frame only.
			case 3:
				for (int i = 0; i < cardStates.length; i++) {
					switch (cardStates[i]) {
					case 1: // normal picture
						GraphicsUtil.drawImageClipped(g,cardImage, boardX + (i % 3) * cellSize, boardY + (i / 3) * cellSize, 0,
								cardSize, cardSize, cardSize);
						break;
					case 5: // disappearing animation
						cardAnims[i].paintFrames(g, cardImage, boardX + (i % 3) * cellSize, boardY + (i / 3) * cellSize,
								new int[][] { { cardSize * 3, 0, 8 } }, cardSize, cardSize);
						break;
					case 7: // explosion animation
						cardAnims[i].paintFrames(g, cardImage, boardX + (i % 3) * cellSize, boardY + (i / 3) * cellSize,
								new int[][] { { cardSize * 3, cardSize, 8 } }, cardSize, cardSize);
						break;
					default:
						break; // do nothing on off
					}
				}
				break;
			default:
				break;
			}

		} catch (Exception e) {
			System.out.println(" gameState=" + gameState);
			// An exception in any state is reported as 10 plus that state.
			nextState = 10+gameState;
		}
		return nextState;
	}

	public void setupRound() {
		// Stage 0 needs 12 points with a 60-tick reveal, and stage 7 (the cap) needs 40 with a
		// 39-tick reveal.
		targetScore = 12 + stage * 4;
		revealTime = 60 - stage * 3;
		flipTimer = 10;
	}

	public void onKey(int key_code, int curx, int cury) {
		// Maps a pointer inside a card to the key codes 49–57 ('1'–'9'), skipping the 8-pixel gaps
		// between cards. For example, curx = boardX+70 lies in column 1 with offset 10 < 52, so
		// row 0 gives 50.
		if (curx > boardX && curx < boardX + cellSize * 3 && cury > boardY && (curx - boardX) % cellSize < cardSize && (cury - boardY) % cellSize < cardSize) {
			key_code = 49 + (curx - boardX) / cellSize + ((cury - boardY) / cellSize) * 3;
		}

		switch (key_code) {
		case 6:
			GameCanvas.pauseStart = GameCanvas.currentMillis();
			// Records when the pause began so the caller can account for it, then asks for state
			// 2.
			nextState = 2;
			break;
		case 49:
		case 50:
		case 51:
		case 52:
		case 53:
		case 54:
		case 55:
		case 56:
		case 57:
			// Cards that are already vanishing or exploding ignore further hits.
			if (cardStates[key_code - 49] == 1) {
				cardStates[key_code - 49] = 5;
			} else if (cardStates[key_code - 49] == 0) {
				cardStates[key_code - 49] = 7;
				if(lives!=1){
					SoundPlayer.reset();
					OptionStore.playSound(GameCanvas.soundSeven);
				}
			}
			break;
		default:
			break;
		}
	}

	public void onKeyHeld(int key_code) {
		// Only records the held key; no held key changes game state here.
		keyCode = key_code;
		switch (keyCode) {
		case 5:
		case 53:
			switch (gameState) {
			default:
				return;
			}
		default:
			break;
		}
	}

	public void onKeyReleased(int key_code) {
		switch (keyCode) {
		default:
			break;
		}

	}

	public void setState(int gameState) {
		this.gameState = gameState;
	}

	public int getRoundsWon() {
		return this.score;
	}

	public void handleCheat(int code) {
		// enable shield
		if (code == 9) {
			shield = true;
		}
		// disable shield
		if (code == -1) {
			shield = false;
		}
		// reset the returned state
		if (code == 999) {
			nextState = 999;
		}
	}

	public void release() {
		barImage = null;
		cardImage = null;
		cardStates = null;
		// Only the animation slots are cleared; the array itself and the other fields stay, so
		// release must be the last call on this object.
		for (int i = 0; i < cardAnims.length; i++) {
			cardAnims[i] = null;
		}
		System.gc();
	}


}
