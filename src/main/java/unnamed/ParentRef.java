package unnamed;

/**
 * The parent record a ClassInfo refers to.
 */
final class ParentRef {
}
