/*
 * Plays one MIDI track at a time through a single MMAPI Player: play() stops and closes any
 * earlier player before opening the next, and applyVolume() pushes the stored volume and mute flag
 * into that player's VolumeControl whenever one exists. While muted, play() records the track and
 * loop count but opens no player. Failures to create, stop or adjust the player are swallowed.
 */
package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Music through MMAPI: track n is /sound/n.mid, played a number of times (-1 for ever) at a
 * volume of 0..100 unless muted.
 */
public final class SoundPlayer {
    public int trackId;
    public int loopCount;
    private int volume = 50;
    private boolean muted;
    private boolean playing;
    private Player player;

    public void play(int track, int loops) {
        // Closing the earlier player first keeps at most one Player open.
        stop();
        trackId = track;
        loopCount = loops;
        // Muted: track and loops are kept in the fields, but no player is made.
        if (muted) {
            return;
        }
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream("/sound/" + track + ".mid"), "audio/midi");
            player.realize();
            // Set before start(), which MMAPI requires; -1 repeats until stopped.
            player.setLoopCount(loops);
            applyVolume();
            player.start();
            playing = true;
        } catch (Exception e) {
            // On any failure no player is held, and playing stays false from the stop() above.
            player = null;
        }
    }

    public void pause() {
        playing = false;
        try {
            if (player != null) {
                player.stop();
            }
        } catch (Exception e) {
        }
    }

    public void stop() {
        pause();
        if (player != null) {
            // Null marks that no player is held, so later pause() and applyVolume() calls do
            // nothing.
            player.close();
            player = null;
        }
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
        applyVolume();
    }

    public boolean isMuted() {
        return muted;
    }

    public void setVolume(int volume) {
        this.volume = volume;
        applyVolume();
    }

    private void applyVolume() {
        try {
            if (player != null) {
                VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
                if (control != null) {
                    control.setLevel(volume);
                    control.setMute(muted);
                }
            }
        } catch (Exception e) {
        }
    }
}
