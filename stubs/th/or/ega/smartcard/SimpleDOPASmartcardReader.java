package th.or.ega.smartcard;

import java.awt.AWTException;
import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * STAND-IN for the outside Thai ID card reading library, which no package registry serves. It has
 * only the members CardWatcher uses, and reads the card that stubs/VirtualCard plays (see there for
 * the card's files). Results are left in the static fields; a failed read leaves ID blank.
 */
public class SimpleDOPASmartcardReader {

    public static String ID = "", Readed = "N", TPrefix, TH_FirstName, TH_SurName, ExpireDate, Sql;
    public static byte[] imageInByte;
    /** The expiry as yyyy-mm-dd (Gregorian), for the database. */
    static String isoDate;

    /** The card application, and its two files: the holder's text and the JPEG photo. */
    static final byte[] AID = {(byte) 0xF0, 'I', 'D', 'C', 'A', 'R', 'D'};
    static final int TEXT_FILE = 0x0101, PHOTO_FILE = 0x0102;

    /**
     * Reads the card in the first reader, then, with id.sys in the working folder: types the card
     * number (line 6 = Y) or saves the card to the database of lines 1-3 and uploads its photo to
     * the URL of line 5. Only a failed upload throws IOException.
     */
    public static void main(String[] args) throws IOException {
        if (!readCard()) return;
        String[] cfg = readConfig();
        if (cfg.length > 5 && "Y".equals(cfg[5])) { type(ID); return; }
        Sql = "select sp_insertnewid(" + literal(ID) + ", " + literal(TPrefix) + ", "
                + literal(TH_FirstName) + ", " + literal(TH_SurName) + ", " + literal(isoDate) + ")";
        try {
            Class.forName("org.postgresql.Driver");
            try (Connection c = DriverManager.getConnection(cfg[0], cfg[1], cfg[2]);
                 Statement st = c.createStatement();
                 ResultSet rs = st.executeQuery(Sql)) {
                if (rs.next()) Readed = "Y";
            }
        } catch (Exception e) {
            System.out.println("save failed: " + e);
            return;
        }
        if (cfg.length > 4 && !cfg[4].trim().isEmpty()) upload(cfg[4].trim());
    }

    static boolean readCard() {
        try {
            List<CardTerminal> list = TerminalFactory.getDefault().terminals().list();
            if (list.isEmpty() || !list.get(0).isCardPresent()) return false;
            Card card = list.get(0).connect("*");
            try {
                CardChannel ch = card.getBasicChannel();
                check(ch.transmit(new CommandAPDU(0x00, 0xA4, 0x04, 0x00, AID)));
                String[] text = new String(readFile(ch, TEXT_FILE), StandardCharsets.UTF_8).split("\n", -1);
                byte[] photo = readFile(ch, PHOTO_FILE);
                TPrefix = text[1];
                TH_FirstName = text[2];
                TH_SurName = text[3];
                ExpireDate = expiry(text[4].trim()).toString();
                imageInByte = photo;
                ID = text[0].trim();      // last: a blank ID means the read failed
                return true;
            } finally {
                card.disconnect(false);
            }
        } catch (Exception e) {
            System.out.println("card read failed: " + e);
            return false;
        }
    }

    /** Selects one of the card's files and reads it whole, 255 bytes an answer. */
    static byte[] readFile(CardChannel ch, int fid) throws Exception {
        check(ch.transmit(new CommandAPDU(0x00, 0xA4, 0x02, 0x0C, new byte[]{(byte) (fid >> 8), (byte) fid})));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (true) {
            int offset = out.size();
            ResponseAPDU r = check(ch.transmit(new CommandAPDU(0x00, 0xB0, offset >> 8, offset & 0xFF, 255)));
            out.write(r.getData());
            if (r.getData().length < 255) return out.toByteArray();
        }
    }

    static ResponseAPDU check(ResponseAPDU r) throws Exception {
        if (r.getSW() != 0x9000) throw new Exception("card answered " + Integer.toHexString(r.getSW()));
        return r;
    }

    /**
     * The card holds yyyymmdd in the Buddhist Era; 99999999 is a lifetime card, given as the last
     * day of 9999. Also keeps the Gregorian yyyy-mm-dd for the database.
     */
    static java.util.Date expiry(String be) {
        Calendar c = Calendar.getInstance();
        c.clear();
        if ("99999999".equals(be)) c.set(9999, Calendar.DECEMBER, 31);
        else c.set(Integer.parseInt(be.substring(0, 4)) - 543, Integer.parseInt(be.substring(4, 6)) - 1,
                Integer.parseInt(be.substring(6, 8)));
        isoDate = String.format("%04d-%02d-%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
                c.get(Calendar.DAY_OF_MONTH));
        return c.getTime();
    }

    /** The SQL is replayed alone from the watcher's queue, so values go in as string literals. */
    static String literal(String s) {
        return "'" + (s == null ? "" : s.replace("'", "''")) + "'";
    }

    /** Types the card number into the focused window. */
    static void type(String digits) {
        try {
            Robot robot = new Robot();
            for (char ch : digits.toCharArray()) {
                int key = KeyEvent.VK_0 + (ch - '0');
                robot.keyPress(key);
                robot.keyRelease(key);
            }
        } catch (AWTException e) {
            throw new IllegalStateException("cannot type the card number", e);
        }
    }

    /** pictures/<ID>.jpg, posted as the multipart field "userfile". */
    static void upload(String url) throws IOException {
        File pic = new File("pictures");
        pic.mkdirs();
        File target = new File(pic, ID + ".jpg");
        Files.write(target.toPath(), imageInByte);
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            HttpPost post = new HttpPost(url);
            post.setEntity(MultipartEntityBuilder.create().addPart("userfile", new FileBody(target)).build());
            HttpResponse response = client.execute(post);
            EntityUtils.consume(response.getEntity());
            if (response.getStatusLine().getStatusCode() >= 300)
                throw new IOException("upload server answered " + response.getStatusLine());
        }
    }

    /** id.sys in the working folder, one entry a line; none when it can't be read. */
    static String[] readConfig() {
        List<String> lines = new ArrayList<String>();
        try (BufferedReader br = new BufferedReader(new FileReader("id.sys"))) {
            String s;
            while ((s = br.readLine()) != null) lines.add(s);
        } catch (IOException e) {
            System.out.println("cannot read id.sys: " + e);
        }
        return lines.toArray(new String[0]);
    }
}
