package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * One entry of the media (emoticon) table: type 0 is text only, 1 and 2 a picture, 3 a sound
 * clip, 4 an animation strip.
 */
public class MediaEntry {
    public int type;
    public String key;
    public String name;
    public String source;
    public Image image;
    public Player content;
    public byte[] frames;
    public byte[] data;
}
