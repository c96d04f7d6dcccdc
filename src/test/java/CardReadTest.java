/*
 * Integration tests that run CardWatcher's read, save, queue and typing paths end to end. They use
 * a real PC/SC reader fed by a VirtualCard child process, the PostgreSQL database named in the
 * id.sys two folders above the working folder, and an in-process UploadServer. Each test rewrites
 * the working folder's id.sys to point CardWatcher at a live or dead database and upload URL. It
 * then checks the idcard row, the uploaded file, the queue folder or the popup text. setUp resets
 * CardWatcher's static folders and deletes this card's row, so no test sees another's results.
 */
import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.smartcardio.TerminalFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Cards read by CardWatcher.readCard through the card library stand-in, from the card stand-in in
 * pcscd's virtual reader, into PostgreSQL (id.sys at the project root) and the upload stand-in.
 * Runs in the tests' working folder, as the watcher runs in its own.
 */
public class CardReadTest {

    /**
     * The card number written into the card file and looked up in idcard. It has 13 digits, which
     * the typing test waits for.
     */
    static final String ID = "3100600123458";
    static final File WORK = new File(System.getProperty("user.dir"));
    static final File ROOT = WORK.getParentFile().getParentFile();
    /**
     * The first three entries are the JDBC URL, user and password. If id.sys can't be read,
     * readLines throws while the class loads, and every test fails.
     */
    static final String[] DB = readLines(new File(ROOT, "id.sys"));
    static final File UPLOADED = new File(WORK, "uploaded");

    /**
     * The VirtualCard process. While it runs, the card is in the reader.
     */
    Process card;
    HttpServer upload;

    @Before
    public void setUp() throws Exception {
        CardWatcher.dir = WORK;
        CardWatcher.queueDir = new File(WORK, "queue");
        // The folders are removed recursively so each test starts with an empty queue and no old
        // upload or picture.
        for (String d : new String[]{"queue", "pictures", "uploaded"}) delete(new File(WORK, d));
        CardWatcher.queueDir.mkdirs();
        // The worker is static and created only once, so all tests in the run share it.
        if (CardWatcher.worker == null) CardWatcher.worker = Executors.newSingleThreadScheduledExecutor();
        try (Connection c = DriverManager.getConnection(DB[0], DB[1], DB[2]);
             PreparedStatement st = c.prepareStatement("delete from idcard where id = ?")) {
            st.setString(1, ID);
            st.executeUpdate();
        }
    }

    @After
    public void tearDown() throws Exception {
        // The test waits for the process to exit so the card has left the reader before the next
        // test inserts one.
        if (card != null) { card.destroy(); card.waitFor(); }
        // stop(0) closes at once, freeing the port for the next test that starts a server on it.
        if (upload != null) upload.stop(0);
    }

    @Test
    public void cardIsSavedAndItsPhotoUploaded() throws Exception {
        upload = UploadServer.start(8401, UPLOADED);
        // The autokey flag is N, so the card is saved and uploaded instead of typed.
        writeConfig(DB[0], "http://localhost:8401/upload", "N");
        insertCard();
        CardWatcher.readCard();
        assertTrue(savedRow());
        // The uploaded file must match the source photo byte for byte, through card read, save and
        // upload.
        assertArrayEquals(photo(), Files.readAllBytes(new File(UPLOADED, ID + ".jpg").toPath()));
        assertEquals(0, CardWatcher.queueCount());
    }

    @Test
    public void cardIsQueuedWhileTheDatabaseIsDownAndSentLater() throws Exception {
        // Nothing listens on localhost port 1, so the save fails and must go to the queue. The
        // upload URL is blank, so only a database item is expected.
        writeConfig("jdbc:postgresql://localhost:1/idcard", "", "N");
        insertCard();
        CardWatcher.readCard();
        assertFalse(savedRow());
        File[] items = CardWatcher.queueDir.listFiles((d, n) -> n.endsWith(".xml"));
        assertEquals(1, items.length);
        // A queue item is an XML properties file holding the item type and the SQL to replay. The
        // photo is kept beside it as a .img file with the same base name.
        Properties p = CardWatcher.loadItem(items[0]);
        assertEquals("db", p.getProperty("type"));
        assertTrue(p.getProperty("sql").contains("sp_insertnewid('" + ID + "'"));
        assertTrue(new File(items[0].getPath().replace(".xml", ".img")).exists());

        // Pointing id.sys back at the real database lets processQueue replay the SQL. Afterwards
        // both the .xml and the .img are gone.
        writeConfig(DB[0], "", "N");
        CardWatcher.processQueue();
        assertTrue(savedRow());
        assertEquals(0, CardWatcher.queueDir.list().length);
    }

