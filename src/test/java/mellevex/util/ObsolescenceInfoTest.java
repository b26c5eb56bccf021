/*
 * Exercises ObsolescenceInfo against real study folders under RepositoryHandler.DATA and
 * "nuked.<study>" flag files in the folder named by the TMP environment variable. Each test makes
 * a fresh study, writes explicit little endian objects carrying an acquisition date (0008,0022)
 * and time (0008,0032), then writes a flag or a .info/obsinfo.rec file and checks which study or
 * files count as obsolete, both by path and as parsed DicomFile objects. An empty flag makes the
 * whole study obsolete, an invalidation date and time cover objects acquired at or before that
 * moment, and FILES lists names that are obsolete regardless.
 */
package mellevex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import mellevex.dicom.DicomBytes;
import mellevex.dicom.DicomFile;
import mellevex.dicom.DicomParser;
import mellevex.imsession.IMEnvBase;
import org.junit.Test;

public
class ObsolescenceInfoTest {
  /**
   * Read once when the class loads and shared by every test.
   */
  static final String TMP = IMEnvBase.getEnv("TMP");
  static int studies;

  static String
  study() {
    // The TMP folder must exist before nukeFlag writes into it, since Files.writeString creates no
    // folders.
    new File(TMP).mkdirs();
    // The nanoTime value plus the shared counter keep study ids distinct across calls and runs, so
    // flag files from earlier tests are never picked up.
    String study = "9.9." + System.nanoTime() + "." + ++studies;
    RepositoryHandler.createDirectory(RepositoryHandler.DATA, study, false);
    return study;
  }

  static void
  nukeFlag(String study, String text) throws Exception {
    Files.writeString(new File(TMP, "nuked." + study).toPath(), text);
  }

  // an object acquired at date and time, stored under name in the study's folder
  static String
  object(String study, String name, String date, String time) throws Exception {
    return new DicomBytes(DicomBytes.EXPLICIT_LE).add(0x0008, 0x0022, "DA", date).add(0x0008, 0x0032, "TM", time)
        .write(new File(RepositoryHandler.DATA + "/" + study, name)).getPath();
  }

  static DicomFile
  dicomFile(String path) {
    DicomParser parser = new DicomParser(path);
    // A failed parse ends the test here instead of building a DicomFile from incomplete data.
    assertTrue(parser.parse());
    return DicomFile.createDicomFile(parser);
  }

  @Test
  public void
  emptyNukeFlagMakesTheWholeStudyObsolete() throws Exception {
    String study = study();
    assertFalse(ObsolescenceInfo.isStudyObsolete(study));
    String path = object(study, "CT.1", "20260101", "100000");
    assertFalse(ObsolescenceInfo.isDicomFileObsolete(study, path));
    nukeFlag(study, "");
    assertTrue(ObsolescenceInfo.isStudyObsolete(study));
    assertTrue(ObsolescenceInfo.isDicomFileObsolete(study, path));
    assertTrue(ObsolescenceInfo.isDicomFileObsolete(study, dicomFile(path)));
  }

  @Test
  public void
  nukeFlagNamesFilesAndAnInvalidationTime() throws Exception {
    String study = study();
    String before = object(study, "CT.1", "20251231", "235959");
    // Acquired exactly at the invalidation moment and still obsolete, so the boundary is
    // inclusive; CT.3, one second later, is not obsolete.
    String atTheTime = object(study, "CT.2", "20260101", "120000");
    String after = object(study, "CT.3", "20260101", "120001");
    String listed = object(study, "CT.4", "20270101", "000000");
    // CT.9 is listed but never written, and listing it does no harm.
    nukeFlag(study, "INVALIDATE_DATE=20260101\nINVALIDATE_TIME=120000\nFILES=CT.4 CT.9\n");

    assertFalse(ObsolescenceInfo.isStudyObsolete(study));
    assertTrue(ObsolescenceInfo.isDicomFileObsolete(study, before));
    assertTrue(ObsolescenceInfo.isDicomFileObsolete(study, atTheTime));
    assertFalse(ObsolescenceInfo.isDicomFileObsolete(study, after));
    // Acquired in 2027, after the invalidation moment, yet obsolete because FILES names it.
    assertTrue(ObsolescenceInfo.isDicomFileObsolete(study, listed));
    assertTrue(ObsolescenceInfo.isDicomFileObsolete(study, dicomFile(listed)));
    assertFalse(ObsolescenceInfo.isDicomFileObsolete(study, dicomFile(after)));
    // A path with no file behind it is not obsolete, even though the flag has content.
    assertFalse(ObsolescenceInfo.isDicomFileObsolete(study, new File(before).getParent() + "/missing"));

    ObsolescenceInfo.InvalidateInfo info = ObsolescenceInfo.getObsInfoForStudy(study).getInvalidateInfo(dicomFile(after));
    // The flag holds data for this study, but the object falls after the invalidation moment, so
    // it is not invalidated.
    assertTrue(info.hasInfo());
    assertFalse(info.isInvalidated());
    // CT.3 at 120001 is not before 120000 on the same day, but it is before midnight of the next
    // day.
    assertFalse(ObsolescenceInfo.isObjectAquiredBefore(dicomFile(after), "20260101", "120000"));
    assertTrue(ObsolescenceInfo.isObjectAquiredBefore(dicomFile(after), "20260102", "000000"));
  }

  @Test
  public void
  obsInfoRecIsMergedIntoTheNukeFlag() throws Exception {
    String study = study();
    String early = object(study, "CT.1", "20250601", "000000");
    String late = object(study, "CT.2", "20260601", "000000");
    nukeFlag(study, "INVALIDATE_DATE=20250101\nINVALIDATE_TIME=000000\nFILES=CT.7\n");
    // Like the flag, this write depends on the study's .info folder already existing.
    Files.writeString(new File(RepositoryHandler.DATA + "/" + study + "/.info/obsinfo.rec").toPath(),
        "INVALIDATE_DATE=20260101\nINVALIDATE_TIME=000000\nFILES=CT.8\n");

    // The date from obsinfo.rec (20260101) replaces the flag's 20250101, as the assertions below
    // confirm, so the June 2025 object is obsolete and the June 2026 one is not.
    assertTrue(ObsolescenceInfo.isDicomFileObsolete(study, early));
    assertFalse(ObsolescenceInfo.isDicomFileObsolete(study, late));
    IMProperties merged = new IMProperties();
    // Reads the flag file as rewritten by the calls above; the merged FILES keeps the names from
    // both sources.
    merged.recRead(TMP + "/nuked." + study);
    assertEquals("20260101", merged.getProperty("INVALIDATE_DATE"));
    assertTrue(merged.getProperty("FILES").contains("CT.7"));
    assertTrue(merged.getProperty("FILES").contains("CT.8"));
  }

  @Test
  public void
  wholeObsInfoRecWritesAnEmptyNukeFlag() throws Exception {
    String study = study();
    object(study, "CT.1", "20260101", "000000");
    Files.writeString(new File(RepositoryHandler.DATA + "/" + study + "/.info/obsinfo.rec").toPath(), "WHOLE=true\n");
    assertTrue(ObsolescenceInfo.isStudyObsolete(study));
    // WHOLE=true in obsinfo.rec marks the study obsolete and leaves a zero-length flag, the same
    // form as an empty flag.
    assertEquals(0, new File(TMP, "nuked." + study).length());
  }
}
