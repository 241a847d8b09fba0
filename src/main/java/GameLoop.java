/**
 * A screen the controller drives: update advances its logic once per tick, paint draws it.
 */
public interface GameLoop {

    void update();

    void paint(Graphics graphics);
}
