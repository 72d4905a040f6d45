/*
 * A growable object array with public storage and count, used as an unsynchronized vector. Slots
 * at or past elementCount are kept null by every removal, so they hold no stale references. When
 * an add or insert runs out of room the storage is doubled, or grown to the needed size if
 * doubling is not enough: a full array of 10 grows to 20 on the next add, and an array of 0 grows
 * to exactly 1.
 */
package unnamed;

import java.util.Enumeration;
import java.util.NoSuchElementException;

public final class ObjectVector
{
  public Object[] elements;
  public int elementCount;
  private int capacityIncrement;
  
  private ObjectVector(int initialCapacity, int increment)
  {
    super();
    if (initialCapacity < 0) throw new IllegalArgumentException(new StringBuffer().append("Illegal Capacity: ").append(initialCapacity).toString());
    this.elements = new Object[initialCapacity];
    this.capacityIncrement = 0;
  }
  
  public ObjectVector(int initialCapacity) { this(initialCapacity, 0); }
  
  public ObjectVector() { this(10); }
  
  private void grow(int minCapacity) {
    int oldLength = this.elements.length;
    Object[] oldElements = this.elements;
    // Doubling a zero-length array gives zero, so the minCapacity check is what lets an empty
    // vector grow.
    int newLength; if ((newLength = this.capacityIncrement <= 0 ? (oldLength << 1) : (oldLength + this.capacityIncrement)) < minCapacity) newLength = minCapacity;
    this.elements = new Object[newLength];
    System.arraycopy(oldElements, 0, this.elements, 0, this.elementCount);
  }
  
  public final void setSize(int size) {
    // Shrinking nulls the dropped tail: a count of 5 set to 2 clears slots 2 to 4. Growing within
    // capacity only raises the count, which exposes slots that are already null.
    if (size > this.elementCount && size > this.elements.length) grow(size); else
      for (int i = size; i < this.elementCount; i++) this.elements[i] = null;
    this.elementCount = size;
  }
  
  public final boolean isEmpty() { return this.elementCount == 0; }
  
  public final Enumeration elements() { return new VectorEnumerator(this); }
  
  public final boolean contains(Object obj) { return indexOfFrom(obj, 0) >= 0; }
  
  public final int indexOf(Object obj) { return indexOfFrom(obj, 0); }
  
  public final int indexOfFrom(Object obj, int start) {
    // A null argument matches null slots by identity; any other object is compared with equals, so
    // equal but distinct objects count as found.
    if (obj == null) {
      for (int i = 0; i < this.elementCount; i++) if (this.elements[i] == null) return i;
    } else
      for (int i = 0; i < this.elementCount; i++) if (obj.equals(this.elements[i])) return i;
    return -1;
  }
  
  public final Object elementAt(int index) {
    if (index >= this.elementCount) throw new ArrayIndexOutOfBoundsException(new StringBuffer().append(index).append(" >= ").append(this.elementCount).toString());
    // Counts at or above elementCount are rejected above; a negative index makes the array access
    // throw, and it is rethrown with a "< 0" message.
    try { return this.elements[index]; }
    catch (ArrayIndexOutOfBoundsException e) { throw new ArrayIndexOutOfBoundsException(new StringBuffer().append(index).append(" < 0").toString()); }
  }
  
  public final Object firstElement() {
    if (this.elementCount == 0) throw new NoSuchElementException();
    return this.elements[0];
  }
  
  public final Object lastElement() {
    if (this.elementCount == 0) throw new NoSuchElementException();
    return this.elements[this.elementCount - 1];
  }
  
  public final void setElementAt(Object obj, int index) {
    if (index >= this.elementCount) throw new ArrayIndexOutOfBoundsException(new StringBuffer().append(index).append(" >= ").append(this.elementCount).toString());
    this.elements[index] = obj;
  }
  
  public final void removeElementAt(int index) {
    if (index >= this.elementCount) throw new ArrayIndexOutOfBoundsException(new StringBuffer().append(index).append(" >= ").append(this.elementCount).toString());
    if (index < 0) throw new ArrayIndexOutOfBoundsException(index);
    int i;
    // Shifts the elements after index one place left: removing index 1 of 5 copies 3 elements,
    // then slot 4 is nulled.
    if ((i = this.elementCount - index - 1) > 0) System.arraycopy(this.elements, index + 1, this.elements, index, i);
    this.elementCount -= 1;
    this.elements[this.elementCount] = null;
  }
  
  public final void insertElementAt(Object obj, int index) {
    int i;
    // index may equal elementCount, which appends; a negative index fails inside arraycopy.
    if (index >= (i = this.elementCount + 1)) throw new ArrayIndexOutOfBoundsException(new StringBuffer().append(index).append(" > ").append(this.elementCount).toString());
    if (i > this.elements.length) grow(i);
    System.arraycopy(this.elements, index, this.elements, index + 1, this.elementCount - index);
    this.elements[index] = obj;
    this.elementCount += 1;
  }
  
  public final void addElement(Object obj) {
    int i;
    if ((i = this.elementCount + 1) > this.elements.length) grow(i);
    this.elements[(this.elementCount++)] = obj;
  }
  
  public final boolean removeElement(Object obj) {
    int i; if (-1 >= (i = indexOfFrom(obj, 0))) return false;
    removeElementAt(i);
    return true;
  }
  
  public final void removeAllElements() {
    for (int i = 0; i < this.elementCount; i++) this.elements[i] = null;
    this.elementCount = 0;
  }
  
  public final String toString() {
    int i = this.elementCount - 1;
    StringBuffer sb = new StringBuffer();
    Enumeration e = elements();
    sb.append("[");
    // Walks exactly elementCount elements, printing them as "[a, b]", and "[]" when empty.
    for (int k = 0; k <= i; k++) {
      sb.append(e.nextElement());
      if (k < i) sb.append(", ");
    }
    sb.append("]");
    return sb.toString();
  }
}
