/*
 * Static helper whose private constructor stops anyone from making an instance.
 */
package sw.programme.endecloudserver.util;

import java.util.concurrent.ThreadLocalRandom;

public class RandomUtil {

    private RandomUtil() {}

    /**
     * Both bounds are included.
     */
    public static int getRandomNumber(int min, int max) {
        // min must not exceed max, or nextInt throws IllegalArgumentException.
        return ThreadLocalRandom.current().nextInt(min, max + 1);
    }
}
