/*
 * Runs cases.StorescpReg from the start through IMScript.run, captures standard output with its
 * TASK, CHILD and RESULT lines, and checks what the run leaves behind: repository files,
 * storestate.rec attributes, reference files and database rows. settings prepares a self.rec and a
 * device record once. Each test then builds objects with DicomBytes, places them where the
 * receiver would, and runs the script with its options. study() gives each test new UIDs, so the
 * tests can share folders and the database.
 */
package cases;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Properties;
import mellevex.dicom.DicomBytes;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.taskd.IMScript;
import mellevex.util.IMProperties;
import org.junit.BeforeClass;
import org.junit.Test;

// each job run from the start, as the taskd runs it, on the scratch folders that the pom names
public class StorescpRegTest {
  /**
   * Added to the clock part of study(), so two calls in the same nanosecond still give different
   * UIDs.
   */
  static int studies;
  /**
   * Set by each run call; a later run overwrites both code and out, so each assertion sees only
   * its own run.
   */
  int code;
  String out;

  static String env(String name) {
    return IMEnvBase.getEnv(name);
  }

  /**
   * Makes the scratch folders and the config that DotcomConfig reads: self1 with parent P1, not
   * database-only, and device st1, whose ExternalStore makes getArchiveSettings non-null.
   */
  @BeforeClass
  public static void settings() throws Exception {
    for (String dir : new String[] {"TMP", "IMAGE_TMP", "VAR"}) {
      new File(env(dir)).mkdirs();
    }
    new File(env("CONF"), "devices").mkdirs();
    Files.writeString(new File(env("CONF"), "self.rec").toPath(), "Device=self1\nParent=P1\nParentDbOnly=no\n");
    Files.writeString(new File(env("CONF"), "devices/st1.rec").toPath(), "ExternalStore=PAC1\nExternalRetrieve=RET1\n");
  }

