/*
 * Checked exception whose message is a reason code. The static strings are the codes available to
 * pass in, one per failure kind such as expiry, bad format, corruption or a wrong password.
 */
package unnamed;

public final class DrmException extends Exception {
  public static String errExpired = "Expired";
  public static String errBadFormat = "BadFormat";
  public static String errCorrupted = "Corrupted";
  public static String errUnknown = "UNKNOWN";
  public static String errPid = "PID";
  public static String errPassword = "Password";
  public static String errNotYetActive = "NotYetActive";
  public static String errMultipart = "Multipart";
  public static String errBookNotSupported = "BookNotSupported";
  public static String errPalmDocWrongFormat = "PalmDocWrongFormat";

  public DrmException(String reason) {
    super(reason);
  }
}