    @Test
    public void photoIsQueuedWhileTheUploadServerIsDownAndSentLater() throws Exception {
        // Nothing listens on 8402 yet, so the database save succeeds but the upload fails and is
        // queued.
        writeConfig(DB[0], "http://localhost:8402/upload", "N");
        insertCard();
        CardWatcher.readCard();
        assertTrue(savedRow());
        File[] items = CardWatcher.queueDir.listFiles((d, n) -> n.endsWith(".xml"));
        assertEquals(1, items.length);
        assertEquals("upload", CardWatcher.loadItem(items[0]).getProperty("type"));

        // The server is started on the same port the queued item names, then the queue is
        // replayed.
        upload = UploadServer.start(8402, UPLOADED);
        CardWatcher.processQueue();
        assertTrue(new File(UPLOADED, ID + ".jpg").exists());
        assertEquals(0, CardWatcher.queueDir.list().length);
    }

    @Test
    public void aCardIsQueuedWhileTheQueueSenderWaitsOnAHungUpload() throws Exception {
        // This socket accepts the sender's connection but never answers, so processQueue stays
        // stuck inside its upload.
        try (ServerSocket hung = new ServerSocket(8404)) {
            writeConfig(DB[0], "http://localhost:8404/upload", "N");
            CardWatcher.enqueue("upload", ID, null, photo());
            Thread sender = new Thread(CardWatcher::processQueue);
            sender.start();
            // accept returns only after the sender has connected, so from here processQueue is
            // known to be busy.
            try (Socket held = hung.accept()) {
                writeConfig("jdbc:postgresql://localhost:1/idcard", "", "N");
                insertCard();
                // readCard runs on its own thread with a 30 s limit. If it waited on the busy
                // sender, get would time out and fail the test instead of hanging it. Two items
                // means the new card was queued alongside the stuck upload.
                FutureTask<Void> read = new FutureTask<>(CardWatcher::readCard, null);
                new Thread(read).start();
                read.get(30, TimeUnit.SECONDS);
                assertEquals(2, CardWatcher.queueCount());
            }
            // The held socket is closed by now, which cuts off the sender's upload so its thread
            // can finish.
            sender.join();
        }
    }

    @Test
    public void aCardThatCannotBeQueuedIsNotShownAsQueued() throws Exception {
        writeConfig("jdbc:postgresql://localhost:1/idcard", "", "N");
        // The queue folder points at a subfolder that does not exist, so enqueue cannot write. The
        // next line confirms it reports false.
        CardWatcher.queueDir = new File(WORK, "queue/missing");
        assertFalse(CardWatcher.enqueue("db", ID, "select 1", null));
        insertCard();
        CardWatcher.readCard();
        StringBuilder text = new StringBuilder();
        // The popup is a Swing window, so its labels are read on the event thread.
        SwingUtilities.invokeAndWait(() -> labels(CardWatcher.popupWindow.getContentPane(), text));
        // The popup must show the failed-queue text and not the queued text. The collected text is
        // the assertion message, so a failure shows what the popup said.
        assertTrue(text.toString(), text.indexOf("เก็บข้อมูลสำรองไม่สำเร็จ") >= 0);
        assertTrue(text.toString(), text.indexOf("เก็บไว้ส่งใหม่") < 0);
    }

