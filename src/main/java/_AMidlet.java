import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The MIDlet the host starts: shows the canvas and runs its loop on a thread of its own
public final class _AMidlet extends MIDlet implements Runnable
{
    private DanceCanvas canvas;

    /**
     * The first call builds the canvas and shows it. Every call, the first and each showNotify
     * after a pause, starts a thread that runs the canvas's loop.
     */
    protected void startApp() {
        if (this.canvas == null) {
            this.canvas = new DanceCanvas(this);
            Display.getDisplay(this).setCurrent(this.canvas);
        }
        new Thread(this).start();
    }

    protected void pauseApp() {
        DanceCanvas.stopRunning();
    }

    protected void destroyApp(boolean unconditional) {
        DanceCanvas.stopRunning();
        if (this.canvas != null) {
            this.canvas.sound.stop();
        }
    }

    // runLoop returns true once the exit dialog has saved the game
    public void run() {
        if (this.canvas.runLoop()) {
            this.destroyApp(true);
            this.notifyDestroyed();
        }
    }
}
