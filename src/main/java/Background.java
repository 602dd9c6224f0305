import javax.microedition.lcdui.Image;

/** One image of the backgrounds resource: the tile sheet or a sprite sheet. */
public class Background {
    public final Image image;

    public Background(Image image) {
        this.image = image;
    }
}
