/*
 * Presents a Swing form for editing the six-line id.sys settings file in the program folder and
 * writes it back. open first calls load to fill the fields from the file, then calls build to
 * create the window. load must run before build, because build reads the splitUrl flag that load
 * sets to choose between separate host, port and database fields or one raw URL field. Saving and
 * both connection tests go through validate first. The tests run on SwingWorker threads, and busy
 * keeps the buttons disabled until done reports the result through setStatus.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;

/**
 * หน้าต่าง "ตั้งค่าโปรแกรมอ่านบัตร" — แก้ id.sys แบบเห็นเป็นฟอร์ม
 * ไม่ต้องนั่งแก้ตัวอักษร
 *
 * id.sys 1 บรรทัดต่อช่อง (ลำดับตายตัว):
 *   0 = JDBC URL ของ PostgreSQL (jdbc:postgresql://host:port/db)
 *   1 = ชื่อผู้ใช้ฐานข้อมูล
 *   2 = รหัสผ่าน
 *   3 = (ไม่ใช้)
 *   4 = URL สำหรับอัปโหลดรูป                  (เว้นว่าง = ยังไม่อัปโหลด)
 *   5 = Y = พิมพ์เลขบัตรอย่างเดียว ไม่บันทึกลงฐานข้อมูล
 */
public class ConfigEditor {

    /** ตัวแยก URL แบบปกติ jdbc:postgresql://host[:port]/dbname[?params] */
    static final Pattern JDBC = Pattern.compile(
            "^jdbc:postgresql://([^:/?]+)(?::(\\d+))?/([^?]*)(\\?.*)?$");

    final File dir;                 // โฟลเดอร์โปรแกรม
    final File file;                // id.sys
    /**
     * Holds the file's lines without terminators, padded by load to at least six. doSave
     * overwrites only indexes 0, 1, 2, 4 and 5 of a copy, so index 3 and any lines past the sixth
     * are written back unchanged.
     */
    List<String> lines = new ArrayList<>();
    /**
     * Detected from the existing file so a save keeps its CRLF or LF style. It falls back to the
     * platform separator when the file is missing or contains no newline.
     */
    String lineEnd = System.lineSeparator();
    /**
     * Appended unchanged by jdbcUrl, so a query such as ?ssl=true survives a save even though the
     * form has no field for it.
     */
    String jdbcExtra = "";          // ส่วน ?params ของ URL เดิม
    /**
     * Set only by load, so the window never switches mode. It steers build, validate and jdbcUrl
     * alike.
     */
    boolean splitUrl = true;        // false = URL แปลก (โชว์เป็นช่องเดียว)

    // ===== components =====
    JFrame frame;
    JTextField host = new JTextField(18);
    JTextField port = new JTextField(5);
    JTextField database = new JTextField(18);
    JTextField rawUrl = new JTextField(30);
    JTextField user = new JTextField(18);
    JPasswordField password = new JPasswordField(18);
    JCheckBox showPassword = new JCheckBox("แสดงรหัสผ่าน");
    JTextField uploadUrl = new JTextField(30);
    JCheckBox typeOnly = new JCheckBox("พิมพ์เลขบัตรอย่างเดียว ไม่บันทึกลงฐานข้อมูล");
    JLabel status = new JLabel(" ");
    JButton testDb = new JButton("ทดสอบการเชื่อมต่อฐานข้อมูล");
    JButton testUpload = new JButton("ทดสอบ URL");
    JButton save = new JButton("บันทึก");
    JButton cancel = new JButton("ปิด");

    public static void main(String[] args) {
        final File dir = new File(System.getProperty("user.dir"));
        // open creates Swing components, so it is queued on the event dispatch thread.
        SwingUtilities.invokeLater(() -> open(dir));
    }

    /** เปิดหน้าตั้งค่า */
    static ConfigEditor open(File dir) {
        setupLookAndFeel();
        ConfigEditor ed = new ConfigEditor(dir);
        ed.load();
        ed.build();
        return ed;
    }

    ConfigEditor(File dir) {
        this.dir = dir;
        this.file = new File(dir, "id.sys");
    }

    // ================= อ่าน/เขียน id.sys =================