  /**
   * Calls IMScript.run in process, with cases.StorescpReg as args[0], and points System.out at a
   * buffer so the task's lines end up in out.
   */
  void run(String... options) throws Exception {
    String[] args = new String[options.length + 1];
    args[0] = "cases.StorescpReg";
    System.arraycopy(options, 0, args, 1, options.length);
    PrintStream stdout = System.out;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buffer, true));
    try {
      code = IMScript.run(args);
    } finally {
      // Done in finally so that a run that throws still restores the console and fills out.
      System.setOut(stdout);
      out = buffer.toString();
    }
  }

  /**
   * A nanoTime ending in 12345678 and a third call give 1.2.826.12345678.3; the modulo keeps the
   * middle part to eight digits at most.
   */
  static String study() {
    return "1.2.826." + System.nanoTime() % 100000000 + "." + ++studies;
  }

  /**
   * Explicit little-endian object with fixed acquisition date and time, two private date and time
   * elements that resentObjects varies without the object counting as changed, and an LO text
   * whose change makes it differ.
   */
  static DicomBytes object(String stampDate, String stampTime, String tail) {
    return new DicomBytes(DicomBytes.EXPLICIT_LE).add(0x0008, 0x0022, "DA", "20260101").add(0x0008, 0x0032, "TM", "100000")
        .add(0xf215, 0x1017, "DA", stampDate).add(0xf215, 0x1018, "TM", stampTime).add(0xf215, 0x1020, "LO", tail);
  }

  /**
   * pbrOrders varies only the status and the creation date; the time is fixed, so the date alone
   * decides which object is newer.
   */
  static DicomBytes pbr(String status, String created) {
    return new DicomBytes(DicomBytes.EXPLICIT_LE).add(0xf215, 0x1002, "CS", status)
        .add(0xf215, 0x1015, "DA", created).add(0xf215, 0x1016, "TM", "000000");
  }

  /**
   * The IMAGE_TMP/STUDY_FILE name is the tempFileName the script reads without -l, as
   * optionsAndErrorPaths checks.
   */
  static File received(String study, String file, DicomBytes object) throws Exception {
    return object.write(new File(env("IMAGE_TMP"), study + "_" + file));
  }

  /**
   * The study folder under REPOSITORY_DATA_DICOM, where RepositoryHandler.DATA points.
   */
  static File stored(String study, String file) {
    return new File(env("REPOSITORY_DATA_DICOM") + "/" + study, file);
  }

  /**
   * Follows ReferenceCounter's VAR/references/TYPE/ID/NAME layout.
   */
  static boolean reference(String type, String id, String name) {
    return new File(env("VAR") + "/references/" + type + "/" + id, name).exists();
  }

  /**
   * Null when the attribute is absent and also when storestate.rec is missing, because a failed
   * recRead is ignored.
   */
  static String state(String study, String name) {
    IMProperties props = new IMProperties();
    props.recRead(stored(study, ".info/storestate.rec").getPath());
    return props.getProperty(name);
  }

  /**
   * Binds each value as a string to a 1-based parameter on the connection shared through
   * IMEnv.getDB.
   */
  static void sql(String statement, String... values) throws Exception {
    PreparedStatement st = IMEnv.getDB().prepareStatement(statement);
    for (int i = 0; i < values.length; i++) {
      st.setString(i + 1, values[i]);
    }
    st.execute();
  }

  static void write(File file, String text) throws Exception {
    // Parent folders come first, so flag and state files can be placed for studies that have no
    // folder yet.
    file.getParentFile().mkdirs();
    Files.writeString(file.toPath(), text);
  }

  static byte[] bytes(File file) throws Exception {
    return Files.readAllBytes(file.toPath());
  }

  @Test
  public void ordinaryStore() throws Exception {
    String s = study();
    File temp = received(s, "CT.1", object("20260101", "101010", "a"));
    run("-c", "-s", s, "-f", "CT.1");
    assertEquals(0, code);
    assertArrayEquals(bytes(temp), bytes(stored(s, "CT.1")));
    assertEquals("Process", state(s, "ProcessMode"));
    assertEquals("yes", state(s, "StudyOwner"));
    assertTrue(reference("STUDYDIR", s, "CT.1"));
    // The expected line ends at the newline, so DcReg may get no other flags, and there is no -H
    // because no sender was given.
    assertTrue(out.contains("CHILD DCREG 1 class null cases.DcReg -s \"" + s + "\" -f \"CT.1\"\n"));
    assertTrue(out.contains("CHILD AUTO_FORWARD 2 class null cases.DcAutoForward -f \"CT.1\" -s \"" + s + "\" -H NULL\n"));
    assertTrue(out.contains("CHILD AUTO_RETRIEVE 3 class null cases.PriorAutoRetrieve -s \"" + s + "\""));
    assertTrue(out.contains("autoretrieve.sh: " + s + " start"));

    // the next object of the study, under its legacy temp name, starts no second auto-retrieve
    object("20260101", "101010", "b").write(new File(env("IMAGE_TMP"), "MR." + s));
    // -l makes the temp name IMAGE_TMP/FILE instead of IMAGE_TMP/STUDY_FILE.
    run("-l", "-s", s, "-f", "MR." + s);
    assertEquals(0, code);
    assertTrue(stored(s, "MR." + s).exists());
    assertFalse(out.contains("AUTO_RETRIEVE"));
  }

  @Test
  public void senderIdentification() throws Exception {
    sql("REPLACE INTO TARGETTBL (ID, TYPE, HOST, AE) VALUES (?, ?, ?, ?)", "C1", "C", "ws-c1", "AE_C1");
    String s = study();
    received(s, "CT.1", object("20260101", "101010", "a"));
    run("-s", s, "-f", "CT.1", "-i", "ws-c1", "-a", "AE_C1");
    assertEquals(0, code);
    assertEquals("C1", state(s, "OwnerDevice"));
    assertNull(state(s, "StudyOwner"));
    assertTrue(reference("STUDYDIR", s, "child_C1"));
    assertTrue(out.contains("CHILD COMMITMENT_SENDER 5 class null cases.CommitmentSender -s \"" + s + "\" -o \"CT.1\" -H \"C1\""));

    String unknown = study();
    received(unknown, "CT.1", object("20260101", "101010", "a"));
    run("-s", unknown, "-f", "CT.1", "-i", "ws-x", "-a", "AE_X");
    assertEquals(0, code);
    assertEquals("yes", state(unknown, "StudyOwner"));
    // A pair that matches no row leaves the study owned here and passes host:AE to DcReg as the
    // sender.
    assertTrue(out.contains("cases.DcReg -s \"" + unknown + "\" -f \"CT.1\" -H \"ws-x:AE_X\""));
  }

  @Test
  public void ownershipHandover() throws Exception {
    sql("REPLACE INTO TARGETTBL (ID, TYPE) VALUES (?, ?)", "C1", "C");
    sql("REPLACE INTO TARGETTBL (ID, TYPE) VALUES (?, ?)", "C2", "C");
    sql("REPLACE INTO TARGETTBL (ID, TYPE) VALUES (?, ?)", "P1", "P");
    String s = study();
    received(s, "CT.1", object("20260101", "101010", "a"));
    run("-s", s, "-f", "CT.1", "-H", "C1");
    assertFalse(out.contains("SET_STUDY_PROPERTY"));

    received(s, "CT.2", object("20260101", "101010", "b"));
    run("-s", s, "-f", "CT.2", "-H", "C2");
    assertEquals(0, code);
    assertEquals("C1", state(s, "OwnerDevice"));
    assertEquals("C2", state(s, "StagedDevices"));
    assertTrue(reference("STUDYDIR", s, "child_C2"));
    assertTrue(out.contains("CHILD SET_STUDY_PROPERTY 4 class null cases.SetStudyPrp -s \"" + s + "\" -o syncattributes -H \"C2\" -f"));
    assertTrue(out.contains("CHILD SET_STUDY_PROPERTY 4 class null cases.SetStudyPrp -s \"" + s + "\" -o passownership -H \"C2\""));

    // the parent, next to the study top, is staged without a child reference
    received(s, "CT.3", object("20260101", "101010", "c"));
    // P1 is the parent in self.rec, so getNextToStudyTop(self1) gives P1, the device next to the
    // study top.
    run("-s", s, "-f", "CT.3", "-H", "P1");
    // The staged set keeps insertion order and is joined by spaces, so C2 stays first.
    assertEquals("C2 P1", state(s, "StagedDevices"));
    assertFalse(reference("STUDYDIR", s, "child_P1"));
    assertFalse(out.contains("syncattributes"));
    assertTrue(out.contains("-o passownership -H \"P1\""));
  }

  @Test
  public void resentObjects() throws Exception {
    String s = study();
    received(s, "CT.1", object("20260101", "101010", "a"));
    // The first store comes from a sender, so its resends can be committed to that sender.
    run("-s", s, "-f", "CT.1", "-i", "ws-r", "-a", "AE_R");
    byte[] first = bytes(stored(s, "CT.1"));

    // equal but for its time stamps: dropped with a double-store commitment
    File temp = received(s, "CT.1", object("20261217", "235959", "a"));
    // Only the varied private date and time differ, so the stored bytes stay as they were, DcReg
    // is not started, and CommitmentSender runs with -f.
    run("-s", s, "-f", "CT.1", "-i", "ws-r", "-a", "AE_R");
    assertEquals(0, code);
    assertArrayEquals(first, bytes(stored(s, "CT.1")));
    assertTrue(out.contains("cases.CommitmentSender -f -s \"" + s + "\""));
    assertFalse(out.contains("DCREG"));

    // a changed object replaces the stored one
    temp = received(s, "CT.1", object("20261217", "235959", "changed"));
    // The changed LO text makes the contents differ, so the newer file overwrites the stored one
    // and is registered again.
    run("-s", s, "-f", "CT.1");
    assertArrayEquals(bytes(temp), bytes(stored(s, "CT.1")));
    assertTrue(out.contains("CHILD DCREG"));

    // resent after the study's invalidation, it is stored again
    temp = received(s, "CT.1", object("20200101", "000000", "changed"));
    write(new File(env("TMP"), "nuked." + s), "INVALIDATE_DATE=20200101\nINVALIDATE_TIME=000000\nFILES=CT.1\n");
    // The invalidation stamp in the nuked flag equals the object's own private stamp, so the file
    // is stored instead of being moved to obsolete as in obsoleteAndMovedStudies.
    run("-s", s, "-f", "CT.1");
    assertEquals(0, code);
    assertArrayEquals(bytes(temp), bytes(stored(s, "CT.1")));
    assertTrue(out.contains("CHILD DCREG"));
  }

  @Test
  public void pbrOrders() throws Exception {
    String s = study();
    received(s, "PbR.1", pbr("-1", "20260102"));
    // A first object with status -1 marks the study as an order with .info/order, and its DCREG
    // and AUTO_FORWARD children carry the DELTA_..._PbR command names.
    run("-s", s, "-f", "PbR.1");
    assertEquals(0, code);
    assertTrue(stored(s, ".info/order").exists());
    assertTrue(out.contains("CHILD DCREG 1 class DELTA_DCREG_PbR "));
    assertTrue(out.contains("CHILD AUTO_FORWARD 2 class DELTA_AUTO_FORWARD_PbR cases.DcAutoForward -f"));

    // an older one is dropped
    byte[] newer = bytes(stored(s, "PbR.1"));
    received(s, "PbR.1", pbr("-1", "20260101"));
    // Its creation date is earlier than the stored one's, so the stored bytes stay and nothing is
    // registered.
    run("-s", s, "-f", "PbR.1");
    assertEquals(0, code);
    assertArrayEquals(newer, bytes(stored(s, "PbR.1")));
    assertFalse(out.contains("DCREG"));

    // a newer one with an edit change is forwarded with -E
    received(s, "PbR.1", pbr("-1", "20260103").seq(0xf215, 0x1062, object("20260101", "000000", "edit"), false));
    // A later date together with an edit sequence counts as an edit change, and the forward gets
    // -E.
    run("-s", s, "-f", "PbR.1");
    assertTrue(out.contains("cases.DcAutoForward -E -f \"PbR.1\""));

    // a retrieved study's order is dropped, and its archive get reference goes
    String retrieved = study();
    // Retrieved=yes and archive device PAC1@st1; st1's ExternalRetrieve RET1 gives the name of the
    // get reference that the run must remove.
    write(stored(retrieved, ".info/storestate.rec"), "Retrieved=yes\nArchiveDevice=PAC1@st1\n");
    write(new File(env("VAR") + "/references/STUDYDIR/" + retrieved, "archive_RET1@st1_get"), "");
    received(retrieved, "PbR.1", pbr("-1", "20260102"));
    run("-s", retrieved, "-f", "PbR.1");
    assertEquals(0, code);
    assertFalse(stored(retrieved, ".info/order").exists());
    assertFalse(reference("STUDYDIR", retrieved, "archive_RET1@st1_get"));
    assertFalse(out.contains("DCREG"));
  }

  @Test
  public void compareObjsReadsCreationAndEditSequence() throws Exception {
    File dir = new File(env("TMP"));
    // Each transfer syntax is checked, so the parser's little-endian, big-endian and implicit
    // paths all read the private elements and the sequence.
    for (String ts : new String[] {DicomBytes.EXPLICIT_LE, DicomBytes.EXPLICIT_BE, DicomBytes.IMPLICIT_LE}) {
      DicomBytes edit = new DicomBytes(ts).add(0x0010, 0x0010, "PN", "DOE");
      // Its PN value alone separates other from edit, so editedOtherwise has the same stamps as
      // edited but a different edit sequence.
      DicomBytes other = new DicomBytes(ts).add(0x0010, 0x0010, "PN", "ROE");
      String plain = new DicomBytes(ts).add(0xf215, 0x1015, "DA", "20260101").add(0xf215, 0x1016, "TM", "120000")
          .write(File.createTempFile("pbr", "", dir)).getPath();
      String edited = new DicomBytes(ts).add(0xf215, 0x1015, "DA", "20260101").add(0xf215, 0x1016, "TM", "120000")
          .seq(0xf215, 0x1062, edit, ts.equals(DicomBytes.EXPLICIT_BE)).write(File.createTempFile("pbr", "", dir)).getPath();
      String editedOtherwise = new DicomBytes(ts).add(0xf215, 0x1015, "DA", "20260101").add(0xf215, 0x1016, "TM", "120000")
          .seq(0xf215, 0x1062, other, true).write(File.createTempFile("pbr", "", dir)).getPath();
      // Differs from plain only in the time, which is one second later.
      String later = new DicomBytes(ts).add(0xf215, 0x1015, "DA", "20260101").add(0xf215, 0x1016, "TM", "120001")
          .write(File.createTempFile("pbr", "", dir)).getPath();

      // The cases are, in order: an earlier first argument gives OLDER, the reverse gives
      // NOCHANGE, and identical edits give NOCHANGE. An added edit or a different edit gives
      // EDITCHANGE, and a false third argument ignores the edit sequence.
      assertEquals(ts, StorescpReg.CompareResult.OLDER, StorescpReg.compareObjs(parse(plain), parse(later), true));
      assertEquals(ts, StorescpReg.CompareResult.NOCHANGE, StorescpReg.compareObjs(parse(later), parse(plain), true));
      assertEquals(ts, StorescpReg.CompareResult.NOCHANGE, StorescpReg.compareObjs(parse(edited), parse(edited), true));
      assertEquals(ts, StorescpReg.CompareResult.EDITCHANGE, StorescpReg.compareObjs(parse(plain), parse(edited), true));
      assertEquals(ts, StorescpReg.CompareResult.EDITCHANGE, StorescpReg.compareObjs(parse(edited), parse(editedOtherwise), true));
      assertEquals(ts, StorescpReg.CompareResult.NOCHANGE, StorescpReg.compareObjs(parse(plain), parse(edited), false));
      assertTrue(ts, StorescpReg.hasEditChanges(parse(edited)));
      assertFalse(ts, StorescpReg.hasEditChanges(parse(plain)));
    }
  }

  /**
   * Reads the file through the script's own entry, so the comparison sees what a run would see.
   */
  static mellevex.dicom.DicomParser parse(String path) {
    return StorescpReg.parseDicomObject(path);
  }

  @Test
  public void obsoleteAndMovedStudies() throws Exception {
    String s = study();
    File temp = received(s, "CT.1", object("20260101", "101010", "a"));
    // An empty nuked flag is enough: the received file moves to TMP/obsolete/STUDY and is neither
    // stored nor registered.
    write(new File(env("TMP"), "nuked." + s), "");
    run("-s", s, "-f", "CT.1");
    assertEquals(0, code);
    assertFalse(temp.exists());
    assertTrue(new File(env("TMP") + "/obsolete/" + s, "CT.1").exists());
    assertFalse(stored(s, "CT.1").exists());
    assertFalse(out.contains("DCREG"));

    String whole = study();
    // An obsinfo.rec with WHOLE=true in the study folder has the same effect without a flag.
    write(stored(whole, ".info/obsinfo.rec"), "WHOLE=true\n");
    received(whole, "CT.1", object("20260101", "101010", "a"));
    run("-s", whole, "-f", "CT.1");
    assertTrue(new File(env("TMP") + "/obsolete/" + whole, "CT.1").exists());
    assertFalse(stored(whole, "CT.1").exists());

    // a file named in the flag, under its legacy temp name
    String listed = study();
    // The flag's FILES line names the legacy temp name, which -l also uses as the file name.
    write(new File(env("TMP"), "nuked." + listed), "FILES=CT." + listed + "\n");
    object("20260101", "101010", "a").write(new File(env("IMAGE_TMP"), "CT." + listed));
    run("-l", "-s", listed, "-f", "CT." + listed);
    assertTrue(new File(env("TMP") + "/obsolete/" + listed, "CT." + listed).exists());
    assertFalse(stored(listed, "CT." + listed).exists());

    String moved = study();
    File uids = new File(env("TMP"), "uids." + moved);
    write(uids, "");
    // With a moveto flag the file still goes to obsolete, and a MOVE_LATE_OBJECT shell child gets
    // the file name and the old study.
    write(new File(env("TMP"), "moveto." + moved), "NewStudyUID=1.2.3\nUIDFile=" + uids + "\nModFile=" + uids + "\n");
    received(moved, "CT.1", object("20260101", "101010", "a"));
    run("-s", moved, "-f", "CT.1");
    assertEquals(0, code);
    assertTrue(new File(env("TMP") + "/obsolete/" + moved, "CT.1").exists());
    assertTrue(out.contains("CHILD MOVE_LATE_OBJECT 7 sh null /opt/im/cases/moveLateObjects.sh CT.1 " + moved));
  }

  @Test
  public void reindex() throws Exception {
    String s = study();
    object("20260101", "101010", "a").write(stored(s, "CT.1"));
    run("-r", "-s", s, "-f", "CT.1", "-i", "ws-r", "-a", "AE_R");
    assertEquals(0, code);
    assertTrue(reference("STUDYDIR", s, "CT.1"));
    assertTrue(out.contains("CHILD DCREG 1 class null cases.DcReg -r -s"));
    assertTrue(out.contains("CHILD AUTO_FORWARD"));
    assertFalse(out.contains("COMMITMENT_SENDER"));

    run("-e", "-s", s, "-f", "CT.1");
    assertTrue(out.contains("CHILD DCREG 1 class null cases.DcReg -r -s"));
    assertFalse(out.contains("AUTO_FORWARD"));

    run("-x", "-s", s, "-f", "CT.1");
    assertTrue(out.contains("CHILD DCREG 1 class DELTA_DCREG_CHECKINTEGRITY cases.DcReg -r -s"));
    assertFalse(out.contains("AUTO_FORWARD"));
  }

  @Test
  public void srtReplacesSr() throws Exception {
    String s = study();
    object("20260101", "101010", "sr").write(stored(s, "SR.5"));
    sql("REPLACE INTO OBJECTTBL (FNAME, STYIUID) VALUES (?, ?)", "SR.5", s);
    write(new File(env("VAR") + "/references/OBJECTFILE/" + s + "/SR.5", "database"), "");
    received(s, "SRt.5", object("20260101", "101010", "srt"));
    run("-s", s, "-f", "SRt.5");
    assertEquals(0, code);
    assertTrue(stored(s, "SRt.5").exists());
    assertTrue(new File(env("VAR") + "/srbackup/SR.5").exists());
    assertFalse(reference("OBJECTFILE", s + "/SR.5", "database"));
    PreparedStatement count = IMEnv.getDB().prepareStatement("SELECT COUNT(*) FROM OBJECTTBL WHERE STYIUID = ?");
    count.setString(1, s);
    ResultSet rows = count.executeQuery();
    rows.next();
    assertEquals(0, rows.getInt(1));
  }

  /**
   * Asserts the boolean that parseArguments returns, with the argv text as the message, and
   * returns the filled parameters.
   */
  static Properties parsed(boolean ok, String... argv) {
    Properties parameters = new Properties();
    assertEquals(Arrays.toString(argv), ok, new StorescpReg().parseArguments(argv, parameters));
    return parameters;
  }

  @Test
  public void taskDescription() throws Exception {
    StorescpReg script = new StorescpReg();
    Properties p = parsed(true, "-r", "-d", "-s", "1.2", "-f", "CT.1", "-i", "ws1", "-a", "AE1");
    assertEquals("Pre-register DICOM file CT.1 of study 1.2 {Reindex with autoforward, put to archive, ...}"
        + " [Received from ws1; AETitle: AE1] (Call dcreg directly)", script.toPrintString(p));
    assertEquals("Moves DICOM object to repository and start registering", script.getDisplayName(p));
    assertEquals(Arrays.asList("System.DISK", "System.REG.Process.@UNREGISTERED"), script.getResources(p));
    // 1PST gives the study, or Unknown study without -s. 1PPE gives @UNREGISTERED for a
    // non-archive -i host, @LOCAL without -i, and @ARCHIVE for -i archive.
    assertEquals("1.2", script.getProperty("1PST", p));
    assertEquals("@UNREGISTERED", script.getProperty("1PPE", p));
    assertNull(script.getProperty("OTHER", p));
    assertEquals("Pre-register DICOM file CT.1 of study 1.2 {Simple reindex}", script.toPrintString(parsed(true, "-e", "-s", "1.2", "-f", "CT.1")));
    assertEquals("Unknown study", script.getProperty("1PST", parsed(true)));
    assertEquals("@LOCAL", script.getProperty("1PPE", parsed(true)));
    assertEquals("@ARCHIVE", script.getProperty("1PPE", parsed(true, "-i", "archive")));
    // -H DEV1 puts the device in place of @UNREGISTERED in the second resource.
    assertEquals("System.REG.Process.DEV1", script.getResources(parsed(true, "-H", "DEV1")).get(1));

    // Result -1 reports failed at attempt 3. Result 1 reports only at attempt 20, with the retry
    // number, and gives null at attempt 3. Result 0 gives null.
    assertEquals("DrWatson storescpreg.1.2.failed (1,0): FAILED: Can't pre-register 1.2", script.getWatsonMessage(p, 3, -1).toString());
    assertEquals("DrWatson storescpreg.1.2.20 (1,0): ERROR: Can't pre-register 1.2 [Retry #20]", script.getWatsonMessage(p, 20, 1).toString());
    assertNull(script.getWatsonMessage(p, 3, 1));
    assertNull(script.getWatsonMessage(p, 20, 0));
  }

  @Test
  public void cleanupDropsTheStoreReferencesUnlessKept() throws Exception {
    String s = study();
    for (String kept : new String[] {"-n", "-c"}) {
      write(new File(env("VAR") + "/references/STUDYDIR/" + s, "storescp_reg"), "");
      write(new File(env("VAR") + "/references/STORESCPREG/" + s + "_CT.1", "stored"), "");
      new StorescpReg().cleanup(parsed(true, kept, "-s", s, "-f", "CT.1"));
      assertEquals(kept.equals("-n"), reference("STUDYDIR", s, "storescp_reg"));
      assertEquals(kept.equals("-n"), reference("STORESCPREG", s + "_CT.1", "stored"));
    }
    write(new File(env("VAR") + "/references/STORESCPREG/" + s + "_CT.1", "stored"), "");
    new StorescpReg().cleanup(parsed(true, "-r", "-s", s, "-f", "CT.1"));
    assertTrue(reference("STORESCPREG", s + "_CT.1", "stored"));
  }

  @Test
  public void optionsAndErrorPaths() throws Exception {
    // Letters can be bundled and arguments attached, as GetOpt allows, so -cdns1.2 sets c, d, n
    // and study 1.2.
    Properties p = parsed(true, "-cdns1.2", "-fCT.1", "-r", "-e");
    assertEquals(env("IMAGE_TMP") + "/1.2_CT.1", p.getProperty("tempFileName"));
    // -e after -r makes the reindex DATABASE.
    assertEquals("DATABASE", p.getProperty("reindex"));
    assertEquals("true", p.getProperty("doublecheck"));
    assertEquals(env("IMAGE_TMP") + "/CT.1", parsed(true, "-l", "-s", "1.2", "-f", "CT.1").getProperty("tempFileName"));
    assertEquals("true", parsed(true, "-x").getProperty("DcFixall"));
    // An unknown letter, or -f with no argument, makes parseArguments return false.
    parsed(false, "-q", "-s", "1.2", "-f", "CT.1");
    parsed(false, "-s", "1.2", "-f");

    String s = study();
    // A missing study, a missing file, or a file that was neither received nor stored gives 125; a
    // stored file alone lets the run succeed.
    run("-f", "CT.1");
    assertEquals(125, code);
    run("-s", s);
    assertEquals(125, code);
    run("-s", s, "-f", "CT.1");
    assertEquals(125, code);
    object("20260101", "101010", "a").write(stored(s, "CT.1"));
    run("-s", s, "-f", "CT.1");
    assertEquals(0, code);
  }

  @Test
  public void theStartExitsWithTheResult() throws Exception {
    // Runs IMScript.main in a new JVM, so the exit status it passes to System.exit is what gets
    // checked.
    ProcessBuilder start = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
        System.getProperty("java.class.path"), "mellevex.taskd.IMScript", "cases.StorescpReg", "-s", "1.2", "-f", "CT.1");
    start.environment().remove("REPOSITORY_CACHE");
    start.redirectErrorStream(true).redirectOutput(new File(env("TMP"), "start.out"));
    assertEquals(125, start.start().waitFor());
    // With -q appended, parseArguments fails, and run returns 2 before the task runs.
    start.command().add("-q");
    assertEquals(2, start.start().waitFor());
  }
}
