import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements PlayerListener{

    /** Creates a new instance of SoundPlayer */
    public SoundPlayer() {
    }

    private Player player;
    private InputStream stream;
    private VolumeControl volumeControl;
    public int soundIndex = -1;

    // file extension and MIME subtype of the selected audio format
    private String extension;
    private String mimeSubtype; 

    public final void playerUpdate(Player player, String event, Object eventData) {

    }

    public final void loadSound(int index) {
        soundIndex = index;
        try {
            // The previous player is stopped and closed before replacing it.
            if (player != null) {
                player.stop();
                player.close();
            }
            // sounds are always loaded as MIDI
            selectFormat(1);
            // The resource path is built from the track name, so /sound/ must hold one file per
            // entry of GameData.trackNames with the selected extension.
            stream = getClass().getResourceAsStream("/sound/" + GameData.trackNames[index] + "." + extension);
            player = Manager.createPlayer(stream, "audio/" + mimeSubtype);
            player.addPlayerListener(this);
            // Checking state before each step walks the player through realize then prefetch in
            // order, skipping any step it has already passed.
            if (player.getState() == Player.UNREALIZED) {
                player.realize();
            }
            if (player.getState() == Player.REALIZED) {
                player.prefetch();
            }
            // VolumeControl is fetched only after prefetch; a failure earlier in the try releases
            // the half-built player below.
            volumeControl = (VolumeControl) player.getControl("VolumeControl");
            stream = null;
            System.gc();
        } catch (Exception ex) {
            System.out.println("error:" + ex.toString());
            release();
        }
    }

    public final void play(int loopCount) {
        // A player that is already started is left alone, so calling play again does not restart
        // it or change its loop count.
        if (player != null && player.getState() != Player.STARTED) {
            try {
                // Zero leaves the loop count the player already has, since 0 is not a valid loop
                // count.
                if (loopCount != 0) {
                    player.setLoopCount(loopCount);
                }
                this.seek(0);
                player.start();
            } catch (Exception ex) {
                System.out.println("error!!");
            }
        }
    }

    public final void stop() {
        try {
            if (player == null) {
                return;//no music loaded
            }
            if (player.getState() == Player.STARTED) {
                player.stop();
            } else {
                return;
            }
        } catch (Exception ex) {
        }
    }

    public final void setVolume(int level) {
        try {
            if (volumeControl != null) {
                // Scales a 0..10 setting onto the 0..100 range VolumeControl accepts, e.g. level 7
                // becomes 70.
                volumeControl.setLevel(level * 10);
            }
        } catch (Exception ex) {
        }
    }

    public final void release() {
        try {
            volumeControl = null;
            if (player != null) {
                player.close();
            }
        } catch (Exception ex) {
        }
        // Fields are cleared after the try so they reset even when close throws.
        player = null;
        stream = null;
        soundIndex = -1;
        extension = null;
        mimeSubtype = null;
        System.gc();
    }

    private void seek(long time) {
        try {
            player.setMediaTime(time);
        } catch (Exception ex) {
        }
    }

    // 0 = AMR, 1 = MIDI, 2 = WAV, 3 = MP3
    private void selectFormat(int formatIndex) {
        
        //-----AMR-----------
        if (formatIndex == 0) {
            extension = "amr";
            mimeSubtype = "amr";
        } 
        
        //-----mid-----------
        else if (formatIndex == 1) {
            extension = "mid";
            mimeSubtype = "midi";
        } 
        
        //-----wav-----------
        else if (formatIndex == 2) {
            extension = "wav";
            mimeSubtype = "x-wav";
        } 
        
        //-----mp3-----------
        else if (formatIndex == 3) {
            extension = "mp3";
            mimeSubtype = "mpeg";
        }
    }

}
