/*
 * Runs a 4x4 memory game with eight face pairs as a state machine that render both draws and
 * advances once per frame, returning a result code to its caller. State 1 deals a round. States 2
 * to 4 show every face during a countdown and then cover them. In state 5, onKey moves a cursor or
 * starts a flip, which render animates and scores. From level 4 on, each mismatch sends play
 * through states 6 to 8, which close two backdrop halves, turn the board and cursor a random
 * number of quarter turns, and reopen them, and that time is left off the clock. State 9 plays the
 * result sound and then either ends the game or deals again, by mode, lives and outcome;
 * loadImages must run before the first deal because it also allocates the cursor array.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Instances hold one game from the first deal to the final result; render reads and advances the
 * fields below each frame, while onKey moves the cursor, starts flips, skips the countdown or
 * requests exit when the current state allows it.
 */
public class StackScene implements GameScene {

   /**
    * Compared with modeTimed and modeEndless to choose the top-bar counter and what state 9 does
    * after a round.
    */
   private int mode;
   /**
    * The two mode identifiers. The constructor's stackMode is compared with them, and in state 9
    * a mode matching neither never sets a result or leaves that state.
    */
   private byte modeTimed = 30;
   private byte modeEndless = 33;
   /**
    * Screen size is copied from GameCanvas once, when the object is built, so later changes to
    * GameCanvas.sw or sh are not seen here.
    */
   private int screenWidth = GameCanvas.sw;
   private int screenHeight = GameCanvas.sh;

   /**
    * Returned by render every frame. It holds 999 until a round sets 0 (out of lives) or 1 (timed
    * win), exit sets 2, or a caught exception sets 10 plus the state; loadImages and handleCheat
    * put 999 back.
    */
   private int result = 999;
   /**
    * Set and cleared by handleCheat; while set, play prints the position of the pending first
    * card's partner.
    */
   private boolean showHint = false;

   /**
    * State 1 sets the time limit from this as (75 - 5*level) seconds, so level 2 gives 65000 ms.
    * Endless wins raise it up to 5, and a mismatch at level 4 or higher starts the board rotation.
    */
   private int level;
   /**
    * Step of the render state machine: 0 covered idle board, 1 deal, 2 uncover, 3 countdown, 4
    * cover, 5 play, 6 close backdrop, 7 rotate, 8 open backdrop, 9 round over.
    */
   private int state;
   /**
    * Raised only by endless-mode wins and shown in the top bar in that mode.
    */
   private int roundsWon = 0;

    /** Elapsed play time of the current round in milliseconds. */
    public int elapsed;

    /** Time remaining relative to the time limit for the current round. */
    public int timeLeft;

    /** Current game clock in milliseconds */
    public long currentTime;

    /** The beginning game time in milliseconds. */
    public long startTime;

    /** Time spent outside of play (board rotation) in milliseconds. */
    public long pauseTime = 0;

    /** Time at which the board rotation started. */
    public long roundStart;

    /** Time at which the board rotation ended. */
    public long roundEnd;

    /** Lives left in the current game. */
    public int numLives;

    /** Time limit for the current round in milliseconds. */
    public int timeLimit;

    /** Countdown value shown while the cards can be memorized. */
    public int countdown;

    /**
     * Set once timeLeft falls to 1 ms or less and cleared only by a new deal; while it is set,
     * every timer display draws 0 instead of timeLeft/1000.
     */
    public boolean lowTime;
    /**
     * One-shot flag set when entering state 6 or 9, so that the first frame there records
     * roundStart or plays the result sound and then clears it.
     */
    public boolean stateChanged = false;

   /**
    * Sheets loaded by loadImages and nulled by release; every state draws from them.
    */
   public Image numberSheet;
   public Image barSheet;
   public Image tileSheet;
   public Image backdropSheet;
   public Image spriteSheet;
   public Image cameraSheet;

     public int panelHeight = 133;
     public int maxY = 266;
     /**
      * Vertical position of the backdrop and its two sliding halves in states 6 to 8.
      */
     public int topY = 50;

     //banner
     public int offsetX = 32;
     public int offsetY = 56;
     /**
      * Top of the status bar image; render fills the screen black from 0 down to barY+21 under it.
      */
     public int barY = 29;

     //board
     public int boardX = 10+offsetX;
     /**
      * With the offsets above, boardX is 42 and boardY is 85. Cells are placed every cellSize-1 =
      * 39 pixels, so neighbours overlap by one pixel and the board spans 156 pixels each way, the
      * same span onKey uses for its touch test.
      */
     public int boardY = 29+offsetY;

   /**
    * Tile sheet layout used by render: face n is the 40-pixel square at x = n*spriteSize, the
    * cover tile sits at x 480, the tile at 520 marks a selected face-down cell and forms the flip
    * pieces, the cursor frame is at 560 and the skip button at 600.
    */
   public int cellSize = 40;
   public int spriteSize = 40;

    public int[] boardPos;

    /** Path positions used by the rotation animation */
    public int[][] rotationPath={{82+offsetX,67+offsetY}, {92+offsetX,69 +offsetY}, {100+offsetX, 77 +offsetY}, {107+offsetX, 86 +offsetY}, {111+offsetX,96 +offsetY}, {107+offsetX,104 +offsetY}, {100+offsetX,112 +offsetY}, {92+offsetX,121 +offsetY}, {82+offsetX,125 +offsetY}, {72+offsetX,120 +offsetY}, {63+offsetX,113 +offsetY}, {56+offsetX,105 +offsetY}, {53+offsetX,95 +offsetY}, {57+offsetX,86 +offsetY}, {63+offsetX,77 +offsetY}, {73+offsetX,68 +offsetY}};

    /**
     * Selects which quarter of rotationPath the rotation card travels next, in the range 0 to 3.
     */
    public int slot = 0;
    /**
     * State 7 turns clockwise for 1 and counter-clockwise for -1; state 6 sets this from
     * randomInt(2) and turns a 0 into -1.
     */
    public int direction;
    /**
     * Quarters of rotationPath the rotation card travels, set in state 6 to randomInt(3)+1; the
     * board then turns steps%4 quarter turns once cameraStep reaches it.
     */
    public int steps;
    /**
     * Quarters completed in the current rotation; state 6 sets it back to 0.
     */
    public int cameraStep;
    public boolean quarterDone = false;

