public class WFTools {

    // v cut (not rounded) to n decimals
    public static double cutDecimals(double v, int n) {
        double f = Math.pow(10, n);
        return (long) (v * f) / f;
    }

    // The key without the checksum after its last '#'.
    public static String removeCheckSum(String key) {
        int i = key.lastIndexOf('#');
        return i < 0 ? key : key.substring(0, i);
    }
}
