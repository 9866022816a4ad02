import com.norvador.media.MP3Player;
import com.norvador.media.MP3PlayerThread;

/**
 * Example caller of the library: plays the MP3 named on the command line with MP3Player,
 * then again in the background with MP3PlayerThread, and stops that after a moment.
 */
public class PlayExample {

    public static void main(String[] args) throws InterruptedException {
        new MP3Player(args[0]).play();

        MP3PlayerThread background = new MP3PlayerThread(args[0]);
        background.play();
        // Background play returns at once; this lets about half a second play before stop ends it.
        Thread.sleep(500);
        background.stop();
    }
}
