// Stand-in for the Sylavex card terminal (a "PosMate" Bluetooth card reader), a device: it sits on
// the two streams of the Bluetooth link (in tests, those of Robolectric's ShadowBluetoothSocket)
// and answers the mPOS library's framed messages (STX, text, ETX, LRC; each acknowledged by ACK,
// or NAK when the LRC is wrong). "90" gives its identity and version; "52" reads the card that is
// presented (presentCard), if it carries the application asked for. The card's data is what
// presentCard gave: nothing is read from a real card.
package com.sylavex.standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CardTerminal extends Thread {

    static final int STX = 0x02;
    static final int ETX = 0x03;
    static final int ACK = 0x06;
    static final int NAK = 0x15;
    static final char US = 0x1F;

    private final InputStream fromHost;
    private final OutputStream toHost;
    private final String identifier;
    private final String version;
    private volatile String[] card;

    /** identifier: 8 characters. */
    public CardTerminal(InputStream fromHost, OutputStream toHost, String identifier, String version) {
        super("CardTerminal");
        setDaemon(true);
        this.fromHost = fromHost;
        this.toHost = toHost;
        this.identifier = identifier;
        this.version = version;
    }

    /** The card read by the next "52": track 2 (";PAN=YYMM...?"), label, application identifier. */
    public void presentCard(String track2, String label, String aid) {
        card = new String[]{track2, label, aid};
    }

    public void removeCard() {
        card = null;
    }

    @Override
    public void run() {
        try {
            int b;
            while ((b = fromHost.read()) >= 0) {
                if (b != STX) {
                    continue; // the host's ACK or NAK of an answer
                }
                ByteArrayOutputStream frame = new ByteArrayOutputStream();
                while ((b = fromHost.read()) >= 0 && b != ETX) {
                    frame.write(b);
                }
                int lrc = fromHost.read();
                if (lrc < 0) {
                    return;
                }
                byte[] text = frame.toByteArray();
                if (lrc != lrc(text)) {
                    send(new byte[]{NAK});
                    continue;
                }
                send(new byte[]{ACK});
                answer(new String(text, "ISO-8859-1"));
            }
        } catch (IOException e) {
            // link closed
        }
    }

    private void answer(String request) throws IOException {
        String type = request.substring(0, 2);
        if ("90".equals(type)) {
            send(frame("90" + "00" + identifier + version));
        } else if ("52".equals(type)) {
            String[] presented = card;
            String aid = request.indexOf(US) < 0 ? "" : request.substring(request.indexOf(US) + 1);
            if (presented == null) {
                send(frame("52" + "10"));
            } else if (!aid.isEmpty() && !aid.equalsIgnoreCase(presented[2])) {
                send(frame("52" + "20"));
            } else {
                send(frame("52" + "00" + presented[0] + US + presented[1] + US + presented[2]));
            }
        } else {
            send(frame(type + "90"));
        }
    }

    /** XOR of the text and ETX. */
    private static int lrc(byte[] text) {
        int lrc = ETX;
        for (byte b : text) {
            lrc ^= b & 0xFF;
        }
        return lrc;
    }

    private static byte[] frame(String text) throws IOException {
        byte[] bytes = text.getBytes("ISO-8859-1");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(STX);
        out.write(bytes);
        out.write(ETX);
        out.write(lrc(bytes));
        return out.toByteArray();
    }

    private void send(byte[] bytes) throws IOException {
        toHost.write(bytes);
        toHost.flush();
    }
}
