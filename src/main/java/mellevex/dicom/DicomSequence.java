/*
 * An SQ element without a byte value, so getValue gives null; its nested datasets sit in items.
 */
package mellevex.dicom;

import java.util.Vector;

public
class DicomSequence extends DicomElement {
  Vector<DicomItem> items = new Vector<DicomItem>();

  DicomSequence(int group, int element) {
    super(group, element, "SQ", null);
  }

  public Vector<DicomItem>
  getItems() { return items; }
}
