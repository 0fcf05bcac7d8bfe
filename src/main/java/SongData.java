import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

// Lane charts: one row per feed, one cell per lane (0 none, 1 a tap, n > 1 a hold n x 8 px long)
public final class SongData
{
    public static byte[][] rows;

    /**
     * Reads /name.chart: a line per row, three digits per line for lanes 0..2.
     */
    public void load(String name) {
        Vector list = new Vector();
        try {
            InputStream in = this.getClass().getResourceAsStream("/" + name + ".chart");
            byte[] row = new byte[3];
            int cell = 0;
            int c;
            while ((c = in.read()) != -1) {
                if (c == '\n') {
                    list.addElement(row);
                    row = new byte[3];
                    cell = 0;
                } else if (c >= '0' && c <= '9' && cell < 3) {
                    row[cell++] = (byte) (c - '0');
                }
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        rows = new byte[list.size()][];
        list.copyInto(rows);
    }
}
