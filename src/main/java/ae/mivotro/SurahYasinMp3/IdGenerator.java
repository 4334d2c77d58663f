/*
 * Hands out increasing int request codes from one counter shared by every thread.
 */
package ae.mivotro.SurahYasinMp3;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Gives a distinct request code per call, so PendingIntents that differ only in their extras are
 * kept apart.
 */
final class IdGenerator {
    /**
     * The start is the clock's low 24 bits, which keeps it non-negative and varies it between
     * process starts.
     */
    private static final AtomicInteger lastId = new AtomicInteger((int) (System.currentTimeMillis() & 0xFFFFFF));

    private IdGenerator() {
    }

    static int next() {
        return lastId.incrementAndGet();
    }
}
