/*
 * Paints the card-reader icon with Java2D on a transparent ARGB image. Every shape is laid out on
 * a 32-unit grid and scaled to the requested pixel size. settingsIcons calls readerIcon once for
 * each size, so each size is drawn from the shapes rather than rescaled from one bitmap.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

/**
 * Draws the program's icons with Java2D, so no image files ship with it: a card reader with an ID
 * card pushed into its slot.
 */
public class IconMaker {

    /** The tray icon: a card reader, size x size pixels. */
    static BufferedImage readerIcon(int size) {
        BufferedImage bi = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = bi.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // One grid unit in pixels. At size 16, s is 0.5, so the card at x 8 with width 16 covers
        // pixels 4 to 12.
        float s = size / 32f;
        // the card, standing half out of the slot
        g.setColor(new Color(0xF6F8FA));
        g.fill(new RoundRectangle2D.Float(8 * s, 2 * s, 16 * s, 18 * s, 3 * s, 3 * s));
        g.setColor(new Color(0x2DA44E));
        g.fill(new RoundRectangle2D.Float(11 * s, 5 * s, 6 * s, 5 * s, 1.5f * s, 1.5f * s));   // chip
        g.setColor(new Color(0x57606A));
        // The outline is never thinner than one pixel. At size 16 s is 0.5, but the stroke stays
        // 1, so small icons keep a visible edge.
        g.setStroke(new BasicStroke(Math.max(1f, s)));
        g.draw(new RoundRectangle2D.Float(8 * s, 2 * s, 16 * s, 18 * s, 3 * s, 3 * s));
        // the reader's body, with its slot and its light
        g.setColor(new Color(0x0969DA));
        // The body is drawn after the card, so it covers the card below y 14 and the card looks
        // pushed into the slot. Drawing it first would put the card in front.
        g.fill(new RoundRectangle2D.Float(2 * s, 14 * s, 28 * s, 16 * s, 6 * s, 6 * s));
        g.setColor(new Color(0x0A3069));
        g.fill(new RoundRectangle2D.Float(6 * s, 15 * s, 20 * s, 2.5f * s, 2 * s, 2 * s));
        g.setColor(new Color(0x4AC26B));
        // fillOval takes whole pixels, so positions are rounded. At size 24, s is 0.75, 22 * s is
        // 16.5 and rounds to 17, and the light is 3 pixels wide.
        g.fillOval(Math.round(22 * s), Math.round(22 * s), Math.round(4 * s), Math.round(4 * s));
        g.dispose();
        return bi;
    }

    /** The settings window's icons, in the sizes a desktop picks from. */
    static List<Image> settingsIcons() {
        List<Image> icons = new ArrayList<Image>();
        for (int size : new int[]{16, 24, 32, 48, 64}) icons.add(readerIcon(size));
        return icons;
    }
}
