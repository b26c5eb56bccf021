package mellevex.util;

import mellevex.dicom.DicomParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

public
class Helper {
  private static final AtomicInteger COUNTER = new AtomicInteger();

  public static void
  DEBUG(String where, String message) {
    System.err.println("DEBUG " + where + ": " + message);
  }

  public static void
  ERRORLOG(String where, String message) {
    System.err.println("ERROR " + where + ": " + message);
  }

  public static String
  throwable2String(Throwable e) {
    StringWriter sw = new StringWriter();
    e.printStackTrace(new PrintWriter(sw));
    return sw.toString();
  }

  public static String
  array2String(Object[] array) {
    return Arrays.toString(array);
  }

  // the CASES_HOME folder as the package of its classes: "/opt/im/cases/" gives "cases"
  public static String
  convertPathForJavaTask(String path) {
    String p = path.replaceAll("/+$", "");
    return p.substring(p.lastIndexOf('/') + 1);
  }

  public static void
  copy(File from, File to) throws IOException {
    Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
  }

  public static boolean
  filesAreIdentical(File one, File another) throws IOException {
    return Files.mismatch(one.toPath(), another.toPath()) == -1;
  }

  // false when the rename fails; a missing source is an IOException
  public static boolean
  renameTo(File from, File to) throws IOException {
    if (!from.exists()) {
      throw new FileNotFoundException(from.getPath());
    }
    return from.renameTo(to);
  }

  // runs a program and waits for it; its exit code, -1 when it could not run
  public static int
  runCommand(String[] command) {
    try {
      Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
      p.getInputStream().transferTo(System.out);
      return p.waitFor();
    }
    catch (IOException | InterruptedException e) {
      ERRORLOG("Helper.runCommand", array2String(command) + ": " + e);
      return -1;
    }
  }

  public static int
  getCounter() {
    return COUNTER.incrementAndGet();
  }

  // tag is "gggg,eeee" in hex; null when the file can't be read or has no such element
  public static String
  readTagValueFromFile(String path, String tag) {
    DicomParser parser = new DicomParser(path);
    if (!parser.parse()) {
      return null;
    }
    return parser.getDataset().getElementValue(Integer.parseInt(tag.substring(0, 4), 16),
                                               Integer.parseInt(tag.substring(5), 16));
  }
}
