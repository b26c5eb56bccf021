/*
 * Queues the AUTO_RETRIEVE child task that runs the prior retrieval for a study.
 */
package mellevex.jsputil;

import mellevex.imsession.IMEnvBase;
import mellevex.taskd.IMScriptContext;
import mellevex.util.Helper;
import mellevex.util.StoreState;

public
class PriorToolbox {

  // hands on the child task that retrieves the study's priors
  public static void
  startAutoretrieving(IMScriptContext context, String study, StoreState state) {
    // With CASES_HOME /opt/im/cases/ the command is cases.PriorAutoRetrieve -s "S", and no command
    // name is given.
    context.createChildTask("AUTO_RETRIEVE",
                            Helper.convertPathForJavaTask(IMEnvBase.getEnv("CASES_HOME")) + ".PriorAutoRetrieve" +
                            " -s \"" + study + "\"", "class");
  }
}
