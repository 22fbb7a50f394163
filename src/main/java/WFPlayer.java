import java.awt.Component;
import java.awt.Image;
import java.net.URL;
import java.util.Vector;

// The platform the engine runs on.
public interface WFPlayer {

    String getParameter(String name);

    Component getCmp();

    Image createImage(int width, int height);

    void showDocument(URL url, String target);

    // load progress, 0-100
    void setP(int percent);

    // fp[0] holds the scene's w x h pixels
    void setScene(int[][] fp, int w, int h);

    // shows the rectangles of the scene and empties the list
    void updateScene(Vector dirtyRects);
}
