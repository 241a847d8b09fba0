import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import javax.imageio.ImageIO;

/**
 * Draws on the 176 x 208 screen through java.awt.Graphics2D. Images are the numbered resources
 * /img/0.png to /img/318.png; each is read once, by the loading screen or when first drawn.
 * Transform bit 1 mirrors an image across x, bit 2 across y.
 */
public final class Graphics {
    private static final BufferedImage[] images = new BufferedImage[SpriteAtlas.SPRITE_COUNT];
    private final Graphics2D target;

    public Graphics(Graphics2D target) {
        this.target = target;
        resetClip();
    }

    static BufferedImage loadImage(int id) {
        if (images[id] == null) {
            try (InputStream stream = Graphics.class.getResourceAsStream("/img/" + id + ".png")) {
                images[id] = ImageIO.read(stream);
            } catch (Exception ex) {
                // a missing image is drawn as nothing
                images[id] = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
            }
        }
        return images[id];
    }

    public void setColor(int rgb) {
        target.setColor(new Color(rgb & 0xFFFFFF));
    }

    public void setArgbColor(int argb) {
        target.setColor(new Color(argb, true));
    }

    public void fillRect(int x, int y, int width, int height) {
        target.fillRect(x, y, width, height);
    }

    public void drawRect(int x, int y, int width, int height) {
        target.drawRect(x, y, width, height);
    }

    public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        target.fillPolygon(new int[] {x1, x2, x3}, new int[] {y1, y2, y3}, 3);
    }

    /**
     * y is the top of the text, as for the images.
     */
    public void drawString(String text, int x, int y) {
        target.drawString(text, x, y + target.getFontMetrics().getAscent());
    }

    public void drawImage(int id, int x, int y) {
        target.drawImage(loadImage(id), x, y, null);
    }

    public void drawImageTransformed(int id, int x, int y, int transform) {
        drawRegion(id, x, y, getImageWidth(id), getImageHeight(id), 0, 0, transform);
    }

    /**
     * Draws the width x height region at srcX, srcY of the image with its top left at x, y.
     */
    public void drawRegion(int id, int x, int y, int width, int height, int srcX, int srcY, int transform) {
        int left = (transform & 1) != 0 ? x + width : x;
        int top = (transform & 2) != 0 ? y + height : y;
        target.drawImage(loadImage(id), left, top, x + width + x - left, y + height + y - top, srcX, srcY, srcX + width, srcY + height, null);
    }

    public void drawSprite(int id, int x, int y) {
        drawImage(id, x, y);
    }

    public void setClip(int x, int y, int width, int height) {
        target.setClip(x, y, width, height);
    }

    public void resetClip() {
        target.setClip(0, 0, 176, 208);
    }

    public void translate(int dx, int dy) {
        target.translate(dx, dy);
    }

    public int getImageWidth(int id) {
        return loadImage(id).getWidth();
    }

    public int getImageHeight(int id) {
        return loadImage(id).getHeight();
    }
}
