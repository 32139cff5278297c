/*
 * Animates a non-interactive gauge with maximum 10 from its own thread, showing 0 to 10 in turn,
 * one step every 750 ms. startThread and stopThread switch the loop on and off. setPaused(false)
 * makes the loop wait on the gauge's monitor, and setPaused(true) notifies it, so the count
 * restarts from 0.
 */
import javax.microedition.lcdui.Gauge;

public class ProgressGauge extends Gauge implements Runnable {
    private int		    instanceId  = 0;
    private boolean	    paused	= false;
    private int		    value	= 0;
    private Thread	    animThread	= null;
    private boolean     running	= false;
    private final  UiManager owner; // synthetic
    protected ProgressGauge(UiManager _hcp, String label) {
        super(label, false, 10, 0);
        this.owner = _hcp;
        instanceId = 0;
        paused = false;
        value = 0;
        animThread = null;
        running = false;
    }

    /**
     * Needs a prior startThread; the interrupt wakes a sleeping or waiting loop so it sees running
     * false.
     */
    protected void stopThread() {
        running = false;
        animThread.interrupt();
        animThread = null;
    }

    protected void startThread() {
        running = true;
        animThread = new Thread(this, this.getName());
        animThread.start();
    }

    public void run() {
        while (running == true) {
            if (paused == true) {
                synchronized (this) {
                    try {
                        // Checked again under the lock, so a resume just before the wait is not lost.
                        if (paused == true) this.wait();
                        // After a pause the count restarts from 0.
                        value = 0;
                    }
                    catch (InterruptedException ie) {
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            try {
				    				   	
                Thread.sleep(750);
                setValue(value);

                value++;
                // Value 10 is shown, then becomes 11 and wraps to 0 for the next step.
                if (value > 10) {
                    value = 0;
                }
            } catch (InterruptedException ie) {
            } catch (Exception e) {
                System.out.println("UIManager:BaseGauge:run: ex: " + e + ", " + e.getMessage());
                e.printStackTrace();
            }

        }
    }

    protected void setPaused(boolean doAnimation) {
        boolean bPaused;
        value = 0;
        bPaused = !doAnimation;

        try {
            paused = bPaused;
            if (doAnimation == true) {
                synchronized (this) {
                    this.notifyAll();
                }
            }
        }
        catch (Exception e) {
        }
    }

    /**
     * Used as the thread name; instanceId stays 0 here, so each gauge thread is named
     * "BaseGauge_0".
     */
    public String getName() {
        return "BaseGauge_" + instanceId;
    }
}
