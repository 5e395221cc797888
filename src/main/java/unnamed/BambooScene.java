/*
 * Runs a catching mini-game: bamboo pieces fall down five 25-pixel columns, and the pet catches
 * them to change a countdown bar. The pet moves left and right along the bottom at y 160. State 0
 * shows a help box, state 1 plays, and state 2 shows the win or loss message and hands out rewards
 * on confirm. update spawns pieces and ticks the timer; render draws them and, through
 * Obstacle.draw, also moves them and checks collisions, so a catch can end the round during
 * rendering. onLevelChange must run first, since it creates the obstacle array, the images and the
 * timer.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BambooScene extends Scene {
    public Image bambooImage;
    public Image bambooTopImage;
    public Image petImage;

    public int petWidth;
    public int petHeight;
    public int bambooWidth;
    public int bambooHeight;

    public int spacing;
    public Obstacle[] obstacles;
    public int spawnInterval;
    public int tickCounter;

    public int petColumn;
    public int speed;
    public int objectCount;
    public int spawnThreshold;

    public BambooScene(PetState parent) {
        super(parent);
    }

    public final void update() {
        switch (state) {
            case 0:
                // setState sets helpFlag to 1 when entering state 0. Clearing it here lets
                // handleKeys react from the next call on.
                if (helpFlag == 1) {
                    helpFlag = 0;
                }
                break;
            case 1:
            	//游戏开始
                if (playFlag == 0) {
                    tickCounter++;
                    // With spawnInterval 12 (level 1), a piece appears every 12 updates, because
                    // the counter is reset after each spawn.
                    if (tickCounter % spawnInterval == 0) {
                        spawnObstacle();
                        tickCounter = 0;
                    }
                    if (timer != null) {
                    	//从2000～0 自减
                        if (timer.tick()) {
                            // tick() returning true ends the round as a loss. A win comes only
                            // from Obstacle.advance when the bar fills.
                            enter(false);//没有成功时的转换
                        }
                    }
                }
                break;
        }
    }

    public final void render(Graphics g) {
        PetGameCanvas.clearScreen(g, 0);

        switch (state) {
            case 1:
                switch (playFlag) {
                    // playFlag 1 is set by setState on entering state 1, so this branch runs once.
                    // It resets the timer to 2000, adds (-max)>>1 (which is -1000 for max 2000),
                    // and then switches to the running case.
                    case 1:
                        drawPet(g);
                        playFlag = 0;
                        tickTimer(2000);
                        timer.addTime(-timer.max>>1);
                        break;
                    case 0:
                        drawPet(g);
                        // Drawing also advances each piece, so pieces move once per render, not
                        // once per update.
                        drawObstacles(g);

                        //  获得倒计时宽度
                        int timerBarWidth = 64;
                        if (TimerBar.clockIcon != null) {
                            timerBarWidth += TimerBar.clockIcon.getWidth();
                        }
                        int x = 0;
                        int y = 5;

                        timer.draw(g, x + ((128 - timerBarWidth) / 2), y, timerBarWidth,
                                8, true);
                        break;
                }
                break;
            case 0:
                switch (helpFlag) {
                    case 1:
                    case 0:
                        // Both help flags show the same text. The box keeps the first text it was
                        // given until textBox is cleared.
                        drawTextBox(g, PetGameCanvas.texts[105], 16, 27, 96, 106);
                        break;
                }
                break;
            case 2:
                switch (resultFlag) { //跳过
                    case 0:
                        drawPet(g);

                        PetGameCanvas.resetScreen(g);
                        //WELL DONE GREAT JOB!
                        //成功
                        if (won) {
                            // won is set by enter, which is called with true when a catch fills
                            // the bar and with false when the timer runs out.
                            drawTextBox(g, PetGameCanvas.texts[101], 21, 53, 85, 53);
                        }
                        //没有成功
                        else {
                            drawTextBox(g, PetGameCanvas.texts[100], 21, 53, 85, 53);
                        }

                        break;
                }
                break;
        }
    }

    public final void release() {
        image       = null;
        bambooImage = null;
        bambooTopImage = null;
        petImage    = null;//宠物的元素
        obstacles   = null;
    }

    //按键处理
    public final void handleKeys() {
        switch (state) {
            case 1:
                if (playFlag == 0) {//游戏开始中
                	//游戏开始, 按下左右按键的动作
                    if (KeyInput.isHeld(8)) {//右移
                    	// Columns run from 0 to 4 and wrap: moving right from 4 goes to 0, and
                    	// moving left from 0 goes to 4.
                    	if (petColumn < 4){
                    		petColumn++;
                    	}
                    	else{
                    		petColumn = 0;
                    	}
                    }
                    else if (KeyInput.isHeld(4)) {//左移
                    	if (petColumn > 0){
                    		petColumn--;
                    	}
                    	else{
                    		petColumn = 4;
                    	}
	                }
                }
                break;
            case 0:
                // The confirm key starts play. On every call without it, the help text scrolls one
                // step through dismissBox.
                if (helpFlag == 0) {
                	//游戏继续
                    if (KeyInput.isHeld(1048576)) {
                    	setState((byte) 1);
                    }
                    else {
                        dismissBox();
                    }
                }
                break;
            //进行判断, 升级或者再来一次
            case 2:
                // resultFlag is 0 after enter. A win adds 25 points, or 200 when highReward is
                // set. Levels 1 and 2 also add 1000 and 2000 coins.
                if (KeyInput.isHeld(1048576) && resultFlag == 0) {
                    markFinished();//结束
                    if (won) {
                        if (!game.canvas.gameState.highReward) {
                        	//普通奖励25
                            game.score += 25;
                        }
                        else {
                        	//加成奖励200
                            game.score += 200;
                        }
                        //更新积分
                        game.refreshScore();
                        //如果是第一关完成, 开启第二关
                        if (level == 1) {
                            game.addCoins(1000);
                        }
                        //如果是第二关完成, 开启第三关
                        else if (level == 2) {
                            game.addCoins(2000);
                        }
                    }

                }
                break;
        }
    }

    //判断进度条是否已满
    public final boolean isClockFull() {
        // Uses >= so any value at or above max counts as full.
        if (timer.current >= timer.max) {
			return true;
        }
		return false;
    }
    //1, 关卡改变, 初始化数据
    public final void onLevelChange(int newLevel) {
        //remove objects
        obstacles = new Obstacle[50];
        // Column 2 is the middle of the five, so the pet starts centred.
        petColumn = 2;

        // The level values must be set before the timer, the images and the pieces are used.
        setLevel(newLevel);

        try {
        	//初始化所有的图片
            bambooImage    = Image.createImage("/res/cbBamboo0.png");
            bambooTopImage = Image.createImage("/res/cbBamboo1.png");
            petImage       = Image.createImage("/res/cbPet.png");
        } catch (IOException e) {
            e.printStackTrace();
        }

        bambooWidth  = bambooImage.getWidth();
        bambooHeight = bambooImage.getHeight();
        petWidth     = petImage.getWidth();
        petHeight    = petImage.getHeight();
        spacing      = 25;

        // Creates a timer with max 0. The playable max of 2000 is set by tickTimer on the first
        // render in state 1.
        setTimer(0);
    }

    private void setLevel(int newLevel) {
        level = newLevel;

        //对其进行赋值
        switch (level) {
            case 1:
                spawnInterval  = 12;//出生间隔
                speed          = 3;//移动速度
                // A random value from 0 to 99 above spawnThreshold gives kind 0, otherwise kind 1.
                // At 40, kind 0 comes out for 59 of 100 values and kind 1 for 41; at 50, the split
                // is 49 and 51. Catching kind 0 adds 40 to the timer, and catching kind 1 removes
                // 40.
                spawnThreshold = 40;
                break;
            case 2:
                spawnInterval  = 7;
                speed          = 6;
                spawnThreshold = 50;
                break;
        }
    }

    //绘制宠物
    private void drawPet(Graphics g) {
    	if (petImage != null) {
        	// Centres the pet in its column and rests its bottom on y 160. With petWidth 19 in
        	// column 2, x is 50 + (25 - 19) / 2 = 53.
        	g.drawImage(petImage,
        		0 + spacing * petColumn + ((spacing - petWidth) / 2),
        		160 - petHeight, Graphics.LEFT |
                            Graphics.TOP);
        }
    }

    //绘制所有的 Obstacle 障碍, Obstacle 为内部类
    private void drawObstacles(Graphics g) {
        for (int i = 0; i < obstacles.length; i++) {
            if (obstacles[i] != null) {
                obstacles[i].draw(g);
            }
        }
    }

    /**
     * Callers must pass an occupied slot, since the count is decremented without a check.
     * Obstacle.remove verifies this before calling.
     */
    public final void removeObstacle(int index) {
        obstacles[index] = null;
        objectCount--;
    }
    //生成新的Obstacle
    private void spawnObstacle() {
        // Takes the first empty slot. Nothing spawns while all 50 slots are in use.
        if (objectCount < obstacles.length) {
        	//遍历得到一个空的出来
            for (int i = 0; i < obstacles.length; i++) {
                if (obstacles[i] == null) {
                    obstacles[i] = new Obstacle(i);
                    int col = 0;
                    int kind = 0;

                    //得到第几列
                    int pos = random.nextInt();
                    // The remainder is taken before abs, so the column is always 0 to 4, even for
                    // negative or minimum int values.
                    col = Math.abs(pos%5);

                    int rndVal = random.nextInt();
                    rndVal     = Math.abs(rndVal%100);
                    if (rndVal > spawnThreshold) {
                        kind = 0;
                    }
                    else {
                        kind = 1;
                    }

                    //第几列, 第几行
                    obstacles[i].place(PetGameCanvas.sum(0 + spacing * col + ((spacing - bambooWidth) / 2), 0), PetGameCanvas.sum(0, 0), (byte)kind);
                    //增加计数
                    objectCount++;
                    return;
                }
            }
        }
    }
    //内部类
    private class Obstacle {
        private BambooScene scene;
        private int index;//索引
        private int y;
        private int x;
        private int speed;//移动速度
        private byte type;
        private int swing;
        private boolean rising;

        Obstacle(int newIndex) {
            scene = BambooScene.this;
            index = newIndex;
        }

        public final void place(int newX, int newY, byte newKind) {
            x     = newX;
            y     = newY;
            type  = newKind;
            speed = scene.speed;
        }
        //draw
        public final void draw(Graphics g) {
            // The piece moves, and may remove itself, before it is drawn, so a removed piece still
            // shows for this one frame.
            advance();//前进
            if (scene.bambooImage != null && scene.bambooTopImage != null) {
                switch (type) {
                    case 0:
                        g.drawImage(scene.bambooImage, x + swing, y, Graphics.LEFT | Graphics.TOP);
                        break;
                    case 1:
                        g.drawImage(scene.bambooTopImage, x + swing, y, Graphics.LEFT | Graphics.TOP);
                        break;
                }
            }
        }
        //下落与摆动
        private void advance() {
            // A piece falls by speed each frame. Once its bottom reaches 160, it is clamped there
            // and removed. Example: with height 20 and speed 3, y 138 moves to 141; the bottom is
            // then 161, so y becomes 140 and the piece is removed.
            if ( (y + scene.bambooHeight) <
                PetGameCanvas.sum(160, 0)) {
                y += speed;
            }
            else {
                y = PetGameCanvas.sum(160,
                                      0) - scene.bambooHeight;
            }

            if ( (y + scene.bambooHeight) >=
                PetGameCanvas.sum(160, 0)) {
                y = PetGameCanvas.sum(160 - scene.bambooHeight,
                                      0);
                remove();
            }

            // swing sways the drawn x between -5 and 5. It starts at 0 and goes down first.
            // Collision uses x without swing.
            if (rising) {
                swing++;
                if (swing >= 5)
                    rising = false;
            }
            else {
                swing--;
                if (swing <= -5)
                    rising = true;
            }

            // A piece that was already removed at the bottom is still tested in the same call. The
            // identity check in remove keeps objectCount correct.
            if (overlapsPet()) {
                remove();
                switch (type) {
                    case 0:
                        scene.timer.addTime(40);
                        break;
                    case 1:
                        scene.timer.addTime( -40);
                        break;
                }

                // Only a catch can win: the round ends as a win as soon as the bar is full.
                if (scene.isClockFull()) {
                    scene.enter(true);//成功的转换
                }
            }
        }

        private boolean overlapsPet() {
            // The horizontal test uses the pet's span in its current column. The vertical test
            // uses the pet's band from 160 - petHeight to 160.
            if ( (x + scene.bambooWidth) >
                PetGameCanvas.sum(0 + scene.spacing * scene.petColumn + ((scene.spacing - scene.petWidth) / 2), 0) &&
                     x < PetGameCanvas.sum(0 + scene.spacing * scene.petColumn +
                                           ((scene.spacing - scene.petWidth) / 2) + scene.petWidth, 0)) {
                if ( (y + scene.bambooHeight) > PetGameCanvas.sum(
                            160 - scene.petHeight, 0) &&
                         y < PetGameCanvas.sum( 160 -
                    				   scene.petHeight + scene.petHeight, 0)) {
                    return true;
                }
            }
            return false;
        }

        private void remove() {
            // Clears the slot only if it still holds this piece. A second removal of the same
            // piece therefore neither clears a reused slot nor decrements objectCount twice.
            if (scene.obstacles[index] == this) {
                scene.removeObstacle(index);
            }
        }
    }

}
