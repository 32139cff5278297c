import java.util.Vector;

import javax.microedition.lcdui.Command;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A service contact: its pages (text, list, text with a field) and commands from the stand-in. */
public class FeedTest {
	@BeforeClass
	public static void startApp() throws Exception {
		Host.start();
		Host.signUp("alice", "Alice", "secret1");
	}

	@Test
	public void serviceContactOpensPagesAndRunsCommands() throws Exception {
		Host.waitForText("News");
		// Watches the tab bar while the tab opens: a selected tab always has its icon to paint.
		final Object bar = Host.field(Host.current(), "tabs");
		final boolean[] selected = (boolean[]) Host.field(bar, "selected");
		final Object[] images = (Object[]) Host.field(bar, "images");
		final boolean[] unpainted = { false, true };
		Thread watcher = new Thread() {
			public void run() {
				while (unpainted[1]) {
					for (int i = 43; i < selected.length; i++) {
						unpainted[0] |= selected[i] && images[i] == null;
					}
				}
			}
		};
		watcher.start();
		Host.pick("Open");
		Host.waitForText("Today's news");
		unpainted[1] = false;
		assertFalse("a selected tab without its icon", unpainted[0]);
		// The page's wrapped lines in their order.
		String page = Host.screenText();
		assertTrue(page, page.indexOf("Today's news") < page.indexOf("sunny, then"));
		Host.pick("Headlines");
		Host.waitForText("Headline two");
		// The first row's own command, though the second row's came first.
		Host.pick("Read");
		Host.waitForText("Today's news");
		Host.pick("Headlines");
		Host.waitForText("Headline two");
		// The focused row of a list page: its text stands out from its background.
		Object row = Host.field(Host.call(Host.current(), "getFocusItem"), "view");
		assertFalse(Host.field(row, "foregroundColor").equals(Host.field(row, "backgroundColor")));
		Host.pick("Desk");
		Host.waitForText("Write to the news desk:");
		Thread.sleep(1000);
		Host.type("Text:", "hello desk");
		Thread.sleep(500);
		Host.pick("Desk");
		Host.waitForText("You wrote: hello desk");
		// A second text goes out alone.
		Thread.sleep(1000);
		Host.type("Text:", "again");
		Thread.sleep(500);
		Host.pick("Desk");
		Host.waitForText("You wrote: again");
		Host.pick("Topics");
		Host.waitForText("Weather");
		// Opened again, the contact offers its commands once.
		Host.pick("Close");
		Host.waitForText("News");
		Host.pick("Open");
		Host.waitForText("Today's news");
		Thread.sleep(1000);
		Vector commands = Host.commands();
		int today = 0;
		for (int i = 0; i < commands.size(); i++) {
			today += "Today".equals(((Command) commands.elementAt(i)).getLabel()) ? 1 : 0;
		}
		assertEquals(1, today);
	}

	@Test
	public void pageWithOver127ElementsParsesThemAll() {
		StringBuffer data = new StringBuffer("\u0001\u0000\u0000\u0000\u0080");
		for (int i = 0; i < 128; i++) {
			data.append("\u0002\u0000");
		}
		ScreenData page = new ScreenData();
		page.parse(data.append('\u0000').toString());
		assertEquals(128, page.elements.size());
	}
}
