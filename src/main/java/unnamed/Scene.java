/*
 * Base class for the mini-game scenes. It holds the shared three-state flow (0 help, 1 play, 2
 * result as BambooScene uses them) with one flag per state, plus the countdown TimerBar, a text
 * box and the owning PetState. Subclasses supply their own update, render, key handling and setup.
 * They use setState, enter and drawTextBox to move between states and show messages.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Scene {
    public Random random;
    public byte state;
    public byte previousState;
    public byte nextState;
    public byte playFlag;
    public byte helpFlag;
    public byte resultFlag;
    public TimerBar timer;
    public boolean finished;
    public boolean won;
    public Image image;
    public Animation animation;
    public int level;
    public TextLayout textBox;
    public PetState game;

    public Scene(PetState parent) {
        random = new Random();
        game = parent;
    }

    public abstract void update();

    public abstract void render(Graphics g);

    public abstract void release();

    public abstract void handleKeys();

    /**
     * 设置状态
     */
    public final void setState(byte nextState) {
        // Leaving state 1 or 2 sets that state's flag to 2. state itself changes here only when
        // leaving state 0; callers such as enter assign it afterwards. Entering a state sets its
        // flag to 1; for example, going from 0 to 1 gives state 1 and playFlag 1.
        previousState = state;
        this.nextState = nextState;

        // 离开上一个状态
        switch (previousState) {
            case 1:
                playFlag = 2;
                break;
            case 2:
                resultFlag = 2;
                break;
            case 0:
                state = this.nextState;
                break;
        }

        //transit next state
        switch (this.nextState) {
            case 1:
                playFlag = 1;
                break;
            case 2:
                resultFlag = 1;
                break;
            case 0:
                helpFlag = 1;
                break;
        }
    }

    public abstract void onLevelChange(int level);

    public final void setTimer(int maxTime) {
        timer = new TimerBar(maxTime);
    }

    /**
     * Only resets an existing timer, so setTimer must have run first.
     */
    public final void tickTimer(int maxTime) {
        if (timer != null) {
            timer.reset(maxTime);
        }
    }
    // 结束
    public final void markFinished() {
        finished = true;
        if (animation != null) {
            animation.setAnimation(0);
        }
    }

    public final void drawTextBox(Graphics g, String text, int x, int y, int width,
                            int height) {
        int absX = PetGameCanvas.sum(x, 0);
        int absY = PetGameCanvas.sum(y, 0);
        int arrowH = PetGameCanvas.frameHeight(PetGameCanvas.arrowImage);
        int arrowW = PetGameCanvas.frameWidth(PetGameCanvas.arrowImage);
        // Counts the lines that fit between the arrows. With height 106, arrowH 8 and lineHeight
        // 12, (106 - 6 - 16) / 12 = 7.
        int visibleLines = (height - 6 - arrowH * 2) / Layout.lineHeight;
        // The layout is built once. Later calls ignore text until textBox is set back to null, as
        // enter does.
        if (textBox == null) {
            textBox = new TextLayout(text, width - 24,
                    Layout.lineHeight, visibleLines, Layout.font, true, PetGameCanvas.mainFont);
            textBox.setStyle((byte) 3, 0, 0xffffff, 0);
        }

        // 绘制背景面板
        PetGameCanvas.drawPanel(g, absX, absY, width, height, true);

        // 绘制文字
        if (textBox.pageData.length < visibleLines) {
            // Short texts are centred by their real line count, longer ones by the visible line
            // count.
            textBox.draw(g, absX + 12, absY + 3 + arrowH +
                    (height - 6 - arrowH * 2 - textBox.pageData.length * Layout.lineHeight) / 2);
        } else {
            textBox.draw(g, absX + 12, absY + 3 + arrowH +
                    (height - 6 - arrowH * 2 - visibleLines * Layout.lineHeight) / 2);
        }
        // Draws an up arrow when earlier pages exist and a down arrow when later ones do.
        if (textBox.currentPage > 0) {
            PetGameCanvas.drawFrame(g, PetGameCanvas.arrowImage, 2, absX + (width - arrowW) / 2,
                    absY + 3 + 1);
        }
        if (textBox.currentPage < textBox.pageCount - 1) {
            PetGameCanvas.drawFrame(g, PetGameCanvas.arrowImage, 1, absX + (width - arrowW) / 2,
                    absY + height - 3 - arrowH - 1);
        }
    }

    public final void enter(boolean won) {
        this.won = won;
        setState((byte) 2);
        state = nextState;
        // resultFlag is forced to 0, replacing the 1 set by setState, so the result screen draws
        // and accepts confirm straight away.
        resultFlag = 0;
        textBox = null;
    }

    public final void dismissBox() {
        if (textBox != null) {
            textBox.scroll((byte) 1);
        }
    }
}
