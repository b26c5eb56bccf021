package mellevex.util;

import mellevex.imsession.IMEnvBase;

import java.io.File;

// a repository is a folder with a folder for each study
public
class RepositoryHandler {
  public static final String DATA = IMEnvBase.getEnv("REPOSITORY_DATA_DICOM");

  // the study's folder, null when there is none
  public static String
  getLocation(String repository, String study) {
    File dir = new File(repository, study);
    return dir.isDirectory() ? dir.getPath() : null;
  }

  // the study's folder with its .info, made when missing; null when it can't be made,
  // or with exclusive when it was there already
  public static String
  createDirectory(String repository, String study, boolean exclusive) {
    File dir = new File(repository, study);
    if (exclusive && dir.exists()) {
      return null;
    }
    new File(dir, ".info").mkdirs();
    return dir.isDirectory() ? dir.getPath() : null;
  }
}
