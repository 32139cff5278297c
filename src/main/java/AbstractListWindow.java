/*
 * Declares what a list window must supply to its tabbed form: loading rows from a parsed frame or
 * a contact entry, returning its labels and last index, and clearing its commands.
 */
import java.util.Vector;

public abstract class AbstractListWindow extends ContentWindow {
   public AbstractListWindow(TabbedForm form) {
      super(form);
   }

   public abstract ContentWindow asScreen();

   public abstract void loadContent(FrameParser frame, String text);

   public abstract int getLastIndex();

   public abstract Vector getLabels();

   public abstract void setPage(ContactEntry2 page);

   public abstract void clearCommands();
}
