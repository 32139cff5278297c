import org.junit.BeforeClass;
import org.junit.Test;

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
		Host.pick("Open");
		Host.waitForText("Today's news");
		Host.pick("Headlines");
		Host.waitForText("Headline two");
		Host.pick("Desk");
		Host.waitForText("Write to the news desk:");
		Thread.sleep(1000);
		Host.type("Text:", "hello desk");
		Thread.sleep(500);
		Host.pick("Desk");
		Host.waitForText("You wrote: hello desk");
		Host.pick("Topics");
		Host.waitForText("Weather");
	}
}
