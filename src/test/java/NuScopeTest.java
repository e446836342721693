/*
 * Drives the nuScope1_3 sketch end to end with no window. Each test first runs connect(): it
 * starts a socat pty pair, gives the sketch an offscreen 850x800 Java2D surface, runs setup and
 * clicks the sketch's list row for PORT. Tests write scope packets to the pty end held in pic and
 * wait until the sketch's nCharTotal has counted every byte before checking its fields. settings()
 * reads back what the sketch sends. close() stops the sketch's port before socat is destroyed.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.nio.file.*;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import org.junit.jupiter.api.*;
import processing.awt.PGraphicsJava2D;
import processing.core.*;
import processing.serial.Serial;

/**
 * Runs the sketch on an offscreen Java2D surface, connected through the real Serial library to
 * /dev/ttyUSB9, one end of a socat pty pair; the test plays the scope on the other end.
 */
class NuScopeTest {
  static final String PORT = "/dev/ttyUSB9";
  Process socat;
  RandomAccessFile pic;
  nuScope1_3 s;

  @BeforeEach
  void connect() throws Exception {
    // The temporary directory only holds the name of socat's second link, which socat creates.
    Path end = Files.createTempDirectory("nuscope").resolve("pic");
    socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + PORT, "pty,raw,echo=0,link=" + end)
        .inheritIO().start();
    // socat makes its links after start() returns, so opening either end before both exist would
    // fail.
    waitFor(() -> Files.exists(Path.of(PORT)) && Files.exists(end));
    pic = new RandomAccessFile(end.toFile(), "rw");
    PGraphics pg = new PGraphicsJava2D();
    // The instance initializer swaps in the offscreen graphics and a PSurfaceNone before setup
    // runs, and beginDraw lets setup draw straight away.
    s = new nuScope1_3() {{
      pg.setParent(this); pg.setPrimary(false); pg.setSize(850, 800);
      g = pg; surface = new PSurfaceNone(pg); pg.beginDraw();
    }};
    s.setup();
    // Port rows start at y 115 and are 25 pixels apart, so if PORT is third in the list (row 2),
    // the click lands at y 165.
    int row = Arrays.asList(Serial.list()).indexOf(PORT);
    assertEquals(Math.min(Serial.list().length, 20), s.PortsShown);
    click(200, 115 + 25 * row);
  }

  @AfterEach
  void close() throws Exception {
    // usbPort is null if connect() failed before the click connected the port.
    if (s.usbPort != null) s.usbPort.stop();
    pic.close();
    socat.destroy();
    socat.waitFor();
  }

  static void waitFor(BooleanSupplier done) throws InterruptedException {
    // Polls at most 500 times, 10 ms apart, for about five seconds; the final check fails the test
    // if the condition is still false.
    for (int i = 0; i < 500 && !done.getAsBoolean(); i++) Thread.sleep(10);
    assertTrue(done.getAsBoolean(), "timed out");
  }

  void click(int x, int y) {
    // The handlers read mouseX, mouseY and key from the sketch's fields, so setting them stands in
    // for a real event.
    s.mouseX = x;
    s.mouseY = y;
    s.mouseClicked();
  }

  void key(int k) {
    s.key = (char) k;
    s.keyPressed();
  }

  // Sends one packet as the scope does: cmd, then each value as 6-bit groups (count, value pairs).
  void packet(int cmd, int... countValue) throws Exception {
    ByteArrayOutputStream p = new ByteArrayOutputStream();
    p.write(cmd);
    for (int i = 0; i < countValue.length; i += 2)
      for (int g = countValue[i] - 1; g >= 0; g--) p.write(0x40 | ((countValue[i + 1] >> (6 * g)) & 63));
    p.write(0);
    // before is read before writing. The wait covers the command and terminator too, e.g. 12 bytes
    // for the five 2-group values below.
    int before = s.nCharTotal;
    pic.write(p.toByteArray());
    waitFor(() -> s.nCharTotal == before + p.size());
  }

  void status(int supply, int ms, int count) throws Exception {
    // Version 13 takes 1 group, supply 2, milliseconds 5 and counter 5, so with the command and
    // the terminator a status packet is 15 bytes.
    packet(0x10, 1, 13, 2, supply, 5, ms, 5, count);
  }

  // Reads the next settings packet the sketch sent: 1, 18 fields of 0x40 + value, 2.
  int[] settings() throws IOException {
    // Skips any bytes before the start marker 1, and blocks until one arrives.
    while (pic.read() != 1) { }
    int[] f = new int[18];
    for (int i = 0; i < 18; i++) f[i] = pic.read() - 0x40;
    assertEquals(2, pic.read());
    return f;
  }

  @Test
  void clickOnListedPortConnects() {
    assertTrue(s.USBconnected);
    assertNotNull(s.usbPort);
    assertEquals(0, s.PortsShown);
  }

  @Test
  void tracePacketsFillBuffersAndDrawPlotsThem() throws Exception {
    // Command 5 asks for A and digital, so after start index 0 the values alternate between A and
    // digital: sample 0 is 700 and 0b100001, sample 1 is 300 and 0.
    packet(0x05, 2, 0, 2, 700, 2, 0b100001, 2, 300, 2, 0);
    assertEquals(700, s.Trace[0][0][0]);
    assertEquals(300, s.Trace[0][0][1]);
    assertEquals(0b100001, s.Trace[0][2][0]);
    assertEquals(0, s.Trace[0][1][0]);
    assertEquals(1, s.DataReceived);
    s.DelayRequested = 0;
    s.draw();
    // Sample A of 700 should plot at y = 20 + 256 - 175 = 101.
    int c = s.g.get(125, 20 + 256 - 700 / 4);
    assertTrue(((c & 255) > 128) && (((c >> 16) & 255) < 128), "blue point for sample A");
  }

  @Test
  void statusPacketSetsReadoutAndFrequencyAfter500ms() throws Exception {
    status(600, 400, 100);
    assertEquals(13, s.PicVersion);
    assertEquals(600, s.PicDcdcCurrent);
    assertEquals(400, s.PicMilliSeconds);
    assertEquals(100, s.PicDigitalCounter);
    assertTrue(s.DcdcStatus);
    assertEquals(0f, s.hertz);
    status(600, 1000, 400);
    assertEquals(400f, s.hertz);
  }

  @Test
  void supplyOffPaintsAnalogTracesAsNoSignal() throws Exception {
    // 601 has its low bit set, which the sketch must read as supply off.
    status(601, 0, 0);
    assertFalse(s.DcdcStatus);
    packet(0x01, 2, 3, 2, 700);
    // With the supply off, both analog channels store 0x0400 at index 3, even though command 1
    // sent only A.
    assertEquals(0x0400, s.Trace[0][0][3]);
    assertEquals(0x0400, s.Trace[0][1][3]);
  }

  @Test
  void panelClicksGoOutInTheSettingsPacket() throws Exception {
    click(700, 170 + 5 * 20 + 10);   // time base 20mS/div
    click(40, 300 + 30 + 10);        // Analog B on
    click(700, 625 + 10);            // power supply
    assertEquals(5, s.TimeBase);
    assertTrue(s.ChannelActive[1]);
    assertTrue(s.DcdcStatus, "the box follows the scope's status, not the click");
    s.SendPacketToPic();
    int[] f = settings();
    // f[3] is the time base, f[8] the channel bits (7 once B is on), f[10] the rate and f[11] the
    // supply bit toggled by the click.
    assertEquals(5, f[3]);
    assertEquals(7, f[8]);
    assertEquals(5, f[10]);
    assertEquals(1, f[11]);
  }

  @Test
  void triggerClickSetsChannelLevelAndMarker() throws Exception {
    s.TriggerMode = 1;
    click(300, 20 + 50);
    assertEquals(0, s.TriggerChannel);
    assertEquals(824, s.TriggerLevel);
    assertEquals(70, s.PixelTriggerLevel);
    s.SendPacketToPic();
    int[] f = settings();
    // 824 splits as 25 * 32 + 24.
    assertEquals(25, f[6]);
    assertEquals(24, f[7]);
    click(300, 580);                 // Digital 1
    assertEquals(2, s.TriggerChannel);
    assertEquals(824, s.TriggerLevel);
    assertEquals(560 + 32 - 5, s.PixelTriggerLevel);
  }

  @Test
  void keysSetSweepTriggerAndO6() {
    key('s'); assertEquals(1, s.SweepMode);
    key('F'); assertEquals(2, s.SweepMode);
    key(3);   assertEquals(0, s.SweepMode);
    key('u'); assertEquals(1, s.TriggerMode);
    key('D'); assertEquals(2, s.TriggerMode);
    key('r'); assertEquals(0, s.TriggerMode);
    key('1'); assertEquals(1, s.Pwm6Mode);
    key('0'); assertEquals(0, s.Pwm6Mode);
    assertEquals(0, s.ShutDown, "'1' is not Q");
    assertNull(s.filename, "'0' is not P");
  }

  @Test
  void pWritesPng() throws Exception {
    key('p');
    File f = new File(s.filename);
    try {
      // The name is nuScope_, eight digits, an underscore, seven digits and .png.
      assertTrue(s.filename.matches("nuScope_\\d{8}_\\d{7}\\.png"));
      waitFor(f::exists);
      assertEquals(850, javax.imageio.ImageIO.read(f).getWidth());
    } finally {
      f.delete();
    }
  }

  @Test
  void xExportsTheTraceOnScreen() throws Exception {
    // Command 7 sends A, B and digital for one sample at index 0.
    packet(0x07, 2, 0, 2, 612, 2, 462, 2, 0b101001);
    key('x');
    File f = new File(s.filename);
    try {
      String[] rows = PApplet.loadStrings(f);
      assertEquals(512, rows.length);
      // 612 becomes 1.0 and 462 becomes -0.5, as (v - 512) / 100 would give, and the six digital
      // bits 0b101001 follow, least significant first.
      assertEquals("0.0\t1.0\t-0.5\t1\t0\t0\t1\t0\t1", rows[0]);
      assertEquals("0.02", rows[1].split("\t")[0]);
    } finally {
      f.delete();
    }
  }

  @Test
  void qFreezesAndSendsRateZero() throws Exception {
    key('q');
    assertEquals(1, s.ShutDown);
    assertEquals(2, s.SweepMode);
    int[] f = settings();
    // f[2] is the sweep mode and f[10] the rate; PicScope stops streaming while the rate is 0.
    assertEquals(2, f[2]);
    assertEquals(0, f[10]);
  }

  @Test
  void packetsShorterThanTwoBytesAreOnlyCounted() throws Exception {
    packet(0x01, 2, 5, 2, 700);
    s.DataReceived = 0;
    s.serialEvent(s.usbPort);        // nothing pending: the last packet stays in UsbBuffer
    pic.write(0);                    // a lone terminator
    // The earlier packet is 6 bytes (command, two 2-group values and the terminator), and the lone
    // terminator makes 7.
    waitFor(() -> s.nCharTotal == 7);
    // A one-byte packet is counted but never parsed, so DataReceived stays 0.
    assertEquals(0, s.DataReceived);
  }

  @Test
  void endOfBufferFollowsTimeBaseAndSweepMode() throws Exception {
    // Start index 511 with one A sample fills the last slot of the buffer.
    packet(0x01, 2, 511, 2, 1);      // time base 0: keeps refilling the buffer on screen
    assertEquals(0, s.TraceSerial);
    s.TimeBase = 6;
    packet(0x01, 2, 511, 2, 1);
    assertEquals(1, s.TraceSerial);
    assertEquals(0, s.TraceDraw);
    s.SweepMode = 1;
    packet(0x01, 2, 511, 2, 1);
    assertEquals(1, s.TraceDraw);
    assertEquals(2, s.SweepMode, "single sweep turns into freeze");
    s.TraceSerial = 0;
    packet(0x01, 2, 511, 2, 1);
    assertEquals(2, s.TraceSerial, "freeze skips the buffer on screen");
  }

  @Test
  void markerEdgesOnlyBelowTimeBase5() throws Exception {
    // One sample at index 100 should leave -1 markers in A and B from 101 through at least 110,
    // and 0 again at 111.
    packet(0x01, 2, 100, 2, 700);
    assertEquals(-1, s.Trace[0][0][101]);
    assertEquals(-1, s.Trace[0][1][110]);
    assertEquals(0, s.Trace[0][0][111]);
    s.TimeBase = 5;
    packet(0x01, 2, 200, 2, 700);
    assertEquals(0, s.Trace[0][0][201]);
  }

  @Test
  void o6RampAndSineOnlyBelowTimeBase11() {
    s.Pwm6Mode = 3;
    s.TimeBase = 10;
    s.drawGUI(0, 0);
    assertEquals(3, s.Pwm6Mode);
    s.TimeBase = 11;
    // At time base 11, drawGUI resets O6 mode 3 to 0.
    s.drawGUI(0, 0);
    assertEquals(0, s.Pwm6Mode);
    // The click lands where the ramp option sits when it is shown; at time base 11 it must not
    // change the mode.
    click(690 + 70 + 10, 690 + 2 * 15 + 10);
    assertEquals(0, s.Pwm6Mode, "ramp is hidden");
  }
}
