/*
 * Exposes the app's one custom permission name as a compile-time string constant.
 */
package sylatro.ua.qfer;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "me.qfer.permission.C2D_MESSAGE";
  }
}
