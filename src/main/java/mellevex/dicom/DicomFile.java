/*
 * Wraps a DicomParser and maps database column names to element values of its parsed dataset.
 */
package mellevex.dicom;

public
class DicomFile {
  DicomParser parser;

  DicomFile(DicomParser parser) {
    this.parser = parser;
  }

  public static DicomFile
  createDicomFile(DicomParser parser) {
    return new DicomFile(parser);
  }

  public DicomParser
  getDicomParser() { return parser; }

  // the value of a database column's element; null when absent
  public String
  getValueForDbName(String name) {
    // Only PBACQDATE and PBACQTIME are mapped; each reads one fixed tag of the top-level dataset,
    // so nested sequence items are never searched.
    if ("PBACQDATE".equals(name)) {
      return parser.getDataset().getElementValue(0x0008, 0x0022);
    }
    if ("PBACQTIME".equals(name)) {
      return parser.getDataset().getElementValue(0x0008, 0x0032);
    }
    return null;
  }
}
