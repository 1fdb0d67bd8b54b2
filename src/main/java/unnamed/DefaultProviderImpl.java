package unnamed;

import java.util.concurrent.ThreadLocalRandom;

import kotlin.random.Random;

/**
 * The default random generator: every number is drawn from the calling thread's ThreadLocalRandom.
 */
public class DefaultProviderImpl extends Random {
    @Override
    public int nextBits(int bitCount) {
        return bitCount == 0 ? 0 : ThreadLocalRandom.current().nextInt() >>> (32 - bitCount);
    }
}
