import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CardAnimation {

    public boolean active = false;
    public int cycles = 0;
    private int frameLeft = -1;
    public int frameIndex = -1;

    public void start() {
        active = true;
        cycles = 0;
        frameIndex = 0;
        frameLeft = -1;
    }

    /**
     * Each frame row holds the source x, source y and frame count; returns 1 on the call that
     * finishes the last frame, then starts over from the first frame.
     */
    public int paintFrames(Graphics g, Image cardImage, int x, int y, int[][] frames, int w, int h) {
        int result = 0;
        if (active) {
            if (frameIndex >= frames.length){
                frameIndex = 0; //reset to first if wrap-around
            }
            // -1 means the current frame's count is not loaded yet; start sets this so a restart
            // reloads it.
            if ( frameLeft == -1){  // load the current frame's duration
                frameLeft = frames[frameIndex][2];
            }            
        	if (frameLeft > 0) { // exhibition time left
                GraphicsUtil.drawImageClipped(g, cardImage, x, y, frames[frameIndex][0], frames[frameIndex][1], w, h);
            } 
            frameLeft--;   //anim count time decrease
            if (frameLeft == 0){ // change to next frame
                 frameIndex++;//next picture
                 // A count of -1 in the next row ends the sequence early, as reaching the end
                 // does.
                 if ((frameIndex == frames.length) || (frames[frameIndex][2]==-1)) {
                     // next step
                     frameIndex = 0;
                     result = 1;
                     cycles++;
                 }
                 frameLeft = frames[frameIndex][2];               
            }      
       }             
       return result;
    }

    /**
     * Same stepping as paintFrames, but row values 0 and 1 are passed before x and y to
     * drawImageClipped.
     */
    public int paintFramesAt(Graphics g, Image cardImage, int[][] frames, int x, int y, int w, int h) {
        int result = 0;
        if (active) {
            if (frameIndex >= frames.length){
                frameIndex = 0; //reset to first if wrap-around
            }
            if ( frameLeft == -1){  // load the current frame's duration
                frameLeft = frames[frameIndex][2];
            }            
            if (frameLeft > 0) { // current frame exhibition time left
                GraphicsUtil.drawImageClipped(g, cardImage,frames[frameIndex][0], frames[frameIndex][1],x, y, w, h);
            } 
            frameLeft--;   //anim count time decrease
            if (frameLeft == 0){ // change to next frame
                 frameIndex++;//next picture
                 if ((frameIndex == frames.length) || (frames[frameIndex][2]==-1)) {
                     // next step
                     frameIndex = 0;
                     result = 1;
                     cycles++;
                 }
                 frameLeft = frames[frameIndex][2];               
            }                      
       }             
       return result;
    }
    /**
     * Rows here hold four drawing values and the frame count at index 4; -1 there ends the
     * sequence.
     */
    public int paintSequence(Graphics g, Image cardImage, int[][] frames, int w, int h) {
        int result = 0;
        if (active) {
            if (frameIndex >= frames.length){
                frameIndex = 0; //reset to first if wrap-around
            }
            if ( frameLeft == -1){  // load the current frame's duration
                frameLeft = frames[frameIndex][4];
            }
            if (frameLeft > 0) { // current frame exhibition time left
                GraphicsUtil.drawImageClipped(g, cardImage,frames[frameIndex][0], frames[frameIndex][1],frames[frameIndex][2], frames[frameIndex][3],w, h);
            } 
            frameLeft--;   //anim count time decrease
            if (frameLeft == 0){ // change to next frame
                 frameIndex++;//next picture
                 if ((frameIndex == frames.length) || (frames[frameIndex][4]==-1)) {
                     // next step
                     frameIndex = 0;
                     result = 1;
                     cycles++;
                 }
                 frameLeft = frames[frameIndex][4];               
            }                      
       }             
       return result;
    }
    
}
