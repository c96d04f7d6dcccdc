/*
 * Tests ConfigEditor against an id.sys written to a fresh temporary folder. They check that save
 * validates the port and rewrites only the edited entries while keeping a backup, and that a URL
 * it can't split stays one field. They also check that the background database and upload tests
 * report their outcome in the status line. The database test reuses CardReadTest's settings, and
 * the upload test runs an UploadServer on port 8403.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** The settings window's save, database test and upload URL test. */
public class ConfigEditorTest {

    /**
     * Each call gets its own folder, so tests never share an id.sys. load must run before the
     * fields are read.
     */
    static ConfigEditor editor(String idSys) throws Exception {
        File dir = Files.createTempDirectory("settings").toFile();
        Files.write(new File(dir, "id.sys").toPath(), idSys.getBytes(StandardCharsets.UTF_8));
        ConfigEditor ed = new ConfigEditor(dir);
        ed.load();
        return ed;
    }

    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /** Waits for the background test to put its answer in the status line. */
    static String result(ConfigEditor ed) throws Exception {
        // Polls for about 10 s until the status no longer starts with the in-progress prefix.
        CardReadTest.waitFor(() -> !ed.status.getText().startsWith("กำลัง"));
        return ed.status.getText();
    }

    @Test
    public void saveChecksTheFieldsAndKeepsTheFile() throws Exception {
        // CRLF endings, a non-blank fourth entry and a seventh entry. The save must keep all of
        // them.
        String before = "jdbc:postgresql://db1:5433/cards?ssl=false\r\nu\r\np\r\nkeep me\r\n\r\nN\r\nextra\r\n";
        ConfigEditor ed = editor(before);
        assertEquals("db1", ed.host.getText());
        assertEquals("5433", ed.port.getText());
        ed.port.setText("54x");
        // A non-numeric port is refused before writing, so the file stays byte for byte unchanged.
        assertFalse(ed.doSave());
        assertEquals("พอร์ตต้องเป็นตัวเลข เช่น 5432", ed.status.getText());
        assertEquals(before, read(ed.file));

        ed.port.setText("5432");
        ed.uploadUrl.setText("http://localhost/upload");
        ed.typeOnly.setSelected(true);
        assertTrue(ed.doSave());
        // Only the port inside the URL and the fifth and sixth entries change. The checked
        // typeOnly box is written as Y, and the CRLF endings are kept.
        assertEquals("jdbc:postgresql://db1:5432/cards?ssl=false\r\nu\r\np\r\nkeep me\r\nhttp://localhost/upload\r\nY\r\nextra\r\n",
                read(ed.file));
        // The backup holds the file exactly as it was before the save.
        assertEquals(before, read(new File(ed.dir, "id.sys.bak")));
    }

    @Test
    public void unusualUrlIsEditedAsOneField() throws Exception {
        // This URL has no host or port, so the editor keeps it whole and jdbcUrl returns it
        // unchanged.
        ConfigEditor ed = editor("jdbc:postgresql:cards\nu\n");
        assertFalse(ed.splitUrl);
        assertEquals("jdbc:postgresql:cards", ed.jdbcUrl());
    }

    @Test
    public void databaseTest() throws Exception {
        String[] db = CardReadTest.DB;
        ConfigEditor ed = editor(db[0] + "\n" + db[1] + "\n" + db[2] + "\n");
        ed.runTestDb();
        assertEquals("เชื่อมต่อฐานข้อมูลสำเร็จ ✓", result(ed));
        ed.password.setText("wrong");
        ed.runTestDb();
        assertEquals("เชื่อมต่อไม่สำเร็จ: ชื่อผู้ใช้หรือรหัสผ่านไม่ถูกต้อง", result(ed));
    }

    @Test
    public void uploadUrlTest() throws Exception {
        HttpServer server = UploadServer.start(8403, Files.createTempDirectory("uploaded").toFile());
        try {
            ConfigEditor ed = editor("");
            ed.uploadUrl.setText("http://localhost:8403/upload");
            ed.runTestUpload();
            assertEquals("ติดต่อเซิร์ฟเวอร์อัปโหลดรูปได้ ✓", result(ed));
            ed.uploadUrl.setText("http://localhost:8403/nothing");
            ed.runTestUpload();
            // A 404 from the server is reported with its status code.
            assertTrue(result(ed).contains("(404)"));
        } finally {
            server.stop(0);
        }
        // The server is stopped by now, so the same URL must give the cannot-connect message.
        ConfigEditor ed = editor("");
        ed.uploadUrl.setText("http://localhost:8403/upload");
        ed.runTestUpload();
        assertEquals("ติดต่อไม่ได้: ติดต่อเซิร์ฟเวอร์ไม่ได้ ตรวจสอบ IP พอร์ต และอินเทอร์เน็ต", result(ed));
    }
}
