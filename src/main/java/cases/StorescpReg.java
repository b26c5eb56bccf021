/*
 * Takes one received DICOM object, named by study UID and file name, from a temporary directory
 * into the study's repository directory and then starts follow-up child tasks for registration,
 * storage commitment, auto-forward and auto-retrieve. parseArguments turns command-line options
 * into a Properties map, which runCommand, cleanup, toPrintString, getProperty and getResources
 * all read. runCommand resolves the sender device from the database and updates the study's
 * StoreState. It checks obsolescence flags up to three times through isNuked, drops identical or
 * older objects, copies the file into place through a hidden temporary name and adds reference
 * counts. With a reindex option the move and duplicate checks are skipped, and only references,
 * registration and the follow-up tasks run.
 */
package cases;

import mellevex.dicom.DicomElement;
import mellevex.dicom.DicomFile;
import mellevex.dicom.DicomItem;
import mellevex.dicom.DicomParser;
import mellevex.dicom.DicomSequence;
import mellevex.dicom.RegisterDicomFile;
import mellevex.dicom.diff.DcmReader;
import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.DotcomDevice;
import mellevex.dotcom.StudyAttributes;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.jsputil.PriorToolbox;
import mellevex.jsputil.StudyToolbox;
import mellevex.taskd.IMScript;
import mellevex.taskd.IMScriptContext;
import mellevex.util.DrWatson;
import mellevex.util.GetOpt;
import mellevex.util.Helper;
import mellevex.util.IMProperties;
import mellevex.util.ObsolescenceInfo;
import mellevex.util.ReferenceCounter;
import mellevex.util.RepositoryHandler;
import mellevex.util.StoreState;
import mellevex.util.Syslog;

import java.io.File;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

/**
 * Task script whose runCommand returns 0 when the object is stored or deliberately dropped, 125
 * when environment variables, parameters or the study directory are missing, and 1 on database,
 * file or store-state failures.
 */
public class StorescpReg extends IMScript
{
  /**
   * Value written by parseArguments for every boolean switch and compared with equals, so a flag
   * counts as set only when its property is exactly "true".
   */
  private static final String TRUE = "true";

    /**
     * Keys of the parameters Properties filled by parseArguments; TEMPFILENAME is derived from
     * STUDY and FILE rather than given as an option.
     */
    private static final String STUDY = "study";
    private static final String FILE = "file";
    private static final String SENDERDEVICE = "senderDevice";
    private static final String SENDERADDR = "senderAddr";
    private static final String SENDERAE = "senderAE";
    private static final String TEMPFILENAME = "tempFileName";
    private static final String ISDIRECT = "isDirect";
    private static final String DOUBLECHECK = "doublecheck";
    private static final String DONTCLEANUP = "dontcleanup";
    private static final String ISLEGACYOPT = "legacyoptions";
    /**
     * Key whose value is always one of NONE, FULL or DATABASE, because parseArguments sets NONE
     * before reading options and the -r, -x and -e options overwrite it.
     */
    private static final String REINDEX = "reindex";
      /**
       * NONE means an ordinary store, FULL a reindex that still auto-forwards, and DATABASE a
       * reindex without auto-forward or auto-retrieve.
       */
      private static final String NONE = "NONE";
      private static final String FULL = "FULL";
      private static final String DATABASE = "DATABASE";
    /**
     * Set together with DATABASE by -x; runCommand then starts dcreg with the
     * DELTA_DCREG_CHECKINTEGRITY option.
     */
    private static final String DCFIXALL = "DcFixall";

    /**
     * Logger for this class; the calls use severity 3 for errors, 6 for informational messages and
     * 7 for debug traces, following the syslog levels.
     */
    private static Syslog GENLOGGER = new Syslog("StorescpReg", 0, IMEnvBase.getEnv("LOG_FACILITY"));
  /**
   * Last path segment of CASES_HOME, used as the package prefix of child task class names; for
   * "/a/b/cases" it is "cases", and a value with no slash is used as it stands.
   */
  private static final String CASES;
  static {
    String s = IMEnvBase.getEnv("CASES_HOME");
    CASES = (s.lastIndexOf('/') == -1) ? s : s.substring(s.lastIndexOf('/') + 1);
  }

  /**
   * Read once under its own lock at the start of each runCommand into fDebug; it starts as true,
   * so the debug traces in runCommand are written.
   */
  private static Boolean SHOULDDEBUG = new Boolean(true);

  /**
   * Handle for the object being stored, holding its file name, its temporary path and, once set,
   * its repository path; it parses the file lazily and caches the result.
   */
  static class DcmFile
  {
      String fileName, tempPath, repoPath;
      DicomParser parser;
      boolean pbr;
      DicomFile dicomFile;

      DcmFile(String fn, String tp)
      {
	  this.fileName = fn;
	  this.tempPath = tp;
          this.repoPath = null;
          this.parser = null;
          // PbR objects are recognised only by the "PbR." file name prefix, never by their
          // content.
          this.pbr = fn.startsWith("PbR.");
      }

      boolean isPbR()
      {
          return pbr;
      }
      /**
       * The first call decides which file is parsed, the repository path if already set and the
       * temporary path otherwise; later setRepoPath calls do not reparse, and a null result is
       * retried on every call because null is never cached.
       */
      DicomParser getParser()
      {
          if (parser == null)
          {
              parser = StorescpReg.parseDicomObject(repoPath == null ? tempPath : repoPath);
          }
          return parser;
      }
      /**
       * Built from getParser on first use and cached, so it reflects whichever file getParser
       * parsed.
       */
      DicomFile getDicomFile() {
          if(dicomFile == null) {
              dicomFile = DicomFile.createDicomFile(getParser());
          }
          return dicomFile;
      }
      void setRepoPath(String path)
      {
          this.repoPath = path;
      }
      String getFileName()
      {
          return fileName;
      }
      String getTempPath()
      {
          return tempPath;
      }
      /**
       * Checked again at several points in runCommand because isNuked may move the temporary file
       * away to the obsolete directory.
       */
      boolean tempExists()
      {
          return new File(tempPath).exists();
      }
      /**
       * Same choice of path as getParser, used for the order status tag read and for log messages.
       */
      String getPath()
      {
          return repoPath == null ? tempPath : repoPath;
      }
  }
  /**
   * OLDER means the second argument of compareObjs has a later (f215,1015)/(f215,1016) stamp than
   * the first; NOCHANGE and EDITCHANGE report whether the first item of sequence (f215,1062)
   * differs.
   */
  static enum CompareResult { OLDER, NOCHANGE, EDITCHANGE };



  /**
   * Registers the numeric child IDs for every child task name this script creates, so it runs at
   * the start of runCommand before any createChildTask call.
   */
  static void setChildIDs(IMScriptContext childContext)
  {
    childContext.setChildID("DCREG", 1);
    childContext.setChildID("AUTO_FORWARD", 2);
    childContext.setChildID("AUTO_RETRIEVE", 3);
    childContext.setChildID("SET_STUDY_PROPERTY", 4);
    childContext.setChildID("COMMITMENT_SENDER", 5);
    childContext.setChildID("STEAL_STUDY_OWNERSHIP", 6);
    childContext.setChildID("MOVE_LATE_OBJECT", 7);
  }

    /**
     * Returns a fully parsed object or null; a parse that reports failure and any thrown exception
     * or error are both logged at severity 3 and give null, so callers must check for null.
     */
    static DicomParser parseDicomObject(String filePath)
    {
        DicomParser parser = null;
        try
        {
            parser = new DicomParser(filePath);
            boolean ok = parser.parse();
            if (ok)
	    {
                return parser;
	    }
            else
	    {
                GENLOGGER.syslog(3, "DICOM file parser returned error for "+filePath);
		return null;
	    }
        }
        catch (Throwable e)
        {
	  GENLOGGER.syslog(3, "Exception while parsing "+filePath+": "+Helper.throwable2String(e));
        }
	return null;
    }

