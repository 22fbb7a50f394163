// The tryout part.
public class Tocl {

    // The 16x16 overlay icon: a blank placeholder, the art is missing.
    public static int[][] getIcon() {
        return new int[16][16];
    }

    public static void start(ng engine) {
        engine.showTxt("Tryout version", 10000);
    }
}
