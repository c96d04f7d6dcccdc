/*
 * Runs a loop that watches the first smart card terminal, reads each inserted card through the
 * reader library's static fields, and reports the result in a corner popup with beeps. When the
 * library signals a failed database save or photo upload, the record is stored as files in a queue
 * folder. A single daemon thread retries those files oldest-first, every minute and after every
 * read that is not OK. A file lock limits the program to one running copy, and the exit codes tell
 * the caller whether the stop was requested, refused or forced by a lost card service. The tray
 * tooltip shows the loop status and the queue length, and a stop comes from the tray menu or a
 * stop.flag file.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;

import th.or.ega.smartcard.SimpleDOPASmartcardReader;

/**
 * Watches the USB smart card reader and reads Thai ID cards automatically.
 *
 * On every card: shows it briefly in the bottom-right corner and beeps.
 * If saving fails it does not just show an error — it keeps the data in a local
 * queue folder and resends it (with the photo) later. The system tray icon lets
 * you stop it cleanly.
 *
 * Stop: right-click the tray icon -> Stop IDCard reader, or create stop.flag in the working folder.
 */
public class CardWatcher {

    /**
     * Exit codes: 0 after a user stop or the demo, 2 when the lock is already held, and 3 when the
     * card service looks lost (logged as a restart).
     */
    static final int EXIT_STOP = 0, EXIT_ALREADY_RUNNING = 2, EXIT_RESTART = 3;
    /**
     * Delay between the end of one queue pass and the start of the next, because the task is
     * scheduled with a fixed delay; the first pass starts 5 seconds after launch.
     */
    static final long QUEUE_RETRY_SECONDS = 60;
    /**
     * A card with 0 to 30 whole days left turns an OK result into WARN; a negative count makes it
     * ERROR.
     */
    static final int EXPIRY_WARN_DAYS = 30;

    /**
     * Volatile because the tray menu sets it on the AWT event thread while the main loop reads it.
     */
    static volatile boolean stopRequested = false;
    /**
     * dir comes from user.dir; the config id.sys, the log, the lock file, pictures and the queue
     * folder all live under it.
     */
    static File dir, stopFlag, queueDir;
    static PrintStream log;
    static TrayIcon tray;
    static FileLock lock;
    /**
     * Tooltip text written by the main loop and readCard; updateTray reads it, also from the queue
     * thread.
     */
    static String trayStatus = "starting";
    /**
     * A single-thread executor, so scheduled passes, post-read passes and tray-requested passes
     * run one after another and never overlap.
     */
    static ScheduledExecutorService worker;
    /**
     * Maps an alert key to the time in ms it was last shown; concurrent because both the main loop
     * and the queue thread call alert.
     */
    static final Map<String, Long> lastAlert = new ConcurrentHashMap<String, Long>();

    /** Swallows the reader library's console chatter. */
    static final PrintStream DISCARD = new PrintStream(new OutputStream() { public void write(int b) {} });

