/*
 * Menu item that plays a sound resource through the MIDP media API. layout creates and starts the
 * player, setFocused stops and releases it, and playerUpdate passes device and end-of-media events
 * on to screen.handleAction. The player is static, so every instance shares one reference.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public class SoundPlayer extends MenuItem implements PlayerListener {
    /**
     * One player for the whole class; each layout call replaces the reference.
     */
    private static Player player;


    /**
     * Plays the resource options[index], looping loopCount times. An index of -1 records the
     * selection but plays nothing.
     */
    protected final void layout(int index, int loopCount) {
        // The selection is recorded even when the item is disabled or index is -1.
        selected = index;
        count = index;
        if (!enabled)
            return;
        if(index == -1) return;
        try {
            // The name is made absolute with a leading slash, so it is looked up from the root of
            // the jar.
            InputStream inputstream = options.getClass().getResourceAsStream(
                    (new StringBuffer()).append("/").append(options[index]).toString());
            player = Manager.createPlayer(inputstream, contentType);
            player.addPlayerListener(this);
            // The player must be realized before getControl and setMediaTime, which fail on an
            // unrealized player. Prefetch then readies it for start.
            player.realize();
            player.prefetch();
            // Flag 1 leaves the loop count at its default. playerUpdate then reports endOfMedia
            // through screen.handleAction(1).
            if (!hasFlag(1))
                player.setLoopCount(loopCount);
            if (hasFlag(16))
                player.setMediaTime(-1L);
            else if (hasFlag(8))
                player.setMediaTime(0L);

            // getControl may return null on a player without volume control; it then plays at
            // the device's volume.
            VolumeControl vc = (VolumeControl)player.getControl("VolumeControl");
            if (vc != null)
                vc.setLevel(volume);

            player.start();
        } catch (MediaException mediaexception) {
            mediaexception.printStackTrace();
        } catch (Exception exception) {
            exception.printStackTrace();
        }

    }


    protected final void setFocused(boolean flag) {
        // With no selection nothing was started, so there is nothing to stop.
        if(selected == -1) return;
        try {
            if (player != null) {
                player.stop();
                // Flag 2 keeps the player's resources allocated and flag 4 keeps it open; in both
                // cases the reference is still dropped.
                if (!hasFlag(2))
                    player.deallocate();
                if (!hasFlag(4))
                    player.close();
                player = null;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public void playerUpdate(Player player1, String s, Object obj) {
        // The event names are the interned PlayerListener constants, so == matches them. The
        // vendor volume event is compared with equals.
        if (s == "stopped")
            return;
        try {
            if (s == "deviceUnavailable")
                screen.handleAction(3);
            if (s == "deviceAvailable")
                screen.handleAction(2);
            if (hasFlag(1) && s == "endOfMedia") {
                // On end of media the current selection is recorded again in count before the
                // screen is told.
                count = selected;
                screen.handleAction(1);
            }
            if (s.equals("com.nokia.external.volume.Event"))
                setVolume(Integer.parseInt(obj.toString()));
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
