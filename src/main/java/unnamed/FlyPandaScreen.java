/*
 * Runs a side-scrolling flying minigame on a 128 by 160 screen: a help box, then a title and a tip
 * each shown for a fixed number of ticks, then play. During play, walls scroll along the top and
 * bottom edges, obstacles enter from the right, and the panda rises while the key is down and
 * sinks otherwise. update advances the phase, obstacles, panda and timer. render draws the frame
 * but also moves the walls, spawns obstacles and steps the panda animation, so scrolling follows
 * render calls rather than update calls. Obstacle objects read and write this scene's public
 * fields. onLevelChange must run before play, because it loads the images and sizes the wall
 * array.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FlyPandaScreen extends Scene
{

    //times at beginning of scene:
    private static final int DELAY_BEFORE_SCROLL  = 50;
    /**
     * The help tip lasts 31 update calls: stateTimer counts 0 to 30, and the call that finds 30
     * starts play. The title delay above works the same way and gives 51 calls.
     */
    private static final int DELAY_BEFORE_GAMEPLAY = 30;
    /**
     * Lives for level 1 only; level 2 sets maxLives to 3 directly.
     */
    private static final int MAX_LIVES = 5;
    /**
     * Length in update calls of the post-hit flicker; Obstacle ignores collisions while hitFlash
     * is set, so this is also the immunity window.
     */
    private static final int HIT_FRAMES = 40;
    //height of the wall image; walls run along the top and bottom edges.
    public int wallHeight;
    /**
     * Only half the wall image shows per tile: the top strip shows its right half and the bottom
     * strip its left half, and tiles are spaced wallHalfWidth - 5 apart.
     */
    public int wallHalfWidth;
    //x positions of the scrolling wall tiles.
    public int[] wallScrollX;

    //how many cycling walls we move forward in the level before a new
    //obstacle pops up.
    public int pushCount;

    /**
     * Pixels moved left per step; walls move on render calls in paintWalls, obstacles on update
     * calls in Obstacle.update.
     */
    public int scrollSpeed;

    // how fast the panda falls, or rises when pressed.
    public int flapSpeed;

    /**
     * Loaded in onLevelChange and cleared in release; every painter skips its image while it is
     * null.
     */
    public Image pandaImage, wallImage, lifeImage;

    /**
     * Top-left of the panda box; pandaX is set once in onLevelChange and only pandaY changes
     * afterwards.
     */
    public int pandaX;
    public int pandaY;
    //used to cycle through the two panda frames.
    public int animFrame;

    /**
     * Size of one frame; paintPanda shows one half of the panda image at a time, hence half its
     * width.
     */
    public int pandaWidth;
    public int pandaHeight;

    //counts the frames of the hit-reaction of the panda.
    public int hitTimer;
    // true while the key is released; the panda then sinks.
    public boolean sinking;
    // whether we were hit.  if true we flicker the panda.
    public boolean hitFlash;

    //how many walls have scrolled off since the last obstacle spawned.
    public int wallsSinceSpawn;
    //which side of the screen the last obstacle spawned on.
    public boolean topSide; 

    //the maximum obstacle count we can sport at a time & the actual
    //obstacles. null indicates empty cell.
    public Obstacle[] obstacles;

    //obstacle width, used for collisions and for removing obstacles
    //that have passed the left edge of the screen.
    public int obstacleReach;

    //value handed to the timer when play starts.
    public int targetScore;

    //the number of lives at the start and the lives remaining.
    public int maxLives;
    /**
     * Decremented by Obstacle.update on each hit; zero or below ends play as a loss, and on a win
     * it multiplies the coin reward.
     */
    public int livesLeft;
    //how wide our heart images are, from which we compute positions,
    //and how much space we put between each heart.
    public int lifeWidth;
    public int lifeHeight;

    /**
     * Phase inside play: 0 title, 1 help tip, 2 playing; update advances it after each delay.
     */
    public byte subState;

    /**
     * Counts update calls within the title and tip phases and is reset to 0 at each switch.
     */
    public int stateTimer;

    /**
     * obstacleReach is 12 only until onLevelChange sets it to wallHalfWidth; the 15 slots cap how
     * many obstacles can be live at once.
     */
    public FlyPandaScreen(PetState game)
    {
        super(game);
        obstacleReach = 12;
        obstacles = new Obstacle[15];
    }

    /**
     * Draws by state: 0 help box, 1 play phases, 2 result box. Calls made here also change game
     * state: paintWalls scrolls and spawns, paintPanda advances the animation, and playFlag 1 is
     * reset.
     */
    public void render(Graphics graphics)
    {
        PetGameCanvas.clearScreen(graphics, 0);
        switch (state)
        {
            case 1:
                switch(playFlag)
                {
                    case 0:
                        switch(subState)
                        {
                            // show title
                            case 0:
                                // set clip
                                PetGameCanvas.resetScreen(graphics);
                                paintWalls(graphics);
                                if (image != null)
                                {
                                    graphics.drawImage(image, PetGameCanvas.sum(0, 0), PetGameCanvas.sum(0, 0), 0);
                                }
                                TextLayout textBox1 = new TextLayout(
                                            PetGameCanvas.texts[107],
                                            128,
                                            Layout.rowHeight,
                                            10,
                                            Layout.font,
                                            true, PetGameCanvas.smallFont);
                                textBox1.setStyle((byte) 3, 0, 0xffffff, 0);
                                // The box is twice the measured text width and line height,
                                // centered on the screen; for example, text 40 wide and 12 high
                                // gives an 80 by 24 box at 24, 68.
                                int width1 = PetGameCanvas.textWidth(PetGameCanvas.texts[107], PetGameCanvas.smallFont, Layout.font) * 2;
                                int height1 = PetGameCanvas.linesHeight(textBox1, Layout.rowHeight) * 2;
                                PetGameCanvas.drawCorneredBox(graphics, PetGameCanvas.renderer, null, 0 + (128 - width1) / 2, 0 + (160 - height1) / 2, width1, height1);
                                textBox1.draw(graphics, 0, 0 + (160 - Layout.rowHeight) / 2);
                                break;
                            // show help tip
                            case 1:
                                // set clip
                                PetGameCanvas.resetScreen(graphics);
                                paintWalls(graphics);
                                if (image != null)
                                {
                                    graphics.drawImage(image, PetGameCanvas.sum(0, 0), PetGameCanvas.sum(0, 0), 0);
                                }
                                TextLayout textBox2 = new TextLayout(
                                            PetGameCanvas.texts[108],
                                            128,
                                            Layout.rowHeight,
                                            10,
                                            Layout.font,
                                            true, PetGameCanvas.smallFont);
                                textBox2.setStyle((byte) 3, 0, 0xffffff, 0);
                                int width2 = PetGameCanvas.textWidth(PetGameCanvas.texts[108], PetGameCanvas.smallFont, Layout.font) * 2;
                                int height2 = PetGameCanvas.linesHeight(textBox2, Layout.rowHeight) * 2;
                                PetGameCanvas.drawCorneredBox(graphics, PetGameCanvas.renderer, null, 0 + (128 - width2) / 2, 0 + (160 - height2) / 2, width2, height2);
                                textBox2.draw(graphics, 0, 0 + (160 - Layout.rowHeight) / 2);
                                break;
                            // playing
                            case 2:
                                // set clip
                                PetGameCanvas.resetScreen(graphics);
                                // Walls go first so that obstacles, panda, lives and the timer bar
                                // paint over them; during play this call is also what scrolls the
                                // walls.
                                paintWalls(graphics);
                                paintObstacles(graphics);
                                paintPanda(graphics);
                                paintLives(graphics);
                                // draw timebar
                                int width = 64;
                                // The bar is 64 pixels plus the clock icon's width, centered at y
                                // 5; a 10-pixel icon gives 74 wide at x 27.
                                if (TimerBar.clockIcon != null)
                                {
                                    width = 64 + TimerBar.clockIcon.getWidth();
                                }
                                this.timer.draw(graphics, 0 + (128 - width) / 2, 5, width, 8, true);
                                break;
                        }
                        break;
                    case 1:
                        // With playFlag 1, rendering drops back to playFlag 0 at the title phase,
                        // so the following frames restart from the title.
                        playFlag = 0;
                        subState = 0;
                        break;
                }
                break;
            case 2:
                switch (resultFlag)
                {
                    case 0:
                        paintPanda(graphics);
                        PetGameCanvas.resetScreen(graphics);
                        paintWalls(graphics);
                        if (image != null)
                        {
                            graphics.drawImage(image, PetGameCanvas.sum(0, 0), PetGameCanvas.sum(0, 0), 0);
                        }

                        // draw text box
                        if (won ) {
                            // A win shows texts[101], anything else texts[100], in the same box.
                            drawTextBox(graphics,PetGameCanvas.texts[101],21,53,85,53);
                            break;
                        }
                        drawTextBox(graphics,PetGameCanvas.texts[100],21,53,85,53);
                        break;
                }
                break;
            case 0:
                switch (helpFlag)
                {
                    case 0:
                    case 1:
                        // draw text box
                        drawTextBox(graphics, PetGameCanvas.texts[106], 16, 27, 96, 106);
                        break;
                }
                break;
        }
    }

    /**
     * One tick. In play the order is: obstacles move and may cost a life, the panda sinks, the
     * timer ticks, the flash counts down, then lives are checked.
     */
    public void update()
    {
        switch (state)
        {
            case 1:
                switch (playFlag)
                {
                    case 0:
                        switch (subState)
                        {
                            // show title
                            case 0:
                                if (stateTimer < FlyPandaScreen.DELAY_BEFORE_SCROLL)
                                {
                                    stateTimer++;
                                }
                                else
                                {
                                    stateTimer = 0;
                                    // show help tip
                                    subState = 1;
                                }
                                break;
                            // show help tip
                            case 1:
                                if (stateTimer < FlyPandaScreen.DELAY_BEFORE_GAMEPLAY)
                                {
                                    stateTimer++;
                                }
                                else
                                {
                                    stateTimer = 0;
                                    // playing
                                    subState = 2;
                                    // initializations
                                    tickTimer(targetScore);
                                }
                                break;
                            // playing
                            case 2:
                                updateObstacles();
                                movePanda();
                                // The timer finishing ends the scene as a win; the lives check
                                // below still runs in the same call.
                                if (timer.tick())
                                {
                                    enter(true);
                                }
                                if (hitFlash)
                                {
                                    // After HIT_FRAMES calls the flag clears and collisions count
                                    // again; hitTimer's parity also drives the flicker in
                                    // paintPanda.
                                    hitTimer++;
                                    if (hitTimer >= FlyPandaScreen.HIT_FRAMES)
                                    {
                                        hitTimer = 0;
                                        hitFlash = false;
                                    }
                                }
                                // Ends as a loss once every life is spent; hits are at least
                                // HIT_FRAMES calls apart because of the flash window.
                                if (livesLeft <= 0)
                                {
                                    this.enter(false);
                                }
                                break;
                        }
                        break;
                }
                break;
            case 2:
                break;
            case 0:
                if (helpFlag == 1)
                {
                    helpFlag = 0;
                }
                break;
        }
    }

    /**
     * Reads input by state: in play it moves the panda up or marks it as sinking, on the result
     * screen it pays rewards, and on the help screen it starts play.
     */
    public void handleKeys()
    {
        switch (state)
        {
            case 1:
                switch (playFlag)
                {
                    case 0:
                        switch (subState)
                        {
                            // playing
                            case 2:
                                if (KeyInput.isDown(1048576))
                                {
                                    sinking = false;
                                    // The panda rises only if the whole step keeps its top at or
                                    // below the top wall, so it can stop short of it. For example,
                                    // wallHeight 16, flapSpeed 4 and pandaY 19 give 15, which is
                                    // under 16, so it stays at 19.
                                    if (pandaY - flapSpeed >= 0 + wallHeight)
                                    {
                                        pandaY -= flapSpeed;
                                    }
                                }
                                else
                                {
                                    // Releasing only sets the flag; movePanda does the fall during
                                    // update.
                                    sinking = true;
                                }
                                break;
                        }
                        break;
                }
                break;
            case 2:
                // A key press while resultFlag is 0 finishes the scene. A win adds 25 score
                // points, or 200 when the game state's highReward is set, plus coins per remaining
                // life.
                if (KeyInput.isHeld(1048576) && resultFlag == 0)
                {
                    this.markFinished();
                    if (won) {
                        if (!game.canvas.gameState.highReward) {
                            game.score += 25;
                        } else {
                            game.score += 200;
                        }
                        game.refreshScore();

                        // reward coins
                        if (level == 1)
                        {
                            // Coins scale with lives left; for example, level 2 with 2 lives gives
                            // 1200. Levels other than 1 and 2 get no coins.
                            game.addCoins(300 * livesLeft);
                        }
                        else if (level == 2)
                        {
                            game.addCoins(600 * livesLeft);
                        }
                    }
                }
                break;
            case 0:
                // On the help screen a held key switches to state 1 to start play; otherwise
                // dismissBox is called.
                if (helpFlag == 0) 
                {
                    if (KeyInput.isHeld(1048576)) {
                        setState((byte) 1);
                    } else {
                        this.dismissBox();
                    }
                }
                break;
        }
    }

    /**
     * Must run before play: the panda position, heart spacing, wall tiling and obstacle width all
     * come from the loaded image sizes.
     */
    public void onLevelChange(int level)
    {
        setLevel(level);
        // load images
        try
        {
            // images
            pandaImage = Image.createImage("/res/flyPanda.png");
            wallImage  = Image.createImage("/res/flyWall.png");
            lifeImage  = Image.createImage("/res/flyLife.png");
        }
        catch (IOException ioexception)
        {
        }

        pandaWidth  = pandaImage.getWidth() / 2;
        pandaHeight = pandaImage.getHeight();
        // init initial panda pos to the center
        pandaX = (128 - pandaWidth) / 2;
        // Centers the panda; for example, a 48-pixel-wide image gives frames 24 wide and pandaX
        // 52.
        pandaY = (160  - pandaHeight) / 2;

        lifeWidth  = this.lifeImage.getWidth();
        lifeHeight = this.lifeImage.getHeight();

        //load timer bar
        this.setTimer(0);

        // initialize wall dimensions
        wallHeight = wallImage.getHeight();
        wallHalfWidth = wallImage.getWidth() / 2;
        // initialize wall positions
        wallScrollX = new int[(128 / (wallHalfWidth - 5)) + 4];
        for (int i = 0; i < wallScrollX.length; i++)
        {
            // store
            wallScrollX[i] = 0 + i * (wallHalfWidth - 5);
        }

        // Obstacles are one tile wide; this width sets both their hit box and how far past the
        // left edge they travel before removal.
        obstacleReach = wallHalfWidth;
    }

    /**
     * Drops the image references and asks the canvas to collect garbage; the painters skip null
     * images until onLevelChange loads them again.
     */
    public void release()
    {
        pandaImage = null;
        wallImage = null;
        image = null;
        lifeImage = null;

        PetGameCanvas.collectGarbage();
    }

    /**
     * Only levels 1 and 2 are configured; any other level keeps the previous speeds, lives and
     * targetScore. Level 2 flaps faster, spawns more often and gives 3 lives.
     */
    private void setLevel(final int level)
    {
        this.level = level;
        switch (this.level)
        {
            case 1:
                scrollSpeed = 2;
                flapSpeed        = 4;
                pushCount        = 5;
                maxLives         = MAX_LIVES;
                livesLeft        = maxLives;
                targetScore      = 1000;
                break;
            case 2:
                scrollSpeed = 2;
                flapSpeed        = 6;
                pushCount        = 4;
                maxLives         = 3;
                livesLeft        = maxLives;
                targetScore      = 1300;
                break;
        }
    }

    //basic obstacle-array management fare.
    public void removeObstacle(final int index)
    {
        // Called by an obstacle on itself once it passes the left edge, which frees its slot for
        // spawnObstacle.
        obstacles[index] = null;
    }

    static final byte TOP_OBSTACLE    = 0;
    static final byte BOTTOM_OBSTACLE = 1;

    //spawn a new obstacle on the opposite side of the screen from the
    //last one.
    //@see topSide
    private void spawnObstacle(final int x)
    {
        // Takes the first free slot; topSide toggles only when a slot is found, so sides still
        // alternate when a spawn is dropped because every slot is full. The +2 shifts the obstacle
        // right of its tile.
        for (int i = 0; i < obstacles.length; i++)
        {
            if (obstacles[i] == null)
            {
                topSide = !topSide;
                if (topSide)
                {
                    obstacles[i] = new Obstacle(this, i, TOP_OBSTACLE, x + 2);
                }
                else
                {
                    obstacles[i] = new Obstacle(this, i, BOTTOM_OBSTACLE, x + 2);
                }
                return;
            }
        }
    }
    private void updateObstacles()
    {
        // Each slot is checked before its update, so an obstacle that clears its own slot does not
        // disturb the loop. A hit sets hitFlash, so later obstacles in the same pass cannot also
        // cost a life.
        for (int i = 0; i < obstacles.length; i++)
        {
            if (obstacles[i] != null)
            {
                obstacles[i].update();
            }
        }
    }
    private void paintObstacles(Graphics graphics)
    {
        for (int i = 0; i < obstacles.length; i++)
        {
            if (obstacles[i] != null)
            {
                obstacles[i].render(graphics);
            }
        }
    }

    /**
     * Draws both wall strips. Only in the playing phase does it scroll them and recycle at most
     * one tile per call, counting recycled tiles to decide when to spawn.
     */
    private void paintWalls(Graphics graphics)
    {
        if (wallImage != null)
        {
            for (int i = 0; i < wallScrollX.length; i++)
            {
                // draw top
                graphics.setClip(PetGameCanvas.sum(wallScrollX[i], 0), PetGameCanvas.sum(0, 0), wallHalfWidth, wallHeight);
                // The clip keeps one tile width and the image is shifted left by wallHalfWidth, so
                // the right half shows; the bottom strip below draws unshifted and shows the left
                // half.
                graphics.drawImage(wallImage, PetGameCanvas.sum(wallScrollX[i] - wallHalfWidth, 0), PetGameCanvas.sum(0, 0), 0);
                // draw bottom
                graphics.setClip(PetGameCanvas.sum(wallScrollX[i], 0), PetGameCanvas.sum(160 - wallImage.getHeight(), 0), wallHalfWidth, wallHeight);
                graphics.drawImage(wallImage, PetGameCanvas.sum(wallScrollX[i], 0), PetGameCanvas.sum(160 - wallImage.getHeight(), 0), 0);
                // update positions
                if (state == 1 && playFlag == 0 && subState == 2)
                {
                    wallScrollX[i] -= scrollSpeed;
                }
            }
            // reset walls that have left the screen
            if (state == 1 && playFlag == 0 && subState == 2)
            {
                for (int i = 0; i < wallScrollX.length; i++)
                {
                    // A tile is recycled once it lies two half-widths past the left edge, e.g. x
                    // below -32 with half 16. Shifting keeps the array sorted left to right, so
                    // the last slot is the rightmost tile and the new one goes one step after it.
                    if (wallScrollX[i] + wallHalfWidth * 2 < 0)
                    {
                        // remove
                        for (int j = i + 1; j < wallScrollX.length; j++)
                        {
                            wallScrollX[j - 1] = wallScrollX[j];
                        }
                        // reset to after last wall
                        wallScrollX[wallScrollX.length - 1] = wallScrollX[wallScrollX.length - 2] + (wallHalfWidth - 5);
                        // add obstacles
                        if (wallsSinceSpawn < pushCount)
                        {
                            // Counts up to pushCount; the next recycle then spawns, so pushCount 5
                            // spawns on every sixth recycled tile.
                            wallsSinceSpawn++;
                        }
                        else
                        {
                            // After the shift, the second-to-last slot holds the tile that was
                            // rightmost before this recycle; the obstacle starts there.
                            spawnObstacle(wallScrollX[wallScrollX.length - 2]);
                            wallsSinceSpawn = 0;
                        }
                        // One tile per call; any other off-screen tile waits for the next render.
                        break;
                    }
                }
            }
        }
        // Restores the full-screen clip after the per-tile clips above.
        PetGameCanvas.resetScreen(graphics);
    }

    /**
     * During a hit, draws only on even hitTimer values, which makes the panda flicker; animFrame
     * advances on every call whether or not anything was drawn.
     */
    private void paintPanda(Graphics graphics)
    {
        // draw
        if (pandaImage != null)
        {
            if (!hitFlash)
            {
                graphics.setClip(pandaX, pandaY, pandaWidth, pandaHeight);
                // An even animFrame shifts the image left by pandaWidth to show its right half,
                // and an odd one shows the left half. animFrame runs 0 to 10, so 10 and 0 both
                // show the right half.
                graphics.drawImage(pandaImage, pandaX - ((animFrame % 2 == 0) ? pandaWidth : 0), pandaY, 0);
            }
            else
            {
                if (hitTimer % 2 == 0)
                {
                    graphics.setClip(pandaX, pandaY, pandaWidth, pandaHeight);
                    graphics.drawImage(pandaImage, pandaX - ((animFrame % 2 == 0) ? pandaWidth : 0), pandaY, 0);
                }
            }
        }
        if (animFrame < 10)
        {
            animFrame++;
        }
        else
        {
            animFrame = 0;
        }
        PetGameCanvas.resetScreen(graphics);
    }
    // lets the panda sink while sinking is set, stopping at the bottom wall.
    private void movePanda()
    {
        if (sinking)
        {
            // Falls by flapSpeed while the whole panda stays above the bottom wall, otherwise it
            // lands exactly on it. wallHeight 16 and pandaHeight 20 put the floor at 124, so from
            // 122 with flapSpeed 4 it snaps to 124.
            if (pandaY + pandaHeight + flapSpeed <= 160 - wallHeight)
            {
                pandaY += flapSpeed;
            }
            else
            {
                pandaY = (160 - wallHeight) - pandaHeight;
            }
        }
    }
    private void paintLives(Graphics graphics)
    {
        // draw
        if (lifeImage != null)
        {
            // Hearts are right-aligned as if all maxLives were shown, with gaps of a fifth of a
            // heart; only livesLeft are drawn, so lost lives vanish from the right end. Width 10
            // and 5 lives give start 70 and hearts at 70, 82, 94, 106, 118.
            int lifeX = 128 - (maxLives * lifeWidth + (maxLives - 1) * (lifeWidth / 5));
            // One pixel above the bottom edge, over the bottom wall.
            int lifeY = 160 - lifeHeight - 1;
            for (int i = 0; i < livesLeft; i++)
            {
                graphics.drawImage(lifeImage, lifeX, lifeY, 0);
                lifeX += lifeWidth + lifeWidth / 5;
            }
        }
    }
}
