package AlreNex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import browser.AppletPage;
import java.awt.Button;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class J3Test {

    private static int port;
    private static Pages.Card card;
    private AppletPage page;

    @BeforeClass
    public static void startCard() throws Exception {
        // One card service serves every test in the class, with the values fixed at start.
        port = Pages.freePort();
        card = new Pages.Card(port,
                "2d:28=80", "2d:3b=40", "2d:47=10",   // fan count, its limit, divisor bits 01 in mask 30
                "2d:2a=28", "2d:3c=50",               // temperature and limit
                "2d:20=c0", "2d:2b=d0", "2d:2c=b0",   // voltage, high and low limits
                "2d:50=32", "2d:51=64",               // current and limit
                "2d:40=1",                            // chassis intrusion bit set
                "192.0.2.7=1",                        // that system's status: alert
                "Vlong=" + "0".repeat(130) + "1.5");  // a reading by name of 133 characters
    }

    @AfterClass
    public static void stopCard() throws Exception {
        card.close();
    }

    @After
    public void close() {
        if (page != null) page.close();
    }

    /** A widget as the page embeds it: its kind, its size, then its own parameters. */
    private j3 widget(String cat, int width, int height, String... params) throws Exception {
        // A test's own parameters are added after these, so a name can appear twice, as ChipCode
        // does in the current test.
        List<String> args = new ArrayList<>(Arrays.asList("AlreNex.j3", "width=" + width, "height=" + height,
                "Item_Cat=" + cat, "Port=" + port, "Pooling=C8", "BusType=1", "ChipCode=0"));
        args.addAll(Arrays.asList(params));
        page = AppletPage.open(args.toArray(new String[0]));
        return (j3) page.getApplet();
    }

    private static void awaitField(j3 w, String path, Object value) throws Exception {
        Pages.await(path + " = " + value, () -> {
            try {
                return value.equals(Pages.field(w, path));
            } catch (Exception e) {
                // BooleanSupplier cannot throw checked exceptions, so reflection failures are
                // wrapped.
                throw new IllegalStateException(e);
            }
        });
    }

    @Test
    public void fanMeterShowsRpmAndLimit() throws Exception {
        j3 w = widget("FAN", 100, 100, "Slave=2d", "Offset=28", "HSlave=2d", "HOffset=3b",
                "DSlave=2d", "DOffset=47", "DMask=30");
        // The limit is 1350000 / 2 / 0x40 = 10546.875, cut to 10546, so results are truncated, not
        // rounded.
        awaitField(w, "fanMeter.m_ShowString", "5273");        // 1350000 / 2 / 0x80
        assertEquals("10546", Pages.field(w, "fanMeter.m_HighString"));
    }

    @Test
    public void thermometerShowsCelsiusFahrenheitAndLimit() throws Exception {
        j3 w = widget("TEMP", 100, 200, "Slave=2d", "Offset=2a", "HSlave=2d", "HOffset=3c");
        // 0x28 is 40 C, and 40 * 9 / 5 + 32 = 104 F; the 0x50 limit gives 80 C and 176 F.
        awaitField(w, "tempMeter.m_ShowString", "40C  104F");
        assertEquals("80C  176F", Pages.field(w, "tempMeter.m_HighString"));
    }

    @Test
    public void voltmeterShowsReadingAndLimits() throws Exception {
        j3 w = widget("VOLTAGE", 120, 100, "Slave=2d", "Offset=20", "HSlave=2d", "HOffset=2b",
                "LSlave=2d", "LOffset=2c", "VOL_FUNC=P12V");
        // 0xc0 = 192 and 192 / 16 = 12.0; the limits 0xd0 and 0xb0 give 208 / 16 = 13.0 and 176 /
        // 16 = 11.0.
        awaitField(w, "voltMeter.m_ShowString", "12.0");
        assertEquals("13.0", Pages.field(w, "voltMeter.m_HighString"));
        assertEquals("11.0", Pages.field(w, "voltMeter.m_LowString"));
    }

    @Test
    public void currentMeterShowsReadingAndLimit() throws Exception {
        j3 w = widget("CURRENT", 120, 100, "ChipCode=12", "Slave=2d", "Offset=50", "HSlave=2d", "HOffset=51",
                "CUR_FUNC=D2");
        // With D2 the reading is halved: 0x32 = 50 shows 25.0, and the 0x64 = 100 limit shows
        // 50.0.
        awaitField(w, "curMeter.m_ShowString", "25.0");
        assertEquals("50.0", Pages.field(w, "curMeter.m_HighString"));
    }

    @Test
    public void badSwitchClearsToGood() throws Exception {
        j3 w = widget("SWITCH", 100, 100, "Slave=2d", "Offset=40", "Comp_Name=Chassis_Intrusion",
                "Activate=1", "Mask=1", "ClearSlave=2d", "ClearOffset=40", "ClearMask=1");
        Component meter = (Component) Pages.field(w, "statusMeter");
        // Each image is known only by its top-left colour, so the two images must differ there for
        // the test to tell them apart.
        int open = Pages.art("chassisopen.gif"), ok = Pages.art("chassisok.gif");
        Pages.await("the chassis-open image", () -> Pages.screen(meter, 95, 95) == open);
        Button clear = (Button) Pages.field(w, "statusMeter.clearButton");
        Pages.await("the Clear button", clear::isVisible);
        clear.dispatchEvent(new ActionEvent(clear, ActionEvent.ACTION_PERFORMED, "Clear"));
        // The card has to log the clear of 2d:40 before the meter is expected to read Good.
        Pages.await("the clear at the card", () -> card.lines.contains("clear 2d:40"));
        awaitField(w, "statusMeter.m_ShowString", "Good");
        Pages.await("the chassis-ok image", () -> Pages.screen(meter, 95, 95) == ok);
    }

    @Test
    public void readingByNameOfMoreThan127Characters() throws Exception {
        j3 w = widget("VOLTAGE", 120, 100, "BusType=4", "ChipCode=27", "Comp_Name=Vlong", "Slave=0", "Offset=0",
                "HSlave=0", "HOffset=0", "LSlave=0", "LOffset=0", "VOL_FUNC=P12V");
        // The card's value has 130 leading zeros, and the meter shows it as the number 1.5.
        awaitField(w, "voltMeter.m_ShowString", "1.5");
    }

    @Test
    public void systemStatusPointsPageImage() throws Exception {
        int mark = Pages.mark();
        widget("STATUS", 20, 20, "IP=192.0.2.7", "ImgName=sys1");
        // Status 1, given for this address when the card started, shows as the alert image and
        // title.
        Pages.await("the page's image", () -> Pages.printedSince(mark).contains(
                "self.document.images['sys1'].src='/AlreNex/systemstatus_alert.gif';\n"
                + "self.document.images['sys1'].title='Alert';\n"));
    }

    @Test
    public void showJavascriptMsgAlerts() throws Exception {
        widget("STATUS", 20, 20, "IP=192.0.2.8", "ImgName=sys2");
        // Taken after the widget opens, so its own status script is not counted.
        int mark = Pages.mark();
        page.call("ShowJavascriptMsg disk full");
        assertTrue(Pages.printedSince(mark).contains("alert(disk full)\n"));
    }

    // the conversion rules the meters rest on

    private final j3 rules = new j3();

    private Object rule(String name, Class<?>[] types, Object... args) throws Exception {
        // getDeclaredMethod matches exact parameter types, so callers must cast to byte where the
        // method takes a byte.
        Method m = j3.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(rules, args);
    }

    private String fan(int data, int chip, int divisor) throws Exception {
        return (String) rule("FANConver", new Class<?>[] {int.class, byte.class, int.class}, data, (byte) chip, divisor);
    }

    private int divisor(int data, int chip, int mask) throws Exception {
        return (int) rule("DIVISORConver", new Class<?>[] {int.class, byte.class, int.class}, data, (byte) chip, mask);
    }

    private String volt(int data, int func, int chip) throws Exception {
        return (String) rule("VOLTAGEConver", new Class<?>[] {int.class, int.class, byte.class}, data, func, (byte) chip);
    }

    private String temp(int data) throws Exception {
        return (String) rule("TEMPConver", new Class<?>[] {byte.class}, (byte) data);
    }

    @Test
    public void fanPerChipFamilyAndDivisor() throws Exception {
        assertEquals(2, divisor(0x10, 0, 0x30));   // 2 to the bits
        // (0xc0 & 0xc0) >> 6 = 3, and 2 to the 3rd is 8.
        assertEquals(8, divisor(0xc0, 0, 0xc0));
        assertEquals(4, divisor(0x0c, 3, 0x0c));   // chips 3 and 16: bits + 1
        assertEquals(1, divisor(0xff, 6, 0x30));   // chip 6 has none
        assertEquals("5273", fan(0x80, 0, 2));
        // Counts of 0xff, 0xffff, 0xfff or 0 mean no reading, each for its own chip family.
        assertEquals("N/A", fan(0xff, 0, 1));
        assertEquals("4000", fan(1350, 3, 1));     // 5400000 / count
        assertEquals("N/A", fan(0xffff, 3, 1));
        assertEquals("2000", fan(675, 17, 1));     // 1350000 / count
        assertEquals("N/A", fan(0xfff, 17, 1));
        assertEquals("500", fan(1350, 25, 1));     // 675000 / count
        // 2 * 32 + 0x10 = 80, and 1350000 / 80 = 16875.
        assertEquals("16875", fan(0x0210, 28, 1)); // high byte in units of 32
        // 0x40 * 30 / 0.262 = 7328.2, shown as 7328.
        assertEquals("7328", fan(0x40, 6, 1));     // count * 30 / 0.262
        assertEquals("N/A", fan(0, 6, 1));
        assertEquals("5000", fan(5000000, 39, 1)); // a reading by name, times 1000
    }

    @Test
    public void voltagePerChipAndFunction() throws Exception {
        assertEquals("12.0", volt(0xc0, 0, 0));    // P12V
        assertEquals("4.99", volt(0xc0, 1, 0));    // P5V
        assertEquals("0.0", volt(0x10, 2, 1));     // P33V at or below 0x10 reads 0
        assertEquals("3.33", volt(0xd0, 2, 1));
        assertEquals("-4.5", volt(0x40, 5, 1));    // N5V
        // For chip 39 the value is in thousandths: 12123 becomes 12.123.
        assertEquals("12.123", volt(12123, 0, 39));
    }

    @Test
    public void currentDividerD1ShowsTheReadingItself() throws Exception {
        assertEquals("50.0", rule("CURRENTConver", new Class<?>[] {byte.class, int.class, byte.class}, (byte) 50, 0, (byte) 0x12));
    }

    @Test
    public void temperatureNotAvailableAndLevels() throws Exception {
        assertEquals("40C  104F", temp(0x28));
        assertEquals("N/A", temp(0x7f));
        // As a byte, 0x80 is -128.
        assertEquals("N/A", temp(0x80));
        assertEquals("N/A", temp(0));
        // Readings 1 to 3 are shown as levels, not as degrees.
        assertEquals("Low", temp(1));
        assertEquals("Medium", temp(2));
        assertEquals("High", temp(3));
    }
}
