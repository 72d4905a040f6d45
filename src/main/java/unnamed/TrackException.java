/*
 * ParseException that takes its position and line from the given Parser.
 */
package unnamed;

final class TrackException extends ParseException {

    TrackException(final Parser t, final String message,
            final Exception cause) {
        super(message, cause, t.position, t.line);
    }
}
