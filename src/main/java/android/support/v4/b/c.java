package android.support.v4.b;

/**
 * Capacity helper of m. m sizes its arrays itself, so there is nothing to compute here.
 */
final class c
{
  static void a() {}
}
