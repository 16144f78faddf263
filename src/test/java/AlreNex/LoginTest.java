package AlreNex;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import browser.AppletPage;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class LoginTest {

    private AppletPage page;
    private Login login;

    @Before
    public void open() throws Exception {
        page = AppletPage.open("AlreNex.Login", "width=260", "height=260");
        login = (Login) page.getApplet();
    }

    @After
    public void close() {
        page.close();
    }

    @Test
    public void buttonHandsNameAndDigestToPage() throws Exception {
        int mark = Pages.mark();
        login.ID.setText("alice");
        login.PWD.setText("secret");
        Pages.click(login.jb1, 10, 10);
        // MD5 of "alicesecret"
        Pages.await("login()", () -> Pages.printedSince(mark).contains("login(alice, c4e31313222cf05fcdd1fc068af5570e)\n"));
    }

    @Test
    public void emptyPasswordShowsFillInStripAndNoLogin() throws Exception {
        int mark = Pages.mark();
        int fillIn = Pages.art("loginbm1.gif");
        // The strip must not already show, or the wait below would pass at once.
        assertTrue(Pages.screen(login.drawarea, 30, 165) != fillIn);
        login.ID.setText("alice");
        Pages.click(login.jb1, 10, 10);
        Pages.await("the fill-in strip", () -> Pages.screen(login.drawarea, 30, 165) == fillIn);
        assertFalse(Pages.printedSince(mark).contains("login("));
    }
}
