import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

/**
 * STAND-IN for a Thai ID card: plays one card in the virtual reader of pcscd's vsmartcard-vpcd
 * driver. While it runs the card is in the reader; when it ends the card is out.
 *
 * Usage: java VirtualCard card.properties [port, default 35963]
 *
 * The card file (UTF-8) holds id, prefix, firstname, surname, expire (yyyymmdd in the Buddhist Era
 * as the card holds it, 99999999 for a lifetime card) and photo (a JPEG, relative to the card file).
 * The card has one application (SELECT by AID, see SimpleDOPASmartcardReader) with two files that
 * READ BINARY reads: 0101 the text, one value a line, and 0102 the photo.
 */
public class VirtualCard {

    static final byte[] ATR = {0x3B, (byte) 0x80, (byte) 0x80, 0x01, 0x01};
    static final byte[] AID = {(byte) 0xF0, 'I', 'D', 'C', 'A', 'R', 'D'};
    static final int SW_OK = 0x9000, SW_NOT_FOUND = 0x6A82, SW_NO_FILE = 0x6986, SW_WRONG_OFFSET = 0x6B00,
            SW_WRONG_INS = 0x6D00, SW_WRONG_CLA = 0x6E00;

    final byte[] text, photo;
    boolean appSelected;
    byte[] selected;

    VirtualCard(byte[] text, byte[] photo) {
        this.text = text;
        this.photo = photo;
    }

    public static void main(String[] args) throws IOException {
        File file = new File(args[0]);
        Properties p = new Properties();
        try (Reader r = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            p.load(r);
        }
        String text = p.getProperty("id") + "\n" + p.getProperty("prefix") + "\n" + p.getProperty("firstname")
                + "\n" + p.getProperty("surname") + "\n" + p.getProperty("expire");
        byte[] photo = Files.readAllBytes(new File(file.getAbsoluteFile().getParentFile(), p.getProperty("photo")).toPath());
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 35963;
        new VirtualCard(text.getBytes(StandardCharsets.UTF_8), photo).play(new Socket("127.0.0.1", port));
    }

    /** Each message both ways: 2-byte big-endian length, then the bytes. */
    void play(Socket socket) throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        try {
            while (true) {
                byte[] msg = new byte[in.readUnsignedShort()];
                in.readFully(msg);
                byte[] answer;
                if (msg.length == 1) {
                    // control: 0 power off, 1 power on, 2 reset, 4 ATR; only the ATR is answered
                    if (msg[0] != 4) { appSelected = false; selected = null; continue; }
                    answer = ATR;
                } else {
                    answer = respond(msg);
                }
                out.writeShort(answer.length);
                out.write(answer);
                out.flush();
            }
        } catch (EOFException e) {
            // the reader side closed: the card is out
        } finally {
            socket.close();
        }
    }

    byte[] respond(byte[] apdu) {
        if (apdu.length < 4) return sw(SW_WRONG_INS);
        if (apdu[0] != 0) return sw(SW_WRONG_CLA);
        int ins = apdu[1] & 0xFF, p1 = apdu[2] & 0xFF, p2 = apdu[3] & 0xFF;
        byte[] data = apdu.length > 5 ? Arrays.copyOfRange(apdu, 5, 5 + (apdu[4] & 0xFF)) : new byte[0];
        if (ins == 0xA4 && p1 == 0x04) {
            appSelected = Arrays.equals(data, AID);
            selected = null;
            return sw(appSelected ? SW_OK : SW_NOT_FOUND);
        }
        if (ins == 0xA4 && p1 == 0x02) {
            int fid = data.length == 2 ? (data[0] & 0xFF) << 8 | data[1] & 0xFF : -1;
            selected = !appSelected ? null : fid == 0x0101 ? text : fid == 0x0102 ? photo : null;
            return sw(selected == null ? SW_NOT_FOUND : SW_OK);
        }
        if (ins == 0xB0) {
            if (selected == null) return sw(SW_NO_FILE);
            int offset = (p1 & 0x7F) << 8 | p2;
            int le = apdu.length == 5 ? apdu[4] & 0xFF : 0;
            if (le == 0) le = 256;
            if (offset > selected.length) return sw(SW_WRONG_OFFSET);
            ByteArrayOutputStream r = new ByteArrayOutputStream();
            r.write(selected, offset, Math.min(le, selected.length - offset));
            r.write(SW_OK >> 8);
            r.write(SW_OK & 0xFF);
            return r.toByteArray();
        }
        return sw(SW_WRONG_INS);
    }

    static byte[] sw(int sw) {
        return new byte[]{(byte) (sw >> 8), (byte) sw};
    }
}
