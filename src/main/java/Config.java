// Title-menu layout.
public final class Config {
    // Entries of the title menu: new game, continue, help, about, exit; Game.startApp adds one for
    // each optional entry whose application property is set.
    public static int count = 5;
}
