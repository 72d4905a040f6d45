/*
 * Divides a numeric range, set by reset, into adjacent Gauge spans that each carry a value, and
 * adds values over sub-ranges. addRange clips a range to the reset bounds, splits the spans at its
 * ends and adds the value to every span it covers; getLargest then returns the span with the
 * highest value, the earliest one on ties. Neighbouring spans share their boundary point, as in
 * [0, 20] and [20, 100]. Split spans come from one static pool shared by all maps, and reset must
 * run before addRange, which reads last.
 */
package unnamed;

import com.lannolor.deathrace.ObjectPool;

import java.util.Enumeration;

public final class RangeMap
{
  private static final ObjectPool nodePool = new ObjectPool(100);

  private ObjectVector spans;

  /**
   * The span built by reset; its min and max stay the map's bounds even after splitting removes it
   * from the list.
   */
  private Gauge last;

  static
  {
    // The pool is filled once at class load with one new Gauge per unit of capacity.
    int size = nodePool.getCapacity();
    for (int pos = 0; pos < size; ++pos)
    {
      nodePool.release( new Gauge()  );
    }
  }


  public static void clearPool()
  {
    nodePool.reset();
  }

  public RangeMap()
  {
    spans = new ObjectVector(10);
  }

  public final void reset(long min, long max, int value)
  {
    last = new Gauge(min, max, value);
    spans.removeAllElements();
    spans.addElement(last);
  }

  public final Gauge getLargest()
  {
    int current, max = Integer.MIN_VALUE;
    Gauge curSpan, maxSpan = null;

    for (int i = 0, count = spans.elementCount; i < count; ++i)
    {
      curSpan = (Gauge)spans.elementAt(i);
      if ((current = curSpan.getValue()) > max)
      {
        max = current;
        maxSpan = curSpan;
      }
    }
    return maxSpan;
  }

  public final void updateAll()
  {
    Gauge convergence;
    int i, size;
    size = spans.elementCount;
    for (i = 0; i < size; ++i)
    {
      convergence = (Gauge)spans.elementAt(i);
      convergence.updateDelta();
    }
  }

  /**
   * Bounds are inclusive, so at a shared boundary the left span is found first; -1 means the
   * position lies in no span.
   */
  private int indexOf(long position)
  {
    Gauge current;
    int i, size;
    size = spans.elementCount;
    for (i = 0; i < size; ++i)
    {
      current = (Gauge)spans.elementAt(i);
      if ( position >= current.getMin() && position <= current.getMax())
      {
        return i;
      }
    }
    return -1;
  }
  public final void addRange(long min, long max, int value)
  {
    // if range completely out of range, return
    if ( min > last.getMax() || max < last.getMin()) return;
    // clamp if partially out of range
    min = Math.max( min, last.getMin());
    // For bounds 0 to 100, a range of -20 to 30 becomes 0 to 30.
    max = Math.min( max, last.getMax());

    int minIndex = this.indexOf( min );
    int maxIndex = this.indexOf( max );

    int index;
    Gauge existing;

    // With one span [0, 100] of value 0, adding 5 over 20 to 30 yields [0, 20]=0, [20, 30]=5, [30,
    // 100]=0.
    if ( minIndex == maxIndex )
    {
      Gauge span0, head = null, tail = null;
      existing = (Gauge)spans.elementAt(minIndex);

      if ( existing.getMin() != min )
      {
        head = (Gauge)nodePool.acquire();
        head.setRange(existing.getMin(), min, existing.getValue());
      }

      if ( existing.getMax() != max )
      {
        tail = (Gauge)nodePool.acquire();
        tail.setRange(max, existing.getMax(), existing.getValue());
      }

      if ( head != null || tail != null )
      {
        spans.removeElementAt(minIndex);
        span0 = (Gauge)nodePool.acquire();
        span0.setRange(min, max, existing.getValue() + value);

        if ( head == null )
        {
          spans.insertElementAt(span0, minIndex );
          spans.insertElementAt(tail,minIndex + 1 );
        }
        else if ( tail == null )
        {
          spans.insertElementAt(head, minIndex);
          spans.insertElementAt(span0,minIndex + 1 );
        }
        else
        {
          spans.insertElementAt(head, minIndex);
          spans.insertElementAt(span0,minIndex + 1 );
          spans.insertElementAt(tail,minIndex + 2 );
        }
      }
      else
      {
        // The range equals the span exactly, so the value is added in place.
        existing.addValue(value);
      }
      return;
    }
    else
    {
      // spans lying fully inside the range
      for (index = minIndex + 1; index < maxIndex; ++index)
      {
        // From [0, 20]=0, [20, 30]=5, [30, 100]=0, adding 2 over 10 to 50 raises the middle span
        // to 7 here, then the end spans split into [0, 10]=0, [10, 20]=2 and [30, 50]=2, [50,
        // 100]=0.
        existing = (Gauge)spans.elementAt(index);
        existing.addValue(value);
      }
      Gauge span0, span1;

      span0 = (Gauge)spans.elementAt(minIndex);
      span1 = (Gauge)spans.elementAt(maxIndex);

      // Counts the extra element inserted when the first span splits, so the last span's index is
      // shifted to match.
      int indexInc = 0;

      if ( span0.getMin() == min )
      {
        span0.addValue(value);
      }
      else if ( span0.getMax() != min )
      {
        // When min equals the first span's max, that span only touches the range at a point and
        // keeps its value; the same holds below for max at the last span's min.
        Gauge span0_0 = (Gauge)nodePool.acquire();
        span0_0.setRange(span0.getMin(), min, span0.getValue());
        Gauge span0_1 = (Gauge)nodePool.acquire();
        span0_1.setRange(min, span0.getMax(), span0.getValue() + value);
        spans.removeElementAt(minIndex);
        spans.insertElementAt(span0_0, minIndex );indexInc++;
        spans.insertElementAt(span0_1, minIndex + 1);
      }
      if ( span1.getMax() == max )
      {
        span1.addValue(value);
      }
      else if ( span1.getMin() != max )
      {
        Gauge span1_0 = (Gauge)nodePool.acquire();
        span1_0.setRange(span1.getMin(), max, span1.getValue() + value);
        Gauge span1_1 = (Gauge)nodePool.acquire();
        span1_1.setRange(max, span1.getMax(), span1.getValue());
        spans.removeElementAt(maxIndex + indexInc );
        spans.insertElementAt(span1_0, maxIndex + indexInc);indexInc++;
        spans.insertElementAt(span1_1, maxIndex + indexInc);

      }
    }
  }

  // adds every span of the other map to this one
  public final void addAll(RangeMap other)
  {
    Gauge span;
    ObjectVector otherSpans = other.spans;
    for (int i = 0, count = otherSpans.elementCount; i < count; ++i)
    {
      span = ( Gauge )otherSpans.elementAt(i);
      this.addRange(span.getMin(), span.getMax(), span.getValue());
    }
  }


  public final void shiftAll(long offset, int step)
  {
    Gauge i;
    for (int k = 0, countk = spans.elementCount; k < countk; ++k)
    {
      i = (Gauge)spans.elementAt(k);
      // Every span gets the offset, the map's upper bound and a fixed 50.
      i.applyStep(offset, last.getMax(), 50);
    }
  }

  public final String toString()
  {
    StringBuffer buffer = new StringBuffer();
    buffer.append("\n");
    Gauge span;
    for (Enumeration it = spans.elements(); it.hasMoreElements(); )
    {
      span = ( Gauge )it.nextElement();
      buffer.append(span.toString()).append("\n");
    }
    return buffer.toString();
  }
}
