/*
 * Writes a node as a v element with its name and one empty g element per group. Example: name "a"
 * with groups {"x","y"} gives <v n="a"><g n="x"/><g n="y"/></v>.
 */
package unnamed;

final class XmlNode {

    String name;
    String groups[];

    XmlNode(String name, String[] groups) {
        this.name = name;
        this.groups = groups;
    }

    final String toXml() {
        StringBuffer xml = new StringBuffer("");
        // The name and group strings are appended as they are.
        xml.append("<v n=\"").append(this.name).append("\">");

        int i = 0;
        while(i < this.groups.length) {
            xml.append("<g n=\"").append(this.groups[i]).append("\"/>");
            i++;
        }
        xml.append("</v>");
        return xml.toString();
    }

    public final boolean equals(Object obj) {
        // Nodes are equal when their names match, whatever their groups. The cast throws
        // ClassCastException for any other type.
        return this.name.equals(((XmlNode)obj).name);
    }
}
