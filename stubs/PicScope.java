// Stand-in for the PIC scope hardware, not its firmware: it speaks the scope's side of the serial
// protocol on standard input/output (put it behind a virtual serial port with socat, see
// stubs/run-with-scope.sh) and logs each new settings packet to standard error.
// Run: java stubs/PicScope.java
import java.io.*;
import java.util.Arrays;

public class PicScope {
  static final String[] NAMES = { "sensA", "sensB", "sweep", "timeBase", "trigMode", "trigChannel",
      "trigLevelHi", "trigLevelLo", "channels", "O5", "rate", "supplyBit", "O6" };
  static volatile int[] settings; // the last settings packet's 18 fields, null until one is read
  static volatile boolean supplyOn = true;
  static final OutputStream out = new BufferedOutputStream(new FileOutputStream(FileDescriptor.out));

  public static void main(String[] args) throws Exception {
    Thread reader = new Thread(PicScope::readSettings);
    reader.setDaemon(true);
    reader.start();
    long start = System.currentTimeMillis(), nextStatus = 0, sent = 0, paceStart = System.nanoTime();
    int index = 0, d1Edges = 0, lastD1 = 0;
    while (reader.isAlive()) {
      int[] f = settings;
      if (f == null || f[10] == 0) { Thread.sleep(10); paceStart = System.nanoTime(); sent = 0; continue; }
      long now = System.currentTimeMillis() - start;
      if (now >= nextStatus) {
        int supply = supplyOn ? 600 : 1; // supply current; low bit 1 = supply off
        ByteArrayOutputStream p = new ByteArrayOutputStream();
        p.write(0x10);
        put(p, 13, 1);
        put(p, supply, 2);
        put(p, (int) now, 5);
        put(p, d1Edges, 5);
        sent += send(p);
        nextStatus = now + 250;
      }
      int cmd = f[8] & 7;
      if (cmd != 0) {
        ByteArrayOutputStream p = new ByteArrayOutputStream();
        p.write(cmd);
        put(p, index & 4095, 2);
        for (int k = 0; k < 32; k++, index++) {
          int d1 = (index >> 3) & 1;
          if (d1 == 1 && lastD1 == 0) d1Edges++;
          lastD1 = d1;
          int o5 = f[9] == 0 ? 0 : (index >> (7 - f[9])) & 1;
          int o6 = f[12] < 2 ? f[12] : (index >> 6) & 1;
          int digital = (index >> 3) & 15 | o5 << 4 | o6 << 5; // D1..D4: squares of 16..128 samples
          if ((cmd & 1) != 0) put(p, 512 + (int) (300 * Math.sin(index * Math.PI / 64)), 2);
          if ((cmd & 2) != 0) put(p, 212 + 600 * (index & 255) / 255, 2);
          if ((cmd & 4) != 0) put(p, digital, 2);
        }
        sent += send(p);
      } else Thread.sleep(10); // no streams asked for: only status packets
      // Pace to about rate x 4000 bytes a second.
      long due = paceStart + sent * 1_000_000_000L / (f[10] * 4000L);
      long wait = due - System.nanoTime();
      if (wait > 0) Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
    }
  }

  // Appends v as count 6-bit groups, most significant first, each sent as 0x40 | group.
  static void put(ByteArrayOutputStream p, int v, int count) {
    for (int i = count - 1; i >= 0; i--) p.write(0x40 | ((v >> (6 * i)) & 63));
  }

  static int send(ByteArrayOutputStream p) throws IOException {
    p.write(0);
    p.writeTo(out);
    out.flush();
    return p.size();
  }

  // Reads settings packets: 1, 18 fields of 0x40 + value, 2. Ends at the end of input.
  static void readSettings() {
    try {
      int[] fields = new int[18];
      int pos = -1, b;
      while ((b = System.in.read()) >= 0) {
        if (b == 1) pos = 0;
        else if (pos >= 0 && pos < 18) fields[pos++] = b - 0x40;
        else if (b == 2 && pos == 18) {
          int[] last = settings;
          if (last != null && last[11] != fields[11]) supplyOn = !supplyOn;
          if (!Arrays.equals(last, fields)) log(fields);
          settings = fields.clone();
          pos = -1;
        } else pos = -1;
      }
    } catch (IOException e) {
      // the port was closed
    }
  }

  static void log(int[] f) {
    StringBuilder s = new StringBuilder("settings:");
    for (int i = 0; i < NAMES.length; i++) s.append(' ').append(NAMES[i]).append('=').append(f[i]);
    System.err.println(s.append(" trigLevel=").append(f[6] * 32 + f[7]).append(supplyOn ? " supply on" : " supply off"));
  }
}