    /**
     * Returns 0 when the element is absent, has no value or is not a decimal long, so a missing
     * stamp always compares as the earliest possible.
     */
    static long getLong(DicomParser parser, int group, int element)
    {
	long result = 0;
	try {
	    result = Long.parseLong(parser.getDataset().getElement(group, element).getValue());
	} catch (Throwable e) {}
	return result;
    }

  /**
   * Compares the stamps first, as a pair ordered by (f215,1015) and then by (f215,1016); only when
   * the first object is not older and a detailed comparison is requested does it walk the first
   * item of sequence (f215,1062) in both objects.
   */
  static CompareResult compareObjs(DicomParser oldObj, DicomParser newObj, boolean doDetailedCompare)
  {
    long oldcr_date = getLong(oldObj,0xf215, 0x1015);
    long oldcr_time = getLong(oldObj,0xf215, 0x1016);

    long newcr_date = getLong(newObj,0xf215, 0x1015);
    long newcr_time = getLong(newObj,0xf215, 0x1016);

    // Example: first (5, 30) and second (5, 40) give OLDER; first (6, 0) and second (5, 99) do
    // not, and fall through to the detail check.
    if ((oldcr_date < newcr_date) ||
	((oldcr_date == newcr_date) && (oldcr_time < newcr_time)))
      return CompareResult.OLDER;
					     
    // Without a detailed comparison an equal or newer first stamp is reported as NOCHANGE
    // regardless of content.
    if (! doDetailedCompare )
      return CompareResult.NOCHANGE;

    // Details are interesting

    DicomItem oldItem = null;
        try
        {
	  // Any failure, such as a missing element, an element that is not a sequence or an empty item
	  // list, leaves the item null instead of throwing.
	  oldItem = ((DicomSequence)oldObj.getDataset().getElement(0xf215, 0x1062)).getItems().firstElement();
        } catch (Throwable e) {}

    DicomItem newItem = null;
        try
        {
	  newItem = ((DicomSequence)newObj.getDataset().getElement(0xf215, 0x1062)).getItems().firstElement();
        } catch (Throwable e) {}

    // Both items absent counts as no change; exactly one absent counts as an edit change.
    if (oldItem == null)
      return (newItem == null) ? CompareResult.NOCHANGE : CompareResult.EDITCHANGE;
    else
      if (newItem == null)
	return CompareResult.EDITCHANGE;
    
    {
      Iterator oldIt = oldItem.iterator();
      Iterator newIt = newItem.iterator();

      // Walks both items in lockstep and returns EDITCHANGE at the first pair that differs by
      // DicomElement.equals, by VR or by value.
      while ( oldIt.hasNext() && newIt.hasNext() )
      {
	DicomElement oldEl = (DicomElement)oldIt.next();
	DicomElement newEl = (DicomElement)newIt.next();

	if (! oldEl.equals(newEl)) return CompareResult.EDITCHANGE;
	
	if (! oldEl.getVR().equals(newEl.getVR())) return CompareResult.EDITCHANGE;

	String oldValue = oldEl.getValue();
	String newValue = newEl.getValue();

	// Two null values count as equal; a null value against a non-null value counts as a change.
	if (!((oldValue != null && oldValue.equals(newValue)) ||
	      (oldValue == null && newValue == null)))
	  return CompareResult.EDITCHANGE;
      }
      
      // After the common prefix matched, an item with extra elements on either side is an edit
      // change; for example 3 elements against 4 gives EDITCHANGE.
      return oldIt.hasNext() == newIt.hasNext() ? CompareResult.NOCHANGE : CompareResult.EDITCHANGE;
    }
  }

  /**
   * Used when there is no stored file to compare with: any non-empty first item in sequence
   * (f215,1062) counts as an edit change, while a missing sequence or empty item counts as none.
   */
  static boolean hasEditChanges(DicomParser newObj)
  {
    DicomItem newItem = null;
      try
       {
	 newItem = ((DicomSequence)newObj.getDataset().getElement(0xf215, 0x1062)).getItems().firstElement();
        } catch (Throwable e) {}

    return newItem != null && ! newItem.isEmpty();
  }


    /**
     * Returns false for a null argv, an unknown option, a GetOpt error or any exception, but still
     * fills whatever properties were parsed, including TEMPFILENAME.
     */
    protected boolean parseArguments(String[] argv, Properties parameters)
    {
        if (argv == null)
        {
            Helper.DEBUG("StorescpReg.parseArguments", "argv is null");
            return false;
        }

        boolean argsOk = true;

        String studyIUID = null;
        String fileName = null;

	// Set before the loop so that REINDEX holds NONE when none of -r, -x or -e is given; a later
	// one of these options overrides an earlier one.
	parameters.setProperty(REINDEX, NONE);

        try
        {
            // Letters followed by a colon take an argument (f, s, i, a, H); the others are plain
            // switches.
            GetOpt opt = new GetOpt(argv, "nlerxdcf:s:i:a:H:");

            String optionArg = null;
            String curOption = null;

            while (null != (curOption = opt.getNextOption()))
            {
                if ("s".equals(curOption))
                {
                    studyIUID = opt.getArgument();
                    parameters.setProperty(STUDY, studyIUID);
                }
                else if ("f".equals(curOption))
                {
                    fileName = opt.getArgument();
                    parameters.setProperty(FILE, fileName);
                }
                else if ("H".equals(curOption))
                {
                    parameters.setProperty(SENDERDEVICE, opt.getArgument());
                }
                else if ("i".equals(curOption))
                {
                    parameters.setProperty(SENDERADDR, opt.getArgument());
                }
                else if ("a".equals(curOption))
                {
                    parameters.setProperty(SENDERAE, opt.getArgument());
                }
		else if ("r".equals(curOption))
		{
		    // -r requests a full reindex, which later skips the file move but still auto-forwards.
		    parameters.setProperty(REINDEX, FULL);
		}
		else if ("x".equals(curOption))
		{
		    // -x is -e plus DcFixall, which selects the integrity-check dcreg option in
		    // runCommand.
		    parameters.setProperty(REINDEX, DATABASE);
		    parameters.setProperty(DCFIXALL, TRUE);
		}
		else if ("e".equals(curOption))
		{
		    parameters.setProperty(REINDEX, DATABASE);
		}
                else if ("d".equals(curOption))
                {
                    parameters.setProperty(ISDIRECT, TRUE);
                }
                else if ("c".equals(curOption))
                {
                    parameters.setProperty(DOUBLECHECK, TRUE);
                }
                else if ("n".equals(curOption))
                {
                    parameters.setProperty(DONTCLEANUP, TRUE);
                }
                else if ("l".equals(curOption))
                {
		  parameters.setProperty(ISLEGACYOPT, TRUE);
                }
                else
                {
                    argsOk = false;
                }
            }

            // A nonzero GetOpt error, such as a missing option argument, fails the arguments even
            // if every option seen was known.
            if (0 != opt.getError())
            {
                argsOk = false;
            }
        }
        catch (Throwable e)
        {
            argsOk = false;
        }

        // Checked after the loop, so -l works in any position; for study "1.2" and file "CT.7" the
        // default name is IMAGE_TMP/1.2_CT.7 and the legacy name IMAGE_TMP/CT.7, and without -s
        // the default name contains "null_".
        if (TRUE.equals(parameters.getProperty(ISLEGACYOPT)))
        {
            parameters.setProperty(TEMPFILENAME, IMEnvBase.getEnv("IMAGE_TMP") + "/" +  fileName);
	}
	else
        {
	  parameters.setProperty(TEMPFILENAME, IMEnvBase.getEnv("IMAGE_TMP") + "/" + studyIUID + "_" + fileName);
	}

        return argsOk;
    }

