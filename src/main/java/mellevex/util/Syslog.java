package mellevex.util;

// syslog levels: 3 error, 6 info, 7 debug; the lines go to standard error
public
class Syslog {
  private static final String[] LEVELS = { "emerg", "alert", "crit", "err", "warning", "notice", "info", "debug" };

  String name;
  String facility;

  public
  Syslog(String name, int option, String facility) {
    this.name     = name;
    this.facility = facility == null ? "user" : facility;
  }

  public void
  syslog(int level, String message) {
    System.err.println(facility + "." + LEVELS[level] + " " + name + ": " + message);
  }
}
