/**
 * Stand-in for the store's billing service, which cannot be had here. It answers unpaid: nothing in
 * the program sets paid, only a test's own call may.
 */
public final class Billing {

  static boolean paid = false;

  private Billing() {
  }

  /**
   * Asks the store for the full version; true only when it has been paid.
   */
  static boolean purchase() {
    return paid;
  }
}
