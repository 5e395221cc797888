/*
 * Keeps a countdown value and draws it as a progress bar with a clock icon. The constructor loads
 * the shared icon, and reset sets max and current. reset must run before draw, because draw
 * divides by max.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TimerBar {
    public int max;
    public int current;
    public int initial;
    /**
     * Static, so all bars share one icon, and each new TimerBar reloads it.
     */
    public static Image clockIcon;

    public TimerBar(int maxTime) {
        try {
        	//加载闹钟
            clockIcon = Image.createImage("/res/clock.png");
        } catch (IOException e) {
            e.printStackTrace();
        }

        initial = maxTime;
    }
    //时钟重置
    public final void reset(int maxTime) {
        max     = maxTime;
        current = max;
    }

    public final void addTime(int delta) {
        current += delta;
    }
    //时钟减时间
    public final boolean tick() {
        // Returns true only once current is zero. For example, from 1 a call returns false and
        // leaves 0, and the next call returns true.
        if (current > 0) {
            current--;
            return false;
        }
        return true;
    }

    public final void draw(Graphics g, int x, int y, int width, int height, boolean border){
        PetGameCanvas.resetScreen(g);

        if (border) {
            int ofs = 0;

            // 绘制时钟图标
            if (clockIcon != null) {
                // Centres the icon vertically on the bar: an icon 20 high on a bar 10 high is
                // drawn at y-5.
                g.drawImage(clockIcon, x, y - (clockIcon.getHeight() - height) / 2, Graphics.LEFT | Graphics.TOP);
                ofs = clockIcon.getWidth();
            }

            // 绘制进度条
            g.setColor(0x30466f);
            g.fillRect(x + ofs, y, width - ofs, height);
            g.setColor(0x9effd8);
            // The fill scales with current/max inside a one-pixel border: width 100, ofs 20,
            // current 30 and max 60 give 78*30/60 = 39.
            g.fillRect(x + ofs + 1, y + 1, (width - ofs - 2) * current / max, height - 2);
        }
    }
}
