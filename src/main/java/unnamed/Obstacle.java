package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * one of the obstacles in the flying game level.
 * each obstacle consists of a vertical stack of tiles drawn from the wall
 * image, starting either at the top or bottom of the screen, and moving
 * left with the level.
 * 
 * FlyPandaScreen spawns them and removes them once they have left the
 * screen.
 */
public final class Obstacle
{

    public FlyPandaScreen owner;
    //these are both discrete units corresponding to the # of tiles to
    //be drawn.
    public int maxCount;
    public int count;
    //how many vertical pixels tall this obstacle is.
    public int totalHeight;
    //our slot in owner.obstacles.
    public int index;
    //TOP_OBSTACLE or BOTTOM_OBSTACLE.
    public byte kind;
    //how tall a single tile is.
    public int segmentHeight;

    public int x, y;

    /**
     * Tiles are stacked wallHeight - 2 apart, overlapping by 2 px. At most two thirds of the gap
     * between the walls can be filled. For example, wallHeight 16 gives (160 - 32) * 2/3 = 85, and
     * 85 / 14 = 6 tiles. maxCount must be at least 1 or layout divides by zero.
     */
    public Obstacle(final FlyPandaScreen owner, final int index, byte kind, final int x)
    {
        this.owner = owner;
        this.kind  = kind;
        segmentHeight = owner.wallHeight - 2;
        maxCount = ((160 - 2*owner.wallHeight)*2/3) / segmentHeight;
        layout();
        this.index = index;
        this.x = x;
    }

    private void layout()
    {
        // The remainder lies within -(maxCount - 1)..maxCount - 1. Its absolute value plus 1 gives
        // 1..maxCount tiles.
        count = Math.abs(owner.random.nextInt() % maxCount) + 1;
        totalHeight = count * segmentHeight;

        if (kind == FlyPandaScreen.TOP_OBSTACLE)
        {
            // A top stack starts 3 px inside the top wall, and a bottom stack ends 1 px inside the
            // bottom wall, so neither leaves a gap.
            y = 0 + owner.wallHeight - 2 - 1;
        }
        else
        {

            y = 160 - totalHeight - owner.wallHeight + 1;
        }
    }

    public void update()
    {
        // Moves until it is a full tile width past the left edge, then frees its slot.
        if (x > 0 - owner.obstacleReach)
        {
            x -= owner.scrollSpeed;

            // check for collisions with the panda.
            if (collidesWithPanda())
            {
                // Setting hitFlash first makes every later obstacle this update skip its test, so
                // at most one life is lost per update.
                owner.hitFlash = true;
                owner.livesLeft--;
            }
        }
        else
        {
            remove();
        }
    }

    /**
     * draws this guy by (re-)drawing the wall images that make it up.
     */
    public void render(final Graphics graphics)
    {
        // draw the obstacles.
        if (owner.wallImage != null)
        {
            //if we're bottom, draw the tiles from the bottom up.
            if (kind == FlyPandaScreen.BOTTOM_OBSTACLE)
            {
                // Tiles overlap, so the tile drawn last covers the overlap. In both branches that
                // is the tile at the free end of the stack.
                for (int i = count - 1; i >= 0; i--)
                {
                    graphics.setClip(PetGameCanvas.sum(x, 0), PetGameCanvas.sum(y + i * segmentHeight, 0), owner.wallImage.getWidth()/2, owner.wallImage.getHeight());
                    graphics.drawImage(owner.wallImage, PetGameCanvas.sum(x, 0), PetGameCanvas.sum(y + i * segmentHeight, 0), 0);
                }
            }
            else
            {
                for (int i = 0; i < count; i++)
                {
                    graphics.setClip(PetGameCanvas.sum(x, 0), PetGameCanvas.sum(y + i * segmentHeight, 0), owner.wallImage.getWidth()/2, owner.wallImage.getHeight());
                    // Top stacks use the right half of the wall image and bottom stacks the left
                    // half, matching the walls.
                    graphics.drawImage(owner.wallImage, PetGameCanvas.sum(x - owner.wallHalfWidth, 0), PetGameCanvas.sum(y + i * segmentHeight, 0), 0);
                }
            }
        }
    }

    private void remove()
    {
        owner.removeObstacle(index);
    }

    private boolean collidesWithPanda()
    {
        if (!owner.hitFlash)
        {
            // Axis-aligned box overlap, with obstacleReach as the obstacle width and totalHeight
            // as its height.
            if (owner.pandaX + owner.pandaWidth > x && owner.pandaX < x + owner.obstacleReach &&
                owner.pandaY + owner.pandaHeight > y && owner.pandaY < y + totalHeight)
            {
                return true;
            }
        }
        return false;
    }
}
