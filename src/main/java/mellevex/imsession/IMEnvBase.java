package mellevex.imsession;

public
class IMEnvBase {

  // the settings come from the process environment that the taskd gives a task
  public static String
  getEnv(String name) {
    return System.getenv(name);
  }
}
