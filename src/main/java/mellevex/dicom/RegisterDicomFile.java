/*
 * Builds the DCREG command line from the class package named by CASES_HOME and the study, file and
 * flags, and hands it to the task context as a class child task.
 */
package mellevex.dicom;

import mellevex.imsession.IMEnvBase;
import mellevex.taskd.IMScriptContext;
import mellevex.util.Helper;

public
class RegisterDicomFile {

  // hands the DCREG child task on; repository null: the data repository, option: the command name
  public static void
  startDcreg(IMScriptContext context, String study, String file, String repository,
             boolean reindex, String senderId, boolean direct, String option) {
    // Flags come before -s and -f, and -H comes last, only for a non-empty sender; with reindex
    // and nothing else set, this gives cases.DcReg -r -s "S" -f "F".
    context.createChildTask("DCREG",
                            Helper.convertPathForJavaTask(IMEnvBase.getEnv("CASES_HOME")) + ".DcReg" +
                            (reindex ? " -r" : "") + (direct ? " -d" : "") +
                            (repository == null ? "" : " -R \"" + repository + "\"") +
                            " -s \"" + study + "\" -f \"" + file + "\"" +
                            (senderId == null || senderId.isEmpty() ? "" : " -H \"" + senderId + "\""),
                            "class", option);
  }
}