    /**
     * Indexed [row][column][field]: field 0 is the face index into the tile sheet, and field 1 is
     * 1 for face up and 0 for face down. The first index sets the drawn y position and the second
     * the x position.
     */
    public int[][][] boardstate;
    /**
     * Pending first card of a pair: [0] row, [1] column, [2] its face; [2] is -1 while no card is
     * waiting.
     */
    public int[] lastFlipped;
    /**
     * True while a chosen card's flip animation runs; onKey ignores moves and selection until
     * render clears it.
     */
    public boolean flipping;
    /**
     * True while two unmatched cards are being covered again; it blocks input the same way
     * flipping does.
     */
    public boolean mismatching;
    /**
     * Counts face-down cards: it starts at 16, drops by one on every completed flip,
     * and a mismatch adds 2 back for the two cards turned down again. The round is won when it
     * reaches 0.
     */
    public int faceDownCount;
    /**
     * Pixel step shared by every cover and flip animation. Each state sets its own start value,
     * moves it by 5 per frame and tests its own limit.
     */
    public int animOffset;

    /**
     * Two animation players reused for several jobs: the left and right backdrop halves in states
     * 6 and 8, the wheel and moving card in state 7, and the camera in state 9. Code restarts both
     * with start() before each new sequence.
     */
    private CardAnimation[] cardSprites;
    /**
     * Cursor cell, [0] row and [1] column, each kept in 0 to 3. It is allocated by loadImages, not
     * by the constructor.
     */
    public int[] selected;
    /**
     * Outcome of the round; state 9 uses it to choose the sound, the camera frame and what
     * follows.
     */
    public boolean won;

    /**
     * Stores the level and mode, gives both modes three lives, and creates the two animation
     * players. State 0 only draws a covered board; within this class only setState moves play out
     * of it, and setting 1 deals the first round.
     */
    public StackScene(int levelNum, int stackMode) {

        this.level = levelNum;
        this.mode  = stackMode;

        if(stackMode == modeTimed){
            numLives = 3;
        } else {
            numLives = 3;
        }

        cardSprites = new CardAnimation[2];
        for(int i = 0; i < 2; i++){
            cardSprites[i] = new CardAnimation();
        }
        boardPos = new int[8];
        state = 0;
    }

    /**
     * Loads the six sheets, allocates the cursor and resets result to 999. Any exception is caught
     * and reported through GameCanvas.errStr; sheets loaded before the failure stay set, and a
     * failed call does not allocate selected.
     */
    public void loadImages() {
    	try{
       		 result = 999;
             tileSheet = Image.createImage("/Game_12_Doubles/game_12doubles.png");
             backdropSheet = Image.createImage("/Game_12_Doubles/game_12doubles_2.png");
             spriteSheet = Image.createImage("/Game_12_Doubles/game_12doubles_3.png");
             barSheet = Image.createImage("/bar.png");
             cameraSheet = Image.createImage("/camera_2.png");
             numberSheet = Image.createImage("/number_00cc00b.png");

             selected = new int[2];
    	} catch (Exception e) {
    		System.out.println("Game_12_Doubles Create error:InitPauseDate");
    		GameCanvas.errStr = "G:InitPauseDate";
    	}
    }