    void load() {
        lines.clear();
        try {
            // The whole file is read only to sniff the line ending; a single "\r\n" anywhere makes
            // it CRLF. If the read fails, lineEnd keeps its earlier value.
            String raw = new String(java.nio.file.Files.readAllBytes(file.toPath()));
            lineEnd = raw.contains("\r\n") ? "\r\n" : (raw.contains("\n") ? "\n" : System.lineSeparator());
        } catch (IOException ignored) {
        }
        // readLine strips CR and LF, so the stored lines carry no terminator. A missing file
        // leaves lines empty, and the padding below then yields five blanks and "N".
        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
            String s;
            while ((s = br.readLine()) != null) lines.add(s);
        } catch (IOException ignored) {
        }
        while (lines.size() < 6) lines.add(lines.size() == 5 ? "N" : "");

        // URL JDBC → แยกเป็น host/port/ชื่อฐาน (ถ้าไม่ใช่แบบปกติ ให้ช่องข้อความต่อ URL เดิม)
        Matcher m = JDBC.matcher(lines.get(0).trim());
        if (m.matches()) {
            splitUrl = true;
            host.setText(m.group(1));
            port.setText(m.group(2) == null ? "5432" : m.group(2));
            database.setText(m.group(3));
            jdbcExtra = m.group(4) == null ? "" : m.group(4);
        } else {
            // A non-empty URL that does not fit the pattern, such as one for another driver, is
            // kept as typed in rawUrl. An empty one selects split mode with the default port, so a
            // fresh setup gets the separate fields.
            splitUrl = lines.get(0).trim().isEmpty(); // URL ว่าง = ยังไม่ตั้ง → ใช้ช่องแยก
            port.setText("5432");
            rawUrl.setText(lines.get(0));
        }
        user.setText(lines.get(1));
        password.setText(lines.get(2));
        uploadUrl.setText(lines.get(4));
        // Only "Y" or "y" after trimming checks the box; the padded "N" or any other text leaves
        // it unchecked.
        typeOnly.setSelected("Y".equalsIgnoreCase(lines.get(5).trim()));
    }

    /** JDBC URL ที่ได้จากช่องฟอร์ม */
    String jdbcUrl() {
        // Raw mode returns the trimmed text as typed. Split mode rebuilds the URL from its parts
        // and always writes a port.
        if (!splitUrl) return rawUrl.getText().trim();
        return "jdbc:postgresql://" + host.getText().trim()
                + ":" + port.getText().trim() + "/" + database.getText().trim() + jdbcExtra;
    }

    /** ตรวจความถูกต้องของฟอร์ม; คืนข้อความแจ้งเตือน หรือ null ถ้าผ่าน */
    String validate() {
        if (splitUrl) {
            if (host.getText().trim().isEmpty()) return "กรุณากรอกเซิร์ฟเวอร์ฐานข้อมูล";
            // Accepts one to five digits.
            if (!port.getText().trim().matches("\\d{1,5}")) return "พอร์ตต้องเป็นตัวเลข เช่น 5432";
            if (database.getText().trim().isEmpty()) return "กรุณากรอกชื่อฐานข้อมูล";
        } else {
            // In raw mode only the "jdbc:" prefix is checked.
            if (!rawUrl.getText().trim().startsWith("jdbc:"))
                return "JDBC URL ต้องขึ้นต้นด้วย jdbc:";
        }
        // The password may be empty; only the user name is required.
        if (user.getText().trim().isEmpty()) return "กรุณากรอกชื่อผู้ใช้ฐานข้อมูล";
        String u = uploadUrl.getText().trim();
        if (!u.isEmpty() && !u.matches("(?i)https?://.+"))
            return "URL อัปโหลดรูปต้องขึ้นต้นด้วย http:// หรือ https://";
        return null;
    }

    /**
     * Returns true only when the file was written. On a validation or I/O failure it returns
     * false, and the status line is set in every case.
     */
    boolean doSave() {
        String msg = validate();
        if (msg != null) { setStatus(msg, false); return false; }
        // Works on a copy, so lines still matches the file on disk if the write fails.
        List<String> out = new ArrayList<>(lines);
        out.set(0, jdbcUrl());
        out.set(1, user.getText().trim());
        // Unlike the user name, the password is not trimmed, so leading or trailing spaces are
        // kept.
        out.set(2, new String(password.getPassword()));
        out.set(4, uploadUrl.getText().trim());
        out.set(5, typeOnly.isSelected() ? "Y" : "N");
        try {
            // If the backup copy throws, the catch below runs before the original file is opened
            // for writing.
            if (file.exists()) // สำรองก่อนเขียนทับ
                java.nio.file.Files.copy(file.toPath(), new File(dir, "id.sys.bak").toPath(),
                        java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            // Each line, including the last, is followed by lineEnd.
            try (BufferedWriter w = new BufferedWriter(new FileWriter(file))) {
                for (String l : out) { w.write(l); w.write(lineEnd); }
            }
            // Adopted only after a successful write, so the next save starts from what is on disk.
            lines = out;
            setStatus("บันทึกแล้ว มีผลกับบัตรใบถัดไปทันที (สำรองไฟล์เดิมไว้ที่ id.sys.bak)", true);
            return true;
        } catch (IOException e) {
            setStatus("บันทึกไม่สำเร็จ: " + e.getMessage(), false);
            return false;
        }
    }

    // ================= ทดสอบการเชื่อมต่อ (เบื้องหลัง ไม่ค้าง UI) =================

    void runTestDb() {
        String msg = validate();
        if (msg != null) { setStatus(msg, false); return; }
        // Field values are captured on the event thread before the worker starts, so the
        // background thread never reads Swing components.
        final String url = jdbcUrl();
        final String u = user.getText().trim();
        final String p = new String(password.getPassword());
        busy(true, "กำลังเชื่อมต่อฐานข้อมูล...");
        new SwingWorker<String, Void>() {
            @Override
            protected String doInBackground() {
                try {
                    Class.forName("org.postgresql.Driver");
                    // The ten-second login timeout is a DriverManager-wide setting, not one for
                    // this connection only.
                    DriverManager.setLoginTimeout(10);
                    try (Connection c = DriverManager.getConnection(url, u, p);
                         Statement st = c.createStatement();
                         ResultSet rs = st.executeQuery("select 1")) {
                        rs.next();
                    }
                    // null signals success; every exception, including a missing driver class,
                    // becomes a message through friendly.
                    return null;
                } catch (Exception e) {
                    return friendly(e);
                }
            }

            @Override
            protected void done() {
                busy(false, null);
                // Because done runs after completion, get returns at once instead of blocking the
                // event thread.
                String err = getQuiet(this);
                setStatus(err == null ? "เชื่อมต่อฐานข้อมูลสำเร็จ ✓"
                        : "เชื่อมต่อไม่สำเร็จ: " + err, err == null);
            }
        }.execute();
    }

    void runTestUpload() {
        String u = uploadUrl.getText().trim();
        if (u.isEmpty()) { setStatus("ยังไม่ได้กรอก URL อัปโหลดรูป", false); return; }
        if (!u.matches("(?i)https?://.+")) {
            setStatus("URL อัปโหลดรูปต้องขึ้นต้นด้วย http:// หรือ https://", false); return;
        }
        busy(true, "กำลังทดสอบ URL...");
        new SwingWorker<String, Void>() {
            @Override
            protected String doInBackground() {
                try {
                    HttpURLConnection hc = (HttpURLConnection) new java.net.URL(u).openConnection();
                    hc.setConnectTimeout(8000);
                    hc.setReadTimeout(8000);
                    hc.setRequestMethod("GET");
                    // getResponseCode sends the request. Only 404 and codes of 500 or above count
                    // as failures, so for example 401 or 405 is reported as reachable.
                    int code = hc.getResponseCode();
                    hc.disconnect();
                    if (code == 404) return "เซิร์ฟเวอร์ตอบกลับ แต่ไม่พบไฟล์นี้ (404) ตรวจสอบ URL อีกครั้ง";
                    if (code >= 500) return "เซิร์ฟเวอร์ตอบกลับว่ามีปัญหา (" + code + ")";
                    return null; // ถึงเซิร์ฟเวอร์ได้ = ตั้งได้
                } catch (Exception e) {
                    return friendly(e);
                }
            }

            @Override
            protected void done() {
                busy(false, null);
                String err = getQuiet(this);
                setStatus(err == null ? "ติดต่อเซิร์ฟเวอร์อัปโหลดรูปได้ ✓"
                        : (err.startsWith("เซิร์ฟเวอร์") ? err : "ติดต่อไม่ได้: " + err), err == null);
            }
        }.execute();
    }

    /**
     * Any exception from get is turned into its toString text and then shown as an error.
     */
    static String getQuiet(SwingWorker<String, Void> w) {
        try { return w.get(); } catch (Exception e) { return String.valueOf(e); }
    }

    /** แปลงข้อผิดพลาดเป็นข้อความไทยที่อ่านเข้าใจง่าย */
    static String friendly(Exception e) {
        // String.valueOf turns a null message into "null", so the contains checks below cannot
        // throw.
        String m = String.valueOf(e.getMessage());
        if (m.contains("password authentication failed"))
            return "ชื่อผู้ใช้หรือรหัสผ่านไม่ถูกต้อง";
        if (m.contains("does not exist") && m.contains("database"))
            return "ไม่พบฐานข้อมูลชื่อนี้";
        // Checks run in order on the English message text, and the first match wins; for example,
        // "Connection refused" maps to the network hint.
        if (m.contains("refused") || m.contains("timed out") || m.contains("timeout"))
            return "ติดต่อเซิร์ฟเวอร์ไม่ได้ ตรวจสอบ IP พอร์ต และอินเทอร์เน็ต";
        // The type check is needed because an UnknownHostException message may hold only the host
        // name.
        if (e instanceof java.net.UnknownHostException || m.contains("UnknownHost"))
            return "ไม่รู้จักชื่อเซิร์ฟเวอร์นี้";
        // Example: a 200-character message is cut to its first 120 characters plus "...".
        return m.length() > 120 ? m.substring(0, 120) + "..." : m;
    }

    // ================= UI =================

    void build() {
        frame = new JFrame("ตั้งค่าโปรแกรมอ่านบัตร IDCard");
        // Closing the window disposes only this frame, the same as the close button does.
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.setIconImages(IconMaker.settingsIcons());

        JPanel form = new JPanel(new GridBagLayout());
        form.setBorder(BorderFactory.createEmptyBorder(14, 18, 6, 18));
        // Row tracks the next free grid row, so each section, field and hint stacks below the one
        // before.
        Row r = new Row(form);

        r.section("ฐานข้อมูล (PostgreSQL)");
        if (splitUrl) {
            JPanel hostRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
            hostRow.add(host);
            hostRow.add(new JLabel("   พอร์ต  "));
            hostRow.add(port);
            r.field("เซิร์ฟเวอร์ (IP)", hostRow);
            r.field("ชื่อฐานข้อมูล", database);
        } else {
            r.field("JDBC URL", rawUrl);
        }
        r.field("ชื่อผู้ใช้", user);
        JPanel pwRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        pwRow.add(password);
        pwRow.add(new JLabel("  "));
        pwRow.add(showPassword);
        r.field("รหัสผ่าน", pwRow);
        r.field("", left(testDb));

        r.section("อัปโหลดรูป");
        r.field("URL", uploadUrl);
        r.field("", left(testUpload));
        r.hint("เว้นว่างไว้ถ้าไม่ต้องการอัปโหลดรูป");

        r.section("โหมดการทำงาน");
        r.field("", typeOnly);
        r.hint("ถ้าติ๊ก โปรแกรมจะแค่พิมพ์เลขบัตรลงหน้าต่างที่เปิดอยู่ (บรรทัด 6 = Y)");

        // The '*' is set explicitly and remembered so that unchecking restores it, while (char) 0
        // shows the plain text.
        password.setEchoChar('*');
        final char echo = password.getEchoChar();
        showPassword.addActionListener(e -> password.setEchoChar(showPassword.isSelected() ? (char) 0 : echo));

        testDb.addActionListener(e -> runTestDb());
        testUpload.addActionListener(e -> runTestUpload());
        // The result of doSave is not used, so the window stays open after saving and shows the
        // status.
        save.addActionListener(e -> doSave());
        cancel.addActionListener(e -> frame.dispose());

        JPanel bottom = new JPanel(new BorderLayout());
        bottom.setBorder(BorderFactory.createEmptyBorder(6, 18, 14, 18));
        status.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
        bottom.add(status, BorderLayout.NORTH);
        JPanel btns = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        btns.add(save);
        btns.add(cancel);
        bottom.add(btns, BorderLayout.SOUTH);

        frame.getContentPane().add(form, BorderLayout.CENTER);
        frame.getContentPane().add(bottom, BorderLayout.SOUTH);
        // Pressing Enter in any field triggers save.
        frame.getRootPane().setDefaultButton(save);
        frame.pack();
        // Freezing the packed size keeps the window from shrinking below its preferred layout.
        frame.setMinimumSize(frame.getSize());
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
        frame.toFront();
    }

    /** ระหว่างทดสอบ: ปิดปุ่ม กันกดซ้ำ */
    void busy(boolean b, String msg) {
        // Cancel stays enabled, so the window can be closed while a test runs.
        testDb.setEnabled(!b);
        testUpload.setEnabled(!b);
        save.setEnabled(!b);
        // A null message leaves the status text alone, so done can replace it with the result.
        if (msg != null) { status.setForeground(new Color(0x57606A)); status.setText(msg); }
    }

    void setStatus(String msg, boolean ok) {
        status.setForeground(ok ? new Color(0x1A7F37) : new Color(0xCF222E));
        status.setText(msg);
    }

    /**
     * Wrapping a component keeps its preferred width instead of stretching it with the HORIZONTAL
     * fill that field applies.
     */
    static JPanel left(Component c) {
        JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        p.add(c);
        return p;
    }

    /** ตัวช่วยวาง label + ช่องกรอกเป็นแถว ๆ ใน GridBag */
    static class Row {
        final JPanel panel;
        int y = 0;

        Row(JPanel panel) { this.panel = panel; }

        void section(String title) {
            JLabel l = new JLabel(title);
            l.setFont(l.getFont().deriveFont(Font.BOLD, l.getFont().getSize2D() + 2f));
            GridBagConstraints c = gbc(0, y++);
            c.gridwidth = 2;
            // y has already been incremented, so y == 1 marks the first section, which gets no top
            // margin.
            c.insets = new Insets(y == 1 ? 0 : 14, 0, 6, 0);
            panel.add(l, c);
        }

        void field(String label, Component input) {
            GridBagConstraints c1 = gbc(0, y);
            c1.insets = new Insets(3, 0, 3, 12);
            panel.add(new JLabel(label), c1);
            GridBagConstraints c2 = gbc(1, y++);
            c2.insets = new Insets(3, 0, 3, 0);
            // Only the input column takes extra width when the window grows.
            c2.weightx = 1.0;
            c2.fill = GridBagConstraints.HORIZONTAL;
            panel.add(input, c2);
        }

        void hint(String text) {
            JLabel l = new JLabel(text);
            l.setForeground(new Color(0x6E7781));
            l.setFont(l.getFont().deriveFont(l.getFont().getSize2D() - 1f));
            // A hint sits in column 1 on its own row, directly under the input above it.
            GridBagConstraints c = gbc(1, y++);
            c.insets = new Insets(0, 0, 2, 0);
            panel.add(l, c);
        }

        static GridBagConstraints gbc(int x, int y) {
            GridBagConstraints c = new GridBagConstraints();
            c.gridx = x;
            c.gridy = y;
            c.anchor = GridBagConstraints.WEST;
            return c;
        }
    }

    /**
     * Guards setupLookAndFeel so that repeated calls to open change the look and feel and fonts
     * only once.
     */
    static boolean lafDone = false;

    static void setupLookAndFeel() {
        if (lafDone) return;
        lafDone = true;
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception ignored) {
        }
        // Each font default in UIManager is replaced with this 14-point font, so every component
        // created afterwards uses it. Wrapping it in FontUIResource marks it as a UI resource,
        // like the default it replaces.
        Font f = CardWatcher.thaiFont().deriveFont(Font.PLAIN, 14f);
        java.util.Enumeration<Object> keys = UIManager.getDefaults().keys();
        while (keys.hasMoreElements()) {
            Object k = keys.nextElement();
            if (UIManager.get(k) instanceof javax.swing.plaf.FontUIResource)
                UIManager.put(k, new javax.swing.plaf.FontUIResource(f));
        }
    }
}