    /**
     * Hands study ownership to a sending P or C device that is not already the owner, first adding
     * it to the staged devices if needed; it always returns 0, and only StoreState and the
     * database calls can throw.
     */
    private int fixSimilarOwnership(
            IMScriptContext context, String study, String devId, String devType, boolean fSkipIfOnStaged, boolean fOwnerSend, StoreState oss)
        throws IMException, SQLException
    {
	GENLOGGER.syslog(7,
			  "fixSimilarOwnership " + study + " " + devId + " " + devType);

        // Guards, in order: no device, a device type other than P or C, or the device already
        // recorded as OwnerDevice all leave the store state untouched.
        if (!isValSet(devId))
            return 0;

        if (!devType.equals("P") && !devType.equals("C"))
            return 0;

        if (devId.equals(oss.getAttribute("OwnerDevice")))
            return 0;

        boolean fOnStaged = oss.getStagedDevices().contains(devId);

        // runCommand passes true here for a new object and false for a dropped identical one, so a
        // device already staged gets ownership only on a resend.
        if (fOnStaged == true && fSkipIfOnStaged == true)
            return 0;

        if (!fOnStaged)
        {
	  GENLOGGER.syslog(6,
			    "fixSimilarOwnership adds " + devId + " to Staged [" + study + "]");
            Vector vOpts = new Vector();
            vOpts.add("--setstaged");
            vOpts.add(devId);
            // Mode 1 is set before modify here, as in every other StoreState modification in this
            // class apart from the first one in runCommand, which uses mode 0.
            oss.setMode(1);
            oss.modify(vOpts);
            // add child reference to STUDYDIR unless the device is next to the study top
            if (!devId.equals(oss.getNextToStudyTop(DotcomConfig.selfDevice())))
	    {
	      GENLOGGER.syslog(6,
				"fixSimilarOwnership adds child_" + devId + " to study [" + study + "]");
                // The child_ reference keeps the study directory held for that device; the device
                // next to the study top gets neither this reference nor the attribute sync.
                ReferenceCounter.addReference("STUDYDIR", study, "child_" + devId);
	      GENLOGGER.syslog(6,
				"fixSimilarOwnership synchronizes attributes of study [" + study + "] to " + devId);
                StudyAttributes.synchronizeAttributesToDevice(context, study, devId, true);
	    }
        }

	GENLOGGER.syslog(6,
			  "fixSimilarOwnership removes ownership from " + devId + " for " + study);

        // pass ownership via SetStudyPrp
        String sProgramPresentationName = CASES + ".SetStudyPrp";
        // Only the simple class name after the last dot of CASES + ".SetStudyPrp" is kept,
        // prefixed by CASES_HOME converted with Helper.convertPathForJavaTask.
        sProgramPresentationName = Helper.convertPathForJavaTask(IMEnvBase.getEnv("CASES_HOME")) + "." + sProgramPresentationName.substring(sProgramPresentationName.lastIndexOf(".")+1);
        String sParameters = "-s \"" + study + "\" -o passownership -H \"" + devId + "\"";
        String sJavaCommand = "class";
        String sChildID = "SET_STUDY_PROPERTY";

        // Ownership is passed in a separate SET_STUDY_PROPERTY child task, so this method does not
        // wait for the transfer.
        context.createChildTask(sChildID, sProgramPresentationName + " " + sParameters, sJavaCommand);


        return 0;
    }

  /**
   * True only when TMP/moveto.<study> exists and names a NewStudyUID plus UIDFile and ModFile
   * paths that both exist; an incomplete flag is logged and treated as absent.
   */
  private boolean hasMoveto(String study)
  {
    File toFlagFile = new File(IMEnvBase.getEnv("TMP") + "/moveto." + study);

    if (!toFlagFile.exists())
      return false;

    IMProperties toFlagProp = new IMProperties();
    toFlagProp.recRead(toFlagFile.getAbsolutePath());

    File uidFile = null;
    File modFile = null;
    try{
      // Missing attributes are signalled by throwing a Throwable so that every failure takes the
      // same log-and-return-false path; an empty NewStudyUID counts as missing.
      if ("".equals(toFlagProp.getProperty("NewStudyUID", "")))
        throw new Throwable("Missing NewStudyUID attribute");
      String path = toFlagProp.getProperty("UIDFile");
      if (null == path)
        throw new Throwable("Missing UIDFile attribute");
      uidFile = new File(path);
      if (!uidFile.exists())
        throw new Throwable("UIDFile '" + path + "' does not exist");
      path = toFlagProp.getProperty("ModFile");
      if (null == path)
        throw new Throwable("Missing ModFile attribute");
      modFile = new File(path);
      if (!modFile.exists())
        throw new Throwable("ModFile '" + path + "' does not exist");
    } catch (Throwable e) {
      GENLOGGER.syslog(3, "moveto flag was found for " + study +
                        " but is invalid [" + e.getMessage() +
                        "]; discarding");
      return false;
    }

    GENLOGGER.syslog(6, "moveto flag was found for " + study);

    // All three files get the same current timestamp whenever a valid flag is found.
    long systime = System.currentTimeMillis();
    toFlagFile.setLastModified(systime);
    uidFile.setLastModified(systime);
    modFile.setLastModified(systime);

    return true;
  }

  /**
   * Decides whether the incoming object must not be stored; a true result has already moved the
   * temporary file to TMP/obsolete/<study> in most cases, and runCommand then returns 0.
   */
  private boolean isNuked(IMScriptContext context, String study, DcmFile dcm)
    throws IOException, InterruptedException
  {
    String tmp = IMEnvBase.getEnv("TMP");

    // A valid moveto flag takes priority over the obsolescence check below.
    if (hasMoveto(study))
    {
      // Check if the order was already stored in the meanwhile
      if (! dcm.tempExists())
        return true;

      // Allow PbRs that carry study obsolescence information
      if (dcm.isPbR())
      {

        DicomParser parser = dcm.getParser();

	// A PbR whose (f215,1045) value is "STUDY" is still stored while a moveto flag exists; a PbR
	// that fails to parse is not exempt.
	if (parser != null && "STUDY".equals(parser.getDataset().getElementValue(0xf215, 0x1045)))
	{
	  GENLOGGER.syslog(6, dcm.getFileName() + " contains obsolescence information for " +
			    study + " - treat as not nuked");
	  return false;
	}
      }

      // Order already nuked
      // Move new file away...
      new File(tmp + "/obsolete/" + study).mkdirs();
      // The file is moved away before the MOVE_LATE_OBJECT shell task starts, which receives the
      // file name and study.
      Helper.renameTo(new File(dcm.getTempPath()), new File(tmp + "/obsolete/" + study + "/" + dcm.getFileName()));
      context.createChildTask("MOVE_LATE_OBJECT",
                               IMEnvBase.getEnv("CASES_HOME") + "/moveLateObjects.sh " +
                               dcm.getFileName() + " " + study, "sh");

      return true;
    }
    else if ( dcm.isPbR() && !StudyToolbox.isOrder(study) ||
	      // PbRs of studies that are not orders are not checked
	      ! ObsolescenceInfo.isDicomFileObsolete(study, dcm.getTempPath() == null ?
	    		  				     RepositoryHandler.getLocation(IMEnvBase.getEnv("REPOSITORY_DATA_DICOM"), study) +
	    		  				     "/" + dcm.getFileName() : dcm.getTempPath()))
    {
      // The condition reads as (PbR and study is not an order) or file not obsolete; when the
      // temporary path is null the obsolescence check uses the file's repository location instead.
      return false;
    }

    // nuke flag found and no moveto flag
    GENLOGGER.syslog(6, "nuke flag found and no moveto flag for " + study);

    // A failed move is only logged; the object is still reported as nuked.
    try {
      new File(tmp + "/obsolete/" + study).mkdirs();
      Helper.renameTo(new File(dcm.getTempPath()), new File(tmp + "/obsolete/" + study + "/" + dcm.getFileName()));
    } catch (IOException e) {
      Helper.ERRORLOG("StorescpReg",
		       "Error moving nuked/obsolete file " + dcm.getTempPath() + " to tmp/obsolete: " + e.getMessage());
    }

    return true;
  }


