// A lane play record; the same fields as a dance record
public class LegendRecord extends DanceRecord
{
    public LegendRecord(DanceCanvas canvas) {
        super(canvas);
    }
}
