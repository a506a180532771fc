/*
 * Immutable set of six connection counts. Its constructor is package-private, and
 * ConnectionStatsDb.readStats builds it from a cursor row.
 */
package cn.jpush.android.data;

/** Counts of connections to one server over one network. */
public final class ConnectionStats {
    final int failCount;
    final int totalCount;
    final int fastCount;
    final int mediumCount;
    final int slowCount;
    final int extraCount;

    /**
     * Argument order matches ConnectionStatsDb.COUNTS: fail, total, fast, medium, slow, extra.
     */
    ConnectionStats(int failCount, int totalCount, int fastCount, int mediumCount, int slowCount, int extraCount) {
        this.failCount = failCount;
        this.totalCount = totalCount;
        this.fastCount = fastCount;
        this.mediumCount = mediumCount;
        this.slowCount = slowCount;
        this.extraCount = extraCount;
    }

    public int getFailCount() {
        return failCount;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public int getFastCount() {
        return fastCount;
    }

    public int getMediumCount() {
        return mediumCount;
    }

    public int getSlowCount() {
        return slowCount;
    }

    public int getExtraCount() {
        return extraCount;
    }
}
