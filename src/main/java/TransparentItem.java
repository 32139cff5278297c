/*
 * An invisible spacer that takes key events for its TabbedForm and passes presses to the form's
 * focused item as an ItemKeyHandler. Showing or hiding it restarts a 90-second one-shot
 * DelayedTask; when the task fires, the page is told it is in the background. In background mode
 * these notifications are ignored unless state is 3. Traversal always returns false after the form
 * refreshes focus, so focus never stays on the spacer.
 */
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Graphics;

public class TransparentItem extends CustomItem implements Observer {
   private boolean repeatToggle = false;
   /**
    * Compared only with 3 in hideNotify and showNotify; state 3 keeps visibility handling active
    * in background mode.
    */
   private int state = -1;
   private TabbedForm page = null;
   private DelayedTask hideTimer = null;

   public TransparentItem(String label, TabbedForm page, int state) {
      super(label);
      this.page = page;
      this.state = state;
   }

   public int getMinContentHeight() {
      return FringMidlet.getSpacerHeight();
   }

   public int getMinContentWidth() {
      return FringMidlet.getSpacerWidth();
   }

   public int getPrefContentHeight(int width) {
      return this.getMinContentHeight();
   }

   public int getPrefContentWidth(int height) {
      return this.getMinContentWidth();
   }

   protected void paint(Graphics graphics, int width, int height) {
   }

   protected boolean traverse(int direction, int viewportWidth, int viewportHeight, int[] visibleRect) {
      this.page.refreshFocus();
      this.page.startRepainter();
      this.page.stopRepainter();
      return false;
   }

   protected void traverseOut() {
   }

   protected void keyRepeated(int keyCode) {
      if(this.page.isKeysIgnored()) {
         return;
      }

      // only every second repeat is handled as a key press
      this.repeatToggle = !this.repeatToggle;
      if(this.repeatToggle) {
         this.keyPressed(keyCode);
      }

   }

   protected void keyReleased(int keyCode) {
      // In release-key mode the release is handled as the press, and focus is refreshed after it.
      if(FringMidlet.isReleaseKeyMode()) {
         this.keyPressed(keyCode);
         this.page.refreshFocus();
      }

   }

   /**
    * The focused item must implement ItemKeyHandler; a failed cast, like any other error, is
    * caught and logged.
    */
   protected synchronized void keyPressed(int keyCode) {
      try {
         if(this.page.isKeysIgnored()) {
            return;
         }

         ((ItemKeyHandler)this.page.getFocusItem()).onItemKey(this.page.getFocusTarget(), keyCode, this.getGameAction(keyCode));
      } catch (Exception err) {
         ErrorLog.logError("TransparentItem:keyPressed: error,", err);
      }
   }

   protected void hideNotify() {
      if(this.state != 3 && FringMidlet.isBackgroundMode()) {
         return;
      }

      this.restartHideTimer();
   }

   protected void showNotify() {
      if(this.state != 3 && FringMidlet.isBackgroundMode()) {
         return;
      }

      // In the foreground the hide timer is restarted; in background mode with state 3 any pending
      // timer is cancelled. In both cases the page is then told it is in the foreground.
      if(!FringMidlet.isBackgroundMode()) {
         this.restartHideTimer();
      } else if(this.hideTimer != null) {
         this.hideTimer.cancel();
         this.hideTimer = null;
      }

      this.page.onForeground();
   }

   /**
    * Synchronized, and the old timer is cancelled first, so each item has at most one hide timer
    * waiting.
    */
   private synchronized void restartHideTimer() {
      if(this.hideTimer != null) {
         this.hideTimer.cancel();
         this.hideTimer = null;
      }

      this.hideTimer = new DelayedTask("HideNotifyTimer", this);
      // 90000 ms is 90 seconds without a new show or hide notification.
      this.hideTimer.scheduleOnce(90000L);
      this.page.markShown();
   }

   /**
    * Other task ids are ignored; an error from onBackground is logged rather than thrown from the
    * timer.
    */
   public void onTimer(String taskId) {
      if(taskId.equals("HideNotifyTimer")) {
         try {
            this.page.onBackground();
         } catch (Exception err) {
            ErrorLog.logError("TransparentItem:executeTask(TASK_ID_HIDE_NTFY_TMR): ERROR:", err);
         }

         return;
      }
   }
}
