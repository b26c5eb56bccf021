package mellevex.taskd;

import mellevex.util.DrWatson;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;

// a task script; the taskd is the host, and main does its part for one run:
// IMScript cases.StorescpReg -s STUDY -f FILE ...
public abstract
class IMScript {

  protected abstract boolean
  parseArguments(String[] argv, Properties parameters);

  protected abstract int
  runCommand(Properties parameters, int attempt, IMScriptContext context);

  protected abstract void
  cleanup(Properties parameters);

  protected abstract String
  toPrintString(Properties parameters);

  protected abstract DrWatson
  getWatsonMessage(Properties parameters, int attempt, int result);

  protected abstract String
  getDisplayName(Properties parameters);

  protected abstract List<String>
  getResources(Properties parameters);

  // a task property that the taskd asks for; none by default
  protected String
  getProperty(String key, Properties parameters) {
    return null;
  }

  // one run of the script class args[0] with the options after it; its result
  public static int
  run(String[] args) throws ReflectiveOperationException {
    IMScript   script     = (IMScript) Class.forName(args[0]).getDeclaredConstructor().newInstance();
    String[]   options    = Arrays.copyOfRange(args, 1, args.length);
    Properties parameters = new Properties();
    if (!script.parseArguments(options, parameters)) {
      System.err.println(args[0] + ": bad options " + Arrays.toString(options));
      return 2;
    }
    System.out.println("TASK " + script.getDisplayName(parameters) + ": " + script.toPrintString(parameters));
    System.out.println("RESOURCES " + script.getResources(parameters));

    int      result = script.runCommand(parameters, 1, new IMScriptContext());
    DrWatson report = script.getWatsonMessage(parameters, 1, result);
    if (report != null) {
      System.out.println(report);
    }
    script.cleanup(parameters);
    System.out.println("RESULT " + result);
    return result;
  }

  public static void
  main(String[] args) throws ReflectiveOperationException {
    if (args.length == 0) {
      System.err.println("usage: IMScript CLASS [OPTIONS]");
      System.exit(2);
    }
    System.exit(run(args));
  }
}
