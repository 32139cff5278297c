import javax.microedition.lcdui.Canvas;

/**
* ScrollController tracks pointer drags on a list and animates the
* resulting scroll with two timers: one that steps the scroll animation
* and one that fires when a pointer release event never arrives.
*/
public final class ScrollController {

    /**
     * All state is static, so one drag and one scroll animation are tracked for every list at
     * once. beginDrag must run before endDrag or onDrag, because both call the handler without a
     * null check.
     */
    private static boolean dragging        = false;
    private static int targetIndex        = 0;
    private static int speed             = 0;
    private static int velocity            = 0;
    private static int moveCount           = 0;
    private static int startX              = 0;
    private static int startY              = 0;
    private static long startTime           = 0;
    private static int lastX               = 0;
    private static int lastY               = 0;
    private static int currentX            = 0;
    private static int currentY            = 0;
    private static int threshold           = 0;
    private static long lastTime            = 0;
    private static int direction           = 0;
    private static int step              = 0;

    private static boolean awaitingFeedback = false;

    private static int pendingDelta         = 0;

    private static ItemSource handler = null;

    private static int scrollAmount        = 0;
    private static int timerDelay           = 0;
    private static int remainingTicks        = 0;
    private static TimerHandler upTimer        = null;
    private static TimerHandler dragTimer      = null;

    /**
     * Must run before any drag ends, because restartDragTimer and the step timers use these timers
     * without a null check.
     */
    public static void initTimers() {
        upTimer   = new TimerHandler();
        dragTimer = new TimerHandler();
    }

    /**
     * The step shrinks as the distance left shrinks. For example, 20 ticks count down 17, 14, 11,
     * 9, 7, 5, 3, 2, 1, 0. The result is also kept in step.
     */
    public static int computeStep(int distance) {

        if (distance > 15)
            step = 3;
        else if (distance > 10)
            step = 2;
        else if (distance > 4)
            step = 2;
        else
            step = 1;
        return step;
    }

    // Start a new drag
    protected static void beginDrag(int startX, int startY, int threshold, ItemSource handler){


        ScrollController.startX = startX;
        ScrollController.startY = startY;
        startTime = System.currentTimeMillis();
        lastX = startX;
        lastY = startY;
        ScrollController.threshold = threshold;
        ScrollController.handler = handler;

        ScrollController.dragging = true;
    }

    // Reset the state machine back to its starting values
    private static void reset(){

        // pendingDelta, step and the start coordinates survive reset, so the next drag's tryCommit
        // still sees the last measured distance.
        lastX = 0;

        lastY = 0;
        threshold = 0;
        handler = null;

        dragging = false;

        targetIndex = 0;
        speed = 0;
        velocity = 0;
        moveCount = 0;
        lastTime = System.currentTimeMillis();
        direction = 0;
        cancelAllTimers();
    }

    // Track the pointer position and restart the missing-release timer
    protected static void endDrag(int currentX, int currentY){

        ScrollController.currentX = currentX;
        ScrollController.currentY = currentY;

        // lastY only moves when recordSpeed runs, so the threshold is measured from the last
        // committed point, not from the previous event.
        if( Math.abs(lastY - currentY) > threshold){
            // y decreasing gives DOWN, and y increasing gives UP.
            direction = ((lastY - currentY) > 0) ? Canvas.DOWN : Canvas.UP;
            tryCommit(direction);
            recordSpeed();
        }
        handler.scrollToTop();
        dragging = false;
        restartDragTimer();
    }

