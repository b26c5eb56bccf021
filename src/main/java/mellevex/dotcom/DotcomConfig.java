package mellevex.dotcom;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.util.IMProperties;

import java.io.File;

// this system's place among its devices: CONF/self.rec, and CONF/devices/ID.rec for each device
public
class DotcomConfig {
  private static final DotcomConfig CONFIG = new DotcomConfig();

  static String
  self(String key, String defaultValue) {
    return IMEnv.getConfigProperty(IMEnvBase.getEnv("CONF") + "/self.rec", key, defaultValue);
  }

  public static DotcomConfig
  getConfig() { return CONFIG; }

  public static String
  selfDevice() { return self("Device", null); }

  public static String
  selfParent() { return self("Parent", null); }

  // whether the parent holds only the database; without a parent there is no answer
  public static boolean
  isParentDbOnly() throws IMException {
    if (selfParent() == null) {
      throw new IMException("no Parent in self.rec");
    }
    return "yes".equals(self("ParentDbOnly", "no"));
  }

  public static boolean
  hasParentMultipleClusters() {
    return Integer.parseInt(self("ParentClusters", "1")) > 1;
  }

  // null for a device that is not configured
  public DotcomDevice
  getDevice(String id) {
    IMProperties props = new IMProperties();
    return props.recRead(IMEnvBase.getEnv("CONF") + "/devices/" + new File(id).getName() + ".rec") ? new DotcomDevice(props) : null;
  }
}
