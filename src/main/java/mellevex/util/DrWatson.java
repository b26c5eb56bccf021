package mellevex.util;

// the problem report that a task hands to the taskd
public
class DrWatson {
  String entity;
  int    severity;
  int    flags;
  String message;

  public
  DrWatson(String entity, int severity, int flags, String message) {
    this.entity   = entity;
    this.severity = severity;
    this.flags    = flags;
    this.message  = message;
  }

  public String
  toString() {
    return "DrWatson " + entity + " (" + severity + "," + flags + "): " + message;
  }
}
