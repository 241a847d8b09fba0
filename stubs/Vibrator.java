/**
 * Stand-in for the phone's vibrator, which a desktop has none of: it prints each vibration it is
 * given.
 */
public final class Vibrator {

    public static void vibrate(int millis) {
        System.out.println("Vibrate " + millis + " ms");
    }
}
