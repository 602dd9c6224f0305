import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Makes the map layer's buffer. */
public class ImageFactory {
    /**
     * A mutable image of that size filled with color. MIDP's mutable images are opaque, so a
     * transparent buffer is one that its user clears itself.
     */
    public Image createImage(int width, int height, boolean transparent, int color) {
        Image image = Image.createImage(width, height);
        Graphics g = image.getGraphics();
        g.setColor(color);
        g.fillRect(0, 0, width, height);
        return image;
    }
}