    // Pointer released: activate on a tap, otherwise start the scroll animation
    protected static void onDrag(int x, int y){

        cancelDragTimer();
        // Every endDrag clears dragging, so this branch only runs when no move arrived since
        // beginDrag, and the release counts as a tap.
        if(dragging){
            handler.setBounds(x,y);
            handler.activate();
            reset();
        }
        else if(Math.abs(lastY - startY) > threshold){
            // Reached only after a committed move, since lastY equals startY until recordSpeed
            // runs.
            recordSpeed();
            targetIndex = clampTarget(velocity);
            handler.setPosition(ScrollController.velocity,targetIndex);
            if(velocity > minDistance){
                switch(direction){

                case Canvas.UP:
                    ScrollController.scheduleUp(targetIndex);
                    return;

                case Canvas.DOWN:
                    ScrollController.scheduleDown(targetIndex);
                    return;

                }
            }
            else settleScroll();
        }
        else finishScroll();
    }
    private static void finishScroll(){

        handler.activate();
        reset();
    }

    /**
     * DOWN measures scrollRowDown() and UP measures scrollRowUp(). The step
     * timers in onTimer re-measure the same way.
     */
    private static void vibrateAndMeasure(int direction){
        FringMidlet.display.vibrate(FringMidlet.getVibrationLength());
        if(direction == Canvas.DOWN)
            ScrollController.pendingDelta = handler.scrollRowDown();
        else
            ScrollController.pendingDelta = handler.scrollRowUp();

    }

    // Vibrate and measure the remaining distance; returns false when this direction is refused
    private static boolean tryCommit(int direction){
        // A zero delta accepts either direction. A positive delta always accepts UP and accepts
        // DOWN only while below minStep; a negative delta mirrors that. An accepted call vibrates
        // and re-measures pendingDelta, and a refusal changes nothing.
        if(Math.abs(ScrollController.pendingDelta) != 0){
            if( ScrollController.pendingDelta > 0)
                if(direction == Canvas.DOWN && Math.abs(ScrollController.pendingDelta) < ScrollController.minStep){
                    vibrateAndMeasure(direction);
                }
                else if( direction == Canvas.UP ){
                    vibrateAndMeasure(direction);
                }
                else return false;

            else if( ScrollController.pendingDelta < 0 )
                if( direction == Canvas.UP && Math.abs(ScrollController.pendingDelta) < ScrollController.minStep){
                    vibrateAndMeasure(direction);
                }
                else if( direction == Canvas.DOWN ){
                    vibrateAndMeasure(direction);
                }
                else return false;

            return true;
        }
        else {
            vibrateAndMeasure(direction);
            return true;
        }

    }

    // Capture speed / movement tracking after a committed scroll step
    private static void recordSpeed(){

        // The speed is in threshold units per second. For example, 60 px with threshold 10 over
        // 300 ms gives 6 / 300 * 1000 = 20.
        float distance = (float)Math.abs(startY - currentY);
        distance /= (float)threshold;

        speed = velocity = (int)( (distance / (System.currentTimeMillis()- startTime)) * 1000.0f);

        lastX = currentX;
        lastY = currentY;
        lastTime = System.currentTimeMillis();

        moveCount++;
    }

    /**
     * Also resets step to defaultStep. A velocity of 20 gives 19, and anything above 21 is capped
     * at maxSteps (20).
     */
    private static int clampTarget(int velocity){
        step = defaultStep;
        return Math.min(velocity - 1, maxSteps);
    }

    public static void scheduleDown(int ticks){

        // Makes the first step tick after scheduling silent.
        awaitingFeedback = true;
        // A refusal leaves pendingDelta unchanged, so the fallback scheduleUp is always accepted
        // and the two methods never bounce back and forth.
        if(tryCommit( Canvas.DOWN )){
            handler.setPosition(ScrollController.pendingDelta, 0);
            ScrollController.remainingTicks = ticks;
            // DOWN runs the timer started by startUpTimer, which onTimer re-measures with
            // scrollRowDown.
            startUpTimer();
        }
        else scheduleUp(minStep);
    }

    private static void scheduleUp(int ticks){

        awaitingFeedback = true;
        if(tryCommit( Canvas.UP ) ){
            handler.setPosition(ScrollController.pendingDelta, 0);
            ScrollController.remainingTicks = ticks;
            startDownTimer();
        }
        else scheduleDown(minStep);
    }

