/*
 * Checks DcmReader.areTheSame on files built by DicomBytes. In each of the three transfer
 * syntaxes, objects differing only in the private date (f215,1017) and time (f215,1018) compare
 * the same, while a different trailing LO value makes them differ. The second test covers a
 * changed patient name, a longer value, a file cut short and missing files: two missing files
 * count as the same, and one missing file against an existing one does not.
 */
package mellevex.dicom.diff;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import mellevex.dicom.DicomBytes;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public
class DcmReaderTest {
  @Rule public TemporaryFolder dir = new TemporaryFolder();

  File
  object(String ts, String date, String time, String tail) throws Exception {
    // Tags are added in ascending order, so the time stamp pair sits between the patient name and
    // the trailing LO element.
    return new DicomBytes(ts).add(0x0008, 0x0022, "DA", "20260101").add(0x0010, 0x0010, "PN", "DOE^JOHN")
        .add(0xf215, 0x1017, "DA", date).add(0xf215, 0x1018, "TM", time).add(0xf215, 0x1020, "LO", tail)
        .write(dir.newFile());
  }

  @Test
  public void
  onlyTheTimeStampPairMayDifferInEachLayout() throws Exception {
    for (String ts : new String[] {DicomBytes.EXPLICIT_LE, DicomBytes.EXPLICIT_BE, DicomBytes.IMPLICIT_LE}) {
      File stored = object(ts, "20260101", "101010", "same");
      assertTrue(ts, DcmReader.areTheSame(stored, object(ts, "20260101", "101010", "same")));
      assertTrue(ts, DcmReader.areTheSame(stored, object(ts, "20260101", "235959", "same")));
      assertTrue(ts, DcmReader.areTheSame(stored, object(ts, "20261217", "235959", "same")));
      assertFalse(ts, DcmReader.areTheSame(stored, object(ts, "20261217", "235959", "else")));
      assertFalse(ts, DcmReader.areTheSame(stored, object(ts, "20260101", "101010", "else")));
    }
  }

  /**
   * The timeout fails the test instead of letting it hang if a comparison, such as the one on the
   * cut file, never returns.
   */
  @Test(timeout = 10000)
  public void
  otherDifferencesAndMissingFiles() throws Exception {
    File stored = object(DicomBytes.EXPLICIT_LE, "20260101", "101010", "same");
    File renamed = new DicomBytes(DicomBytes.EXPLICIT_LE).add(0x0008, 0x0022, "DA", "20260101")
        .add(0x0010, 0x0010, "PN", "ROE^JANE").add(0xf215, 0x1017, "DA", "20260101")
        .add(0xf215, 0x1018, "TM", "101010").add(0xf215, 0x1020, "LO", "same").write(dir.newFile());
    assertFalse(DcmReader.areTheSame(stored, renamed));
    // "same and more" has 13 characters and is padded to 14, so both the length and the bytes of
    // the last element differ.
    assertFalse(DcmReader.areTheSame(stored, object(DicomBytes.EXPLICIT_LE, "20260101", "101010", "same and more")));
    // a file that ends inside its time stamp's value
    File cut = object(DicomBytes.EXPLICIT_LE, "20260101", "235959", "same");
    try (RandomAccessFile raf = new RandomAccessFile(cut, "rw")) {
      // The last LO element is 12 bytes (an 8-byte explicit header plus "same"); the 3 further
      // bytes drop "959" from the 6-byte time value, leaving "235".
      raf.setLength(raf.length() - 12 - 3);
    }
    assertFalse(DcmReader.areTheSame(cut, stored));

    File missing = new File(dir.getRoot(), "missing");
    // Neither file exists, and the pair still compares the same.
    assertTrue(DcmReader.areTheSame(missing, new File(dir.getRoot(), "also missing")));
    assertFalse(DcmReader.areTheSame(missing, stored));
    assertFalse(DcmReader.areTheSame(stored, missing));
  }
}
