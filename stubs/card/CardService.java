/*
 * Stand-in for the card's service, which reads the managed machine's sensors and commands its
 * power: the card itself is not rebuilt. It speaks the protocol that powerctl and j3 use
 * (../shared/PROTOCOL.md) on this machine, answering from the values given on its command line.
 *
 *   java --limit-modules java.se -cp target/classes card.CardService PORT [key=value ...]
 *
 * slave:offset=value (hex) a register, a.b.c.d=status a system status, name=reading,
 * name.high=..., name.low=... readings by name, intrusion=v the AST1400 intrusion.
 */
package card;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

public class CardService implements Runnable {

    private static final String[] POWER = {"graceful reboot in %d s", "graceful shutdown in %d s",
            "cancel the pending graceful action", "forced power off", "forced reboot"};
    private static final String[] TYPE = {"", ".high", ".low"};

    private static final Map<String, String> values = new ConcurrentHashMap<>();
    private static final int[] encode = new int[256];
    private static final int[] decode = new int[256];

    private final Socket socket;

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        for (int i = 1; i < args.length; i++) {
            String key = args[i].substring(0, args[i].indexOf('='));
            values.put(key.contains(":") ? place(key) : key, args[i].substring(key.length() + 1));
        }
        // one table for the port; 0 and 1 are never a length: a raw 4 asks for the table, a raw 'b' says bye
        List<Integer> table = new ArrayList<>();
        for (int i = 0; i < 256; i++) if (i != 4 && i != 'b') table.add(i);
        Collections.shuffle(table, new Random(port));
        table.add(0, (int) 'b');
        table.add(0, 4);
        for (int i = 0; i < 256; i++) {
            encode[i] = table.get(i);
            decode[encode[i]] = i;
        }
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        System.out.println("card service on port " + port);
        while (true) new Thread(new CardService(server.accept())).start();
    }

    private static String place(String slaveOffset) {
        String[] parts = slaveOffset.split(":");
        return Integer.toHexString(Integer.parseInt(parts[0], 16)) + ":" + Integer.toHexString(Integer.parseInt(parts[1], 16));
    }

    private CardService(Socket socket) {
        this.socket = socket;
    }

    public void run() {
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            for (int first; (first = in.read()) >= 0 && first != 'b'; ) {
                if (first == 4) {
                    in.readNBytes(3);
                    byte[] answer = new byte[257];
                    int start = new Random().nextInt(256);
                    answer[0] = (byte) start;
                    for (int i = 0; i < 256; i++) answer[i + 1] = (byte) encode[(i + start) % 256];
                    out.write(answer);
                    continue;
                }
                int[] r = new int[decode[first]];
                r[0] = decode[first];
                byte[] rest = in.readNBytes(r.length - 1);
                if (rest.length < r.length - 1) break;
                for (int i = 1; i < r.length; i++) r[i] = decode[rest[i - 1] & 0xff];
                out.write(answer(r));
            }
        } catch (IOException e) {
            System.out.println(e);
        }
    }

    private static byte[] answer(int[] r) {
        switch (r[1]) {
        case 4:
            if (r[2] != 6) {
                if (r[2] >= POWER.length) return new byte[] {(byte) 0xff, (byte) 0xff};
                System.out.println(String.format(POWER[r[2]], r[3]));
            }
            return new byte[2];
        case 8:
            int status = Integer.parseInt(values.getOrDefault(r[2] + "." + r[3] + "." + r[4] + "." + r[5], "-1"));
            return new byte[] {3, 0, (byte) status};
        case 36:
            return reading(new String(r, 3, r.length - 5) + TYPE[r[2]]);
        case 38:
            return reading(new String(r, 13, r.length - 15) + TYPE[r[4]]);
        case 39:
            return new byte[] {0, (byte) Integer.parseInt(values.getOrDefault("intrusion", "0"))};
        default:
            String key = Integer.toHexString(r[3] * 256 + r[4]) + ":" + Integer.toHexString(r[5] * 256 + r[6]);
            if (r[1] == 37) {
                values.put(key, "0");
                System.out.println("clear " + key);
            }
            int value = Integer.parseInt(values.getOrDefault(key, "0"), 16);
            return value > 0xff ? new byte[] {3, (byte) (value >> 8), (byte) value} : new byte[] {2, (byte) value, 0};
        }
    }

    private static byte[] reading(String name) {
        String reading = values.get(name);
        if (reading == null) return new byte[] {1};
        byte[] answer = new byte[reading.length() + 1];
        answer[0] = (byte) answer.length;
        System.arraycopy(reading.getBytes(), 0, answer, 1, reading.length());
        return answer;
    }
}