  /**
   * Spawns a storage commitment task for the sending device, skipped when no device ID is known;
   * doubleStore adds -f and is set for resent objects that were dropped.
   */
  private void sendCommit(IMScriptContext context, String study, String file, String devId, boolean doubleStore)
  {
    if (!isValSet(devId))
      return;
    context.createChildTask("COMMITMENT_SENDER", CASES +
			     ".CommitmentSender" + (doubleStore ? " -f" : "")+
			     " -s \"" + study + "\" -o \"" + file + "\"" +
			     " -H \"" + devId + "\"", "class");
  }

  /**
   * The "autofwd" reference on the object file is taken before the child task is spawned.
   */
  private void startAutoForward(IMScriptContext context, String study, String file, String devId, String senderAddr, boolean extended)
  {
    ReferenceCounter.addReference("OBJECTFILE", study + "/" + file, "autofwd");

    // The -H argument comes from the device ID if one is known, "archive" when the sender address
    // was "archive", and the literal NULL otherwise.
    String hostParam = "-H NULL";
    if (isValSet(devId))
    {
      hostParam = "-H \"" + devId + "\"";
    }
    else if ("archive".equals(senderAddr))
    {
      hostParam = "-H \"archive\"";
    }

      String command = null;
      // PbR files get the DELTA_AUTO_FORWARD_PbR command; other files pass a null command.
      if (file.startsWith("PbR."))
	  command = "DELTA_AUTO_FORWARD_PbR";

    // autoforward
    context.createChildTask("AUTO_FORWARD", CASES +
			     ".DcAutoForward" + (extended ? " -E" : "") +
			     " -f \"" + file + "\"" +
			     " -s \"" + study + "\"" +
			     " " + hostParam, "class", command);
  }

  /**
   * Starts auto-retrieve for the study at most once per parameters object, because the
   * "wasAutoretrieveTriggered" property set at the end stops later calls from the same runCommand.
   */
  private void startAutoRetrieve(IMScriptContext context, String study, String reindex, String senderAddr,
				  Properties parameters, StoreState oss, String studyDir)
    throws IMException
  {
    // Guards, in order: already triggered, study was itself retrieved, an archive Folder is
    // assigned, a database-only reindex, or an archive sender all skip auto-retrieve.
    if (TRUE.equals(parameters.getProperty("wasAutoretrieveTriggered")))
      return;

    // nothing to do for retrieved studies
    if ("yes".equals(oss.getAttribute("Retrieved")))
      return;

    // no autoretrieve if an archive has been assigned
    if (isValSet(oss.getAttribute("Folder")))
      return;

    if (DATABASE.equals(reindex))
      return;
    if ("archive".equals(senderAddr))
      return;

    // flag the study for auto-retrieve when the parent only holds the database
    try {
      // The doAutoRetrieve flag file is created before the self.rec check, so it is written even
      // when AutoRetrieve is disabled; creation errors are ignored.
      if(DotcomConfig.isParentDbOnly())
      {
        new File(studyDir + "/.info/doAutoRetrieve").createNewFile();
      }
    } catch (IOException e) {
    } catch (IMException e) {}
    
    // Only continue with AutoRetrieves, if enabled in self.rec
    if (! "yes".equals(IMEnv.getConfigProperty(IMEnvBase.getEnv("CONF") + "/self.rec", "AutoRetrieve", "yes")))
      return;

    // PrIOR autoretrieve stuff
    PriorToolbox.startAutoretrieving(context, study, oss);
    // Runs the PRIOR_HOME autoretrieve.sh script with the study and "start" after the PrIOR
    // toolbox call.
    Helper.runCommand(new String[] {IMEnvBase.getEnv("PRIOR_HOME") + "/autoretrieve.sh", study, "start"});

    // Set only after both start calls return, so an exception from them leaves the flag unset.
    parameters.setProperty("wasAutoretrieveTriggered", TRUE);
  }

  /**
   * Null and "" both count as not set.
   */
  private static boolean isValSet(String value) { return value != null && value.length() > 0; }
  private boolean isEnvVarSet(String name) { return isValSet(IMEnvBase.getEnv(name)); }

  String convertArchiveDevice2GetReference(String archId)
  {
    int    atPos = archId.indexOf('@');

    if (atPos == -1)
      return "@" + archId;
    else
    {
      // For "S1@ST" the part before '@' is the store name and the part after it a station device
      // ID.
      String station = archId.substring(atPos + 1);
      String pac = archId.substring(0, atPos);

      DotcomDevice stationDevice = DotcomConfig.getConfig().getDevice(station);
      if (stationDevice == null)
        return archId;

      IMProperties archiveSettings = stationDevice.getArchiveSettings();
      if (archiveSettings == null)
        return archId;

      // Only an ID whose store part equals the station's ExternalStore setting is rewritten;
      // unknown stations, stations without archive settings and other store names return the ID
      // unchanged.
      if (! pac.equals(archiveSettings.getProperty("ExternalStore")))
      {
        return archId;
      }

      // Example: "S1@ST" with ExternalStore "S1" and ExternalRetrieve "R1" becomes "R1@ST"; a
      // missing ExternalRetrieve gives "@ST".
      return archiveSettings.getProperty("ExternalRetrieve", "") + "@" + station;
    }
  }

  /**
   * Releases the archive get reference once a retrieved or staged study has received an object;
   * returns false only when clearing the stage state fails.
   */
  boolean checkAndRemoveArchiveGetReference(String study, StoreState oss)
  {
    if ("yes".equals(oss.getAttribute("Retrieved")) || "Staged".equals(oss.getAttribute("StageState")))
    {
      String archiveId = oss.getArchiveDevice();
      // The "@TOP" archive keeps its reference and the stage state unchanged.
      if ("@TOP".equals(archiveId))
        return true;

      if ("Staged".equals(oss.getAttribute("StageState")))
      {
        // Clearing the stage state is done with an empty "--stagestate" argument before the
        // reference is removed.
        Vector params = new Vector();
        params.add("--stagestate");
        params.add("");
        oss.setMode(1);
        try {
          oss.modify(params);
        } catch (IMException e) {
          GENLOGGER.syslog(3, "Study " + study + ": " + e.getMessage());
          return false;
        }
      }

      if (null != archiveId)
      {
	// The ID is converted the same way the get reference name was built, so the right
	// archive_<id>_get reference is removed.
	archiveId = convertArchiveDevice2GetReference(archiveId);

        GENLOGGER.syslog(7,
                          "Removing archive_" + archiveId + "_get reference from STUDYDIR for " + study);
        ReferenceCounter.removeReference("STUDYDIR", study, "archive_" + archiveId + "_get");
      }
    }
    return true;
  }

