import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.Properties;
import java.util.Random;
import java.util.Vector;

/**
 * The start of the program: opens the 176 x 208 window and runs the loop. It holds the state
 * (11 is the game, every other state a menu screen) and the play state: 0 a new game, 1 a game in
 * progress that was left for the menus, 2 that game being resumed.
 */
public final class GameController {
    private static final Random random = new Random();
    /**
     * Milliseconds a tick takes at least.
     */
    private static final int TICK = 70;
    private byte state;
    private byte playState;
    final GameProgress progress = new GameProgress();
    private final MenuScreen menuScreen;
    private final GameScreen gameScreen;
    /**
     * Key events not yet handed on: the key, then 1 for a press or 0 for a release.
     */
    private final Vector<int[]> input = new Vector<>();
    private final Properties descriptor = new Properties();
    final BufferedImage screen = new BufferedImage(176, 208, BufferedImage.TYPE_INT_RGB);
    boolean running = true;

    public GameController() {
        progress.load();
        try (InputStream stream = GameController.class.getResourceAsStream("/app.jad")) {
            descriptor.load(stream);
        } catch (Exception ex) {
            // no descriptor: getProperty answers null
        }
        menuScreen = new MenuScreen(this, progress);
        gameScreen = new GameScreen(this, progress);
        setState((byte) 0);
    }

    public static void main(String[] args) {
        final GameController controller = new GameController();
        Frame frame = new Frame("Sub");
        Canvas canvas = new Canvas() {
            public void paint(java.awt.Graphics g) {
                g.drawImage(controller.screen, 0, 0, null);
            }

            public void update(java.awt.Graphics g) {
                paint(g);
            }
        };
        canvas.setPreferredSize(new Dimension(176, 208));
        canvas.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent event) {
                controller.keyEvent(event, 1);
            }

            public void keyReleased(KeyEvent event) {
                controller.keyEvent(event, 0);
            }
        });
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent event) {
                controller.exit();
            }

            public void windowIconified(WindowEvent event) {
                controller.hideNotify();
            }

            public void windowDeiconified(WindowEvent event) {
                controller.showNotify();
            }
        });
        frame.add(canvas);
        frame.setResizable(false);
        frame.pack();
        frame.setVisible(true);
        canvas.requestFocus();
        while (controller.running) {
            long start = System.currentTimeMillis();
            controller.tick();
            canvas.repaint();
            long rest = TICK - (System.currentTimeMillis() - start);
            if (rest > 0) {
                try {
                    Thread.sleep(rest);
                } catch (InterruptedException ex) {
                    break;
                }
            }
        }
        frame.dispose();
        System.exit(0);
    }

    /**
     * Arrows are the game keys up -1, down -2, left -3 and right -4, Enter is fire -5, F1 and F2
     * the left and right soft keys -6 and -7, and the digits (keypad too) their character codes.
     */
    void keyEvent(KeyEvent event, int pressed) {
        int code = event.getKeyCode();
        int key;
        switch (code) {
            case KeyEvent.VK_UP: key = -1; break;
            case KeyEvent.VK_DOWN: key = -2; break;
            case KeyEvent.VK_LEFT: key = -3; break;
            case KeyEvent.VK_RIGHT: key = -4; break;
            case KeyEvent.VK_ENTER: key = -5; break;
            case KeyEvent.VK_F1: key = -6; break;
            case KeyEvent.VK_F2: key = -7; break;
            default:
                if (code >= KeyEvent.VK_0 && code <= KeyEvent.VK_9) {
                    key = code;
                } else if (code >= KeyEvent.VK_NUMPAD0 && code <= KeyEvent.VK_NUMPAD9) {
                    key = code - KeyEvent.VK_NUMPAD0 + '0';
                } else {
                    return;
                }
        }
        input.add(new int[] {key, pressed});
    }

    /**
     * One tick: the waiting key events go to the current screen, which then updates and paints.
     */
    void tick() {
        while (!input.isEmpty()) {
            int[] event = input.remove(0);
            if (state == 11) {
                if (event[1] == 1) {
                    gameScreen.onKeyPressed(event[0]);
                } else {
                    gameScreen.onKeyReleased(event[0]);
                }
            } else if (event[1] == 1) {
                menuScreen.pressKey(event[0]);
            } else {
                menuScreen.releaseKey(event[0]);
            }
        }
        (state == 11 ? gameScreen : (GameLoop) menuScreen).update();
        Graphics2D target = screen.createGraphics();
        (state == 11 ? gameScreen : (GameLoop) menuScreen).paint(new Graphics(target));
        target.dispose();
    }

    /**
     * The window was minimised: the game pauses into its menu, a menu stops its music.
     */
    void hideNotify() {
        if (state == 11) {
            gameScreen.exitToMenu();
        } else {
            menuScreen.stopSound();
        }
    }

    void showNotify() {
        if (state == 11) {
            gameScreen.onShow();
        } else {
            menuScreen.playStateMusic();
        }
    }

    public byte getState() {
        return state;
    }

    /**
     * Enters a state: the game takes state 11 through handleMenu, every other state is a menu
     * screen set up by enterState.
     */
    public void setState(byte state) {
        this.state = state;
        if (state == 11) {
            gameScreen.handleMenu();
        } else {
            menuScreen.enterState();
        }
    }

    public byte getPlayState() {
        return playState;
    }

    public void setPlayState(byte playState) {
        this.playState = playState;
    }

    public GameScreen getGameScreen() {
        return gameScreen;
    }

    public Vector<int[]> getInput() {
        return input;
    }

    /**
     * A value of the application descriptor, /app.jad, such as MIDlet-Version.
     */
    public String getProperty(String key) {
        return descriptor.getProperty(key);
    }

    public void exit() {
        running = false;
    }

    /**
     * A whole number from 0 to n - 1.
     */
    public static int random(int n) {
        return random.nextInt(n);
    }
}