    /**
     * Draws one frame and moves the state machine on by at most one state, then returns result.
     * The top bar and lives are drawn first in every state, then the state's board and animation,
     * then a black band. Animations step once per call, so their speed follows the caller's frame
     * rate, while the play clock reads GameCanvas.currentMillis().
     */
    public int render(Graphics graphics)
    {
        try
        {
            // Background first, then the black top band down to barY+21 with the bar image on it
            // and a grey rule at its lower edge.
            GraphicsUtil.fillRectClipped(graphics, 0, 0, screenWidth, screenHeight, 0x3F658C);

            GraphicsUtil.fillRectClipped(graphics, 0, 0, screenWidth, barY+21, 0); //top bar
            GraphicsUtil.drawImageClipped(graphics, barSheet, 0, barY, 0, 0, 126, 21);
            GraphicsUtil.fillRectClipped(graphics, 0, barY+20, screenWidth, 1, 0x999999);

            // In timed mode this shows face-up cards out of 16; for example, faceDownCount 10
            // shows "6".
            if(mode == modeTimed){
                GraphicsUtil.drawPaddedDigits(graphics, this.barSheet, 67, barY+6, 0, 21, ""+(16-faceDownCount), 8,10,4);
                GraphicsUtil.drawPaddedDigits(graphics, this.barSheet, 99, barY+6, 0, 21, "16", 8,10,2);
            } else {
                // Endless mode shows rounds won instead, followed by a fixed icon cut from
                // barSheet.
                GraphicsUtil.drawPaddedDigits(graphics, this.barSheet, 67, barY+6, 0, 21, ""+roundsWon, 8,10,4);
                GraphicsUtil.drawImageClipped(graphics, barSheet, 80, barY+6, 80,21,16,10);
            }

            // Lives are drawn right to left, 22 pixels apart; on a 240-pixel screen life 0 is at x
            // 215 and life 1 at x 193. Nothing is drawn when numLives is above 3.
            if(numLives <= 3){
                for(int i = 0; i < numLives; i++){
                    GraphicsUtil.drawImageClipped(graphics, this.barSheet, screenWidth - (i+1)*22-3, 1+barY, 143,1,20,18);
                }
            }

            switch(state){
            case 1:
            {
                // Deal: level 1 gives (75-5)*1000 = 70000 ms. The countdown starts at 20 steps for
                // state 3.
                this.timeLimit = (75-level*5)*1000;
                countdown = 20;

                int faces[] = new int[16];

                int face;
                // Unfilled slots hold -1, so the test below counts only faces chosen already.
                for(int i = 0; i < 8; i++)
                {
                    faces[i] = -1;
                    faces[i + 8] = -1;
                }

                // Each pair j draws faces until one not yet in faces[0..7] comes up, then stores
                // it at j and j+8, giving eight distinct faces that each appear twice. The retry
                // loop has no limit, so it finishes only if randomInt(12) can give eight distinct
                // values.
                for(int j = 0; j < 8; j++)
                {
                    boolean placed = false;
                    do
                    {
                        // Once a face is stored for this pair, the do-loop exits here on its next
                        // pass.
                        if(placed)
                            break;
                        face = GraphicsUtil.randomInt(12);
                        boolean taken = false;
                        for(int i1 = 0; i1 < 8; i1++)
                            if(face == faces[i1])
                            {
                                taken = true;
                                break;
                            }

                        if(!taken)
                        {
                            placed = true;
                            faces[j] = face;
                            faces[j + 8] = face;
                        }
                    } while(true);
                }

                //shuffle and fill card status
                faceDownCount = 16;
                // slot restarts at the top of rotationPath on each deal; within a round it carries
                // over between rotations, so the card resumes where it stopped.
                slot=0;

                // The shuffled pairs are copied into the board in order of k, and every card
                // starts face up for the preview in states 2 and 3.
                int shuffledFaces[] = GraphicsUtil.shuffle(faces);

                boardstate = new int[4][4][2];
                int k = 0;
                for(int col = 0; col < 4; col++)
                {
                    for(int row = 0; row < 4; row++)
                    {
                        boardstate[col][row][0] = shuffledFaces[k];
                        boardstate[col][row][1] = 1;
                        k++;
                    }
                }

                // No first card is pending after a deal; play checks for the -1 in [2].
                lastFlipped = new int[3];
                lastFlipped[0] = -1;
                lastFlipped[1] = -1;
                lastFlipped[2] = -1;

                //initialize values
                selected[0] = 0;
                selected[1] = 0;
                flipping = false;
                mismatching = false;
                lowTime = false;
                // A startTime of 0 tells state 5 to start the clock on its first frame, so the
                // preview time does not count.
                startTime = 0;
                animOffset = 0;
                // There is no break, so the rest of this frame draws the covered board from case
                // 0, and uncovering starts on the next frame.
                state = 2;
            }
            // falls through: draw the covered board
            case 0:
                // Only covers are drawn here; no faces are visible in states 0 and 1.
                for(int i = 0; i < 4; i++){
                    for(int j = 0; j < 4; j++){
                        GraphicsUtil.drawImageClipped(graphics, tileSheet, boardX+i*(cellSize-1), boardY+j*(cellSize-1), 480,0, cellSize,cellSize);
                    }
                }
                break;

          case 2:
          // Uncover: each cover is drawn as four quarters cut from the corners of the cover tile
          // and held at the cell's outer corners. Each quarter is 18-animOffset pixels square, so
          // as animOffset goes 0, 5, 10, 15 they shrink through 18, 13, 8 and 3 pixels and the
          // faces show through.
          for(int i = 0; i < 4; i++){
          	for(int j = 0; j < 4; j++){
          		GraphicsUtil.drawImageClipped(graphics, tileSheet,     boardX+j*(cellSize-1), boardY+i*(cellSize-1),       boardstate[i][j][0]*spriteSize,0, spriteSize,spriteSize);

                        GraphicsUtil.drawImageClipped(graphics, tileSheet,       boardX+j*(cellSize-1)+2,boardY+i*(cellSize-1)+2, 480+animOffset+2, animOffset+2, cellSize/2-animOffset-2, cellSize/2-animOffset-2); //Move upleft
                        GraphicsUtil.drawImageClipped(graphics, tileSheet,	      boardX+j*(cellSize-1)+cellSize/2+animOffset,boardY+i*(cellSize-1)+2, 480+cellSize/2, animOffset+2, cellSize/2-animOffset-2, cellSize/2-animOffset-2); //Move upright
                        GraphicsUtil.drawImageClipped(graphics, tileSheet,       boardX+j*(cellSize-1)+2,boardY+i*(cellSize-1)+cellSize/2+animOffset, 480+animOffset+2, cellSize/2, cellSize/2-animOffset-2, cellSize/2-animOffset-2); //Move lowerleft
                        GraphicsUtil.drawImageClipped(graphics, tileSheet,       boardX+j*(cellSize-1)+cellSize/2+animOffset,boardY+i*(cellSize-1)+cellSize/2+animOffset, 480+cellSize/2, cellSize/2, cellSize/2-animOffset-2, cellSize/2-animOffset-2); //Move lowerright
          	}
          }
          // After the frame at 15, animOffset becomes 20, which is above 15, and the countdown
          // begins.
          animOffset += 5;
          if ( animOffset > 15){
          flipping = false;
          state = 3;
          }
          break;

          case 3: //COUNTDOWN
          for(int i = 0; i < 4; i++){
          	for(int j = 0; j < 4; j++){
          		GraphicsUtil.drawImageClipped(graphics, tileSheet,     boardX+j*(cellSize-1), boardY+i*(cellSize-1),       boardstate[i][j][0]*spriteSize,0, spriteSize,spriteSize);
          	}
          }

	  GraphicsUtil.drawDigitString(graphics, numberSheet, (screenWidth-28)/2, 60, 0, 0, ""+countdown, 14, 17, 2);

	  // countdown drops by one each time countFrames(8) reports true. On reaching 0, covering
	  // starts with animOffset at 20.
	  if(GraphicsUtil.countFrames(8)){
		GraphicsUtil.resetFrameCounter();
          	countdown--;
          	if ( countdown <= 0){
          	state = 4;
          	animOffset = 20;
          	}
          }

          // The skip button below the board is drawn in its pressed form, 17 pixels tall from y 15
          // of the sheet, while the screen is touched, and otherwise as the full 59x32 image.
          // onKey tests the same rectangle.
          if(GameCanvas.screenTouched){
          	GraphicsUtil.drawImageClipped(graphics, tileSheet,    (screenWidth-59)/2, boardY+4*(cellSize)+2,  600,15,       59,17);
          	break;
          }
          GraphicsUtil.drawImageClipped(graphics, tileSheet,    (screenWidth-59)/2, boardY+4*(cellSize)+2,  600,0,       59,32);
          break;

          case 4: //POST-COUNTDOWN
          // Cover: the same four-quarter drawing as state 2 run backwards. animOffset 15, 10 and 5
          // give quarters of 3, 8 and 13 pixels, so the covers grow over the faces.
          for(int i = 0; i < 4; i++){
          	for(int j = 0; j < 4; j++){
          		GraphicsUtil.drawImageClipped(graphics, tileSheet,       boardX+j*(cellSize-1), boardY+i*(cellSize-1),       boardstate[i][j][0]*spriteSize,0, spriteSize,spriteSize);

          		GraphicsUtil.drawImageClipped(graphics, tileSheet,       boardX+j*(cellSize-1)+2,boardY+i*(cellSize-1)+2, 480+animOffset+2, animOffset+2, cellSize/2-animOffset-2, cellSize/2-animOffset-2); //Move upleft
                        GraphicsUtil.drawImageClipped(graphics, tileSheet,	      boardX+j*(cellSize-1)+cellSize/2+animOffset,boardY+i*(cellSize-1)+2, 480+cellSize/2, animOffset+2, cellSize/2-animOffset-2, cellSize/2-animOffset-2); //Move upright
                        GraphicsUtil.drawImageClipped(graphics, tileSheet,       boardX+j*(cellSize-1)+2,boardY+i*(cellSize-1)+cellSize/2+animOffset, 480+animOffset+2, cellSize/2, cellSize/2-animOffset-2, cellSize/2-animOffset-2); //Move lowerleft
                        GraphicsUtil.drawImageClipped(graphics, tileSheet,       boardX+j*(cellSize-1)+cellSize/2+animOffset,boardY+i*(cellSize-1)+cellSize/2+animOffset, 480+cellSize/2, cellSize/2, cellSize/2-animOffset-2, cellSize/2-animOffset-2); //Move lowerright
          	}
          }
          animOffset -= 5;
          // When animOffset drops below 5, every card is marked face down and play begins; state 5
          // draws the covered board from the next frame.
          if ( animOffset < 5){
          for ( int i = 0; i<4; i++){
          	for(int j = 0; j<4; j++){
          		boardstate[i][j][1] = 0;
          	}
          }
          state = 5;
          }
          break;

          case 5: //PLAYGAME
          {
          // On the first play frame startTime is still 0, so both pause totals are cleared and the
          // start time is recorded.
          currentTime = GameCanvas.currentMillis();
          if (startTime == 0){
                GameCanvas.pausedTotal = 0;
                pauseTime = 0;
                startTime = GameCanvas.currentMillis();
          }

          // Rotation time collected in pauseTime and GameCanvas.pausedTotal are both excluded from the
          // round's elapsed time.
          elapsed = (int)(currentTime - startTime - GameCanvas.pausedTotal - pauseTime);
          // For example, a 70000 ms limit with 12500 ms elapsed leaves 57500, which the timer
          // shows as 57.
          timeLeft = timeLimit - elapsed;
          if(timeLeft <= 1)
          lowTime = true;
          // A timeout ends the round as a loss, and timeLimit keeps the overrun timeLeft. The rest
          // of this frame still draws the board and moves any running flip on.
          if(timeLeft <= 0)
          {
              won = false;
              stateChanged = true;
              state = 9;
              cardSprites[0].start();
              timeLimit = timeLeft;
              animOffset = 5;
          }

          // Each card is drawn from field 1: its face when it is 1 and the cover when it is 0.
          for(int i = 0; i < 4; i++){
          	for(int j = 0; j < 4; j++){
          		if(boardstate[i][j][1] == 1){
				GraphicsUtil.drawImageClipped(graphics, tileSheet,     boardX+j*(cellSize-1), boardY+i*(cellSize-1),       boardstate[i][j][0]*spriteSize,0, spriteSize,spriteSize);
			} else if(boardstate[i][j][1] == 0){
				GraphicsUtil.drawImageClipped(graphics, tileSheet,     boardX+j*(cellSize-1), boardY+i*(cellSize-1),      480,0, cellSize,cellSize);
			}
          	}
          }

          // Flip: the face is drawn under four quarters of the 520 tile, each 20-animOffset
          // pixels, so with animOffset at 5, 10 and 15 they shrink from 15 to 5 pixels and open
          // outward.
          if(flipping){
          GraphicsUtil.drawImageClipped(graphics, tileSheet,     boardX+(selected[1])*(cellSize-1), boardY+(selected[0])*(cellSize-1),   boardstate[(selected[0])][(selected[1])][0]*spriteSize,0, spriteSize,spriteSize);
          GraphicsUtil.drawImageClipped(graphics, tileSheet,      (boardX+(selected[1])*(cellSize-1)),        (boardY+(selected[0])*(cellSize-1)),       520+animOffset,animOffset, cellSize/2-animOffset, cellSize/2-animOffset);
          GraphicsUtil.drawImageClipped(graphics, tileSheet,       (boardX+(selected[1])*(cellSize-1)+cellSize/2+animOffset),     (boardY+(selected[0])*(cellSize-1)),       520+cellSize/2,animOffset, cellSize/2-animOffset, cellSize/2-animOffset);
          GraphicsUtil.drawImageClipped(graphics, tileSheet, (boardX+(selected[1])*(cellSize-1)),        (boardY+(selected[0])*(cellSize-1)+cellSize/2+animOffset),      520+animOffset,cellSize/2, cellSize/2-animOffset, cellSize/2-animOffset);
          GraphicsUtil.drawImageClipped(graphics, tileSheet,       (boardX+(selected[1])*(cellSize-1)+cellSize/2+animOffset),     (boardY+(selected[0])*(cellSize-1)+cellSize/2+animOffset),      520+cellSize/2, cellSize/2, cellSize/2-animOffset, cellSize/2-animOffset);
          animOffset += 5;
          if (animOffset > 15){
          flipping = false;
          animOffset = 5;
          boardstate[(selected[0])][(selected[1])][1] = 1;
          // Once animOffset passes 15 the card is face up and scored against lastFlipped[2]. Only
          // face-down cards can be chosen, so a face match here is always the partner and never
          // the first card itself.
          if ( lastFlipped[2] == boardstate[(selected[0])][(selected[1])][0]){
          	// second card of a pair found
          	lastFlipped[2] = -1;
          	// Both cards of the pair have now been counted down, so 0 means all 16 are face up.
          	faceDownCount--;
          	if(faceDownCount == 0){
          		stateChanged = true;
          		won = true;
          		state = 9;// win, all 16 cards done
          		cardSprites[0].start();
          	}
          } else if ( lastFlipped[2] == -1){
        	// No card is pending, so this card becomes the first one and its cell and face are
        	// saved.
        	faceDownCount--;
        	lastFlipped[1] = selected[1];
          	lastFlipped[0] = selected[0];
          	lastFlipped[2] = boardstate[(selected[0])][(selected[1])][0];
          } else if ( lastFlipped[2] != -1 && lastFlipped[2] != boardstate[(selected[0])][(selected[1])][0]){
          	// Different face: the count drops for now, and mismatching starts at animOffset 15 to
          	// cover both cards again.
          	faceDownCount--;
          	mismatching = true;
            animOffset = 15;
          }
          }
          } else if(mismatching){
          // Mismatch: quarters of the 520 tile grow over the second card and quarters of the 480
          // cover tile over the first. Each is 20-animOffset pixels, so as animOffset goes 15, 10,
          // 5, 0 they grow from 5 to 20 pixels.
          GraphicsUtil.drawImageClipped(graphics, tileSheet,       boardX+(selected[1])*(cellSize-1),boardY+(selected[0])*(cellSize-1),        520+animOffset, animOffset, cellSize/2-animOffset, cellSize/2-animOffset);
          GraphicsUtil.drawImageClipped(graphics, tileSheet,       boardX+(selected[1])*(cellSize-1)+cellSize/2+animOffset,boardY+(selected[0])*(cellSize-1), 520+cellSize/2, animOffset, cellSize/2-animOffset, cellSize/2-animOffset);
          GraphicsUtil.drawImageClipped(graphics, tileSheet,       boardX+(selected[1])*(cellSize-1),boardY+(selected[0])*(cellSize-1)+cellSize/2+animOffset, 520+animOffset, cellSize/2, cellSize/2-animOffset, cellSize/2-animOffset);
          GraphicsUtil.drawImageClipped(graphics, tileSheet,       boardX+(selected[1])*(cellSize-1)+cellSize/2+animOffset,boardY+(selected[0])*(cellSize-1)+cellSize/2+animOffset, 520+cellSize/2, cellSize/2, cellSize/2-animOffset, cellSize/2-animOffset);

          // cover the previously flipped card again
          GraphicsUtil.drawImageClipped(graphics, tileSheet,     boardX+(lastFlipped[1])*(cellSize-1), boardY+(lastFlipped[0])*(cellSize-1),        480+animOffset, animOffset, cellSize/2-animOffset, cellSize/2-animOffset); //Move upleft
          GraphicsUtil.drawImageClipped(graphics, tileSheet,	     boardX+(lastFlipped[1])*(cellSize-1)+cellSize/2+animOffset,boardY+(lastFlipped[0])*(cellSize-1), 480+cellSize/2, animOffset, cellSize/2-animOffset, cellSize/2-animOffset); //Move upright
          GraphicsUtil.drawImageClipped(graphics, tileSheet,     boardX+(lastFlipped[1])*(cellSize-1),boardY+(lastFlipped[0])*(cellSize-1)+cellSize/2+animOffset, 480+animOffset, cellSize/2, cellSize/2-animOffset, cellSize/2-animOffset); //Move lowerleft
          GraphicsUtil.drawImageClipped(graphics, tileSheet,     boardX+(lastFlipped[1])*(cellSize-1)+cellSize/2+animOffset,boardY+(lastFlipped[0])*(cellSize-1)+cellSize/2+animOffset, 480+cellSize/2, cellSize/2, cellSize/2-animOffset, cellSize/2-animOffset); //Move lowerright

          animOffset -= 5;
          // Below 0, both cards are turned face down, the pending pair is cleared and the count is
          // restored. At level 4 or higher the round then moves to the backdrop and rotation
          // states; lastFlipped is already -1 by then, so the rotation has no pending card to
          // move.
          if ( animOffset < 0){
          mismatching = false;
          animOffset = 5;
          boardstate[(selected[0])][(selected[1])][1] = 0;
          boardstate[(lastFlipped[0])][(lastFlipped[1])][1] = 0;
          lastFlipped[2] = -1;
          lastFlipped[0] = -1;
          lastFlipped[1] = -1;
          faceDownCount +=2;
          if(level>=4){
          	state=6;
          	stateChanged = true;
          }

          // Both players restart, so the state 6 slide begins from its first frame.
          for(int card = 0; card < 2; card++){
              cardSprites[card].start();
          }
          }
          } else if(boardstate[selected[0]][selected[1]][1] == 0){
          // The selected face-down card gets the highlight tile, drawn only while no animation is
          // covering that cell.
          GraphicsUtil.drawImageClipped(graphics, tileSheet,     boardX+selected[1]*(cellSize-1), boardY+selected[0]*(cellSize-1),       520,0, cellSize,cellSize);
          }

          	// The cursor frame marks the selected cell and, while one is pending, the first card
          	// of the pair.
          	GraphicsUtil.drawImageClipped(graphics, tileSheet,     boardX+(selected[1])*(cellSize-1), boardY+(selected[0])*(cellSize-1),       560,0, cellSize,cellSize);

          	if(lastFlipped[2] != -1){
          		GraphicsUtil.drawImageClipped(graphics, tileSheet,     boardX+(lastFlipped[1])*(cellSize-1), boardY+(lastFlipped[0])*(cellSize-1),       560,0, cellSize,cellSize);

          		// Hint: for the other card with the pending face, prints its row and column
          		// counted from 1 at (213, 260); a partner at row index 2 and column 0 prints 31.
          		if(showHint){
          		for ( int i = 0; i<4; i++){
          			for(int j = 0; j<4; j++){
          				if( (i != lastFlipped[0] || j != lastFlipped[1]) && lastFlipped[2] == boardstate[i][j][0] ){
          			    		GraphicsUtil.drawLabel(graphics, "" + (i+1) + (j + 1), 213, 260 , 0);
          				}
          			}
          		} } // end showHint
          	}

          	if ( lowTime ){
		  GraphicsUtil.drawDigitString(graphics, numberSheet, (screenWidth-28)/2, 60, 0, 0, "0", 14, 17, 2);
		  break;
          	}
          	// The timer shows whole seconds, truncated.
          	GraphicsUtil.drawDigitString(graphics, numberSheet, (screenWidth-28)/2, 60, 0, 0, ""+(timeLeft / 1000), 14, 17, 2);
          	break;
          }

          case 6: //REVEALALLCARDS
          {
          // The first frame here records roundStart, so state 8 can add the whole close, rotate
          // and open sequence to pauseTime.
          if(stateChanged){
		stateChanged = false;
		roundStart = GameCanvas.currentMillis();
          }

           // The board and cursor are drawn unchanged under the closing backdrop.
           for ( int i = 0; i<4; i++){
          	for(int j = 0; j<4; j++){
          		if(boardstate[i][j][1] == 1){
				GraphicsUtil.drawImageClipped(graphics, tileSheet,     boardX+j*(cellSize-1), boardY+i*(cellSize-1),       boardstate[i][j][0]*spriteSize,0, spriteSize,spriteSize);
			} else if(boardstate[i][j][1] == 0){
				GraphicsUtil.drawImageClipped(graphics, tileSheet,     boardX+j*(cellSize-1), boardY+i*(cellSize-1),      480,0, cellSize,cellSize);
			}
          	}
          }
          if(boardstate[selected[0]][selected[1]][1] == 0) GraphicsUtil.drawImageClipped(graphics, tileSheet,     boardX+selected[1]*(cellSize-1), boardY+selected[0]*(cellSize-1),       520,0, cellSize,cellSize);

          	GraphicsUtil.drawImageClipped(graphics, tileSheet,     boardX+(selected[1])*(cellSize-1), boardY+(selected[0])*(cellSize-1),       560,0, cellSize,cellSize);

          	if ( lowTime ){
		  GraphicsUtil.drawDigitString(graphics, numberSheet, (screenWidth-28)/2, 60, 0, 0, "0", 14, 17, 2);
          	}
          	else {
          	  GraphicsUtil.drawDigitString(graphics, numberSheet, (screenWidth-28)/2, 60, 0, 0, ""+(timeLeft / 1000), 14, 17, 2);
          	}

          // w is the slide per frame: the left half moves from x -90 to 0 and the right half from
          // screenWidth/2+90 to screenWidth/2, each clipped to its own half of the screen.
          int w = 15;
          cardSprites[0].paintFramesAt(graphics, backdropSheet, new int[][]
          {
              {(-6 * w),  topY, 1},
              {(-5 * w),  topY, 1},
              {(-4 * w),  topY, 1},
              {(-3 * w),  topY, 1},
              {(-2 * w),  topY, 1},
              {(-1 * w),  topY, 1},
              {(0 * w),        topY,  1}
          },
          0,
          0,
          screenWidth / 2,
          screenHeight);

          // A return of 1 from the right half is taken as the end of both slides. Both players
          // then restart, and a direction and a step count are chosen for the rotation.
          if (1 == cardSprites[1].paintFramesAt(graphics, backdropSheet, new int[][]
              {
                  {((screenWidth/2+ 6*w )),  topY, 1},
                  {((screenWidth/2+ 5*w )),  topY, 1},
                  {((screenWidth/2+ 4*w )),  topY, 1},
                  {((screenWidth/2+ 3*w )),  topY, 1},
                  {((screenWidth/2+ 2*w )),  topY, 1},
                  {((screenWidth/2+ 1*w )),  topY, 1},
                  {((screenWidth/2)),        topY,  1}
              },
              screenWidth/2,
              0,
              screenWidth / 2,
              screenHeight))
          {
              for(int card = 0; card < 2; card++){
                  cardSprites[card].start();
              }

              direction = GraphicsUtil.randomInt(2);
              if (direction == 0){
                  direction = -1;
              }
              cameraStep = 0;
              steps = GraphicsUtil.randomInt(3)+1;
              state = 7;
          }
          break;
          }

          case 7: //SHUFFLE
          // Rotation: the backdrop covers the board while a wheel spins and a small card moves
          // along rotationPath.
          GraphicsUtil.drawImageClipped(graphics, backdropSheet,     0, topY, 0,0, this.screenWidth,this.screenHeight); //background
          // rotation to the right
          if ( direction == 1 ){
          // The wheel at (99, 138) cycles 42-pixel frames at x 0, 42, 84 and 126 for a clockwise
          // turn; the -1 branch plays them in reverse.
          cardSprites[0].paintFrames(graphics, spriteSheet, 99, 138, new int[][]
          {
              {0, 0,  2},
              {42, 0,  2},
              {84, 0,  2},
              {126,0,  2},
              {0, 0,  2}
          },
          42,
          42
           );

              // Each completed sequence moves the card across the four points of one quarter of
              // rotationPath. Index 16 wraps to point 0.
              if (1 == cardSprites[1].paintSequence(graphics, spriteSheet,
              new int[][] {
              	{rotationPath[slot*4][0]    , rotationPath[slot*4   ][1],      slot*4    *16, 41,  2},
              	{rotationPath[slot*4+1][0], rotationPath[slot*4+1][1],      (slot*4+1)*16, 41,  2},
              	{rotationPath[slot*4+2][0], rotationPath[slot*4+2][1],      (slot*4+2)*16, 41,  2},
              	{rotationPath[slot*4+3][0], rotationPath[slot*4+3][1],      (slot*4+3)*16, 41,  2},
              	{rotationPath[slot*4+4 >= 16 ? 0 : slot*4+4][0],  rotationPath[slot*4+4 >= 16 ? 0 : slot*4+4][1],    (slot*4+4 >= 16 ? 0 : slot*4+4)*16, 41,  2}
              },
               16,
               17))
              {
              	// After each quarter, count it and move slot on to the next quarter, wrapping 3 to
              	// 0.
              	cameraStep++;
              	slot++;
              	if ( slot > 3 ){
              		slot = 0;
              	}
              	// Once every step has been travelled, the board turns clockwise steps%4 times.
              	// Each pass takes new[i][j] from old[3-j][i] and moves the cursor from (r, c) to
              	// (c, 3-r); with steps 2, cursor (0, 1) goes to (1, 3) and then to (3, 2).
              	if ( steps == cameraStep ){
              		for ( int m = 0; m<steps%4; m++){
	              		// The copy is needed because each pass reads cells that writing in place
	              		// would already have replaced.
	              		int[][][] newBoard = new int[4][4][2];
	              		for ( int i = 0; i<4; i++){
	              			for(int j = 0; j<4; j++){
	              				newBoard[i][j][0] = boardstate[i][j][0];
	              				newBoard[i][j][1] = boardstate[i][j][1];
	              			}
	              		}
	              		for ( int i = 0; i<4; i++){
	              			for(int j = 0; j<4; j++){
	              				boardstate[i][j][0] = newBoard[3-j][i][0];
	              				boardstate[i][j][1] = newBoard[3-j][i][1];
	              			}
	              		}
	              		int temX = selected[0];
	              		int temY = selected[1];
	              		selected[0] = temY;
	              		selected[1] = 3 - temX;
	              	}
	              	state = 8;// HIDEALLCARDS
	              } else {
              		// The rotation is not finished, so both players restart for the next quarter.
              		for(int card = 0; card < 2; card++){
              			cardSprites[card].start();
              		}
	              }
              }
           }

           // rotation to the left
           if(direction == -1){
           GraphicsUtil.drawImageClipped(graphics, backdropSheet,     0, topY, 0,0, this.screenWidth,this.screenHeight); //background

           cardSprites[0].paintFrames(graphics, spriteSheet, 99, 138, new int[][]
           {
               {0, 0,  2},
               {126,0,  2},
               {84, 0,  2},
               {42, 0,  2},
               {0, 0,  2}
           },
           42,
           42
           );

          // From slot 0 the quarter runs through points 0, 15, 14, 13 and 12, because going back
          // past 0 wraps to the end of the path; other slots run from slot*4 down to slot*4-4.
          if(slot==0){
          if (1 == cardSprites[1].paintSequence(graphics, spriteSheet,
              new int[][] {
              	{rotationPath[0][0]    , rotationPath[0][1],       0, 41,  2},
              	{rotationPath[15][0]    , rotationPath[15][1],      240, 41,  2},
              	{rotationPath[14][0]    , rotationPath[14][1],      224, 41,  2},
              	{rotationPath[13][0]    , rotationPath[13][1],      208, 41,  2},
              	{rotationPath[12][0]    , rotationPath[12][1],      192, 41,  2},
              },
               16,
               17))
              {
              // quarterDone carries the completion of either branch into the shared step handling
              // below.
              quarterDone = true;
              }
          } else {
          if (1 == cardSprites[1].paintSequence(graphics, spriteSheet,
              new int[][] {
              	{rotationPath[slot*4][0]    , rotationPath[slot*4   ][1],      slot*4    *16, 41,  2},
              	{rotationPath[slot*4-1][0], rotationPath[slot*4-1][1],      (slot*4-1)*16, 41,  2},
              	{rotationPath[slot*4-2][0], rotationPath[slot*4-2][1],      (slot*4-2)*16, 41,  2},
              	{rotationPath[slot*4-3][0], rotationPath[slot*4-3][1],      (slot*4-3)*16, 41,  2},
              	{rotationPath[slot*4-4][0],  rotationPath[slot*4-4][1],    (slot*4-4)*16, 41,  2}
              },
               16,
               17))
              {
              quarterDone = true;
              }
          }

          if ( quarterDone ){
          		quarterDone = false;
              	// slot moves back one quarter, wrapping 0 to 3; a quarter from slot 0 ends at
              	// point 12, which is where slot 3 starts next.
              	slot--;
              	if ( slot < 0 ){
              		slot = 3 ;
              	}
              	cameraStep++;
              	if ( steps == cameraStep ){
              		// steps is reduced mod 4 and the board turned that many times
              		// counter-clockwise, with old (r, c) going to (3-c, r). The cursor follows, so
              		// (0, 1) becomes (2, 0).
              		steps = steps%4;
              		for ( int m = 0; m<steps; m++){
	              		int[][][] newBoard = new int[4][4][2];
	              		for ( int i = 0; i<4; i++){
	              			for(int j = 0; j<4; j++){
	              				newBoard[i][j][0] = boardstate[i][j][0];
	              				newBoard[i][j][1] = boardstate[i][j][1];
	              			}
	              		}
	              		for ( int i = 0; i<4; i++){
	              			for(int j = 0; j<4; j++){
	              				boardstate[3-j][i][0] = newBoard[i][j][0];
	              				boardstate[3-j][i][1] = newBoard[i][j][1];
	              			}
	              		}
	              		int temX = selected[0];
	              		int temY = selected[1];
	              		selected[0] = 3 - temY;
	              		selected[1] = temX;
	              	}
	          		state = 8;// HIDEALLCARDS
	          		break;
	          	}
              	for(int card = 0; card < 2; card++){
              		cardSprites[card].start();
              	}
              }
          }
      	break;

      	case 8: //HIDEALLCARDS
      	{
           // Open: the board, now turned, is drawn as the two halves slide back out, the left from
           // 0 to -90 and the right from screenWidth/2 to screenWidth/2+90.
           for ( int i = 0; i<4; i++){
          	for(int j = 0; j<4; j++){
          		if(boardstate[i][j][1] == 1){
				GraphicsUtil.drawImageClipped(graphics, tileSheet,     boardX+j*(cellSize-1), boardY+i*(cellSize-1),       boardstate[i][j][0]*spriteSize,0, spriteSize,spriteSize);
			} else if(boardstate[i][j][1] == 0){
				GraphicsUtil.drawImageClipped(graphics, tileSheet,     boardX+j*(cellSize-1), boardY+i*(cellSize-1),      480,0, cellSize,cellSize);
			}
          	}
          }
          if(boardstate[selected[0]][selected[1]][1] == 0) GraphicsUtil.drawImageClipped(graphics, tileSheet,     boardX+selected[1]*(cellSize-1), boardY+selected[0]*(cellSize-1),       520,0, cellSize,cellSize);

          	GraphicsUtil.drawImageClipped(graphics, tileSheet,     boardX+(selected[1])*(cellSize-1), boardY+(selected[0])*(cellSize-1),       560,0, cellSize,cellSize);

          	if ( lowTime ){
		  GraphicsUtil.drawDigitString(graphics, numberSheet, (screenWidth-28)/2, 60, 0, 0, "0", 14, 17, 2);
          	}
          	else {
          	  GraphicsUtil.drawDigitString(graphics, numberSheet, (screenWidth-28)/2, 60, 0, 0, ""+(timeLeft / 1000), 14, 17, 2);
          	}

          int w = 15;
          cardSprites[0].paintFramesAt(graphics, backdropSheet, new int[][]
          {
              {0,  topY, 1},
              {(-1 * w),  topY, 1},
              {(-2 * w),  topY, 1},
              {(-3 * w),  topY, 1},
              {(-4 * w),  topY, 1},
              {(-5 * w),  topY, 1},
              {(-6 * w),  topY, 1}
          },
          0,
          0,
          screenWidth / 2,
          screenHeight);

          if (1 == cardSprites[1].paintFramesAt(graphics, backdropSheet, new int[][]
              {
                  {(screenWidth/2),  topY, 1},
                  {(screenWidth/2+ w),  topY, 1},
                  {(screenWidth/2+ 2*w),  topY, 1},
                  {(screenWidth/2+ 3*w),  topY, 1},
                  {(screenWidth/2+ 4*w),  topY, 1},
                  {(screenWidth/2+ 5*w),  topY, 1},
                  {(screenWidth/2+ 6*w),  topY, 1}
              },
              screenWidth/2,
              0,
              screenWidth / 2,
              screenHeight))
          {
              // When the right half finishes, play resumes and the time since roundStart is added
              // to pauseTime, which elapsed subtracts; a 4200 ms rotation adds 4200 ms.
              state = 5;
              roundEnd = GameCanvas.currentMillis();
              pauseTime += roundEnd - roundStart;
              for(int card = 0; card < 2; card++){
                  cardSprites[card].start();
              }
          }
      	break;
      	}

      	case 9: //GAMEOVER
      	// The result sound plays once, on the first frame of state 9.
      	if (stateChanged)
      	{
        	stateChanged = false;
        	SoundPlayer.reset();
      		OptionStore.playSound(won?GameCanvas.soundWin:GameCanvas.soundLose);
      	}

        // The outcome is applied when countFrames(20) reports true, and the board stays on screen
        // until then. A new deal goes through state 1, which resets the board, clock and flags but
        // keeps numLives and roundsWon.
        if(GraphicsUtil.countFrames(20))
        {
        	// In timed mode a win ends the game with result 1, and a loss costs a life and replays
        	// a fresh round while lives remain.
        	if (mode == modeTimed) {
        		if(won) {
        		result =	1;
          	} else {
          		--numLives; // else subtract a life

              	if(numLives <= 0) {
                 	result =	0;
                } else {
                	state = 1;
                }
          	}
          } else if (mode == modeEndless) {
		// In endless mode each win adds a round and raises the level, capped at 5, so the time limit
		// never drops below 50 s.
		if(won) {
        		roundsWon++;
        		level++;
        		if(level>5) level=5;
		state = 1;
		} else {
          		--numLives; // else subtract a life

              	if(numLives <= 0) {
                 	result =	0;
                } else {
                	state = 1;
                }
		}
            }
            // timeLeft is set to 0 each time the outcome is applied, so from then on the timer
            // draws 0.
            timeLeft = 0;
        }

            // The final board, the cursor and any pending first card stay visible behind the
            // camera.
            for(int i = 0; i < 4; i++){
          	for(int j = 0; j < 4; j++){
          		if(boardstate[i][j][1] == 1){
				GraphicsUtil.drawImageClipped(graphics, tileSheet,     boardX+j*(cellSize-1), boardY+i*(cellSize-1),       boardstate[i][j][0]*spriteSize,0, spriteSize,spriteSize);
			} else if(boardstate[i][j][1] == 0){
				GraphicsUtil.drawImageClipped(graphics, tileSheet,     boardX+j*(cellSize-1), boardY+i*(cellSize-1),      480,0, cellSize,cellSize);
			}
          	}
          }
               GraphicsUtil.drawImageClipped(graphics, tileSheet,     boardX+(selected[1])*(cellSize-1), boardY+(selected[0])*(cellSize-1),       560,0, cellSize,cellSize);

          	if ( lastFlipped[2] != -1 ){
          		GraphicsUtil.drawImageClipped(graphics, tileSheet,     boardX+(lastFlipped[1])*(cellSize-1), boardY+(lastFlipped[0])*(cellSize-1),       560,0, cellSize,cellSize);
          	}

          	if ( lowTime ){
		  GraphicsUtil.drawDigitString(graphics, numberSheet, (screenWidth-28)/2, 60, 0, 0, "0", 14, 17, 2);
          	}
          	else {
          	  GraphicsUtil.drawDigitString(graphics, numberSheet, (screenWidth-28)/2, 60, 0, 0, ""+(timeLeft / 1000), 14, 17, 2);
          	}

            // The camera plays two 48x49 frames; the first is cut from x 0 on a win and x 48 on a
            // loss.
            cardSprites[0].paintFrames(graphics, cameraSheet, 66+offsetX, 84+offsetY, new int[][]{{won ? 0 : 48, 0, 3}, {0, -49, 3}}, 48, 49);
            break;

            default:
		break;
            }
	 // Every state ends with the bottom 40 pixels filled black.
	 GraphicsUtil.fillRectClipped(graphics, 0, screenHeight-40, screenWidth, 40,0x000000);

        }
        catch(Exception exception)
        {
           // An exception during a frame is reported with its state and turned into result 10 plus
           // that state, for example 15 for a failure during play.
           System.out.println("Game_12_Doubles gameState="+state);
            result = 10+state;
        }
        return result;
    }