    /**
     * Main store path; every failure inside is logged and returns 1, any unexpected exception is
     * logged and returns 1, and only the early checks return 125.
     */
    protected int runCommand(Properties parameters, int attempt, IMScriptContext context)
    {
        setChildIDs(context);

        boolean fDebug = false;
        synchronized (SHOULDDEBUG)
        {
            fDebug = SHOULDDEBUG.booleanValue();
        }

        try
        {
            if (fDebug == true)
            {
                Helper.DEBUG("StorescpReg.runCommand", "starting " + parameters.toString());
            }

            // All three repository environment variables must be set before any file or database
            // work.
            if (!isEnvVarSet("REPOSITORY_DATA_DICOM") ||
                !isEnvVarSet("REPOSITORY_PROCESSED") ||
                !isEnvVarSet("REPOSITORY_CACHE"))
            {
                GENLOGGER.syslog(3, "Error in environment");
                return 125;
            }

            String study = parameters.getProperty(STUDY);
            if (!isValSet(study))
            {
                GENLOGGER.syslog(3, "Error in parameters: Study missing");
                return 125;
            }
            String filename = parameters.getProperty(FILE);
            if (!isValSet(filename))
            {
                GENLOGGER.syslog(3, "Error in parameters: File missing");
                return 125;
            }

            // The study directory is created if it does not exist; its path is used for the final
            // file, the .info flags and the hidden temporary copy.
            String studyDir = RepositoryHandler.createDirectory(IMEnvBase.getEnv("REPOSITORY_DATA_DICOM"), study, false);
            if (!isValSet(studyDir))
	    {
	      GENLOGGER.syslog(3,
				"Study could not be created/located in repository");
	      return 125;
	    }

            if (fDebug == true)
            {
                Helper.DEBUG("StorescpReg.runCommand", "studyDir = " + studyDir);
            }

	    String tempFileName = parameters.getProperty(TEMPFILENAME);
	    String reindex      = parameters.getProperty(REINDEX,NONE);
	    // The file name is the name inside the study directory; the temporary path is where the
	    // receiver left the object.
	    DcmFile dcm = new DcmFile(filename,tempFileName);

            // First obsolescence check, before any database lookup or store-state change.
            if (isNuked(context, study, dcm))
            {
	        if (fDebug)
                    Helper.DEBUG("StorescpReg.runCommand", "isNuked=true");
                return 0;
            }

            // sender devices/archives

            String processMode = IMEnv.getConfigProperty(IMEnvBase.getEnv("CONF") + "/self.rec", "ProcessMode", "Process");

            // which services does the storer support ?
            boolean fHasUnEdService = false;

            // receiver information determines if we need to read file to check for ownership
            String senderType   = null;
            String senderAETitle = parameters.getProperty(SENDERAE);
            String senderAddr   = parameters.getProperty(SENDERADDR);
            String senderDevice = parameters.getProperty(SENDERDEVICE);

            String senderId = "";

            if(fDebug == true)
              Helper.DEBUG("StorescpReg.runCommand", "Check sender " + parameters.toString());

            // Without an explicit -H device the sender is looked up by host and AE title in
            // TARGETTBL, except for no address, "NULL" or "archive".
            if (null == senderDevice)
            {
                // look up the sender device by address and AE title
                if (isValSet(senderAddr) && !"NULL".equals(senderAddr) && !"archive".equals(senderAddr))
                {
                    try {
                        PreparedStatement query = IMEnv.getDB().prepareStatement("select ID, TYPE from " +
                                IMEnvBase.getEnv("TARGETTBL") + " where " + "HOST=? AND AE=?");
                        query.setString(1, senderAddr);
                        query.setString(2, senderAETitle);
                        ResultSet search = query.executeQuery();
                        if (search.first())
                        {
                            senderDevice = search.getString("ID");
                            senderType = search.getString("TYPE");
                        }
                        else
                        {
			  // An unmatched host and AE title still gives a sender ID, "host:AE", which is later
			  // used for commitments and logs but has no device type.
			  senderId = senderAddr + ":" + senderAETitle;
                        }
                        search.close();
                        query.close();
                    } catch (SQLException e) {
                        GENLOGGER.syslog(3,
                                         "Could not get device ID for \"" + senderAddr + ":" + senderAETitle +
                                         "\" when registering " + study + "/" + filename + ": " +
                                         Helper.throwable2String(e));
                        return 1;
                    }
                }
            }
            else
            {
                // With -H the device type is looked up; an unknown ID is logged and its type
                // defaults to D below.
                try {
                    PreparedStatement query = IMEnv.getDB().prepareStatement("select TYPE from " + IMEnvBase.getEnv("TARGETTBL") + " where " +
                                                                                     "ID=?");
                    query.setString(1, senderDevice);
                    ResultSet search = query.executeQuery();
                    if (search.first())
                        senderType = search.getString("TYPE");
                    else
                      GENLOGGER.syslog(3,
                                         "Unreconized device ID (" + senderDevice + ") was specified as sender for " + study + "/" +
                                         filename + " - treating as UNKNOWN dicom device");

                    search.close();
                    query.close();
                } catch (SQLException e) {
                    GENLOGGER.syslog(3,
                                     "Could not get device TYPE for " + senderDevice + " when registering " + study + "/" +
                                     filename + ": " + Helper.throwable2String(e));
                    return 1;
                }
            }

            // senderId becomes the device ID whenever a device is known, replacing any "host:AE"
            // form.
            if (senderDevice != null)
            {
                // check whether the sender supports the UnEd service
                senderId = senderDevice;
                try {
                  PreparedStatement query = IMEnv.getDB().prepareStatement("select SERVICE from " + IMEnvBase.getEnv("DEVSERVTBL") + " where " +
								   "DEVICE=? AND SERVICE='UnEd'");
                  query.setString(1, senderDevice);
                  ResultSet search = query.executeQuery();
                    if (search.first())
                        fHasUnEdService = true;
                    search.close();
                    query.close();
                } catch (SQLException e) {
                    GENLOGGER.syslog(3,
		    	"Could not get device services for " + senderDevice + " when registering " + study + "/" +
		    	filename + ": " + Helper.throwable2String(e));
                    return 1;
                }
            }

            // D, the default type, covers unknown and unregistered senders.
            if( ! isValSet(senderType)) senderType = "D";

	    // Type P sets neither ownership option, type C from a non-archive sender records that
	    // device as owner, and any other type or an archive sender marks this system as owner; a C
	    // device with ID X therefore yields --setowner X.
	    boolean ss_ownerSend = false;
	    String ss_ownerDevice = senderId;
	    if(fDebug == true)
	      Helper.DEBUG("StorescpReg.runCommand", "0 - ss_ownerDevice = " + ss_ownerDevice);
	    
	    if("P".equals(senderType))
	      {
		if(fDebug == true) Helper.DEBUG("StorescpReg.runCommand", "1 - type=P");
		ss_ownerDevice = null;
	      }
	    else if (!"C".equals(senderType) || "archive".equals(senderAddr))
	      {
		if(fDebug == true) Helper.DEBUG("StorescpReg.runCommand", "2 - argh");
		ss_ownerDevice = null;
		ss_ownerSend = true;
	      }

	    // Second obsolescence check, made before the store state is modified.
	    if (isNuked(context, study, dcm))
	      {
		return 0;
	      }
		
	    Vector modifArgumentList = new Vector();
	    modifArgumentList.add("--processmode");
	    modifArgumentList.add(processMode);
	    if (ss_ownerSend)
	      {
		modifArgumentList.add("--owner");
		modifArgumentList.add("yes");
	      }
	    if (isValSet(ss_ownerDevice))
	      {
		modifArgumentList.add("--setowner");
		modifArgumentList.add(ss_ownerDevice);
	      }
	    // Mode 0 is used for this first modification; modify returning false means nothing
	    // changed, and load discards the cached state instead of saving it.
	    StoreState oss = new StoreState(study);
	    oss.setMode(0);
	    if(fDebug == true)
	      Helper.DEBUG("StorescpReg.runCommand", "modifying storestate with " + Helper.array2String(modifArgumentList.toArray()));
	    try {
	      // apply any to be applied setting to the state file
	      if (oss.modify(modifArgumentList))
		{
		  Helper.DEBUG("StorescpReg.runCommand", "modifying storestate succeeded");
		  Helper.DEBUG("StorescpReg.runCommand", "-1 - OwnerDevice=" + oss.getAttribute("OwnerDevice"));
	
		  // create reference for new owner
		  if (isValSet(ss_ownerDevice))
		    ReferenceCounter.createReference("STUDYDIR", study, "child_" + ss_ownerDevice);
		 
		  // Only a store that changed the store state creates the new owner's child_ reference and
		  // tries auto-retrieve.
		  startAutoRetrieve(context, study, reindex, senderAddr, parameters, oss, studyDir);
		}
	      else
		oss.load(); // don't save cached version to disk
	    } catch(IMException e) {
	      GENLOGGER.syslog(3, "Study " + study + ": " + e.getMessage());
	      return 1;
	    }
	    if(fDebug) { oss.load(); Helper.DEBUG("StorescpReg.runCommand", "0 - OwnerDevice=" + oss.getAttribute("OwnerDevice")); }
		
	    // orders
	    boolean hasEditChanged = false;
            // PbR files are checked for an order only while the study has no .info/order flag;
            // during a reindex the file is already in the study directory, so it is parsed from
            // there.
            if (filename.startsWith("PbR") && !new File(studyDir + "/.info/order").exists())
	    {
                // check if it is an order
                if (!NONE.equals(reindex))
		  dcm.setRepoPath(studyDir + "/" + filename);
		if(dcm.getParser() == null)
		  {
		    GENLOGGER.syslog(3, "Parsing " + dcm.getPath() + " failed");
		    return 1;
		  }
                String dcomRequestStatus = Helper.readTagValueFromFile(dcm.getPath(), "f215,1002");
                // A request status starting with "-" marks the study as an order.
                if (dcomRequestStatus != null && dcomRequestStatus.startsWith("-"))
                {
		    // before dropping, we have to check if it was retrieved
		    if ("yes".equals(oss.getAttribute("Retrieved")))
                    {
		        GENLOGGER.syslog(6,
			    "Dropping order (" + study + ") retrieved from " + senderId);

                        // An order arriving for a retrieved study is not stored; only the archive
                        // get reference is released.
                        return checkAndRemoveArchiveGetReference(study, oss) ? 0 : 1;
                    }
                    try
		    {   // mark as order
		        // A failed flag creation with the study obsolete and its directory gone means the
		        // order was nuked meanwhile: the store ends with 0, and a known sender is told to
		        // remove its reference.
		        new File(studyDir + "/.info/order").createNewFile();
		    }
		    catch (IOException e)
		    {
		        if (ObsolescenceInfo.isStudyObsolete(study) &&
                            !new File(studyDir).exists())
		        {
		            StringBuilder logString = new StringBuilder(256);
		            logString.append("Order got nuked while being stored; cancel store");
		            if(isValSet(senderId))
		            {
		                logString.append(" and notify " + senderId);
		                String sProgramPresentationName = CASES + ".SetStudyPrp";
		                sProgramPresentationName = Helper.convertPathForJavaTask(IMEnvBase.getEnv("CASES_HOME")) + "." + sProgramPresentationName.substring(sProgramPresentationName.lastIndexOf(".")+1);
		                String sParameters = "-s \"" + study + "\" -o removereference " + "-H " + senderId;
		                String sJavaCommand = "class";
		                String sChildID = "SET_STUDY_PROPERTY";
		                context.createChildTask(sChildID, sProgramPresentationName + " " + sParameters, sJavaCommand);
		            }
		            
		            GENLOGGER.syslog(6, logString.toString());
		            return 0;
		        }
			else
			{
			  GENLOGGER.syslog(3,
					    "could not create flag file " + studyDir + "/.info/order");
			  return 1;
			}
		    }
		    // With multiple parent clusters, the parent is removed from the staged devices of the
		    // order.
		    if (DotcomConfig.hasParentMultipleClusters())
                    {
                        String parent = DotcomConfig.selfParent();
                        if (oss.getStagedDevices().contains(parent))
                        {
                            Vector parms = new Vector();
                            parms.add("--removedevice");
                            parms.add(parent);
                            oss.setMode(1);
                            oss.modify(parms);
                        }
                    }
                }
            }

            if(fDebug) { oss.load(); Helper.DEBUG("StorescpReg.runCommand", "1 - OwnerDevice=" + oss.getAttribute("OwnerDevice")); }

	    // Second round of store-state settings, applied in one modify call only when at least one
	    // applies.
	    modifArgumentList = new Vector();
	    // An archive sender takes ownership only when no owner device is recorded ("NULL") and the
	    // study is not already owned here.
	    if ("archive".equals(senderAddr) &&
                "NULL".equals(oss.getAttribute("OwnerDevice")) && 
                !"yes".equals(oss.getAttribute("StudyOwner")))
	    {
		modifArgumentList.add("--owner");
		modifArgumentList.add("yes");
	    }
	    // A retrieved study from a sender offering the UnEd service is marked not editable, unless
	    // it already is.
	    if ("yes".equals(oss.getAttribute("Retrieved")) &&
                !"yes".equals(oss.getAttribute("DontEdit")) &&
                fHasUnEdService)
	    {
	        modifArgumentList.add("--dontedit");
		modifArgumentList.add("yes");
	    }
	    if (modifArgumentList.size() > 0)
	    {
	        oss.setMode(1);
	        try {
		    oss.modify(modifArgumentList);
	        } catch(IMException e) {
		    GENLOGGER.syslog(3, "Study " + study + ": " + e.getMessage());
		    return 1;
	        }
	    }
	    if(fDebug) { oss.load(); Helper.DEBUG("StorescpReg.runCommand", "3 - OwnerDevice=" + oss.getAttribute("OwnerDevice")); }


            // Ordinary store: the object reaches the study directory, duplicates are dropped, and
            // references are counted before registration.
            if (NONE.equals(reindex))
	    {

	      //
	      // Ordinary store process
	      //


	      // not a reindex operation, first move to repository
	      File srcFile = new File(IMEnvBase.getEnv("IMAGE_DATA") + "/" + filename);
	      // A file still in IMAGE_DATA is moved into the study directory only when no file of that
	      // name is there yet.
	      File dstFile = new File(studyDir + "/" + filename);

                // Get DICOM object if it is in image_data and not the repository
                if (!dstFile.exists() && srcFile.exists()) Helper.renameTo(srcFile, dstFile);

                // If the temporary file is gone but the destination exists, the object is taken as
                // already stored and 0 is returned.
                if (!dcm.tempExists())
                {
		  GENLOGGER.syslog(3, dcm.getTempPath() + " is missing [" + study + "]");
                  if (dstFile.exists())
                    return 0;
                  else
                    return 125;
                }

                boolean fFilesAreSimilar = false;

                try {
		  // Identical content to the file already in the study directory normally means a resend
		  // that is dropped.
		  fFilesAreSimilar = DcmReader.areTheSame(new File(dcm.getTempPath()), dstFile);

                    // An identical object resent after invalidation is treated as new
                    if (fFilesAreSimilar)
                    {
                        // A resend is stored again when the study has invalidation info for this
                        // object that is not marked invalidated and the stored copy is obsolete.
                        ObsolescenceInfo.InvalidateInfo oii =
                            ObsolescenceInfo.getObsInfoForStudy(study).getInvalidateInfo(dcm.getDicomFile());
                        if (oii.hasInfo() && !oii.isInvalidated() &&
                            ObsolescenceInfo.isDicomFileObsolete(study, dstFile.getAbsolutePath()))
                        {
                            GENLOGGER.syslog(6, filename + " [" + study + "] considered identical; but resent after invalidation");
                            fFilesAreSimilar = false;
                        }
                    }
                } catch (IOException e) {
		  GENLOGGER.syslog(3, "comparing files " + dcm.getTempPath() + " and " + dstFile.getAbsolutePath() + " failed");
		  return 1;
                }

                if (fFilesAreSimilar)
                {
                    GENLOGGER.syslog(6, filename + " [" + study + "] (Similar - dropped)");
                    // A dropped resend is still committed to a real sender, with doubleStore set;
                    // the archive and "unknown" IDs get no commitment.
                    if (isValSet(senderId) && !"archive".equals(senderId) && !"unknown".equals(senderId))
                       sendCommit(context, study, filename, senderId, true);

                    // Ownership is fixed even for staged devices here, because fixSimilarOwnership
                    // is called with the skip flag false.
                    if ("C".equals(senderType) || "P".equals(senderType))
                    {
                        try {
                            fixSimilarOwnership(context, study, senderId, senderType, false, ss_ownerSend, oss);
			}
                        catch (IMException e)
		        {
			    GENLOGGER.syslog(3, "Study " + study + ": " + e.getMessage());
			    return 1;
                        }
                    }

		    return checkAndRemoveArchiveGetReference(study, oss) ? 0 : 1;
                }

                try {
		  // For a new object, a device already in the staged list is skipped.
		  fixSimilarOwnership(context, study, senderId, senderType, true, ss_ownerSend, oss);
                } catch (IMException e) {
                    GENLOGGER.syslog(3, "Study " + study + ": " + e.getMessage());
                    return 1;
                }

                // Check PbR if it is a newer one
                if( (dcm.isPbR() || dcm.getFileName().startsWith("PbD.")) )
                {
                    if( dstFile.exists() && dcm.tempExists() )
                    {
                        // The incoming object is passed first and the stored one second, so OLDER
                        // means the stored copy has the later stamp and the incoming one is
                        // dropped; only PbR files get the detailed comparison.
                        CompareResult compareResult = compareObjs(dcm.getParser(),
                                                             parseDicomObject(dstFile.getAbsolutePath()),filename.startsWith("PbR."));

                        if(compareResult == CompareResult.OLDER)
                        {
                            GENLOGGER.syslog(6, filename + " [" + study + "] (Has a newer one - dropped)");
                            if (isValSet(senderId) && !"archive".equals(senderAddr))
                               sendCommit(context, study, filename, senderId, true);
                            return 0;
                        }
                        // The detailed result becomes the -E flag of the auto-forward task.
                        hasEditChanged = compareResult == CompareResult.EDITCHANGE;
                    }
                    else if (dcm.isPbR() && dcm.tempExists())
                    {
                        // Without a stored copy, a PbR counts as edited when it carries a
                        // non-empty edit item.
                        hasEditChanged = hasEditChanges(dcm.getParser());
                    }
                }
                if(fDebug) { oss.load(); Helper.DEBUG("StorescpReg.runCommand", "4 - OwnerDevice=" + oss.getAttribute("OwnerDevice")); }

                // Third obsolescence check, just before the file is put in place; a nuked order
                // also gets its study directory references released.
                if (isNuked(context, study, dcm)) // still more at places to check for obsoletness
                {
                    if(fDebug) Helper.DEBUG("StorescpReg.runCommand", "isNuked=true");

                    if (StudyToolbox.isOrder(study))
                    {
                        GENLOGGER.syslog(6, "Order got nuked while being stored; cancel store and release study directory");

                        context.createChildTask("RELEASE_REFERENCES",
                                        "cases.OnStudydirReleased -t STUDYDIR -e RELEASED -i " + study, "class");
                    }

                    return 0;
                }

	      // a new object file needs a reference count
	      boolean fRefCount = !dstFile.exists();

                // Move to final place via a temporary name
                File tempFile = new File(studyDir + "/." + "tmp" + filename);
                File origFile = new File(dcm.getTempPath());

                try {
		  Helper.copy(origFile, tempFile);
                } catch (IOException e) {
                  GENLOGGER.syslog(3, "Couldn't copy " + filename + " to " + studyDir);
		  return 1;
                }

                // With -c the copy is compared byte for byte with the original before it is
                // renamed.
                if (TRUE.equals(parameters.getProperty(DOUBLECHECK)))
                {
                    boolean success = false;
                    try {
                        success = Helper.filesAreIdentical(origFile, tempFile);

                        if(!success)
                        {
                            GENLOGGER.syslog(3, "Couldn't copy " + filename + " to " + studyDir);
                            return 1;
                        }
                    } catch (IOException e) {
		      GENLOGGER.syslog(3, "comparing files " + origFile.getAbsolutePath() + " and " + tempFile.getAbsolutePath() + " failed");
		      return 1;
                    }
                }

                if (fDebug) Helper.DEBUG("StorescpReg.runCommand", tempFile.getAbsolutePath() + " exists:" + tempFile.exists());

                // A failed rename deletes the hidden copy and returns 1; the temporary original
                // stays in place.
                if (!Helper.renameTo(tempFile, dstFile))
                {
		  GENLOGGER.syslog(3, "Couldn't move " + filename + " to " + studyDir);
		  if (fDebug) Helper.DEBUG("StorescpReg.runCommand", "moving " + filename + " to it's final place failed.");
		  tempFile.delete();
                  return 1;
                }

                if (fDebug) Helper.DEBUG("StorescpReg.runCommand", "moving " + filename + " to it's final place succeeded.");

		// increase refCount if needed
		if (fRefCount)
		  {
		    // The reference is named after the file, so each object file adds one hold on the
		    // study directory.
		    boolean succRefC = ReferenceCounter.createReference("STUDYDIR", study, filename);

		    if (fDebug) Helper.DEBUG("StorescpReg.runCommand", "reference added: " + succRefC);
		  }
		else
		  {
		    if (fDebug) Helper.DEBUG("StorescpReg.runCommand", "needRefCount=false");
		  }


		String receivedFrom = "";
		if(isValSet(senderId))
		  {
		    receivedFrom = " [received from [" + senderId + "]";
		  }
		
		GENLOGGER.syslog(6,
				  filename + " [" + study + "] moved to " + studyDir + "/" + receivedFrom);


		
		// After an ordinary store the archive get reference is released, and a failure returns 1
		// before registration starts.
		if (!checkAndRemoveArchiveGetReference(study, oss))
		  return 1;
	    }
	    else
	      {

		//
		// Reindex
		//


		// still need a reference counter
		ReferenceCounter.createReference("STUDYDIR", study, filename);
	      }
				 
                // An incoming SRt. file replaces an SR. file of the same suffix: "SRt.9" pairs
                // with "SR.9".
                File ownSR = filename.startsWith("SRt.") ? new File(studyDir + "/" + "SR" + filename.substring(3)) : null;
                if (ownSR != null && ownSR.exists())
                {
		  GENLOGGER.syslog(6,
			    "SR. file found for " + study + "/" + filename + ": removed");

                    // copy file to VAR/srbackup
                    File bcDir = new File(IMEnvBase.getEnv("VAR") + "/srbackup");
                    // The SR file is copied to VAR/srbackup and left in the study directory; a
                    // failed copy returns 1 before the database row is touched.
                    bcDir.mkdirs();
                    try {
                        Helper.copy(ownSR, new File(bcDir, ownSR.getName()));
                    } catch (IOException e) {
		      GENLOGGER.syslog(3, "Copying SR file " + ownSR.getAbsolutePath() + " to SR backup directory failed.");
                      return 1;
                    }

                    // remove the SR file from the database
		    try {
		        // Removes the SR file's row in OBJECTTBL, matching both file name and study so
		        // rows of other studies with the same name stay.
		        PreparedStatement delete = IMEnv.getDB().prepareStatement("delete from " + IMEnvBase.getEnv("OBJECTTBL") + " where FNAME=? " +
						 "AND STYIUID=?");
		        delete.setString(1, ownSR.getName());
		        delete.setString(2, study);
		        delete.execute();
		        delete.close();
		    } catch (SQLException e) {
		        GENLOGGER.syslog(3, "MySQL error occured while deleting from " + IMEnvBase.getEnv("OBJECTTBL") + " \"" + study + "/" + filename + "\"");
			return 1;
		    }
                    // drop the database reference of the SR file
		    ReferenceCounter.removeReference("OBJECTFILE", study + "/" + ownSR.getName(), "database");
                    if(fDebug) { oss.load(); Helper.DEBUG("StorescpReg.runCommand", "5 - OwnerDevice=" + oss.getAttribute("OwnerDevice")); }
                }

            if (NONE.equals(reindex))
            {
                // Commitment for a newly stored object uses doubleStore false; reindex runs send
                // none.
                sendCommit(context, study, filename, senderId, false);
            }
            String option = null;

            // DcFixall takes precedence over the PbR option; other objects pass a null option.
            if (TRUE.equals(parameters.getProperty(DCFIXALL)))
            {
                option = "DELTA_DCREG_CHECKINTEGRITY";
            }
            else if (dcm.isPbR())
            {
                option = "DELTA_DCREG_PbR";
            }

            // The reindex flag is true for both FULL and DATABASE; -d asks for dcreg to be run
            // directly.
            RegisterDicomFile.startDcreg(context, study, filename, null,
                                        !NONE.equals(reindex), senderId, TRUE.equals(parameters.getProperty(ISDIRECT)), option);

            // we don't want to auto-retrieve deleted pbrs
            if (!"Deleted".equals(oss.getAttribute("ProcessMode")) && filename.startsWith("PbR."))
            {
              // A PbR triggers auto-retrieve unless the study is in Deleted process mode, and
              // earlier triggering in this run suppresses it.
              startAutoRetrieve(context, study, reindex, senderAddr, parameters, oss, studyDir);
	    }

            // Ordinary stores and FULL reindexes auto-forward; DATABASE reindexes do not.
            if(!DATABASE.equals(reindex) )
		startAutoForward(context, study, filename, senderId, senderAddr, hasEditChanged);
        }
        catch (Throwable e)
        {
            Helper.ERRORLOG("StorescpReg.runCommand",
                             Helper.throwable2String(e));
            return 1;
        }

        return 0;
    }