    /**
     * The second test reads pendingDelta after scheduleUp may have re-measured it, so both
     * branches can run in one call. A zero delta runs neither.
     */
    private static void settleScroll(){

        if(ScrollController.pendingDelta > 0)
            scheduleUp(Math.abs(pendingDelta));

        if(ScrollController.pendingDelta < 0)
            scheduleDown(Math.abs(pendingDelta));
    }
    private static void restartDragTimer(){
        cancelDragTimer();
        // timerDelay is only a copy of timerPeriod.
        timerDelay = ScrollController.timerPeriod;
        // Schedule the missing-release event after a while
        dragTimer.startReleaseTimer(ScrollController.timerDelay);
    }
    private static void cancelDragTimer(){

        if( dragTimer != null)
            dragTimer.cancelTimer();
    }
    // Start the step timer which calls back onTimer
    private static void startUpTimer(){

        // remainingTicks must be non-zero here. For example, 500 over 20 ticks gives 25 per tick.
        scrollAmount = scrollTotal / ScrollController.remainingTicks;
        ScrollController.upTimer.startDragUpTimer(ScrollController.scrollAmount);
    }
    private static void startDownTimer(){

        // Both directions run on upTimer, so cancelAllTimers stops either one.
        scrollAmount = scrollTotal / ScrollController.remainingTicks;
        ScrollController.upTimer.startDragDownTimer(ScrollController.scrollAmount);
    }
    private static void cancelAllTimers(){

        if( upTimer != null)
            upTimer.cancelTimer();
        if( dragTimer != null)
            dragTimer.cancelTimer();
    }
    /**
     * The missing-release timer ends the drag through onDrag, whose coordinates are only used
     * while a drag is still marked active. Any other name is a step tick.
     */
    public static void onTimer(String name){

        // The release event never arrived: finish the drag as if the pointer was released
        if(name.equals("PointerReleasedMissingEventTimer"))
            onDrag(-1,-1);

        else{
            remainingTicks -= computeStep(ScrollController.remainingTicks);
            // Scroll animation completed
            if( ScrollController.remainingTicks <= 0){
                // Clean up any leftover distance using the matching transition
                if(ScrollController.pendingDelta != 0)
                    settleScroll();
                handler.activate();
                ScrollController.remainingTicks = 0;
                ScrollController.scrollAmount   = 0;
            }
            else {
                // Vibrate on every tick except the first one after scheduling, and on the last tick
                if(!awaitingFeedback ||remainingTicks == 1)
                    FringMidlet.display.vibrate(FringMidlet.getVibrationLength());
                awaitingFeedback = false;
                if( name.equals("ContactListDragUpTimer")){

                    try {
                        // If this throws, pendingDelta keeps its previous value.
                        ScrollController.pendingDelta = handler.scrollRowDown();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // Re-measure the distance and restart the animation while it is still large
                    if( (Math.abs(ScrollController.pendingDelta) + 1) > ScrollController.minStep ){
                        // With minStep 2, the animation restarts while |pendingDelta| is at least
                        // 2. Smaller leftovers just run the next step.
                        ScrollController.scheduleUp(ScrollController.minStep);
                    }
                    else ScrollController.startUpTimer();

                }
                else if( name.equals("ContactListDragDownTimer")){

                    try {
                        ScrollController.pendingDelta = handler.scrollRowUp();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // Re-measure the distance and restart the animation while it is still large
                    if( (Math.abs(ScrollController.pendingDelta) + 1) > ScrollController.minStep ){
                        ScrollController.scheduleDown(ScrollController.minStep);
                    }
                    else ScrollController.startDownTimer();
                }
            }
        }
    }
    // Static tuning parameters
    private static int scrollTotal      =  500;
    private static int minStep          =  2;
    private static int timerPeriod      =  500; // Delay of the missing-release timer
    private static int minDistance      =  2;
    private static int maxSteps         =  20;
    private static int maxCount         =  20;
    private static float speedFactor     =  1.0f;
    private static int lowerLimit       =  20;
    private static int defaultStep      =  3;
}
