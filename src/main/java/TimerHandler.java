/**
 * Keeps one reference to a one-shot timer for scroll gestures. Each start method schedules a timer
 * under its own fixed id, and cancelTimer stops it. When the timer fires, onTimer clears the
 * reference and passes the id to ScrollController.
 */
class TimerHandler implements Observer
{
    private DelayedTask timer = null;

    public void cancelTimer()
    {
        if (timer != null) { timer.cancel(); }
        timer = null;
    }


    public void startDragUpTimer(int delay)
    {
        timer = new DelayedTask("ContactListDragUpTimer", this);
        timer.scheduleOnce(delay);
    }

    public void startDragDownTimer(int delay)
    {
        timer = new DelayedTask("ContactListDragDownTimer", this);
        timer.scheduleOnce(delay);
    }

    public void startReleaseTimer(int delay)
    {
        timer = new DelayedTask("PointerReleasedMissingEventTimer", this);
        timer.scheduleOnce(delay);
    }

    public void onTimer(String ID)
    {
        timer = null;
        ScrollController.onTimer(ID);
    }
}
