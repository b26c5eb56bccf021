package mellevex.dicom;

import java.nio.charset.StandardCharsets;

public
class DicomElement {
  // VRs whose values are numbers or bytes; the others are text
  private static final String BINARY_VRS = "AT FD FL OB OD OF OL OV OW SL SS SV UL US UV";

  int    group;
  int    element;
  String vr;
  byte[] value;

  DicomElement(int group, int element, String vr, byte[] value) {
    this.group   = group;
    this.element = element;
    this.vr      = vr;
    this.value   = value;
  }

  public String
  getVR() { return vr; }

  // text values without their padding; binary values byte for byte
  public String
  getValue() {
    if (value == null) {
      return null;
    }
    String s = new String(value, StandardCharsets.ISO_8859_1);
    return BINARY_VRS.contains(vr) ? s : s.replaceAll("[ \\x00]+$", "");
  }

  // equal by tag
  public boolean
  equals(Object o) {
    return o instanceof DicomElement && ((DicomElement) o).group == group && ((DicomElement) o).element == element;
  }

  public int
  hashCode() { return (group << 16) | element; }
}