    @Test
    public void autokeyTypesTheCardNumberAndSavesNothing() throws Exception {
        writeConfig(DB[0], "", "Y");
        final JTextField field = new JTextField(20);
        final JFrame frame = new JFrame("autokey");
        // The field gets focus so the typed card number lands in it.
        SwingUtilities.invokeAndWait(() -> { frame.add(field); frame.pack(); frame.setVisible(true); field.requestFocus(); });
        try {
            insertCard();
            // requestFocus is asynchronous, so the test waits for the focus before reading the
            // card.
            waitFor(() -> field.isFocusOwner());
            CardWatcher.readCard();
            // Keystrokes arrive later on the event thread. The test waits until all 13 digits are
            // in.
            waitFor(() -> field.getText().length() == 13);
            assertEquals(ID, field.getText());
            // In typing mode nothing is saved to the database or queued.
            assertFalse(savedRow());
            assertEquals(0, CardWatcher.queueCount());
        } finally {
            frame.dispose();
        }
    }

    // ------------------------------------------------------------------ helpers

    /** Starts the card stand-in with this card and waits until the reader sees it. */
    void insertCard() throws Exception {
        // The photo path is relative to the card file. Since WORK is two folders below ROOT, it
        // names the same stubs/card.jpg that photo() reads.
        File cardFile = new File(WORK, "test-card.properties");
        Files.write(cardFile.toPath(), Arrays.asList("id=" + ID, "prefix=นาย", "firstname=ทดสอบ",
                "surname=อ่านบัตร", "expire=25780508", "photo=../../stubs/card.jpg"), StandardCharsets.UTF_8);
        // The classpath uses ':' separators, the Unix form.
        card = new ProcessBuilder("java", "-cp", ROOT + "/target/classes:" + ROOT + "/target/lib/*",
                "VirtualCard", cardFile.getPath()).inheritIO().start();
        // Waits up to about 10 s for the first reader to report a card. If there is no reader at
        // all, get(0) throws out of waitFor instead of being retried.
        waitFor(() -> TerminalFactory.getDefault().terminals().list().get(0).isCardPresent());
    }

    /**
     * Depth-first walk that collects every JLabel's text, one per line, including labels nested
     * inside panels.
     */
    static void labels(Container c, StringBuilder text) {
        for (Component k : c.getComponents()) {
            if (k instanceof JLabel) text.append(((JLabel) k).getText()).append('\n');
            if (k instanceof Container) labels((Container) k, text);
        }
    }

    static byte[] photo() throws Exception {
        return Files.readAllBytes(new File(ROOT, "stubs/card.jpg").toPath());
    }

    /**
     * Writes six entries: database URL, the user and password from DB, a blank fourth entry, the
     * upload URL and the autokey flag. A blank upload URL means no upload.
     */
    static void writeConfig(String url, String uploadUrl, String autokey) throws Exception {
        Files.write(new File(WORK, "id.sys").toPath(),
                Arrays.asList(url, DB[1], DB[2], "", uploadUrl, autokey), StandardCharsets.UTF_8);
    }

    /**
     * True only when exactly one row exists for ID.
     */
    static boolean savedRow() throws Exception {
        try (Connection c = DriverManager.getConnection(DB[0], DB[1], DB[2]);
             PreparedStatement st = c.prepareStatement("select count(*) from idcard where id = ?")) {
            st.setString(1, ID);
            try (ResultSet rs = st.executeQuery()) { rs.next(); return rs.getInt(1) == 1; }
        }
    }

    interface Condition { boolean holds() throws Exception; }

    /**
     * Polls up to 100 times at 100 ms, about 10 s. It then checks once more, so a condition that
     * never held fails with "timed out".
     */
    static void waitFor(Condition c) throws Exception {
        for (int i = 0; i < 100 && !c.holds(); i++) Thread.sleep(100);
        assertTrue("timed out", c.holds());
    }

    /**
     * Wraps the checked exception because this is called from a static initialiser.
     */
    static String[] readLines(File f) {
        try {
            return Files.readAllLines(f.toPath(), StandardCharsets.UTF_8).toArray(new String[0]);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Children are removed first because File.delete fails on a folder that is not empty. A
     * missing file gives null children, and the failed delete is ignored.
     */
    static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) for (File c : children) delete(c);
        f.delete();
    }
}
