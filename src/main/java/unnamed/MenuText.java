package unnamed;

/**
 * Text ids of the menus.
 */
public final class MenuText {
    /** New Game, Continue, (2), (3), High Scores, More Games, Sound, Game Info, About, Exit */
    public static final int[] mainMenu = { 2, 3, 4, 5, 6, 7, 8, 9, 10, 11 };

    /** Continue, Sound, Game Info, Main Menu, Exit */
    public static final int[] optionMenu = { 3, 8, 9, 14, 11 };

    /** The about screen; the last line is replaced by the MIDlet-Version */
    public static final int[] aboutLines = { 20, 21, 22, 23, 24, 25, 26, 27, 28, 29 };
}
