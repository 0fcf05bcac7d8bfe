// A note that falls across the dance stage on stages 1 and 3
public final class FallingNote
{
    private boolean active;
    private int type;
    private int x;
    private int y;
    private int dx;
    private int dy;

    public void spawn(int type, int x, int y, int dx, int dy) {
        this.type = type;
        this.x = x;
        this.y = y;
        this.dx = dx;
        this.dy = dy;
        this.active = true;
    }

    // Falls dy px and drifts dx px to the left
    public void move() {
        this.x -= this.dx;
        this.y += this.dy;
    }

    // Below the 320 px screen, or past its left edge (a note is drawn 17 px wide)
    public boolean isOutOfScreen() {
        return this.y > 320 || this.x < -17;
    }

    public void deactivate() {
        this.active = false;
    }

    public boolean isActive() {
        return this.active;
    }

    public int getType() {
        return this.type;
    }

    public int getX() {
        return this.x;
    }

    public int getY() {
        return this.y;
    }
}
