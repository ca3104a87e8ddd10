package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays one MIDI resource through javax.microedition.media. When the sound cannot be loaded or
 * played, the failure is printed and every call goes on silently.
 */
public class MidiPlayer {
    /** Volume 0..96 in steps of 16, kept across players and applied when one starts. */
    public static int musicVolume = 96;
    public String location;
    private Player player;

    public MidiPlayer(String location) {
        this.location = location;

        try {
            this.player = Manager.createPlayer(this.getClass().getResourceAsStream(location), "audio/midi");
            this.player.realize();
        } catch (Throwable e) {
            System.out.println("No music " + location + ": " + e);
            this.player = null;
        }
    }

    /** -1 repeats until stopped. */
    public void setLoopCount(int count) {
        if (this.player != null) {
            this.player.setLoopCount(count);
        }
    }

    public void play() {
        try {
            if (this.player != null) {
                this.player.prefetch();
                this.setVolume(musicVolume);
                this.player.start();
            }
        } catch (Throwable e) {
            System.out.println("Cannot play " + this.location + ": " + e);
        }
    }

    /** Stops and releases the tune; the player is not started again. */
    public void stop() {
        try {
            if (this.player != null) {
                this.player.stop();
                this.player.close();
            }
        } catch (Throwable e) {
            System.out.println("Cannot stop " + this.location + ": " + e);
        }

        this.player = null;
    }

    public void setVolume(int volume) {
        musicVolume = volume;
        if (this.player != null) {
            VolumeControl control = (VolumeControl)this.player.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(volume);
            }
        }
    }
}
