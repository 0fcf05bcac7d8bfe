// A note's position on the lane screen
public final class NotePosition
{
    public int x;
    public int y;
}
