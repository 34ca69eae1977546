/*
 * Slides a sprite toward a pixel target in fixed per-call steps, using CardAnimation's start,
 * active flag and paintFrames; moveTo sets the start point and starts it, and each drawAndMove
 * call steps, clamps and draws.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Cursor extends CardAnimation {
    public int posX = -1; public int posY = -1;

    public void moveTo(int x,int y){//设置起点并启动动画
        setPosition(x,y);
        start();
    }

    public int getPosX(){
        return posX;
    }

    /**
     * An axis arrives when a step meets or passes the target (clamped there), or when its step is
     * zero and it is already equal. One arrived axis counts as none, and paintFrames returning 1
     * adds one, so 2 or more means both axes arrived. It returns 0 while inactive, and 60 px at
     * step 9 arrives on the 7th call.
     */
    public int  drawAndMove(Graphics g, Image img, int[][] array, int pw, int ph, int tx, int ty, int dx, int dy){
        int result=0;//两个方向都到达目标时结果不小于2
        if (active) {
            posX += dx;
            posY += dy;
            if(dx<0 && posX<=tx){                           //向左走
                        posX=tx;
                        result++;
            }
            if(dx>0 && posX>=tx){                          //向右走
                posX=tx;
                result++;
            }
            if(dx==0 && posX==tx){
                result++;
            }
            if(dy<0 && posY<=ty){                               //向上走
                posY=ty;
                result++;
            }
            if(dy>0 && posY>=ty){                               //向下走
                posY=ty;
                result++;
            }
            if(dy==0 && posY==ty){
                result++;
            }
            if(result==1){//只有一个方向到达时不算到达
                result=0;
            }
            if(1==paintFrames(g,img,posX,posY,array,pw,ph)){
                result++;
            }
        }
        return result;
    }
    private void setPosition(int x,int y){
        posX=x;
        posY=y;
    }
}
