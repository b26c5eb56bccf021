package mellevex.util;

import mellevex.imsession.IMEnvBase;

import java.io.File;
import java.io.IOException;

// the references that hold an object: a file VAR/references/TYPE/ID/NAME each
public
class ReferenceCounter {

  static File
  reference(String type, String id, String name) {
    return new File(IMEnvBase.getEnv("VAR") + "/references/" + type + "/" + id, name);
  }

  // true when the reference is new
  public static boolean
  createReference(String type, String id, String name) {
    File ref = reference(type, id, name);
    ref.getParentFile().mkdirs();
    try {
      return ref.createNewFile();
    }
    catch (IOException e) {
      Helper.ERRORLOG("ReferenceCounter", ref + ": " + e);
      return false;
    }
  }

  public static boolean
  addReference(String type, String id, String name) {
    return createReference(type, id, name);
  }

  // true when there was such a reference
  public static boolean
  removeReference(String type, String id, String name) {
    return reference(type, id, name).delete();
  }
}
