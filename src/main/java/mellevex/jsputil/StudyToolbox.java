package mellevex.jsputil;

import mellevex.util.RepositoryHandler;

import java.io.File;

public
class StudyToolbox {

  // an order has the .info/order marker in its folder
  public static boolean
  isOrder(String study) {
    return new File(RepositoryHandler.getLocation(RepositoryHandler.DATA, study) + "/.info/order").exists();
  }
}
