import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

// Music and songs: one MIDI player at a time, shared by the loop and the key handlers
public final class SoundPlayer implements PlayerListener
{
    private Player player;
    private int volume = 100;
    private volatile boolean finished = true;

    /**
     * Stops what plays, then plays sound index from /sound<index>.mid: 0..9 the songs, 10..19 their
     * previews, 20 the menu music. loop repeats it until stopped. It plays at the volume last set,
     * 0 included, so a song still ends while sound is off.
     */
    public synchronized void play(int index, int unused, boolean loop) {
        this.stop();
        try {
            InputStream in = this.getClass().getResourceAsStream("/sound" + index + ".mid");
            this.player = Manager.createPlayer(in, "audio/midi");
            this.player.addPlayerListener(this);
            if (loop) {
                this.player.setLoopCount(-1);
            }
            this.setVolume(this.volume);
            this.finished = false;
            this.player.start();
        } catch (Exception e) {
            // A sound that could not start counts as finished.
            e.printStackTrace();
            this.finished = true;
        }
    }

    // Stops what plays; a stopped sound does not count as finished
    public synchronized void stop() {
        if (this.player != null) {
            Player old = this.player;
            this.player = null;
            try {
                old.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            old.close();
        }
    }

    // Level 0..100, for what plays and what plays later
    public synchronized void setVolume(int level) {
        this.volume = level;
        if (this.player != null) {
            ((VolumeControl) this.player.getControl("VolumeControl")).setLevel(level);
        }
    }

    // True once the sound started last has played to its end, or could not start
    public boolean isFinished() {
        return this.finished;
    }

    public void playerUpdate(Player source, String event, Object data) {
        // A player that reaches its end closes itself
        if (source == this.player && PlayerListener.END_OF_MEDIA.equals(event)) {
            this.player = null;
            this.finished = true;
        }
    }
}
