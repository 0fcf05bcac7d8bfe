// One note of a lane: where it is, its judgement and its length (1 a tap, n > 1 a hold of n x 8 px)
public final class NoteEvent
{
    public NotePosition position = new NotePosition();
    public int judgement = -1;
    public int length;
}
