/*
 * Holds the elements of one dataset or sequence item as the parser appends them, and finds them by
 * group and element.
 */
package mellevex.dicom;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

// a dataset or a sequence item: its elements in file order
public
class DicomItem {
  List<DicomElement> elements = new ArrayList<DicomElement>();

  public DicomElement
  getElement(int group, int element) {
    // A linear scan in file order, so when a tag occurs twice the first one wins.
    for (DicomElement e : elements) {
      if (e.group == group && e.element == element) {
        return e;
      }
    }
    return null;
  }

  public String
  getElementValue(int group, int element) {
    DicomElement e = getElement(group, element);
    return e == null ? null : e.getValue();
  }

  public Iterator<DicomElement>
  iterator() { return elements.iterator(); }

  public boolean
  isEmpty() { return elements.isEmpty(); }
}
