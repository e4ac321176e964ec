package cn.valnevel.app;

/**
 * Sprite rows of the menus and the game, the help pages and the message buttons.
 */
public final class ResourceData {
    /**
     * Each row is {sprite path, image names...}. The menus use the icons (0 to 5, 12 and 13 for
     * music on and off, 22 and 27 to 36); GameUtil.loadText the game's sprites: 10 categories,
     * 11 the interface and drops, 15 stage cells, 17 buttons, 18 shots, 19 ground enemies, 21
     * flyers, 23 the ship, 24 the number font, 25 weapons and 26 frames. null rows are not used.
     */
    public static String[][] levelTable = {
        {"/icon0.bmp", "/icon0.png"}, // 0
        null, // 1
        {"/icon2.bmp", "/icon2.png"}, // 2
        null, // 3
        {"/icon4.bmp", "/icon4.png"}, // 4
        {"/icon5.bmp", "/icon5.png"}, // 5
        null, // 6
        null, // 7
        null, // 8
        null, // 9
        {"/category.bmp", "/category.png"}, // 10
        {"/ui.bmp", "/ui.png"}, // 11
        {"/icon12.bmp", "/icon12.png"}, // 12
        {"/icon13.bmp", "/icon13.png"}, // 13
        null, // 14
        {"/cell.bmp", "/cell.png"}, // 15
        null, // 16
        {"/button.bmp", "/button.png"}, // 17
        {"/shot.bmp", "/shot.png"}, // 18
        {"/enemy.bmp", "/enemy.png"}, // 19
        null, // 20
        {"/flyer.bmp", "/flyer.png"}, // 21
        {"/icon22.bmp", "/icon22.png"}, // 22
        {"/ship.bmp", "/ship.png"}, // 23
        {"/font.bmp", "/font.png"}, // 24
        {"/weapon.bmp", "/weapon.png"}, // 25
        {"/frame.bmp", "/frame.png"}, // 26
        {"/icon27.bmp", "/icon27.png"}, // 27
        {"/icon28.bmp", "/icon28.png"}, // 28
        {"/icon29.bmp", "/icon29.png"}, // 29
        {"/icon30.bmp", "/icon30.png"}, // 30
        {"/icon31.bmp", "/icon31.png"}, // 31
        null, // 32
        null, // 33
        {"/icon34.bmp", "/icon34.png"}, // 34
        {"/icon35.bmp", "/icon35.png"}, // 35
        {"/icon36.bmp", "/icon36.png"}, // 36
    };
    /** Text ids of the help pages. */
    public static int[] pageTexts = {2000, 2300, 2600};
    /** Row 9 is the two message buttons, ok and cancel; the other rows are not used. */
    public static String[][] pageSpecs = {
        null, null, null, null, null, null, null, null, null,
        {"/msgbtn.bmp", "/msgbtn.png"},
    };
}