    /**
     * The order matters: the two diagnostic modes return before any lock or log is set up, and the
     * log is opened before the lock, so the "already running" message still reaches watcher.log.
     */
    public static void main(String[] args) throws Exception {
        // --check only probes the card service and prints to the console, so it runs before dir is
        // set.
        if (args.length > 0 && "--check".equals(args[0])) { check(); return; }
        dir = new File(System.getProperty("user.dir"));    // assets + queue dir
        // --demo returns before the lock is taken, so it can run next to a live watcher; it exits
        // the JVM itself.
        if (args.length > 0 && "--demo".equals(args[0])) { demo(); return; }
        stopFlag = new File(dir, "stop.flag");
        queueDir = new File(dir, "queue");
        queueDir.mkdirs();
        openLog();
        // tryLock returns null when another process holds the lock. The lock is kept in a static
        // field for the life of the process, and the operating system releases it when the process
        // exits.
        lock = new RandomAccessFile(new File(dir, "watcher.lock"), "rw").getChannel().tryLock();
        if (lock == null) {
            log("another copy is already running, exiting");
            System.exit(EXIT_ALREADY_RUNNING);         // no tray teardown yet (tray is set up below)
        }
        stopFlag.delete();                     // stale flag from a crash must not block startup
        // Caps each DriverManager connection attempt in runSql at 15 seconds, so a dead database
        // cannot hold the queue thread, and the class lock it keeps, for long.
        DriverManager.setLoginTimeout(15);
        setupTray();
        log("started, waiting for cards (queued: " + queueCount() + ")");

        // A daemon thread, so it never keeps the JVM alive. Every exit still goes through
        // System.exit.
        worker = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            public Thread newThread(Runnable r) { Thread t = new Thread(r, "queue-sender"); t.setDaemon(true); return t; }
        });
        // The task goes through processQueueSafe because an uncaught exception would cancel every
        // later run of a fixed-delay task.
        worker.scheduleWithFixedDelay(new Runnable() { public void run() { processQueueSafe(); } },
                5, QUEUE_RETRY_SECONDS, TimeUnit.SECONDS);

        // Counts CardExceptions since the last quiet wait or completed read. Ten in a row force
        // exit 3 even without a service error code.
        int cardErrors = 0;
        // The last status shown; status() logs it and updates the tray only when the text changes,
        // so a loop that runs every second does not flood the log.
        String last = "";
        // True while a reader is attached. It allows one alert each time the reader disappears,
        // and the alert cooldown limits that further.
        boolean readerAlertArmed = true;
        while (true) {
            // Checked once per pass, about every second while waiting. The flag file is deleted so
            // the next start is not stopped at once.
            if (shouldStop()) { stopFlag.delete(); log("stopped by user"); System.exit(EXIT_STOP); }
            try {
                CardTerminal terminal = firstTerminal();
                if (terminal == null) {
                    last = status("No card reader found", last);
                    if (readerAlertArmed) {
                        alert("reader", Level.ERROR,
                                "ไม่พบเครื่องอ่านบัตร",
                                "ตรวจสอบสาย USB ของเครื่องอ่านบัตร");
                        readerAlertArmed = false;
                    }
                    sleep(2000);
                    continue;
                }
                if (!readerAlertArmed) {
                    readerAlertArmed = true;
                    log("card reader connected: " + terminal.getName());
                    popup(Level.OK, "เชื่อมต่อเครื่องอ่านบัตรแล้ว",
                            Arrays.asList("พร้อมอ่านบัตร"), null);
                }
                last = status("Waiting for card", last);
                // A timeout returns false after one second, which counts as a quiet wait and
                // clears the error count.
                if (!terminal.waitForCardPresent(1000)) { cardErrors = 0; continue; }
                // Short settle pause after insertion before the library talks to the card.
                sleep(300);
                readCard();
                last = status("Done - remove the card", last);
                // Blocks until the card is pulled out, so one insertion gives exactly one read. A
                // stop request ends the wait, and the check at the top of the loop then exits.
                while (!shouldStop() && !terminal.waitForCardAbsent(1000)) { /* until out */ }
                cardErrors = 0;
            } catch (CardException e) {
                cardErrors++;
                // Error codes may sit in either the message or the cause, so both are joined
                // before the substring checks; a null cause adds the text "null".
                String msg = e.getMessage() + " " + e.getCause();
                // A missing reader is handled like an empty terminal list: status, one alert, a
                // 2-second pause, and no error log line.
                if (msg.contains("NO_READERS")) {
                    last = status("No card reader found", last);
                    if (readerAlertArmed) {
                        alert("reader", Level.ERROR,
                                "ไม่พบเครื่องอ่านบัตร",
                                "ตรวจสอบสาย USB ของเครื่องอ่านบัตร");
                        readerAlertArmed = false;
                    }
                    sleep(2000);
                    continue;
                }
                log("card error: " + msg);
                // Service-level codes restart at once; other card errors restart only after the
                // tenth in a row.
                if (msg.contains("SERVICE_STOPPED") || msg.contains("NO_SERVICE") || cardErrors >= 10) {
                    log("card service lost, restarting to reconnect");
                    System.exit(EXIT_RESTART);
                }
                sleep(2000);
            }
        }
    }

    /**
     * Makes up to three read attempts, 700 ms apart. An attempt counts as a success when the
     * library leaves a non-blank ID, and the break keeps that attempt's uploadFailed flag. Any
     * Throwable other than an IOException ends the method with an error popup and nothing queued.
     */
    static void readCard() {
        boolean uploadFailed = false;
        String uploadError = null;
        for (int attempt = 1; attempt <= 3; attempt++) {
            // The library reports through static fields, so they are cleared before every attempt;
            // without this, a failed read could reuse the previous card's ID or photo.
            SimpleDOPASmartcardReader.ID = "";
            SimpleDOPASmartcardReader.Readed = "N";
            SimpleDOPASmartcardReader.imageInByte = null;
            uploadFailed = false;
            PrintStream realOut = System.out;
            try {
                // Output is swapped only around the library call and restored in finally on every
                // path. The Throwable branch restores it early so that its logging and popup run
                // with the real stream.
                System.setOut(DISCARD);        // silence the library's console output
                SimpleDOPASmartcardReader.main(new String[0]);
            } catch (IOException ioe) {
                // An IOException from the library is recorded as a failed photo upload. The retry
                // still happens if no ID was read.
                uploadFailed = true; uploadError = String.valueOf(ioe);
            } catch (Throwable t) {
                System.setOut(realOut);
                log("program error: " + t);
                t.printStackTrace(log);
                popup(Level.ERROR, "โปรแกรมทำงานผิดพลาด",
                        Arrays.asList(shorten(String.valueOf(t)),
                                "ดูรายละเอียดใน watcher.log"), null);
                return;
            } finally {
                System.setOut(realOut);
            }
            if (!isEmpty(SimpleDOPASmartcardReader.ID)) break;
            log("read attempt " + attempt + " failed");
            sleep(700);
        }
        // After the loop the ID is either from the successful attempt or blank after three
        // failures.
        final String id = SimpleDOPASmartcardReader.ID;
        if (isEmpty(id)) {
            popup(Level.ERROR, "อ่านบัตรไม่สำเร็จ",
                    Arrays.asList("ถอดบัตรแล้วเสียบใหม่อีกครั้ง"), null);
            return;
        }
        final byte[] photo = SimpleDOPASmartcardReader.imageInByte;
        // Prefix and first name are joined without a space, then the surname after a space: "X",
        // "Y", "Z" gives "XY Z".
        String name = join(SimpleDOPASmartcardReader.TPrefix, SimpleDOPASmartcardReader.TH_FirstName)
                + " " + nz(SimpleDOPASmartcardReader.TH_SurName);
        List<String> lines = new ArrayList<String>();
        Level level;

        String[] cfg = readConfig();
        boolean autokey = cfg.length > 5 && "Y".equals(cfg[5]);
        if (autokey) {
            level = Level.OK;
            lines.add("อ่านบัตรแล้ว (พิมพ์เลขบัตรให้แล้ว)");
            log("card read OK, autokey mode (ID ending " + tail(id) + ")");
        } else if (uploadFailed) {
            boolean queued = enqueue("upload", id, null, photo);
            level = queued ? Level.WARN : Level.ERROR;
            lines.add("บันทึกข้อมูลแล้ว แต่ส่งรูปไม่สำเร็จ");
            lines.add(queued ? "เก็บไว้ส่งใหม่อัตโนมัติ (ค้างส่ง " + queueCount() + ")" : "!เก็บข้อมูลสำรองไม่สำเร็จ");
            log("saved, photo upload failed -> queued (ID ending " + tail(id) + "): " + uploadError);
        } else if ("Y".equals(SimpleDOPASmartcardReader.Readed)) {
            level = Level.OK;
            lines.add("บันทึกข้อมูลเรียบร้อย");
            log("card read and saved OK (ID ending " + tail(id) + ")");
        } else {
            boolean queued = enqueue("db", id, SimpleDOPASmartcardReader.Sql, photo);
            level = queued ? Level.WARN : Level.ERROR;
            lines.add("ส่งข้อมูลเข้าฐานข้อมูลไม่สำเร็จ");
            lines.add(queued ? "เก็บไว้ส่งใหม่อัตโนมัติ (ค้างส่ง " + queueCount() + ")" : "!เก็บข้อมูลสำรองไม่สำเร็จ");
            log("database save failed -> queued (ID ending " + tail(id) + ")");
        }

        // Card expiry: expired beats expiring-soon. Lifetime cards (year >= 2200) show nothing.
        Date expiry = parseCardDate(SimpleDOPASmartcardReader.ExpireDate);
        // An expired card forces ERROR over any save result. Expiring within the window raises
        // only OK to WARN and keeps an ERROR. Both lines go to index 0, so they appear first.
        if (expiry != null && !isLifetime(expiry)) {
            // The expiry time is 23:59:59 of the last day, so on that day the count is 0 ("expires
            // in 0 days"). Only after that second does it go negative.
            long days = daysUntil(expiry);
            String thaiDate = thaiDate(expiry);
            if (days < 0) {
                level = Level.ERROR;
                lines.add(0, "!บัตรหมดอายุแล้ว (" + thaiDate + ")");
                log("card is EXPIRED (ID ending " + tail(id) + ")");
            } else if (days <= EXPIRY_WARN_DAYS) {
                if (level == Level.OK) level = Level.WARN;
                lines.add(0, "บัตรจะหมดอายุใน " + days + " วัน (" + thaiDate + ")");
            }
        }

        // Without a readable name the title shows only the masked last four digits, such as
        // ****1234.
        String title = name.trim().isEmpty() ? "เลขบัตร ****" + tail(id) : name.trim();
        popup(level, title, lines, photo);
        if (level == Level.OK) {
            Toolkit.getDefaultToolkit().beep();
        } else {
            Toolkit.getDefaultToolkit().beep();
            sleep(250);
            Toolkit.getDefaultToolkit().beep();    // warning or error = double beep
        }

        // Left unchanged without a tray; the text shows the local time of the last read.
        if (tray != null) {
            trayStatus = "last read " + new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date());
            updateTray();
        }
        // Any result that is not OK, including an expiry-only WARN, asks the worker for an
        // immediate queue pass, which waits behind any pass already running.
        if (!autokey && level != Level.OK) {
            worker.execute(new Runnable() { public void run() { processQueueSafe(); } });
        }
    }

    // ---------------------------------------------------------------- offline queue
    // Each item is two files: <stamp>-<last4>.xml (metadata; its presence means not sent yet)
    // and <same base>.img (the photo, if any). Stored so items survive JVM restarts.

    /** Returns false, after an error popup, when the item could not be stored. */
    static boolean enqueue(String type, String id, String sql, byte[] photo) {
        // Not synchronized: processQueue holds the class monitor during uploads, and a card read
        // must not wait for them. The .xml is written under a .tmp name and then renamed, so the
        // sender never reads an item that is still being written.
        try {
            // The name is a millisecond timestamp plus the last four ID digits. Fixed-width fields
            // make name order equal creation order, which processQueue relies on.
            String base = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.US).format(new Date())
                    + "-" + tail(id);
            Properties p = new Properties();
            p.setProperty("type", type);
            p.setProperty("id", id);
            if (sql != null) p.setProperty("sql", sql);
            // created is kept in epoch ms for the 30-minute stuck check, and attempts starts at 0
            // for the retry count.
            p.setProperty("created", String.valueOf(System.currentTimeMillis()));
            p.setProperty("attempts", "0");
            // The photo is written before the .xml because the .xml's presence is what marks an
            // item as pending. A failure between the two leaves only a stray .img (and .tmp), never
            // a pending item without its photo.
            if (photo != null) Files.write(new File(queueDir, base + ".img").toPath(), photo);
            // The .xml is written under a .tmp name first and then renamed, as the method's own
            // comment explains.
            File tmp = new File(queueDir, base + ".tmp");
            if (!saveItem(tmp, p) || !tmp.renameTo(new File(queueDir, base + ".xml")))
                throw new IOException("queue item " + base + " not stored");
            return true;
        } catch (Exception e) {
            log("could not write queue item: " + e);
            popup(Level.ERROR, "เก็บข้อมูลสำรองไม่สำเร็จ",
                    Arrays.asList(shorten(String.valueOf(e))), null);
            return false;
        }
    }

    /**
     * Returns 0 before main sets queueDir, for example in demo mode. Only .xml files count, so
     * .img, .tmp and .broken files are never pending.
     */
    static int queueCount() {
        if (queueDir == null) return 0;
        File[] files = queueDir.listFiles(new FileFilter() {
            public boolean accept(File f) { return f.getName().endsWith(".xml"); }
        });
        return files == null ? 0 : files.length;
    }

    static void processQueueSafe() {
        // Catches Throwable so that a failed pass never cancels the scheduled task. The tooltip
        // count is refreshed either way.
        try { processQueue(); } catch (Throwable t) { log("queue sender error: " + t); }
        updateTray();
    }

    /** Retries queued items oldest-first; stops at the first failure (link is likely still down). */
    static synchronized void processQueue() {
        File[] files = queueDir.listFiles(new FileFilter() {
            public boolean accept(File f) { return f.getName().endsWith(".xml"); }
        });
        if (files == null || files.length == 0) return;
        // The fixed-width timestamp prefix makes a plain name sort chronological.
        Arrays.sort(files);                  // timestamp in the name -> oldest first
        String[] cfg = readConfig();
        int sent = 0;
        // Holds the created time of the item that failed, used only for the stuck-queue alert.
        long oldestPendingMs = Long.MAX_VALUE;
        for (File f : files) {
            Properties p = loadItem(f);
            if (p == null) continue;         // broken file already moved aside
            String base = f.getName().replace(".xml", "");
            File img = new File(queueDir, base + ".img");
            String id = p.getProperty("id", "");
            try {
                if ("db".equals(p.getProperty("type"))) {
                    // runSql returns true only when a row reports NEW in sp_insertnewid. A false
                    // result is not an error: the item is then deleted below without any photo
                    // upload.
                    if (runSql(cfg, p.getProperty("sql"))) {
                        // row is saved: record that only the photo is left
                        p.setProperty("type", "upload");
                        p.remove("sql");
                        saveItem(f, p);
                        uploadPhoto(cfg, id, img);
                    }
                } else {
                    uploadPhoto(cfg, id, img);   // db already saved -> only the photo was missing
                }
                // Files are deleted only after every step succeeded; a missing .img is simply not
                // deleted.
                f.delete(); img.delete(); sent++;
                log("queued item sent (ID ending " + tail(id) + ")");
            } catch (Exception e) {
                // Each failure raises the stored attempt count, and only attempts 1, 10, 20 and so
                // on are logged, so a long outage adds about one log line per ten minutes.
                int attempts = Integer.parseInt(p.getProperty("attempts", "0")) + 1;
                p.setProperty("attempts", String.valueOf(attempts));
                p.setProperty("lastError", shorten(String.valueOf(e)));
                saveItem(f, p);
                oldestPendingMs = Math.min(oldestPendingMs, Long.parseLong(
                        p.getProperty("created", String.valueOf(System.currentTimeMillis()))));
                if (attempts == 1 || attempts % 10 == 0)
                    log("queued item still failing (ID ending " + tail(id) + ", attempt "
                            + attempts + "): " + e);
                // Stops at the first failure, so newer items wait and keep their order.
                break;
            }
        }
        int left = queueCount();
        if (sent > 0) {
            popup(Level.OK, "ส่งข้อมูลที่ค้างไว้สำเร็จ " + sent + " รายการ",
                    Arrays.asList(left == 0 ? "ไม่มีข้อมูลค้างส่งแล้ว" : "ยังค้างส่งอีก " + left + " รายการ"), null);
        }
        // Warns when the failing item is older than 30 minutes. The 10-minute alert cooldown
        // limits repeats while the queue stays stuck.
        if (left > 0 && oldestPendingMs != Long.MAX_VALUE
                && System.currentTimeMillis() - oldestPendingMs > 30L * 60 * 1000) {
            alert("queue", Level.WARN, "มีข้อมูลค้างส่ง " + left + " รายการ",
                    "ส่งไม่สำเร็จมานานกว่า 30 นาที ตรวจสอบอินเทอร์เน็ต"
                            + "หรือเซิร์ฟเวอร์");
        }
    }

    static boolean runSql(String[] cfg, String sql) throws Exception {
        Class.forName("org.postgresql.Driver");
        boolean inserted = false;
        try (Connection c = DriverManager.getConnection(cfg[0], cfg[1], cfg[2]);
             Statement st = c.createStatement();
             ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) if ("NEW".equals(rs.getString("sp_insertnewid"))) inserted = true;
        }
        return inserted;
    }

    static void uploadPhoto(String[] cfg, String id, File img) throws Exception {
        File pic = new File(dir, "pictures");
        pic.mkdirs();
        File target = new File(pic, id + ".jpg");
        if (!target.exists() && img.exists()) {
            BufferedImage bi = ImageIO.read(img);
            if (bi != null) ImageIO.write(bi, "jpg", target);
        }
        String url = cfg.length > 4 ? cfg[4] : null;
        if (isEmpty(url) || !target.exists()) return;   // no upload configured / no image -> nothing left to send
        HttpClient httpclient = new DefaultHttpClient();
        try {
            httpclient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
            HttpPost httppost = new HttpPost(url.trim());
            MultipartEntity entity = new MultipartEntity();
            entity.addPart("userfile", new FileBody(target));
            httppost.setEntity(entity);
            HttpResponse response = httpclient.execute(httppost);
            HttpEntity resEntity = response.getEntity();
            if (resEntity != null) resEntity.consumeContent();
            // Any status of 300 or above throws, which keeps the item queued for the next pass.
            if (response.getStatusLine().getStatusCode() >= 300)
                throw new IOException("upload server answered " + response.getStatusLine());
        } finally {
            // Runs even when execute throws, so every attempt releases its connections.
            httpclient.getConnectionManager().shutdown();
        }
    }

    /** Returns false when the file could not be written; the error is logged. */
    static boolean saveItem(File f, Properties p) {
        // Overwrites the whole file, which is also how processQueue records new attempt counts and
        // type changes.
        try (FileOutputStream out = new FileOutputStream(f)) {
            // UTF-8 keeps Thai text in the stored SQL intact.
            p.storeToXML(out, "IDCard offline queue item", "UTF-8");
            return true;
        } catch (IOException e) {
            log("could not save queue item " + f.getName() + ": " + e);
            return false;
        }
    }

    /**
     * Returns null for any parse or read error. The file is renamed to .xml.broken so the .xml
     * filter skips it from then on; its .img stays in the folder.
     */
    static Properties loadItem(File f) {
        try (InputStream in = new FileInputStream(f)) {
            Properties p = new Properties();
            p.loadFromXML(in);
            return p;
        } catch (Exception e) {
            log("broken queue item " + f.getName() + ", moved aside: " + e);
            f.renameTo(new File(f.getPath() + ".broken"));
            return null;
        }
    }

    /**
     * Returns the lines read so far. A missing id.sys gives an empty array, which callers must
     * guard with length checks.
     */
    static String[] readConfig() {
        List<String> lines = new ArrayList<String>();
        try (BufferedReader br = new BufferedReader(new FileReader(new File(dir, "id.sys")))) {
            String s;
            while ((s = br.readLine()) != null) lines.add(s);
        } catch (IOException e) {
            log("cannot read id.sys: " + e);
        }
        return lines.toArray(new String[0]);
    }

    // ------------------------------------------------------------------ expiry date

    // Matches Date.toString() text such as "Fri May 08 00:00:00 ICT 2026".
    static final Pattern DATE_TO_STRING = Pattern.compile(
            "^\\w{3} (\\w{3}) (\\d{1,2}) .* (\\d{4})$");
    /**
     * Position in this list is the Calendar month index, 0 for Jan.
     */
    static final List<String> MONTHS = Arrays.asList("Jan", "Feb", "Mar", "Apr", "May", "Jun",
            "Jul", "Aug", "Sep", "Oct", "Nov", "Dec");
    static final String[] THAI_MONTHS = {"ม.ค.", "ก.พ.", "มี.ค.", "เม.ย.", "พ.ค.", "มิ.ย.",
            "ก.ค.", "ส.ค.", "ก.ย.", "ต.ค.", "พ.ย.", "ธ.ค."};

    /**
     * Accepts only the Date.toString form: group 1 is the month abbreviation, group 2 the day and
     * group 3 the four-digit year, and .* skips the time and zone. Any other text, or an unknown
     * month, gives null, and then no expiry line is shown.
     */
    static Date parseCardDate(String text) {
        if (text == null) return null;
        Matcher m = DATE_TO_STRING.matcher(text.trim());
        if (!m.matches()) return null;
        int month = MONTHS.indexOf(m.group(1));
        if (month < 0) return null;
        Calendar c = Calendar.getInstance(Locale.US);
        c.clear();
        // Fields are cleared first so that no current-time parts leak in; the time is set to
        // 23:59:59 so the card counts as valid through its whole last day.
        c.set(Integer.parseInt(m.group(3)), month, Integer.parseInt(m.group(2)), 23, 59, 59);
        return c.getTime();
    }

    static boolean isLifetime(Date d) {
        Calendar c = Calendar.getInstance(Locale.US);
        c.setTime(d);
        return c.get(Calendar.YEAR) >= 2200;   // far-future year means a lifetime card
    }

    static long daysUntil(Date d) {
        // Floors whole days: 36 hours left gives 1.5, shown as 1, and one hour past gives -0.04,
        // which becomes -1 and counts as expired.
        return (long) Math.floor((d.getTime() - System.currentTimeMillis()) / 86400000.0);
    }

    static String thaiDate(Date d) {
        Calendar c = Calendar.getInstance(Locale.US);
        c.setTime(d);
        // The displayed year adds 543 to the Gregorian year, giving the Thai Buddhist era.
        return c.get(Calendar.DAY_OF_MONTH) + " " + THAI_MONTHS[c.get(Calendar.MONTH)]
                + " " + (c.get(Calendar.YEAR) + 543);
    }

    // ---------------------------------------------------------------------- popup

    enum Level {
        /**
         * Colour of the thick left border on the popup.
         */
        OK(new Color(0x2DA44E)), WARN(new Color(0xD4A72C)), ERROR(new Color(0xCF222E));
        final Color color;
        Level(Color c) { this.color = c; }
    }

    static final long ALERT_COOLDOWN_MS = 10 * 60 * 1000;

    /** Logs and shows a popup at most once per cooldown for each key, for repeated problems. */
    static void alert(String key, Level level, String title, String reason) {
        long now = System.currentTimeMillis();
        Long last = lastAlert.get(key);
        if (last != null && now - last < ALERT_COOLDOWN_MS) return;
        lastAlert.put(key, now);
        log("ALERT: " + title);
        popup(level, title, Arrays.asList(reason), null);
    }

    static JWindow popupWindow;
    static Timer popupTimer;
    static Font thaiFont;

    /** Bottom-right notification, auto-closing. Text is Thai; uses a Thai-capable font. */
    static void popup(final Level level, final String title, final List<String> lines, final byte[] photo) {
        // Does nothing on a headless system. The list is copied because the EDT may build the
        // window after the caller changes its own list.
        if (GraphicsEnvironment.isHeadless()) return;
        final ArrayList<String> copy = new ArrayList<String>(lines);
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                try { showPopup(level, title, copy, photo); }
                catch (Throwable t) { log("popup failed: " + t); }
            }
        });
    }

    static void showPopup(final Level level, String title, List<String> lines, byte[] photo) throws IOException {
        // Only one popup is on screen at a time, and the old timer is stopped so it cannot close
        // the new window.
        if (popupWindow != null) popupWindow.dispose();      // a new popup replaces the old one
        if (popupTimer != null) popupTimer.stop();
        final Font font = thaiFont();
        JPanel panel = new JPanel(new BorderLayout(12, 0));
        panel.setBackground(Color.WHITE);
        panel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(1, 8, 1, 1, level.color),
                BorderFactory.createEmptyBorder(10, 12, 10, 14)));
        if (photo != null) {
            BufferedImage bi = ImageIO.read(new ByteArrayInputStream(photo));
            if (bi != null) {
                int h = 104;
                // Scales the photo to 104 px high while keeping its aspect ratio: 118x140 becomes
                // 87x104. The max(1, …) calls avoid a zero size or a division by zero.
                int w = Math.max(1, bi.getWidth() * h / Math.max(1, bi.getHeight()));
                JLabel pic = new JLabel(new ImageIcon(bi.getScaledInstance(w, h, Image.SCALE_SMOOTH)));
                pic.setBorder(BorderFactory.createLineBorder(new Color(0xD0D7DE)));
                panel.add(pic, BorderLayout.WEST);
            }
        }
        JPanel text = new JPanel(new GridLayout(0, 1, 0, 2));
        text.setOpaque(false);
        JLabel titleLabel = new JLabel(title);
        titleLabel.setFont(font.deriveFont(Font.BOLD, 17f));
        titleLabel.setForeground(new Color(0x1F2328));
        text.add(titleLabel);
        for (String s : lines) {
            // A leading "!" marks a line to show bold in the error colour; the marker itself is
            // removed.
            boolean bold = s.startsWith("!");
            JLabel l = new JLabel(bold ? s.substring(1) : s);
            l.setFont(font.deriveFont(bold ? Font.BOLD : Font.PLAIN, 14f));
            l.setForeground(bold ? Level.ERROR.color : new Color(0x424A53));
            text.add(l);
        }
        panel.add(text, BorderLayout.CENTER);

        final JWindow w = new JWindow();
        w.setAlwaysOnTop(true);
        // A non-focusable window keeps keyboard input in the window the user is working in.
        w.setFocusableWindowState(false);
        w.setAutoRequestFocus(false);
        w.setContentPane(panel);
        w.pack();
        Dimension size = w.getSize();
        // At least 340 px wide, so short messages still give a readable box.
        size.width = Math.max(size.width, 340);
        w.setSize(size);
        // bottom-right of the primary screen's work area (above the taskbar)
        Rectangle bounds = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        w.setLocation(bounds.x + bounds.width - size.width - 16, bounds.y + bounds.height - size.height - 16);
        panel.addMouseListener(new MouseAdapter() { public void mouseClicked(MouseEvent e) { w.dispose(); } });
        w.setVisible(true);
        popupWindow = w;
        // OK popups stay 6 seconds and warnings or errors stay 12; a click closes them earlier.
        int seconds = level == Level.OK ? 6 : 12;
        popupTimer = new Timer(seconds * 1000, new ActionListener() {
            public void actionPerformed(ActionEvent e) { w.dispose(); }
        });
        popupTimer.setRepeats(false);
        popupTimer.start();
    }

    /** Picks an installed Thai-capable font. */
    static Font thaiFont() {
        // Resolved once and cached. A missing font name falls back to another family, so the
        // family check rejects it, and canDisplayUpTo returning -1 means every sample character
        // can be drawn.
        if (thaiFont == null) {
            for (String name : new String[]{"Leelawadee UI", "Leelawadee", "Tahoma",
                    "Noto Sans Thai", "Loma", "Garuda", "Sarabun"}) {
                Font f = new Font(name, Font.PLAIN, 14);
                if (f.getFamily().equals(name) && f.canDisplayUpTo("ทดสอบ") == -1) {
                    thaiFont = f;
                    break;
                }
            }
            if (thaiFont == null) thaiFont = new Font(Font.SANS_SERIF, Font.PLAIN, 14);
        }
        return thaiFont;
    }

    /** Shows each notification type with a synthetic photo; no card or network needed. */
    static void demo() throws Exception {
        // Shows one popup of each kind 3 seconds apart, then exits with the stop code.
        byte[] avatar = demoPhoto();
        popup(Level.OK, "นาย ทดสอบ ระบบอ่านบัตร",
                Arrays.asList("บันทึกข้อมูลเรียบร้อย"), avatar);
        Thread.sleep(3000);
        popup(Level.WARN, "นาง ตัวอย่าง ใจดี",
                Arrays.asList("บัตรจะหมดอายุใน 12 วัน (24 พ.ย. 2569)",
                        "ส่งข้อมูลเข้าฐานข้อมูลไม่สำเร็จ",
                        "เก็บไว้ส่งใหม่อัตโนมัติ (ค้างส่ง 1)"), avatar);
        Thread.sleep(3000);
        popup(Level.ERROR, "นาย หมดอายุ แล้ว",
                Arrays.asList("!บัตรหมดอายุแล้ว (13 ม.ค. 2568)",
                        "บันทึกข้อมูลเรียบร้อย"), avatar);
        Thread.sleep(3000);
        popup(Level.ERROR, "ไม่พบเครื่องอ่านบัตร",
                Arrays.asList("ตรวจสอบสาย USB ของเครื่องอ่านบัตร"), null);
        Thread.sleep(3000);
        System.exit(EXIT_STOP);
    }

    static byte[] demoPhoto() throws IOException {
        // 118x140 is the size used for the scaling example in showPopup.
        BufferedImage bi = new BufferedImage(118, 140, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = bi.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(0xDDE6F0));
        g.fillRect(0, 0, 118, 140);
        g.setColor(new Color(0x8C9BAB));
        g.fillOval(34, 22, 50, 56);
        g.fillOval(14, 84, 90, 90);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(bi, "jpg", out);
        return out.toByteArray();
    }

    // ----------------------------------------------------------------- card reader

    static CardTerminal firstTerminal() throws CardException {
        // Only the first listed terminal is ever used; an empty list gives null, which the loop
        // reports as no reader.
        List<CardTerminal> list = TerminalFactory.getDefault().terminals().list();
        return list.isEmpty() ? null : list.get(0);
    }

    static boolean shouldStop() {
        // The flag file is checked on every call, so creating stop.flag stops the loop within
        // about a second.
        return stopRequested || stopFlag.exists();
    }

    /**
     * Prints each reader and whether a card is in it; any error, including an unreachable service,
     * is printed, not thrown.
     */
    static void check() {
        try {
            List<CardTerminal> list = TerminalFactory.getDefault().terminals().list();
            if (list.isEmpty()) System.out.println("No card reader found");
            for (CardTerminal t : list)
                System.out.println("Reader: " + t.getName() + "  card inserted: " + t.isCardPresent());
        } catch (Exception e) {
            System.out.println("Cannot reach card service: " + e);
        }
    }

    /**
     * Returns the new text so the caller can store it as the next "last" value.
     */
    static String status(String s, String last) {
        if (!s.equals(last)) {
            log(s);
            trayStatus = s;
            updateTray();
        }
        return s;
    }

    static void updateTray() {
        if (tray != null) {
            int q = queueCount();
            // Called from the main loop, readCard and the queue thread, so the queue count is read
            // fresh each time.
            tray.setToolTip("IDCard: " + trayStatus + (q > 0 ? " | queued: " + q : ""));
        }
    }

    static void setupTray() {
        try {
            // Returns with tray left null, so later tray updates are skipped and stopping works
            // only through stop.flag.
            if (GraphicsEnvironment.isHeadless() || !SystemTray.isSupported()) return;
            final BufferedImage image = IconMaker.readerIcon(32);
            PopupMenu menu = new PopupMenu();
            MenuItem settings = new MenuItem("Settings...");
            settings.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // The editor is opened on the Swing thread, with the working folder as its
                    // only input.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() { ConfigEditor.open(dir); }
                    });
                }
            });
            menu.add(settings);
            MenuItem resend = new MenuItem("Send queued data now");
            resend.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Hands a pass to the same worker, so it waits for any pass in progress and
                    // never runs beside one.
                    worker.execute(new Runnable() { public void run() { processQueueSafe(); } });
                }
            });
            menu.add(resend);
            MenuItem exit = new MenuItem("Stop IDCard reader");
            exit.addActionListener(new ActionListener() {
                // Only sets the flag; the main loop does the actual exit.
                public void actionPerformed(ActionEvent e) { stopRequested = true; }
            });
            menu.add(exit);
            tray = new TrayIcon(image, "IDCard: starting", menu);
            tray.setImageAutoSize(true);
            SystemTray.getSystemTray().add(tray);
        } catch (Throwable t) {
            // Any failure while building the tray leaves the watcher running without one.
            tray = null;
            log("tray icon not available: " + t);
        }
    }

    static void openLog() {
        try {
            File f = new File(dir, "watcher.log");
            // A log over 2 MiB is moved to watcher.log.old, replacing any older copy, so at most
            // two files exist.
            if (f.length() > 2 * 1024 * 1024) {            // keep it small
                File old = new File(dir, "watcher.log.old");
                old.delete();
                f.renameTo(old);
            }
            // Append mode with autoflush and UTF-8, so Thai text and lines written just before
            // System.exit are kept.
            log = new PrintStream(new FileOutputStream(f, true), true, "UTF-8");
            // Redirecting stderr also captures stack traces printed by libraries.
            System.setErr(log);                             // capture stack traces too
        } catch (Exception e) {
            log = System.err;
        }
    }

    static void log(String msg) {
        // Falls back to stderr when called before openLog or after it failed.
        if (log == null) log = System.err;
        // A new SimpleDateFormat per call, because that class is not thread-safe and log is called
        // from several threads. Not synchronized on the class, which the queue sender holds during
        // uploads: println locks the stream itself.
        String stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        log.println(stamp + "  " + msg);
    }

    static String tail(String id) {
        // Shows only the last four characters, as in the log's "ID ending" lines; null or shorter
        // IDs give "????".
        return id == null || id.length() < 4 ? "????" : id.substring(id.length() - 4);
    }

    static boolean isEmpty(String s) { return s == null || s.trim().isEmpty(); }

    static String nz(String s) { return s == null ? "" : s.trim(); }

    /**
     * Joins the two trimmed parts with no separator, then trims the result.
     */
    static String join(String a, String b) { return (nz(a) + nz(b)).trim(); }

    /**
     * Caps text at 90 characters plus "..." so an exception message fits a popup line and a queue
     * item.
     */
    static String shorten(String s) { return s.length() > 90 ? s.substring(0, 90) + "..." : s; }

    static void sleep(long ms) {
        // An interrupt only ends the pause early; it is not passed on.
        try { Thread.sleep(ms); } catch (InterruptedException e) { /* ignore */ }
    }
}
