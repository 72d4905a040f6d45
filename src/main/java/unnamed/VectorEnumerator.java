/*
 * Walks an ObjectVector from index 0, reading its elementCount and elements array directly.
 * Elements added during the walk are therefore seen, and if the vector shrinks the walk ends
 * early.
 */
package unnamed;

import java.util.Enumeration;
import java.util.NoSuchElementException;

final class VectorEnumerator implements Enumeration {

    private ObjectVector list;
    private int index;

    VectorEnumerator(ObjectVector list) {
        this.list = list;
        index = 0;
    }

    public boolean hasMoreElements() {
        return index < list.elementCount;
    }

    public Object nextElement() {
        if (index < list.elementCount) {
            return list.elements[index++];
        }
        throw new NoSuchElementException("VectorEnumerator");
    }
}
