/*
 * Keeps one prefetched MMAPI Player per sound name in a Hashtable, built from a classpath resource
 * or a byte array, with the MIME type taken from the name's extension. One name may be marked as
 * the music track. stopAll(false), which play and pause call, stops and rewinds every other player
 * but leaves the track, and resume restarts only the track and only once play has started it. play
 * sets volume and loop count and starts the player on its own thread. The enabled flag is static
 * and so shared by every instance, and errors from loading or playing are swallowed.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {
    private static String WAV_MIME;
    private static String MP3_MIME;
    private static String MIDI_MIME;
    /**
     * Levels on VolumeControl's 0 to 100 scale.
     */
    private static int VOLUME_EFFECT;
    private static int VOLUME_MUSIC;
    /**
     * Maps each sound name to its player; the same name is the key for play, unload and the music
     * track.
     */
    private Hashtable players;
    /**
     * Name of the sound loaded last with isMusic set; stopAll(false) and pause treat it
     * differently from effects.
     */
    private String currentTrack;
    private static boolean enabled;
    /**
     * Set when play gets the track's name, and cleared by stopAll(true) or by unloading the track;
     * resume restarts the track only while it is true.
     */
    private boolean trackStarted;
    
    static {
        SoundPlayer.WAV_MIME = "audio/x-wav";
        SoundPlayer.MP3_MIME = "audio/mp3";
        SoundPlayer.MIDI_MIME = "audio/midi";
        SoundPlayer.VOLUME_EFFECT = 25;
        SoundPlayer.VOLUME_MUSIC = 20;
        SoundPlayer.enabled = true;
    }
    
    public SoundPlayer() {
        this.currentTrack = null;
        this.trackStarted = false;
        this.players = new Hashtable();
    }
    
    public final void load(final String name, final byte[] data, final boolean isMusic) {
        // A name already in the table is skipped, so loading it again with other data keeps the
        // first player.
        if (name == null || this.players.containsKey(name)) {
            return;
        }
        ByteArrayInputStream byteArrayInputStream = null;
        InputStream resourceAsStream = null;
        Player player = null;
        try {
            if (data == null) {
                // The name becomes an absolute resource path, so "hit.wav" is looked up as
                // "/hit.wav"; a missing resource returns without error.
                if ((resourceAsStream = this.getClass().getResourceAsStream((name.charAt(0) == '/') ? name : ("/" + name))) == null) {
                    return;
                }
            }
            else {
                byteArrayInputStream = new ByteArrayInputStream(data);
            }
            player = Manager.createPlayer((data == null) ? resourceAsStream : byteArrayInputStream, this.mimeTypeOf(name));
            player.prefetch();
            player.realize();
            // A player is stored only after prefetch and realize succeed, so any failure before
            // this leaves the table unchanged.
            this.players.put(name, player);
            if (isMusic) {
                // A later music load replaces the track name; the previous track's player stays in
                // the table as an ordinary sound.
                this.currentTrack = ((this.currentTrack == null) ? new String(name) : name);
            }
        }
        catch (Exception ex) {
            // A sound that fails to load frees its player and the resource stream it was given.
            if (player != null) {
                player.close();
            }
            try {
                if (resourceAsStream != null) {
                    resourceAsStream.close();
                }
            }
            catch (Exception ex2) {}
        }
    }
    
    private String mimeTypeOf(final String name) {
        if (name == null) {
            return null;
        }
        // 46 is the '.' character, so the extension is whatever follows the last dot, matched
        // case-sensitively: "theme.mid" gives MIDI, "theme.MID" gives null, and a name with no dot
        // is compared whole.
        final String extension = name.substring(name.lastIndexOf(46) + 1);
        if (extension.equals("wav")) {
            return SoundPlayer.WAV_MIME;
        }
        if (extension.equals("mp3")) {
            return SoundPlayer.MP3_MIME;
        }
        if (extension.equals("mid")) {
            return SoundPlayer.MIDI_MIME;
        }
        if (extension.equals("midi")) {
            return SoundPlayer.MIDI_MIME;
        }
        return null;
    }
    
    public final void play(final String name, final int loops) {
        if (SoundPlayer.enabled && name != null) {
            // Replaying the music track sets trackStarted, so a later resume() restarts it.
            if (name.equals(this.currentTrack)) {
                this.trackStarted = true;
            }
            // Effects already playing are stopped and rewound, so a new effect cuts off earlier
            // ones while the track keeps playing.
            this.stopAll(false);
            // The start runs on a new thread, so play returns before the sound begins; an unknown
            // name ends in a swallowed exception and nothing plays.
            new Thread() {
                private final String trackName;
                private final int loopCount;
                private final SoundPlayer owner;
                
                {
                    this.owner = SoundPlayer.this;
                    this.trackName = name;
                    this.loopCount = loops;
                }
                
                public final void run() {
                    try {
                        final Player player = (Player)SoundPlayer.getPlayers(this.owner).get(this.trackName);
                        final VolumeControl volumeControl = (VolumeControl)player.getControl("VolumeControl");
                        if (volumeControl != null) {
                            // the music track plays a little quieter than the effects
                            volumeControl.setLevel((SoundPlayer.getCurrentTrack(this.owner) == null) ? SoundPlayer.getEffectVolume() : (SoundPlayer.getCurrentTrack(this.owner).equals(this.trackName) ? SoundPlayer.getMusicVolume() : SoundPlayer.getEffectVolume()));
                        }
                        // In MMAPI the loop count is the total number of plays, with -1 meaning
                        // endless.
                        player.setLoopCount(this.loopCount);
                        player.start();
                    }
                    catch (Exception ex) {}
                }
            }.start();
        }
    }
    
    public final void pause() {
        // Effects are stopped and rewound, while the track is only stopped and keeps its position
        // for resume; trackStarted is left set.
        this.stopAll(false);
        if (this.currentTrack != null) {
            try {
                ((Player)this.players.get(this.currentTrack)).stop();
            }
            catch (Exception ex) {}
        }
    }
    
    public final void resume() {
        // Only the music track comes back; effects stopped by pause stay rewound.
        if (this.currentTrack != null && SoundPlayer.enabled && this.trackStarted) {
            try {
                final Player player = (Player)this.players.get(this.currentTrack);
                if (player != null) {
                    player.start();
                }
            }
            catch (Exception ex) {}
        }
    }
    
    public final void unload(final String name) {
        if (name != null) {
            try {
                final Player player = (Player)this.players.get(name);
                // For an unknown name get returns null and the resulting NullPointerException is
                // swallowed, so nothing changes.
                player.deallocate();
                player.close();
                this.players.remove(name);
                if (name.equals(this.currentTrack)) {
                    this.currentTrack = null;
                    this.trackStarted = false;
                }
            }
            catch (Exception ex) {}
        }
    }
    
    public final void releaseAll() {
        this.stopAll(true);
        // Names are copied first because unload removes entries from the Hashtable that would
        // otherwise be enumerated.
        final String[] names = new String[this.players.size()];
        int count = 0;
        final Enumeration<String> keys = this.players.keys();
        while (keys.hasMoreElements()) {
            names[count++] = keys.nextElement();
        }
        for (int i = 0; i < names.length; ++i) {
            this.unload(names[i]);
        }
        // This also drops entries whose unload threw, so the table ends empty.
        this.players.clear();
    }
    
    public static final void setEnabled(final boolean enabled) {
        // Static, so it applies to every SoundPlayer; it only gates play and resume and does not
        // stop sounds already playing.
        SoundPlayer.enabled = enabled;
    }
    
    public final boolean isEnabled() {
        return SoundPlayer.enabled;
    }
    
    /**
     * With false, the music keeps playing and its position is kept. With true, everything is
     * rewound and trackStarted is cleared.
     */
    public final void stopAll(final boolean includeTrack) {
        if (includeTrack) {
            this.trackStarted = false;
        }
        final Enumeration<String> keys = this.players.keys();
        while (keys.hasMoreElements()) {
            final String name = keys.nextElement();
            try {
                // With includeTrack false the track's name is skipped; with no track set, every
                // player is stopped.
                if (includeTrack || this.currentTrack == null || !name.equals(this.currentTrack)) {
                    final Player player = (Player)this.players.get(name);
                    player.stop();
                    player.setMediaTime(0L);
                }
            }
            catch (Exception ex) {}
        }
    }
    
    /**
     * These static accessors let the anonymous playback thread read the table, the track name and
     * the volumes.
     */
    public static final Hashtable getPlayers(final SoundPlayer soundPlayer) {
        return soundPlayer.players;
    }
    
    public static final String getCurrentTrack(final SoundPlayer soundPlayer) {
        return soundPlayer.currentTrack;
    }
    
    public static final int getEffectVolume() {
        return SoundPlayer.VOLUME_EFFECT;
    }
    
    public static final int getMusicVolume() {
        return SoundPlayer.VOLUME_MUSIC;
    }
}
