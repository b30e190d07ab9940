/*
 * Keeps int keys and object values at matching indexes of two arrays, with size counting the slots
 * in use. The index reads size, keyAt and valueAt run gc first when garbage is set, so the indexes
 * they take count live entries only. toString builds its text through those same reads. clone
 * copies both arrays so the copy can change without touching the original.
 */
package android.support.v4.util;

/**
 * Int-keyed map in two parallel arrays. Removed slots hold the marker DELETED until gc() compacts
 * them out, and garbage records that a compaction is pending.
 */
public final class SparseArrayCompat
  implements Cloneable
{
  /**
   * Compared by reference only, so no value a caller stores can be mistaken for it.
   */
  private static final Object DELETED = new Object();
  private boolean garbage = false;
  private int[] keys;
  private Object[] values;
  private int size;
  
  public SparseArrayCompat()
  {
    // The byte argument just selects the private constructor; its value is never read.
    this((byte)0);
  }
  
  private SparseArrayCompat(byte ignored)
  {
    // Both arrays get the same length, and keys[i] and values[i] belong to one entry.
    this.keys = new int[13];
    this.values = new Object[13];
    this.size = 0;
  }
  
  private SparseArrayCompat copy()
  {
    SparseArrayCompat copy = null;
    try
    {
      copy = (SparseArrayCompat)super.clone();
      // The arrays are copied so the clone changes independently, but the stored values themselves
      // are shared.
      copy.keys = this.keys.clone();
      copy.values = this.values.clone();
    }
    catch (CloneNotSupportedException exception) {}
    // copy stays null only if super.clone() throws, which the Cloneable declaration prevents.
    return copy;
  }
  
  /**
   * Shifts live entries down over marker slots, keeps their order and nulls the vacated values.
   * For example, [live, DELETED, live] goes from size 3 to 2.
   */
  private void gc()
  {
    int size = this.size;
    int[] keys = this.keys;
    Object[] values = this.values;
    int j = 0;
    // j is the next slot to fill and never passes k, so a move never overwrites an entry not yet
    // read.
    for (int k = 0; k < size; k++)
    {
      Object value = values[k];
      if (value != DELETED)
      {
        if (k != j)
        {
          keys[j] = keys[k];
          values[j] = value;
          // The old slot is nulled so the array keeps no second reference to the moved value.
          values[k] = null;
        }
        j++;
      }
    }
    this.garbage = false;
    this.size = j;
  }
  
  public final int size()
  {
    if (this.garbage) {
      gc();
    }
    return this.size;
  }
  
  public final int keyAt(int index)
  {
    if (this.garbage) {
      gc();
    }
    // index must be from 0 to size() - 1.
    return this.keys[index];
  }
  
  public final Object valueAt(int index)
  {
    if (this.garbage) {
      gc();
    }
    return this.values[index];
  }
  
  public final void clear()
  {
    // Only values are nulled, so they can be collected. Keys are left as they are.
    int size = this.size;
    Object[] values = this.values;
    for (int j = 0; j < size; j++) {
      values[j] = null;
    }
    this.size = 0;
    this.garbage = false;
  }
  
  @Override
  public final Object clone() throws CloneNotSupportedException
  {
    return copy();
  }
  
  @Override
  public final String toString()
  {
    String str;
    // size() compacts first, so the loop below can use this.size directly, and keyAt and valueAt
    // find nothing pending.
    if (size() <= 0)
    {
      str = "{}";
    }
    else
    {
      StringBuilder builder = new StringBuilder(this.size * 28);
      builder.append('{');
      for (int i = 0; i < this.size; i++)
      {
        if (i > 0) {
          builder.append(", ");
        }
        builder.append(keyAt(i));
        builder.append('=');
        Object value = valueAt(i);
        // A map that holds itself prints a placeholder instead of recursing forever.
        if (value != this) {
          builder.append(value);
        } else {
          builder.append("(this Map)");
        }
      }
      str = builder.append('}').toString();
    }
    return str;
  }
}
