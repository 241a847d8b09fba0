import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Sequence;
import javax.sound.midi.Sequencer;

/**
 * Music and vibration. Sounds 0 to 9 are the MIDI files /snd/0.mid to /snd/9.mid, played through
 * javax.sound.midi; vibrations go to the phone's vibrator.
 */
public final class SoundPlayer {
    private static final Sequence[] sounds = new Sequence[10];
    private static Sequencer sequencer;
    private static boolean soundOn = true;
    private static boolean vibrationOn = true;

    public static void loadSound(byte id) throws Exception {
        sounds[id] = MidiSystem.getSequence(SoundPlayer.class.getResource("/snd/" + id + ".mid"));
    }

    /**
     * The default sequencer plays through the synthesizer. Where that cannot open, as on a machine
     * with no audio device, a sequencer tied to no device still runs the sequence.
     */
    private static Sequencer sequencer() throws MidiUnavailableException {
        if (sequencer == null) {
            try {
                sequencer = MidiSystem.getSequencer();
                sequencer.open();
            } catch (Exception ex) {
                sequencer = MidiSystem.getSequencer(false);
                sequencer.open();
            }
        }
        return sequencer;
    }

    /**
     * Starts sound id from its beginning in place of whatever plays. Nothing plays while the sound
     * is off or before the sound is loaded.
     */
    public static void play(int id, boolean loop) {
        if (!soundOn || sounds[id] == null) {
            return;
        }
        try {
            Sequencer player = sequencer();
            player.stop();
            player.setSequence(sounds[id]);
            player.setTickPosition(0);
            player.setLoopCount(loop ? Sequencer.LOOP_CONTINUOUSLY : 0);
            player.start();
        } catch (Exception ex) {
            // no MIDI at all: the game goes on without music
        }
    }

    public static void stop() {
        if (sequencer != null && sequencer.isOpen()) {
            sequencer.stop();
        }
    }

    public static boolean isSoundOn() {
        return soundOn;
    }

    public static void setSoundOn(boolean on) {
        soundOn = on;
        if (!on) {
            stop();
        }
    }

    public static boolean isVibrationOn() {
        return vibrationOn;
    }

    /**
     * Turning vibration on vibrates once: the Settings preview is still silent while the choice
     * waits for -7.
     */
    public static void setVibrationOn(boolean on) {
        boolean turnedOn = on && !vibrationOn;
        vibrationOn = on;
        if (turnedOn) {
            vibrate();
        }
    }

    public static void vibrate() {
        if (vibrationOn) {
            Vibrator.vibrate(300);
        }
    }
}
