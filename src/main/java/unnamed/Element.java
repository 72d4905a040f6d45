package unnamed;

/**
 * An element of a parsed document; an EndTag keeps the element it closes.
 */
public class Element {
}
