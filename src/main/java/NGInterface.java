import java.awt.Event;
import java.net.URL;
import java.util.Vector;

// What the player calls on the engine.
public interface NGInterface {

    void start(Vector archives, int width, int height, URL rURL,
            WFPlayer platform, boolean runNow);

    void he(Event e);

    void setPaused(boolean paused);

    void stop();
}
