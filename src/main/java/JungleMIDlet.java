import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The game's start: shows the canvas with level 1 loaded and runs its game loop. */
public class JungleMIDlet extends MIDlet {
    JungleCanvas canvas;

    protected void startApp() {
        if (canvas == null) {
            canvas = new JungleCanvas();
            canvas.load();
        }
        Display.getDisplay(this).setCurrent(canvas);
        canvas.start();
    }

    protected void pauseApp() {
        canvas.stop();
    }

    protected void destroyApp(boolean unconditional) {
        canvas.stop();
    }
}
