import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.RequestContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * STAND-IN for the outside photo upload server, on this machine only.
 *
 * Usage: java UploadServer port folder. A POST to /upload stores the multipart field "userfile" in
 * the folder under its file name and answers 200; a GET on /upload answers 200; other paths 404.
 */
public class UploadServer {

    public static void main(String[] args) throws IOException {
        File folder = new File(args[1]);
        start(Integer.parseInt(args[0]), folder);
        System.out.println("upload server: http://localhost:" + args[0] + "/upload -> " + folder.getAbsolutePath());
    }

    static HttpServer start(int port, final File folder) throws IOException {
        folder.mkdirs();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", ex -> {
            try {
                if (!"/upload".equals(ex.getRequestURI().getPath())) answer(ex, 404, "not found");
                else if ("POST".equals(ex.getRequestMethod())) answer(ex, 200, "stored " + store(ex, folder));
                else answer(ex, 200, "upload here");
            } catch (Exception e) {
                answer(ex, 500, String.valueOf(e));
            }
        });
        server.start();
        return server;
    }

    /** Stores each "userfile" part of the multipart body; returns how many were stored. */
    static int store(final HttpExchange ex, File folder) throws Exception {
        FileItemIterator it = new FileUpload().getItemIterator(new RequestContext() {
            public String getCharacterEncoding() { return "UTF-8"; }
            public int getContentLength() { return -1; }
            public String getContentType() { return ex.getRequestHeaders().getFirst("Content-Type"); }
            public InputStream getInputStream() { return ex.getRequestBody(); }
        });
        int stored = 0;
        while (it.hasNext()) {
            FileItemStream item = it.next();
            if (item.isFormField() || !"userfile".equals(item.getFieldName())) continue;
            try (InputStream in = item.openStream()) {
                Files.copy(in, new File(folder, new File(item.getName()).getName()).toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            }
            stored++;
        }
        return stored;
    }

    static void answer(HttpExchange ex, int code, String text) throws IOException {
        byte[] body = text.getBytes("UTF-8");
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }
}