    /**
     * Drops the storescp_reg holds on the object file and study directory unless -n was given or
     * study or file is missing; the "stored" hold is removed only for an ordinary store.
     */
    protected void cleanup(Properties parameters)
    {
        if (TRUE.equals(parameters.getProperty(DONTCLEANUP)))
            return;

        String studiuid = parameters.getProperty(STUDY);
        String filename = parameters.getProperty(FILE);
        if (!isValSet(studiuid) || !isValSet(filename))
            return;

	ReferenceCounter.removeReference("OBJECTFILE", studiuid + "/" + filename, "storescp_reg");
	ReferenceCounter.removeReference("STUDYDIR", studiuid, "storescp_reg");
	if (NONE.equals(parameters.getProperty(REINDEX)))
            ReferenceCounter.removeReference("STORESCPREG", studiuid + "_" + filename, "stored");
    }

    /**
     * Builds a readable task description from the parameters, noting the reindex kind, the sender
     * address and AE title, and the -d switch.
     */
    protected String toPrintString(Properties parameters)
    {
	String reindex = parameters.getProperty(REINDEX, NONE);
        String studiuid = parameters.getProperty(STUDY);
        String filename = parameters.getProperty(FILE);
        StringBuffer message = new StringBuffer("Pre-register DICOM file " + filename + " of study " + studiuid);

	if (FULL.equals(reindex))
	{
	    message.append(" {Reindex with autoforward, put to archive, ...}");
	}
	else if (DATABASE.equals(reindex))
	{
	    message.append(" {Simple reindex}");
	}

        String senderAddr = parameters.getProperty(SENDERADDR);
        String senderAETitle = parameters.getProperty(SENDERAE);
        if (isValSet(senderAddr))
	{
	    message.append(" [Received from " + senderAddr);
            if (isValSet(senderAETitle))
                message.append("; AETitle: " + senderAETitle);
            message.append("]");
    }

        if (TRUE.equals(parameters.getProperty(ISDIRECT)))
        message.append(" (Call dcreg directly)");

        return message.toString();
    }

