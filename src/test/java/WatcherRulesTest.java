/*
 * Unit tests of CardWatcher's date and queue rules that need no reader. Expiry text in
 * Date.toString form is parsed and counted in whole days from today. The lifetime date counts as
 * lifetime, and other formats give null. A queue item that can't be parsed is renamed with .broken
 * and no longer counted.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;

import org.junit.Test;

/** The rules the watcher's jobs rest on: the card's expiry, and a queue item it can't read. */
public class WatcherRulesTest {

    /**
     * One day is 86,400,000 ms, so cardDate(30) is the same time of day 30 days ahead.
     */
    static Date cardDate(long daysFromNow) {
        // the library gives the expiry day as Date.toString() text
        return CardWatcher.parseCardDate(new Date(System.currentTimeMillis() + daysFromNow * 86400000L).toString());
    }

    @Test
    public void expiryRules() {
        assertEquals(-1, CardWatcher.daysUntil(cardDate(-1)));
        assertEquals(0, CardWatcher.daysUntil(cardDate(0)));
        assertEquals(30, CardWatcher.daysUntil(cardDate(30)));
        assertFalse(CardWatcher.isLifetime(cardDate(400)));
        assertTrue(CardWatcher.isLifetime(CardWatcher.parseCardDate("Fri Dec 31 00:00:00 ICT 9999")));
        // An ISO date and a month name outside the expected form both give null instead of
        // throwing.
        assertNull(CardWatcher.parseCardDate("2035-05-08"));
        assertNull(CardWatcher.parseCardDate("Tue Mai 08 00:00:00 UTC 2035"));
    }

    @Test
    public void brokenQueueItemIsMovedAside() throws Exception {
        // The static folders point at a fresh temporary folder, so this test's queue is separate
        // from CardReadTest's.
        CardWatcher.dir = Files.createTempDirectory("watcher").toFile();
        CardWatcher.queueDir = new File(CardWatcher.dir, "queue");
        CardWatcher.queueDir.mkdirs();
        File item = new File(CardWatcher.queueDir, "20260101-120000-000-3458.xml");
        Files.write(item.toPath(), "<properties".getBytes("UTF-8"));
        CardWatcher.processQueue();
        assertFalse(item.exists());
        assertTrue(new File(item.getPath() + ".broken").exists());
        assertEquals(0, CardWatcher.queueCount());
    }
}
