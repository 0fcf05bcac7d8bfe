// One lane: a ring of note slots. head is the oldest note, tail the next free slot.
public final class Track
{
    public NoteEvent[] notes;
    public int head = 0;
    public int tail = 0;
    private DanceCanvas canvas;

    public Track(DanceCanvas canvas, int size) {
        this.canvas = canvas;
        this.notes = new NoteEvent[size];
        for (int i = 0; i < size; i++) {
            this.notes[i] = new NoteEvent();
        }
    }

    public int nextIndex(int index) {
        return (index + 1) % this.notes.length;
    }

    public boolean isEmpty() {
        return this.head == this.tail;
    }

    /**
     * Pays the head note's judgement into the score (2 gives 100, 1 gives 50, 0 gives 30, -1
     * nothing), times bonusCount + 1, then clears its slot and moves head on. Does nothing on an
     * empty ring.
     */
    public void removeHead() {
        if (this.isEmpty()) {
            return;
        }
        NoteEvent note = this.notes[this.head];
        int points = 0;
        switch (note.judgement) {
            case 2:
                points = 100;
                break;
            case 1:
                points = 50;
                break;
            case 0:
                points = 30;
                break;
            default:
                break;
        }
        DanceCanvas.setScore(this.canvas, DanceCanvas.getScore(this.canvas) + points * (DanceCanvas.getBonusCount(this.canvas) + 1));
        note.length = 0;
        note.position.y = 0;
        note.judgement = -1;
        this.head = this.nextIndex(this.head);
    }
}
