/*
 * Node for a closing tag that holds its name, its owning Element and its text. The line goes to
 * Node, and null text is stored as empty.
 */
package unnamed;

public class EndTag extends Node {
    String tagName;
    String text;
    Element owner;

    public EndTag(int line, Element owner, String text, String tagName) {
        super(line, null);
        this.owner = owner;
        this.text = text == null ? "" : text;
        this.tagName = tagName;
    }

    public final String getTagName() {
        return tagName;
    }

    public String toString() {
        return "EndTag </" + tagName + ">";
    }
}
