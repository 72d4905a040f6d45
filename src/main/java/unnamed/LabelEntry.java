package unnamed;

/**
 * One entry of a ClassInfo, written by ClassInfo.toXml as an s element (level 0) or an l element.
 */
final class LabelEntry {
    String name;
    /**
     * Level 0 is written as an s element and any other level as an l element.
     */
    int level;
    String title;
    String tag;
    String url;
    String text;
}
