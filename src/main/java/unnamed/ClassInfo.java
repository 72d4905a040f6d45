/*
 * Holds one named record with an id, an ordered list of method names, a table of LabelEntry values
 * keyed by entry name, and interface names split from a comma-separated string, and renders all of
 * it as one XML element. Putting an entry whose name is already present replaces the earlier one.
 * Two instances are equal when both name and id match.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

final class ClassInfo {
  String name;
  String id;
  ParentRef parent;
  private Vector methodNames;
  private Hashtable entries;
  private Vector interfaceNames;

  ClassInfo(String name, String id, String interfaces) {
    this.name = name;
    this.id = id;
    this.methodNames = new Vector();
    this.entries = new Hashtable();
    this.interfaceNames = new Vector();
    // "a,b,c" gives a, b and c; empty pieces, as in "a,,b" or after a trailing comma, are kept as
    // empty names; null or an empty string gives none.
    if (interfaces != null && interfaces.length() > 0) {
      int delim;
      delim = interfaces.indexOf(",");
      while (delim >= 0) {
        this.interfaceNames.addElement(interfaces.substring(0, delim));
        interfaces = interfaces.substring(delim + 1, interfaces.length());
        delim = interfaces.indexOf(",");
      }
      this.interfaceNames.addElement(interfaces);
    }
  }

  final void addMethodName(String name) {
    ClassInfo self;
    self = this;
    self.methodNames.addElement(name);
  }

  final Enumeration getMethodNames() {
    ClassInfo self;
    self = this;
    return self.methodNames.elements();
  }

  final void putEntry(LabelEntry entry) {
    ClassInfo self;
    self = this;
    self.entries.put(entry.name, entry);
  }

  final LabelEntry getEntry(String name) {
    ClassInfo self;
    self = this;
    return (LabelEntry) self.entries.get(name);
  }

  /**
   * Returns an entry with level 0, or null if none; Hashtable order is unspecified, so with
   * several such entries which one comes back is not fixed.
   */
  final LabelEntry findPrimaryEntry() {
    ClassInfo self;
    self = this;
    Enumeration enumeration;
    LabelEntry e;
    enumeration = self.entries.elements();
    while (enumeration.hasMoreElements()) {
      e = (LabelEntry) enumeration.nextElement();
      if (e.level == 0) {
        return e;
      }
    }
    return null;
  }

  final Enumeration getInterfaceNames() {
    return this.interfaceNames.elements();
  }

  final boolean hasInterface(String iface) {
    ClassInfo self;
    self = this;
    return self.interfaceNames.contains(iface);
  }

  final String toXml() {
    ClassInfo this2;
    Enumeration enu;
    this2 = this;
    StringBuffer sb;
    sb = new StringBuffer();
    sb.append("<o id=\"").append(this2.id).append("\" n=\"").append(this2.name)
        .append("\" mn=\"");
    if (this2.interfaceNames.elements().hasMoreElements()) {
      for (enu = this2.interfaceNames.elements(); enu.hasMoreElements();) {
        sb.append((String) enu.nextElement()).append(",");
      }
      // Drops the comma after the last name, so "a,b," becomes "a,b".
      sb.deleteCharAt(sb.length() - 1);
    }
    sb.append("\">");
    for (enu = this2.methodNames.elements(); enu.hasMoreElements();) {
      sb.append("<sm>").append((String) enu.nextElement()).append("</sm>");
    }
    LabelEntry e;
    // Each entry becomes an element named s for level 0 and l otherwise, with attributes id, k,
    // sc, pr and bt from name, title, tag, url and text, in Hashtable order.
    for (enu = this2.entries.elements(); enu.hasMoreElements();) {
      e = (LabelEntry) enu.nextElement();
      sb.append(
          new StringBuffer().append("<").append(e.level == 0 ? "s" : "l")
              .append(" ").toString())
          .append("id=\"").append(e.name).append("\" k=\"").append(e.title)
          .append("\" sc=\"").append(e.tag).append("\" pr=\"")
          .append(e.url).append("\" bt=\"").append(e.text).append("\"/>");
    }
    sb.append("</o>");
    return sb.toString();
  }

  public final boolean equals(Object that) {
    ClassInfo self;
    ClassInfo info;
    self = this;
    // The cast makes a non-ClassInfo argument throw ClassCastException, and null throws
    // NullPointerException.
    info = (ClassInfo) that;
    if (info.name.equals(self.name) && info.id.equals(self.id)) {
      return true;
    }
    return false;
  }

  public final String toString() {
    ClassInfo self;
    self = this;
    return self.name;
  }
}
