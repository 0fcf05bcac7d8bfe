// One song's record: best score, lock and difficulty
public class DanceRecord
{
    public int bestScore;
    public boolean locked;
    public int difficulty;

    public DanceRecord(DanceCanvas canvas) {
    }
}
