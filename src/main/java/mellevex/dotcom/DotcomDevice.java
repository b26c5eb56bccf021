package mellevex.dotcom;

import mellevex.util.IMProperties;

public
class DotcomDevice {
  IMProperties props;

  DotcomDevice(IMProperties props) {
    this.props = props;
  }

  // ExternalStore and ExternalRetrieve; null when the device stores to no archive
  public IMProperties
  getArchiveSettings() {
    return props.getProperty("ExternalStore") == null ? null : props;
  }
}
