import org.junit.Test;

/** Quit, from the main menu; the MIDlet is gone after it, so this test has a host of its own. */
public class QuitTest extends GameTestBase {

    @Test
    public void quitEndsTheMIDlet() throws Exception {
        MenuTest.open(6);
        await("the MIDlet to end", () -> org.microemu.MIDletBridge.getCurrentMIDlet() != midlet);
    }
}