    /**
     * Returns a FAILED message for result -1 and an ERROR message on every tenth attempt with a
     * positive result; other cases give null.
     */
    protected DrWatson getWatsonMessage(Properties parameters, int attempt, int result)
    {
        String studiuid = parameters.getProperty(STUDY);
        String entityId = "storescpreg." + studiuid;

        String message = "Can't pre-register " + studiuid;

        if (result == -1)
        {
            return new DrWatson(entityId + ".failed", 1, 0, "FAILED: " + message);
        }
        else if (result > 0 && attempt % 10 == 0)
        {
            return new DrWatson(entityId + "." + attempt, 1, 0, "ERROR: " + message + " [Retry #" + attempt + "]");
        }
        else
            return null;
    }

    private String getDeviceResource(Properties parameters)
    {
        String devid = parameters.getProperty(SENDERDEVICE);
        if (devid == null)
        {
            String senderAddr = parameters.getProperty(SENDERADDR);
            // no sender address and port given, local import then probably
            if ("archive".equals(senderAddr))
            {
                devid = "@ARCHIVE";
            }
            else if (isValSet(senderAddr))
            {
                devid = "@UNREGISTERED";
            }
            else
            {
                devid = "@LOCAL";
            }
        }

        return devid;
    }

    protected String getDisplayName(Properties parameters)
    {
        return "Moves DICOM object to repository and start registering";
    }

    @Override
    protected String getProperty(String key, Properties parameters)
    {
        if ("1PST".equals(key))
            {
                return parameters.getProperty(STUDY, "Unknown study");
            }
        else if ("1PPE".equals(key))
        {
            return getDeviceResource(parameters);
        }

        return super.getProperty(key, parameters);
    }

    /**
     * Each run needs the disk resource and a per-sender resource, such as
     * System.REG.Process.@LOCAL for a local import.
     */
    protected List<String> getResources(Properties parameters)
    {
        ArrayList resources = new ArrayList();
        resources.add("System.DISK");
        resources.add("System.REG.Process." + getDeviceResource(parameters));
        return resources;
    }
}
