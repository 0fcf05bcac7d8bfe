import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Purchase screen (state 18): offers a mode that is not bought and asks the billing service for it
public final class MenuBack
{
    private int item;
    private boolean refused;
    private Image arrow;
    // The mode's own picture, as mode select shows it: item 0 dance, item 1 lane
    private Image[] modeImage = new Image[2];
    private String[] modePath = { "/wulin.png", "/yueshen.png" };

    public MenuBack(DanceCanvas canvas) {
    }

    // Keeps item as the mode on offer (0 dance, 1 lane) and answers whether it is bought
    public boolean isUnlocked(int item) {
        this.item = item;
        this.refused = false;
        return Billing.isPaid(item);
    }

    public void draw(Graphics g) {
        try {
            if (this.arrow == null) {
                this.arrow = Image.createImage("/payarrow.png");
            }
            if (this.modeImage[this.item] == null) {
                this.modeImage[this.item] = Image.createImage(this.modePath[this.item]);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.drawImage(this.modeImage[this.item], 57, 60, 0);
        g.setColor(16777215);
        g.drawString("此模式需购买后开启", 30, 130, 0);
        g.drawImage(this.arrow, 30, 162, 0);
        g.drawString("是否购买？", 56, 160, 0);
        if (this.refused) {
            g.drawString("购买失败，请稍后再试", 30, 200, 0);
        }
        g.drawString("确定", 4, 300, 0);
        g.drawString("返回", 206, 300, 0);
    }

    /**
     * Key 0 or fire asks to buy the mode: bought, it goes back to mode select, where the confirm
     * now passes; refused, it says so and stays. Key 1 goes back to mode select.
     */
    public void handleKey(int key) {
        switch (key) {
            case 0:
            case 6:
                if (!Billing.pay(this.item)) {
                    this.refused = true;
                    return;
                }
                DanceCanvas.BJExit();
                DanceCanvas.gameState = 3;
                return;
            case 1:
                DanceCanvas.BJExit();
                DanceCanvas.gameState = 3;
                return;
            default:
                return;
        }
    }
}
