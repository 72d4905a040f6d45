/*
 * Plain record that bundles a kind code, a target, two bodies, a position, bounds and a pair of
 * coordinate arrays. Each constructor calls reset first, so kind starts at -1 and any field not
 * passed in stays null.
 */
package unnamed;

public final class Snapshot {
   public int kind;
   public Fraction target;
   public Body first;
   public Body second;
   public Point position;
   public Vector2 bounds;
   public int[] xs;
   public int[] ys;

   public Snapshot() {
      reset();
   }

   public Snapshot(Fraction fraction) {
      this();
      target = fraction;
   }

   public Snapshot(Fraction fraction, int[] xs, int[] ys) {
      this();
      target = fraction;
      this.xs = xs;
      this.ys = ys;
   }

   public final void reset() {
      kind = -1;
      target = null;
      first = null;
      second = null;
      position = null;
      bounds = null;
      xs = null;
      ys = null;
   }

   /**
    * Copies references only, so afterwards both snapshots share the same objects and the same xs
    * and ys arrays.
    */
   public final void copyFrom(Snapshot source) {
      kind = source.kind;
      target = source.target;
      first = source.first;
      second = source.second;
      position = source.position;
      bounds = source.bounds;
      xs = source.xs;
      ys = source.ys;
   }

}
