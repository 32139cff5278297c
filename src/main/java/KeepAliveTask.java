/**
 * Runs a two-timer keep-alive for a gateway connection, with each timer reporting back through
 * onTimer by its task name. Each poll level, 0 to 3, picks a mode timeout and a tic interval from
 * intervals. A tic reschedules itself and, when the connection is not sending, notifies state 79.
 * A mode expiry climbs one level, stays at 3 once there, and sends the same notice. requestLevel
 * accepts only a one-step climb with enter set, any drop, or a repeat of 3; 100 saves the level
 * and drops to 0, and 101 restores it from 0. Each accepted change cancels and reschedules both
 * timers.
 */
public class KeepAliveTask extends Thread implements Observer  {

	private DelayedTask modeTimer;
    private DelayedTask ticTimer;
	protected int savedLevel;
	protected int pollLevel;

	// per poll level: { mode timeout, tic interval } in milliseconds
	private int[][] intervals;

	private final HttpGatewayConnection owner;

	protected KeepAliveTask(HttpGatewayConnection owner) {
		this.owner = owner;
		modeTimer = null;
        ticTimer = null;
        pollLevel = 0 ;
        savedLevel = 0 ;

		intervals = new int[][] { 	{ 45000, 1500},
									{ 60000, 3000},
									{ 120000, 10000},
									{ 300000, 180000 }
		 };
	}

	public synchronized void run() {
		try {
		    pollLevel = 0 ;
		    savedLevel = 0 ;
		    rescheduleMode();
		    rescheduleTic();
		} catch (Exception e) {
		    ErrorLog.logError("jpcComm:HttpHandler:KeepAliveProcess:run: error,", e);
		    HttpGatewayConnection.getOwner(owner).reconnect();
		}
	}


	protected void cancelTimers() {
		if(modeTimer != null)
        {
            synchronized (modeTimer)
            {
                modeTimer.cancel();
                modeTimer = null;
            }
        }

        if(ticTimer != null)
        {
            synchronized (ticTimer)
            {
                ticTimer.cancel();
                ticTimer = null;
            }
        }

	}


	protected void onModeExpired() {
		try {
		    if (pollLevel < 3 )
		    {
                requestLevel(pollLevel + 1, true);
		    }
            else
            {
                requestLevel(pollLevel, true);
            }

            if(!owner.isSending())
            {
                HttpGatewayConnection.getOwner(owner).notifyState(79, null);
            }
        } catch (Exception e) {
            ErrorLog.logError("jpcComm:HttpHandler:KeepAliveProcess:onTmrModeExpired: error,", e);
        }
    }

    private void rescheduleTic()
    {
        try
        {
            if(ticTimer != null)
            {
                synchronized (ticTimer)
                {
                    ticTimer.cancel();
                    ticTimer = null;
                    ticTimer = new DelayedTask("PollingTimerTic", this);
                    ticTimer.scheduleOnce(intervals[pollLevel][1]);
                }
            }
            else
            {
                ticTimer = new DelayedTask("PollingTimerTic", this);
                ticTimer.scheduleOnce(intervals[pollLevel][1]);
            }            
        }
        catch (Exception e)
        {
            ErrorLog.logError("jpcComm:HttpHandler:KeepAliveProcess:reScheduleTicTimer: error,", e);
        }

    }

	private synchronized void rescheduleMode() {
		if(modeTimer != null)
        {
            synchronized (modeTimer)
            {
                modeTimer.cancel();
                modeTimer = null;
            }
        }

         modeTimer = new DelayedTask("PollingTimerMode", this);
         modeTimer.scheduleOnce(intervals[pollLevel][0]);
     }

    // 100 saves the current level and drops to level 0, 101 restores the saved level
    protected synchronized void requestLevel(int newMode, boolean enter)
    {
        if (newMode == 100) {
            if ( pollLevel == 0)
            {
                return ;
            }
            savedLevel = pollLevel;
            applyLevel(0);
            return;
        } else if (newMode == 101) {
            if ( pollLevel == 0 )
            {
                applyLevel( savedLevel );
            }
            return;
        }
        else if ((newMode == pollLevel + 1 && enter) ||
                 ( newMode < pollLevel) ||
                 ( newMode == 3 && pollLevel == 3  ) )
        {
            applyLevel(newMode);
            return;
        }
    }

    private void applyLevel(int newMode) {
    	try {
            pollLevel = newMode;
            rescheduleMode();
            rescheduleTic();
    	} catch ( Exception e ) { }
    }

    public void onTimer(String taskName) 
    {
         if(taskName.equals("PollingTimerMode"))
        {
            try
            {
                onModeExpired();
            }
            catch (Exception e)
            {
                ErrorLog.logError("jpcComm:HttpHandler:KeepAliveProcess:executeTask(TASK_ID_POLL_TMR_MOD): ERROR,", e);
            }
            return;
        }
         
        if(taskName.equals("PollingTimerTic"))
        {
            try
            {
                rescheduleTic();
                if(!owner.isSending())
                {
                    HttpGatewayConnection.getOwner(owner).notifyState(79, null);
                }
            }
            catch (Exception e)
            {
                ErrorLog.logError("jpcComm:HttpHandler:KeepAliveProcess:executeTask(TASK_ID_POLL_TMR_TIC): ERROR,", e);
            }
            return;
        }

    }
}
