/*
 * Runs one memory-sequence minigame whose whole flow is driven by render, which draws the status
 * bar and the current state and also advances that state. Every state change goes through
 * setState, which raises stateChanged so that the next render in the new state does its one-time
 * setup: building a random symbol sequence in STATE_SHOW, or grading the answers in STATE_RESULT.
 * After setup, each timed state leaves once GraphicsUtil.countFrames reports its frame count
 * reached, since the counter is reset during setup. onKey only moves the cursor and icon column
 * during STATE_INPUT and starts grading. render returns result each frame, so setting result is
 * how the scene reports a finish, a loss, a pause or an error to its caller.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MazeScene implements GameScene {

    /**
     * Compared against modeTimed and modeEndless to choose the finishing rule and the status-bar
     * layout.
     */
    private int mode;                                                                       
    private byte modeTimed                   =30;                                            
    private byte modeEndless                 =33;                                           
    private int screenWidth                  =GameCanvas.sw;                                  
    private int screenHeight                 =GameCanvas.sh;                                   
    /**
     * Value returned by render. It stays 999 while play goes on, and becomes 1 for a timed win, 0
     * when lives run out, 2 on pause, or 10 plus the state on an exception.
     */
    private int result                       =999;                                             
    private boolean showAnswer               =false;                                          
    /**
     * Set by setState and cleared by the first render of the new state, so per-state setup runs
     * exactly once.
     */
    private boolean stateChanged             =false;                                                
    /**
     * Each round's sequence holds 3+level symbols, so level drives the difficulty.
     */
    private int level                        =0;                                            
    private int maxLevel                     =8;                                             
    private int state;
    private int score                        =0;                                              
    private int roundCounter                 =0;                                               
    /**
     * Score needed to finish in timed mode; in endless mode, rounds left before the level rises.
     */
    private int targetRounds                 =1;                                        

    private static final byte STATE_TRANSITION=0, STATE_SHOW=1, STATE_PLAYBACK=5, STATE_INPUT=7, STATE_RESULT=8; 
    /**
     * Pixel pitch of one answer cell and of one row in the icon column and the symbol tile strip.
     */
    private static final byte CELL_SIZE=34;                                           
    public  Image gameImage;
    public  Image barImage;                                                                                
    public  Image cameraImage;                                                                               
    private static final byte                                                            
     TRANSITION_FRAMES=16, SHOW_FRAMES=32, SHAKE_FRAMES=10;

    public int panelX        =19;                                                                 
    public int panelY=115;                                                                             
    public int panelWidth    =149;                                                                  
    public int panelHeight   =90;                                                             
    public int boardX        =0;                                                                 
    public int boardY        =50;                                                                 
    /**
     * Ranges from 0 to sequence.length. The extra last position is the confirm button, not a cell.
     */
    public int cursorIndex;                                                                     
    public int barY          =50;                                                                   
    /**
     * Cells in the first board row, at most 7. scrollMax holds the overflow that is drawn as a
     * second row.
     */
    public int visibleColumns;                                                                    
    public int scrollMax;                                                                     
    /**
     * True while the vertical icon column is open over the cursor cell. While it is open, left and
     * right do nothing and up and down change rowIndex.
     */
    public boolean selecting;                                                        
    public int cameraOffsetX =32, cameraOffsetY =56;               
    public int[] sequence;                                                 
    public int stepIndex;                                                                
    /**
     * Player's pick for each position, or -1 while unanswered. Since symbols are never negative, a
     * -1 always grades as wrong.
     */
    public int[] answers;                                                                 
    public boolean[] answerCorrect;                                                               
    /**
     * Highlighted entry in the icon column, kept between cells, so a newly opened column starts at
     * the last pick.
     */
    public int rowIndex;                                                               
    /**
     * Eleven entries, which is 3+maxLevel, the longest sequence a clamped level yields; entry i
     * animates the correction at position i.
     */
    public CardAnimation[] cards;                                                       
    public int lives;                                                                   
    /**
     * Number of distinct symbols; random picks and the icon column both use it.
     */
    public int rowCount      =7;                                              
	
    public boolean allCorrect;

    public MazeScene(int level, int gameMode) {
        this.level=level;
        mode=gameMode;
        // Both modes start with 3 lives; only the finishing rule in STATE_RESULT tells them apart.
        if(mode==modeTimed) {
            lives=3;
        }else {
            lives=3;
        }
        cards=new CardAnimation[11];
        for(int i=0;i<cards.length;i++) cards[i]=new CardAnimation();
        // A new scene waits in the start state. Neither render nor onKey leaves it, so a setState
        // call is needed to begin.
        state=STATE_TRANSITION;
    }

    /**
     * Must run before render, which draws from these three images. It also resets result to 999
     * for a fresh run.
     */
    public void loadImages() {
        try {
            result=999;
            gameImage=Image.createImage("/Game_11_Color/game_color.png");
            barImage=Image.createImage("/bar.png");
            cameraImage=Image.createImage("/camera_2.png");
        } catch (Exception e) {
            System.out.println("Game_11_Color Create error:InitPauseDate");
            // A failed load is reported only through this error string; the images stay as they
            // were.
            GameCanvas.errStr="G:InitPauseDate";
        }
    }

    public int render(javax.microedition.lcdui.Graphics g) {
        try {
            // ====== 背景 ======
            GraphicsUtil.fillRectClipped(g,0,0,screenWidth,screenHeight,0x000000);
            // ====== 底层遮挡框 ======
            GraphicsUtil.fillRectClipped(g,0,0,screenWidth,barY+21,0x000000);
            // ====== 状态栏 ======
            GraphicsUtil.drawImageClipped(g,barImage,0,barY,0,0,126,21);
            // ====== 状态栏底部横线 ======
            GraphicsUtil.fillRectClipped(g,0,barY+20,screenWidth,1,0x999999);
            // ====== 得分 ======
            GraphicsUtil.drawPaddedDigits(g,barImage,67,barY+6,0,21,""+score,8,10,4);
            // Timed mode prints the target as two digits; endless mode shows a fixed tile from the
            // bar image instead.
            if(mode==modeTimed) {
                GraphicsUtil.drawPaddedDigits(g,barImage,99,barY+6,0,21,""+targetRounds,8,10,2);
            }else {
                GraphicsUtil.drawImageClipped(g,barImage,80,barY+6,80,21,16,10);
            }
            // 生命/局数显示
            if(lives<=3) {
                // Life icons fill from the right edge leftwards, 22 pixels apart; with 2 lives
                // they start at x screenWidth-25 and screenWidth-47.
                for(int i=0;i<lives;i++) GraphicsUtil.drawImageClipped(g,barImage,
            		screenWidth-(i+1)*22-3,barY+1,143,1,20,18);
            }
            switch(state) {
            case STATE_TRANSITION: // 0: 开始画面
                GraphicsUtil.drawImageClipped(g,gameImage,panelX,panelY,0,0,panelWidth,panelHeight);
                GraphicsUtil.drawImageClipped(g,gameImage,panelX+44,panelY+17,149,50,61,40);
                break;
            case STATE_SHOW: // 1: 生成序列
                if(stateChanged) {
                    stateChanged=false;
                    if(mode==modeTimed) {
                        sequence=new int[3+level];
                    }else {
                        sequence=new int[3+level];
                    }
                    answers=new int[sequence.length];
                    answerCorrect=new boolean[sequence.length];
                    cursorIndex=0;
                    stepIndex=0;
                    int symbol;
                    // 生成序列：前 rowCount 个互不相同，之后只需与前一个不同
                    for(int i=0;i<sequence.length;i++) {
                        answerCorrect[i]=true;
                        answers[i]=-1;
                        boolean same=true;
                        symbol=-1;
                        while(same) {
                            same=false;
                            symbol=GraphicsUtil.randomInt(rowCount);
                            if(i<rowCount) {
                                for(int j=0;j<i;j++) {
                                    if(symbol==sequence[j]) {
                                        same=true;
                                        break;
                                    }
                                }
                            }else {
                                if(symbol==sequence[i-1]) same=true;
                            }
                        }
                        sequence[i]=symbol;
                    }
                    // The clamp applies after this sequence is sized, so it limits the next
                    // round's length.
                    if(level>maxLevel) level=maxLevel;
                    // 初始化
                    visibleColumns=sequence.length;
                    if(sequence.length>7) visibleColumns=7;
                    scrollMax=sequence.length-7;
                    if(scrollMax<0) scrollMax=0;
                    GraphicsUtil.resetFrameCounter();
                }
                GraphicsUtil.drawImageClipped(g,gameImage,panelX,panelY,0,0,panelWidth,panelHeight);
                GraphicsUtil.drawImageClipped(g,gameImage,panelX+44,panelY+17,149,50,61,40);
                // tick
                if(GraphicsUtil.countFrames(TRANSITION_FRAMES)) {
                    setState(STATE_PLAYBACK);
                }
                break;
            case STATE_PLAYBACK: // 5: 依次显示序列
                if(stateChanged) {
                    stateChanged=false;
                    GraphicsUtil.resetFrameCounter();
                }
                GraphicsUtil.drawImageClipped(g,gameImage,panelX,panelY,0,0,panelWidth,panelHeight);
                // The step label tile moves down 17 pixels from step 7 on. The digit beside it is
                // stepIndex%7, taken from 16-pixel-high tiles.
                GraphicsUtil.drawImageClipped(g,gameImage,panelX+150,panelY+22,154,162+(stepIndex<7 ?0:17),33,17);// 第N步
                GraphicsUtil.drawImageClipped(g,gameImage,panelX+183,panelY+22,155,195+(stepIndex%7)*16,15,16);
                // Symbol tiles form columns of four. For symbol 5 the source is x (5/4)*57=57 and
                // y 180+(5%4)*55=235.
                GraphicsUtil.drawImageClipped(g,gameImage,panelX+46,panelY+15,(sequence[stepIndex]/4)*57,180+(sequence[stepIndex]%4)*55,57,55);
                 
                // tick
                if(GraphicsUtil.countFrames(SHOW_FRAMES)) {
                    // Each symbol stays for SHOW_FRAMES frames. After the last one the input state
                    // opens, and its cursor starts at 0 from the setup in STATE_SHOW.
                    stepIndex++;
                    if(stepIndex>=sequence.length) {
                        setState(STATE_INPUT);
                    }
                }
                break;
            case STATE_INPUT: // 7: 输入答案
                GraphicsUtil.fillRectClipped(g,0,boardY+28,screenWidth,164,0xFFFFFF);
                GraphicsUtil.drawImageClipped(g,gameImage,boardX,boardY,0,139,149,41);
                GraphicsUtil.drawImageClipped(g,gameImage,boardX+188,boardY+32,149,139,47,11);
                // The cell strip is cut to visibleColumns cells plus one pixel, so a 5-symbol
                // round shows 5*34+1=171 pixels.
                GraphicsUtil.drawImageClipped(g,gameImage,boardX,boardY+47,0,90,CELL_SIZE*visibleColumns+1,49);
                // 超过 7 个时显示第二行
                if(scrollMax>0) {
                    GraphicsUtil.drawImageClipped(g,gameImage,boardX+1,boardY+98,149,151,47,11);
                    GraphicsUtil.drawImageClipped(g,gameImage,boardX,boardY+111,0,90,CELL_SIZE*scrollMax+1,49);
                }
                // 已输入答案
                for(int i=0;i<sequence.length;i++) {
                    if(answers[i]!=-1) {
                        // Cells wrap every 7 positions onto rows 64 pixels apart. Index 9 draws at
                        // column 2 of row 1; the answer tile is taken at y 183+answer*34.
                        GraphicsUtil.drawImageClipped(g,gameImage,boardX+1+(i%7)*CELL_SIZE,boardY+62+(i/7)*64,118,183+answers[i]*CELL_SIZE,33,33);
                    }
                }
                
                // 确认按钮
                GraphicsUtil.drawImageClipped(g,gameImage,194,184,196,139,30,32);
                // 选中效果
                if(selecting) {
                    // The column is shifted up by rowIndex cells, so the highlighted icon always
                    // lands on the cursor cell.
                    GraphicsUtil.drawImageClipped(g,gameImage,
                            boardX-2+(cursorIndex%7)*CELL_SIZE,
                            boardY+62+(cursorIndex/7)*64-rowIndex*CELL_SIZE-3,115,180,39,243);
                    for(int i=0;i<rowCount;i++) {
                        if(rowIndex!=i) {
                            // Every icon except the highlighted one gets this overlay tile.
                            GraphicsUtil.drawImageClipped(g,gameImage,boardX+1+(cursorIndex%7)*CELL_SIZE,boardY+62+(cursorIndex/7)*64-rowIndex*CELL_SIZE+i*CELL_SIZE,186,0,33,33);
                        }
                    }
                }
                // 光标
                if(cursorIndex==sequence.length) {
                    GraphicsUtil.drawImageClipped(g,gameImage,190,182,149,0,37,36);
                }else {
                    GraphicsUtil.drawImageClipped(g,gameImage,boardX-1+(cursorIndex%7)*CELL_SIZE,boardY+61+(cursorIndex/7)*64,149,0,37,36);
                }
                // 显示答案
                if(showAnswer) {
                    String ss="";
                    // Symbols are shown 1-based, so the sequence {0,4,2} reads "152".
                    for(int i=0;i<sequence.length;i++) ss=ss+(sequence[i]+1);
                    GraphicsUtil.drawLabel(g,ss,120,216,0x999999);
                }
                break;
            case STATE_RESULT: // 8: 校检答案
                if(stateChanged) {
                    stateChanged=false;
                    // 与序列比较
                    allCorrect=true;
                    // Grading runs once on entry. Only wrong or unanswered positions start their
                    // card animation and are flagged in answerCorrect.
                    for(int i=0;i<sequence.length;i++) {
                        if(sequence[i]!=answers[i]) {
                            cards[i].start();
                            allCorrect=false;
                            answerCorrect[i]=false;
                        }
                    }
                    GraphicsUtil.resetFrameCounter();
                    SoundPlayer.reset();
                    OptionStore.playSound(allCorrect ?GameCanvas.soundSix :GameCanvas.soundSeven);
                }
                GraphicsUtil.fillRectClipped(g,0,boardY+28,screenWidth,164,0xFFFFFF);
                GraphicsUtil.drawImageClipped(g,gameImage,boardX,boardY,0,139,149,41);
                GraphicsUtil.drawImageClipped(g,gameImage,boardX+188,boardY+32,149,139,47,11);
                GraphicsUtil.drawImageClipped(g,gameImage,boardX,boardY+47,0,90,CELL_SIZE*visibleColumns+1,49);
                // 超过 7 个时显示第二行
                if(scrollMax>0) {
                    GraphicsUtil.drawImageClipped(g,gameImage,boardX+1,boardY+98,149,151,47,11);
                    GraphicsUtil.drawImageClipped(g,gameImage,boardX,boardY+111,0,90,CELL_SIZE*scrollMax+1,49);
                }
                // 已输入答案
                for(int i=0;i<sequence.length;i++) {
                    if(answers[i]!=-1) {
                        GraphicsUtil.drawImageClipped(g,gameImage,boardX+1+(i%7)*CELL_SIZE,boardY+62+(i/7)*64,118,183+answers[i]*CELL_SIZE,33,33);
                    }
                    if(!answerCorrect[i]) {                         // 有错
                        // 错误标记
                        GraphicsUtil.drawImageClipped(g,gameImage,boardX+10+(i%7)*CELL_SIZE,boardY+72+(i/7)*64,220,0,14,14);
                        // 正确答案
                        cards[i].paintFrames(g,gameImage,boardX+1+(i%7)*CELL_SIZE,boardY+62+(i/7)*64,new int[][] {{-33,33,5},{118,183+sequence[i]*CELL_SIZE,5}},33,33);
                    }
                }
                // 结果图
                GraphicsUtil.drawImageClipped(g,cameraImage,67+cameraOffsetX,76+cameraOffsetY,allCorrect ?0:48,0,48,49);
                // 确认按钮
                GraphicsUtil.drawImageClipped(g,gameImage,194,184,196,139,30,32);
                // tick
                if(GraphicsUtil.countFrames(allCorrect ?SHAKE_FRAMES:SHOW_FRAMES)) {
                    if(allCorrect) {
                        score++;
                        roundCounter++;
                        // In timed mode targetRounds is the score needed to finish. It starts at 1,
                        // so one correct round sets result 1. In endless mode it counts the rounds
                        // until the level goes up.
                        if(mode==modeTimed&&score>=targetRounds) {
                            result=1;
                        }else if(mode==modeEndless&&roundCounter>=targetRounds) {
                            roundCounter=0;
                            // A new round quota of 2 plus randomInt(2) is drawn each time the
                            // level goes up, and the level keeps the same maxLevel clamp.
                            targetRounds=2+GraphicsUtil.randomInt(2);
                            level++;
                            if(level>maxLevel) level=maxLevel;
                            setState(STATE_SHOW);
                        }else {
                            setState(STATE_SHOW);
                        }
                    }else {
                        // Each failed round costs one life. At 0 the scene reports result 0 and
                        // does not restart, so the end of the game is left to the caller.
                        lives--;
                        if(lives==0) {
                            result=0;
                        }else {
                            setState(STATE_SHOW);
                        }
                    }
                }
                break;
            }
        } catch (Exception e) {
            System.out.println("Game_11_Color gameState="+state);
            // An exception in STATE_INPUT, for example, returns 17, so the caller can tell which
            // state failed.
            result=10+state;
        }
        return result;
    }

    /**
     * Each direction accepts two codes: a small action code and the numeric keypad code (52, 54,
     * 50, 56, 53 for keys 4, 6, 2, 8, 5).
     */
    public void onKey(int keyCode,int pointerX,int pointerY) {
        switch(keyCode) {
        case 3:              // 左
        case 52:
            if(state==STATE_INPUT&&!selecting) {
                cursorIndex--;
                // Moving left from cell 0 wraps to the last cell and skips the confirm slot.
                // Moving left from the confirm slot goes to the last cell.
                if(cursorIndex<0) cursorIndex=sequence.length-1;
            }
            break;
        case 4:              // 右
        case 54:
            if(state==STATE_INPUT&&!selecting) {
                cursorIndex++;
                // Moving right reaches the confirm slot at sequence.length, then wraps to 0. With
                // 5 symbols the cursor steps 4, 5, 0.
                if(cursorIndex>sequence.length) cursorIndex=0;
            }
            break;
        case 1:              // 上键选择上图标
        case 50:
            if(state==STATE_INPUT&&selecting&&rowIndex>0) {
                rowIndex--;
            }
            break;
        case 2:              // 下键选择下图标
        case 56:
            // The upper bound 6 is the last row of the 7-icon column.
            if(state==STATE_INPUT&&selecting&&rowIndex<6) {
                rowIndex++;
            }
            break;
        case 5:              // 确认
        case 53:
            if(state==STATE_INPUT) {
                if(selecting) {               // 选中状态：确认当前选中图标
                    selecting=false;
                    // Confirming stores the highlighted row as this position's symbol and closes
                    // the column. The cursor does not move on by itself.
                    answers[cursorIndex]=rowIndex;
                }else if(cursorIndex<sequence.length) {
                    // 打开选择列
                    selecting=true;
                }else {             // 若输入确定则进入结算阶段
                    // Grading can begin with blanks left; those positions still hold -1 and count
                    // as wrong.
                    setState(STATE_RESULT);
                    return;
                }
            }
            break;
        case 6:              // 暂停
            // The pause start time is stored on GameCanvas before result 2 is reported.
            GameCanvas.pauseStart=GameCanvas.currentMillis();
            result=2;
            break;
        }
    }

    public void onKeyReleased(int keyCode){}
    
    public void onKeyHeld(int keyCode){}

    /**
     * The only way the state changes. Setting the flag here is what makes the next render run the
     * new state's setup.
     */
    public void setState(int state) {
        this.state=state;
        stateChanged=true;
    }
    public int getRoundsWon() { return score; }

    /**
     * Code 9 shows the answer digits under the board, code -1 hides them, and code 999 clears any
     * reported result back to 999.
     */
    public void handleCheat(int code) {
        if(code==9) showAnswer=true;
        if(code==-1) showAnswer=false;
        if(code==999) result=999;
    }

    /**
     * Drops all images, arrays and card animations. Nothing here rebuilds cards, so this must be
     * the last call on the scene.
     */
    public void release() {
        barImage=null;
        gameImage=null;
        cameraImage =null;
        sequence=null;
        answers=null;
        answerCorrect=null;
        for(int i=0;i<cards.length;i++) cards[i] =null;
        cards=null;
        System.gc();
    }
}
