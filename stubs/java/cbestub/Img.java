// Stand-in for the school's CBE exam server, written for the app's tests and tries, not the real server.
package cbestub;

import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Base64;
import javax.imageio.ImageIO;

/** Draws a question's text from data.json into a small PNG, returned as base64. */
class Img {
    static String png(String text, int w, int h) {
        System.setProperty("java.awt.headless", "true");
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, w, h);
        g.setColor(Color.BLACK);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, Math.max(8, h / 13)));
        FontMetrics fm = g.getFontMetrics();
        int y = fm.getAscent() + 4;
        for (String para : (text == null ? "" : text).split("\n")) {
            String line = "";
            for (String word : para.split(" ")) {
                if (!line.isEmpty() && fm.stringWidth(line + " " + word) > w - 8) {
                    g.drawString(line, 4, y);
                    y += fm.getHeight();
                    line = word;
                } else line = line.isEmpty() ? word : line + " " + word;
            }
            g.drawString(line, 4, y);
            y += fm.getHeight();
        }
        g.dispose();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return Base64.getEncoder().encodeToString(out.toByteArray());
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
