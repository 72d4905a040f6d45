package unnamed;

/**
 * The read location of a parser, which a TrackException reports.
 */
final class Parser {
    /**
     * Both fields start at 0 until the parser writes them.
     */
    int position;
    int line;
}
