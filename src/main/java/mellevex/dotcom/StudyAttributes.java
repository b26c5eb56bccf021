package mellevex.dotcom;

import mellevex.imsession.IMEnvBase;
import mellevex.taskd.IMScriptContext;
import mellevex.util.Helper;

public
class StudyAttributes {

  // hands on the child task that copies the study's attributes to the device
  public static void
  synchronizeAttributesToDevice(IMScriptContext context, String study, String device, boolean force) {
    context.createChildTask("SET_STUDY_PROPERTY",
                            Helper.convertPathForJavaTask(IMEnvBase.getEnv("CASES_HOME")) + ".SetStudyPrp" +
                            " -s \"" + study + "\" -o syncattributes -H \"" + device + "\"" + (force ? " -f" : ""),
                            "class");
  }
}
