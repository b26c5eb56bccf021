/*
 * Reads and writes .rec files through the inherited Properties table, so recRead merges into keys
 * that are already set and recWrite saves every String entry.
 */
package mellevex.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

// a .rec file: plain Key=Value lines
public
class IMProperties extends Properties {

  // false when the file can't be read
  public boolean
  recRead(String path) {
    try {
      for (String line : Files.readAllLines(Paths.get(path), StandardCharsets.ISO_8859_1)) {
        int eq = line.indexOf('=');
        // eq > 0 skips lines without '=' and lines with an empty key. Keys and values are trimmed,
        // so " A = b " sets A to b, and a later duplicate key overwrites.
        if (eq > 0 && !line.startsWith("#")) {
          setProperty(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
        }
      }
      return true;
    }
    catch (IOException e) {
      // readAllLines fails before the loop runs, so a failed read sets nothing.
      return false;
    }
  }

  public boolean
  recWrite(String path) {
    List<String> lines = new ArrayList<String>();
    // Sorting the keys gives a stable line order on each write.
    for (String key : new TreeSet<String>(stringPropertyNames())) {
      lines.add(key + "=" + getProperty(key));
    }
    try {
      Files.write(Paths.get(path), lines, StandardCharsets.ISO_8859_1);
      return true;
    }
    catch (IOException e) {
      Helper.ERRORLOG("IMProperties.recWrite", path + ": " + e);
      return false;
    }
  }
}
