package app.ui;

/**
 * Order used by Ticker.sort: negative, zero or positive as a comes before, with or after b.
 */
public interface Comparer {
    /**
     * Only the sign of the result counts, not its size.
     */
    int compare(Object a, Object b);
}
