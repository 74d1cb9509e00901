public final class MathUtil {
    /**
     * Length of the vector (dx, dy), rounded down: the integer square root of dx² + dy².
     */
    public static int distance(int dx, int dy) {
        int n = dx * dx + dy * dy;
        int root = 0;
        for (int bit = 1 << 30; bit != 0; bit >>= 2) {
            if (n >= root + bit) {
                n -= root + bit;
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
        }
        return root;
    }
}
