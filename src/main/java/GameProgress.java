import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The player's progress and the high score table, kept in the file progress.dat. Its folder is
 * the system property game.saveDir, by default .subgame in the user's home folder.
 */
public final class GameProgress {
    public int score;
    public byte stage;
    /**
     * The highest level unlocked for Continue.
     */
    public byte maxLevel;
    private final String[] names = new String[10];
    private final int[] scores = new int[10];

    public GameProgress() {
        for (int i = 0; i < names.length; ++i) {
            names[i] = "-----";
        }
    }

    private static File file() {
        String folder = System.getProperty("game.saveDir", System.getProperty("user.home") + File.separator + ".subgame");
        return new File(folder, "progress.dat");
    }

    /**
     * Reads the saved progress. With nothing saved yet, the values stay as they are.
     */
    public void load() {
        try (DataInputStream in = new DataInputStream(new FileInputStream(file()))) {
            stage = in.readByte();
            maxLevel = in.readByte();
            score = in.readInt();
            for (int i = 0; i < names.length; ++i) {
                names[i] = in.readUTF();
                scores[i] = in.readInt();
            }
        } catch (IOException ex) {
            // nothing saved yet
        }
    }

    public void save() {
        File file = file();
        file.getParentFile().mkdirs();
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeByte(stage);
            out.writeByte(maxLevel);
            out.writeInt(score);
            for (int i = 0; i < names.length; ++i) {
                out.writeUTF(names[i]);
                out.writeInt(scores[i]);
            }
        } catch (IOException ex) {
            System.err.println("Progress not saved: " + ex.getMessage());
        }
    }

    /**
     * True when the score beats the last of the ten entries.
     */
    public boolean isHighScore() {
        return score > scores[scores.length - 1];
    }

    public String[] getHighScoreNames() {
        return names;
    }

    public int[] getHighScores() {
        return scores;
    }

    /**
     * Puts the score in the table above every entry it reaches or beats, drops the last entry and
     * saves.
     */
    public void submitHighScore(String name) {
        int rank = scores.length - 1;
        while (rank > 0 && score >= scores[rank - 1]) {
            names[rank] = names[rank - 1];
            scores[rank] = scores[rank - 1];
            --rank;
        }
        names[rank] = name;
        scores[rank] = score;
        save();
    }
}
