package android.support.v4.b;

/**
 * Int-keyed map in two parallel arrays. Removed slots hold the marker a until d() compacts them
 * out, and b records that a compaction is pending.
 */
public final class m
  implements Cloneable
{
  private static final Object a = new Object();
  private boolean b = false;
  private int[] c_3;
  private Object[] d;
  private int e;
  
  public m()
  {
    this((byte)0);
  }
  
  private m(byte ignored)
  {
    c.a();
    this.c_3 = new int[13];
    this.d = new Object[13];
    this.e = 0;
  }
  
  private m c()
  {
    m copy = null;
    try
    {
      copy = (m)super.clone();
      // The arrays are copied so the clone changes independently, but the stored values themselves
      // are shared.
      copy.c_3 = ((int[])this.c_3.clone());
      copy.d = ((Object[])this.d.clone());
    }
    catch (CloneNotSupportedException exception) {}
    // copy stays null only if super.clone() throws, which the Cloneable declaration prevents.
    return copy;
  }
  
  /**
   * Shifts live entries down over marker slots, keeps their order and nulls the vacated values.
   * For example, [live, a, live] goes from size 3 to 2.
   */
  private void d()
  {
    int size = this.e;
    int[] keys = this.c_3;
    Object[] values = this.d;
    int j = 0;
    for (int k = 0; k < size; k++)
    {
      Object value = values[k];
      if (value != a)
      {
        if (k != j)
        {
          keys[j] = keys[k];
          values[j] = value;
          values[k] = null;
        }
        j++;
      }
    }
    this.b = false;
    this.e = j;
  }
  
  public final int a()
  {
    if (this.b) {
      d();
    }
    return this.e;
  }
  
  public final int a(int index)
  {
    if (this.b) {
      d();
    }
    return this.c_3[index];
  }
  
  public final Object b(int index)
  {
    if (this.b) {
      d();
    }
    return this.d[index];
  }
  
  public final void b()
  {
    // Only values are nulled, so they can be collected. Keys are left as they are.
    int size = this.e;
    Object[] values = this.d;
    for (int j = 0; j < size; j++) {
      values[j] = null;
    }
    this.e = 0;
    this.b = false;
  }
  
  @Override
  public final Object clone() throws CloneNotSupportedException
  {
    return c();
  }
  
  @Override
  public final String toString()
  {
    String str;
    if (a() <= 0)
    {
      str = "{}";
    }
    else
    {
      StringBuilder builder = new StringBuilder(this.e * 28);
      builder.append('{');
      for (int i = 0; i < this.e; i++)
      {
        if (i > 0) {
          builder.append(", ");
        }
        builder.append(a(i));
        builder.append('=');
        Object value = b(i);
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