    /**
     * Handles key and pointer input
     * @param keyCode
     */
    public void onKey(int keyCode, int pointerX, int pointerY) {
        // Each action takes two codes, one from 1 to 5 and one of 50, 56, 52, 54 and 53, while 6
        // alone exits. Cursor moves act only during play with no flip or mismatch running.
        switch (keyCode) {
		case 1:
                case 50:
                    if(state == 5 && (!flipping) && (!mismatching))
                    {//up
                        // Moving up from row 0 wraps to row 3; the other directions wrap the same
                        // way.
                        selected[0]--;
                        if(selected[0] < 0)
                            selected[0] = 3;
                    }
		    break;
		case 2:
                case 56:
                    if(state == 5 && (!flipping) && (!mismatching))
                    {//down
                        selected[0]++;
                        if(selected[0] > 3)
                            selected[0] = 0;
                    }
		    break;
		case 3:
                case 52:
                    if(state == 5 && (!flipping) && (!mismatching))
                    {//left
                        selected[1]--;
                        if(selected[1] < 0)
                            selected[1] = 3;
                    }
		    break;
		case 4:
                case 54:
                    if(state == 5 && (!flipping) && (!mismatching))
                    {//right
                        selected[1]++;
                        if(selected[1] > 3)
                            selected[1] = 0;
                    }
		    break;
                case 5:
                case 53:
                    // Select flips a face-down cell during play. Otherwise, in state 3 it skips
                    // the rest of the countdown by starting the cover animation at 20.
                    if(state == 5 && (!flipping) && (!mismatching)&& (boardstate[selected[0]][selected[1]][1] == 0))
                    {
                    	flipping = true;
                        animOffset = 5;
                    }
                    else
                    {
                    	if(state == 3)
                        {
                    	state = 4;
                    	animOffset = 20;
                    	}
                    }
                    break;
                case 6:
                    //exit
                    GameCanvas.pauseStart = GameCanvas.currentMillis();
                    // Exit stores the time the pause began in GameCanvas.pauseStart and makes
                    // render return 2.
                    result = 2;
		    break;
            }
            // The pointer is tested after the keys on every call, so a flip started by a key above
            // already blocks this test, because flipping is then true.
            if(state == 5 && (!flipping) && (!mismatching))
            {//==== touch
                // The cell comes from dividing by the drawn pitch cellSize-1; for example, x=130
                // gives column (130-42)/39 = 2.
                if(pointerX > boardX && pointerX < (boardX+(cellSize-1)*4) && pointerY > boardY && pointerY < (boardY+(cellSize-1)*4))
                {
                    selected[1] = (pointerX - boardX)/(cellSize-1);
                    selected[0] = (pointerY - boardY)/(cellSize-1);

                    // Touching a face-up card only moves the cursor.
                    if(boardstate[selected[0]][selected[1]][1] == 0){
                        flipping = true;
                        animOffset = 5;
                    } else if(state == 3){
                        state = 4;
                        animOffset = 20;
                    }
                }
            }  else if(state == 3){//COUNTDOWN
            	// During the countdown, a touch inside the skip button's rectangle, the same one
            	// render draws, starts covering.
            	if(pointerX > (screenWidth-59)/2 && pointerX < (screenWidth-59)/2 + 59 && pointerY > boardY+4*(cellSize)+2 && pointerY < boardY + 4*(cellSize)+2+32){
			state = 4;
                    	animOffset = 20;
		}
            }
    }

    /**
     * Key releases and held keys are ignored; all input comes through onKey.
     */
    public void onKeyReleased(int keyCode) {
    }

    public void onKeyHeld(int keyCode) {
    }

    /**
     * Sets the state directly without resetting anything; setting 1 deals a new round on the next
     * render.
     */
    public void setState(int state) {
        this.state = state;
    }

    /**
     * Rounds won in the current game
     * @return
     */
    public int getRoundsWon() {
        return roundsWon;
    }

    /**
     * Nothing changes while GameCanvas.checkKey1() returns true.
     */
    public void handleCheat(int code) {
        if(GameCanvas.checkKey1()) return;

        // Code 9 turns the partner hint on and -1 turns it off; 999 clears a pending result, so
        // render returns 999 again.
        if(code == 9)
            showHint = true;
        if(code == -1)
            showHint = false;
        if(code == 999)
            result = 999;
    }

    /**
     * Drops the sheet references and asks for garbage collection. render draws from these sheets,
     * so loadImages must run again before more frames are drawn.
     */
    public void release() {
        numberSheet = null;
        barSheet = null;
        tileSheet = null;
        backdropSheet = null;
        spriteSheet = null;
        cameraSheet = null;
        System.gc();
    }
}
