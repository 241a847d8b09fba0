import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Opens the game's data files from the classpath.
 */
public final class ResourceLoader {

    /**
     * The whole resource is read into memory first, so skip always skips the full count. A missing
     * or unreadable resource gives an empty stream, whose first read throws in the loader.
     */
    public static DataInputStream openStream(String name) {
        byte[] data = new byte[0];
        try (InputStream stream = ResourceLoader.class.getResourceAsStream(name)) {
            if (stream != null) {
                data = stream.readAllBytes();
            }
        } catch (IOException ex) {
            // the empty stream stands
        }
        return new DataInputStream(new ByteArrayInputStream(data));
    }
}
