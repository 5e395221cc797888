package unnamed;

/**
 * The state of the world around the pet.
 */
public final class GameState {
    public int worldTime;

    public boolean isDay;

    public int tutorialIndex;

    public boolean tutorialBusy;

    public boolean needsUpgrade;

    public int focusedColumn;

    public int selectedStat;

    /**
     * Turned on by the secret key combo, whose debug overlay lets the '0' key win a minigame.
     */
    public boolean showStats;

    public boolean hideBackground;

    public boolean offlinePenaltyApplied;

    /** Hours since the game was last left */
    public int offlineHours;

    /** A minigame win earns the big reward */
    public boolean highReward;
}
