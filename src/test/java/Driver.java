import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

/**
 * Runs the program as the window would, without the window: key events into the controller's
 * queue, then a tick. Progress is saved under the folder the build names in game.saveDir.
 */
final class Driver {
    final GameController controller;
    final GameScreen game;
    final MenuScreen menu;

    Driver() throws Exception {
        new File(System.getProperty("game.saveDir"), "progress.dat").delete();
        controller = new GameController();
        game = controller.getGameScreen();
        menu = (MenuScreen) get(controller, "menuScreen");
    }

    void press(int key) {
        controller.getInput().add(new int[] {key, 1});
        controller.tick();
    }

    void release(int key) {
        controller.getInput().add(new int[] {key, 0});
        controller.tick();
    }

    void key(int key) {
        press(key);
        release(key);
    }

    void until(BooleanSupplier condition, int limit) {
        for (int i = 0; !condition.getAsBoolean(); ++i) {
            assertTrue(i < limit, "condition not reached in " + limit + " ticks");
            controller.tick();
        }
    }

    /**
     * Starts a new game at the stage and runs it to the end of the countdown (state 2).
     */
    void play(int stage) {
        controller.progress.stage = (byte) stage;
        controller.setPlayState((byte) 0);
        controller.setState((byte) 11);
        until(() -> game.currentState == 2, 200);
    }

    static Object get(Object target, String name) throws Exception {
        Field field = (target instanceof Class ? (Class<?>) target : target.getClass()).getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target instanceof Class ? null : target);
    }

    static Object call(Object target, String name, Object... args) throws Exception {
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        for (Method method : type.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(target instanceof Class ? null : target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
