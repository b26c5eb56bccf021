/*
 * Tracks, per study, whether the whole study or single DICOM objects are obsolete, merging a
 * "nuked.<study>" properties file in the TMP directory with the study's ".info/obsinfo.rec".
 * Instances are shared through a bounded cache, and every lookup calls checkAndLoad, which reloads
 * when either file's modification time differs from the recorded one. load writes the merged date,
 * time and file names back to the nuked file. The static checks test whole-study first, then
 * file-name membership, then acquisition date and time against the invalidation point.
 */
package mellevex.util;

import mellevex.dicom.DicomFile;
import mellevex.dicom.DicomParser;
import mellevex.imsession.IMEnvBase;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringTokenizer;

public
class ObsolescenceInfo {
  /**
   * Insertion-ordered, so it evicts first-in first-out; a get does not refresh an entry's place.
   */
  private static Map<String, ObsolescenceInfo>	CACHE = new LinkedHashMap<String, ObsolescenceInfo>();
	private static final int	CACHE_SIZE = 150;

  String
  m_study;

  boolean
  m_hasObsInfo;

  boolean
  m_isWhole;

  HashSet<String>
  m_obsoleteObjects;

  String
  m_invalidationDate;

  String
  m_invalidationTime;

  /**
   * Stamps of the two files at the last load; 0 stands for a missing file, so a file appearing or
   * disappearing also triggers a reload.
   */
  long
  m_nukeFileDT; // last modified time

  long
  m_obsInfoDT;

  public static ObsolescenceInfo
	getObsInfoForStudy(String study) {

		ObsolescenceInfo oi = null;

		synchronized (CACHE) {
      oi = CACHE.get(study);
      if (oi == null) {
        oi = new ObsolescenceInfo(study);
        CACHE.put(study, oi);
        Iterator<String> it = CACHE.keySet().iterator();
        // The update part calls next then remove, dropping the oldest inserted study each pass;
        // with 151 entries one pass runs.
        for (;CACHE.size() > CACHE_SIZE && it.hasNext(); it.next(), it.remove());
      }
		}

		// each call checks for obsInfo files changes
    oi.checkAndLoad();
		return oi;
	}

  public static boolean
  isStudyObsolete(String study) {
    return getObsInfoForStudy(study).isWholeStudyObsolete();
  }

  public static boolean
  isDicomFileObsolete(String study, DicomFile dicomFile) {
    ObsolescenceInfo oi = getObsInfoForStudy(study);
    if (!oi.hasObsoleteInfo()) return false;
    if (oi.isWholeStudyObsolete()) {
      // the whole study is obsolete
      return true;
    }
    if (oi.isObjectObsolete(dicomFile)) {
      return true;
    }
    // Reached only when neither the study nor the file name is marked; acquisition at or before
    // the invalidation point then decides.
    return oi.getInvalidateInfo(dicomFile).isInvalidated();
  }

  public static boolean
  isDicomFileObsolete(String study, String path) throws IOException, InterruptedException {
    ObsolescenceInfo oi = getObsInfoForStudy(study);
    if (!oi.hasObsoleteInfo()) return false;
    if (oi.isWholeStudyObsolete()) {
      // the whole study is obsolete
      return true;
    }
    File fp = new File(path);
    // Matches by file name before parsing, so listed objects are answered without reading the
    // file.
    if (oi.isObjectObsolete(fp.getName())) {
      return true;
    }
    DicomParser	p = new DicomParser(path);
    if (!p.parse()) {
    }
    return oi.getInvalidateInfo(DicomFile.createDicomFile(p)).isInvalidated();
  }

  public static boolean
	isObjectAquiredBefore(DicomFile dicomFile, String invalidateDate, String invalidateTime) {
		String	acqDate = dicomFile.getValueForDbName("PBACQDATE");
    String	acqTime = dicomFile.getValueForDbName("PBACQTIME");

		// Objects lacking either acquisition value are never treated as invalidated.
		if (acqDate == null || acqTime == null) {
			return false;
		}
		// Compared as strings, so order is chronological only for equal-width digit forms.
		// Example: same date, acquisition time "093000" against "101500" is negative, so
		// invalidated; equal times also count.
		int res = acqDate.compareTo(invalidateDate);

		if (res < 0) {
			return true;
		}
		else if (res == 0) {
      // compare times
      res = acqTime.compareTo(invalidateTime);
      if (res <= 0) {
        return true;
      }
		}
		return false;
	}

  ObsolescenceInfo(String _study) {
    m_study             = _study;
    m_hasObsInfo        = false;
    m_isWhole           = false;
    m_obsoleteObjects   = null;
    m_invalidationDate  = null;
    m_invalidationTime  = null;
    m_nukeFileDT        = 0;
    m_obsInfoDT         = 0;
  }

  /**
   * Holds the instance lock, taken after the cache lock is released, so the synchronized getters
   * never see load's half-cleared fields.
   */
  synchronized
  void checkAndLoad() {
    // this one is called for every obs check so it
    // is just two stats calls

    long dt = 0;      // nuke file
    File ff = new File(IMEnvBase.getEnv("TMP") + "/nuked." + m_study);
    if (ff.exists()) {
      // check the timestamp
      dt = ff.lastModified();
    }
    else {
      ff = null;
    }

    // check if there is a location of the dir
    String	dirName = RepositoryHandler.getLocation(RepositoryHandler.DATA, m_study);
    File file2 = null;
    long dt2 = 0;  // rec file and its timestamp;
    if (dirName != null) {
      file2 = new File(dirName + "/.info/obsinfo.rec");
      if (file2.exists()) {
        dt2 = file2.lastModified();
      }
      else {
        file2 = null;
      }
    }

    // Both stamps start at 0, so a study with neither file never loads and keeps the constructor's
    // defaults.
    if (dt != m_nukeFileDT || dt2 != m_obsInfoDT) {
      load(ff, file2);
      m_nukeFileDT = dt;
      m_obsInfoDT  = dt2;
    }
  }

  void
	load(File nukeFile, File obsInfoFile) {
    // clear all
    m_hasObsInfo        = false;
    m_isWhole           = false;
    m_obsoleteObjects   = null;
    m_invalidationDate  = null;
    m_invalidationTime  = null;

    if (nukeFile != null) {
      // An empty nuked file marks the whole study, and the obsinfo file is then not read.
      if (nukeFile.length() == 0) {
        // the whole study is not valid
        m_hasObsInfo        = true;
        m_isWhole           = true;
        return;
      }

      IMProperties props = new IMProperties();
      props.recRead(nukeFile.getAbsolutePath());
      m_invalidationDate  = props.getProperty("INVALIDATE_DATE", "");
      m_invalidationTime  = props.getProperty("INVALIDATE_TIME", "");
      // Date and time are kept only as a pair; if either is empty both are dropped.
      if ("".equals(m_invalidationDate) || "".equals(m_invalidationTime)) {
        m_invalidationDate  = null;
        m_invalidationTime  = null;
      }

      String	files = props.getProperty("FILES");
      if (files != null) {
        m_obsoleteObjects = new HashSet<String>();
        StringTokenizer st = new StringTokenizer(files);
        // FILES is split on whitespace; a value holding no names leaves the set null, which the
        // checks read as nothing listed.
        for (; st.hasMoreTokens(); m_obsoleteObjects.add(st.nextToken()));
        if (m_obsoleteObjects.isEmpty()) {
          m_obsoleteObjects = null;
        }
      }
    }

    if (obsInfoFile != null) {
      IMProperties props = new IMProperties();
      props.recRead(obsInfoFile.getAbsolutePath());
      // The empty nuked file made here makes later loads mark the whole study from that file
      // alone; createNewFile leaves an existing file as it is.
      if ("true".equals(props.getProperty("WHOLE"))) {
        // the whole study is not valid
        m_hasObsInfo        = true;
        m_isWhole           = true;
        try {
					(new File(IMEnvBase.getEnv("TMP") + "/nuked." + m_study)).createNewFile();
        }
        catch (IOException ioex) {
          // ignored
        }
        return;
      }

      String inv_date = props.getProperty("INVALIDATE_DATE", "");
      String inv_time = props.getProperty("INVALIDATE_TIME", "");
      if (!("".equals(inv_date) || "".equals(inv_time))) {
        if (m_invalidationDate == null) {
          m_invalidationDate  = inv_date;
          m_invalidationTime  = inv_time;
        }
        else {
          // chose latest
          int res = m_invalidationDate.compareTo(inv_date);
          if (res < 0) {
            m_invalidationDate  = inv_date;
            m_invalidationTime  = inv_time;
          }
          else if (res == 0 && m_invalidationTime.compareTo(inv_time) < 0) {
            m_invalidationDate  = inv_date;
            m_invalidationTime  = inv_time;
          }
        }
      }

			String files = props.getProperty("FILES");
      if (files != null) {
        if (m_obsoleteObjects == null) {
          m_obsoleteObjects = new HashSet<String>();
        }
        StringTokenizer st = new StringTokenizer(files);
        for (; st.hasMoreTokens(); m_obsoleteObjects.add(st.nextToken()));
        if (m_obsoleteObjects.isEmpty()) {
          m_obsoleteObjects = null;
        }
      }
    }

    // With no date and no names, m_hasObsInfo stays false and nothing is written.
    if (m_invalidationDate == null && m_obsoleteObjects == null) {
      // there is no such info
      return;
    }

    m_hasObsInfo = true;
    IMProperties props = new IMProperties();

    if (m_invalidationDate != null) {
      props.setProperty("INVALIDATE_DATE", m_invalidationDate);
      props.setProperty("INVALIDATE_TIME", m_invalidationTime);
    }

    if (m_obsoleteObjects != null) {
      StringBuilder sb = new StringBuilder(1024);
      for (String name : m_obsoleteObjects) {
        sb.append(name).append(" ");
      }
      props.setProperty("FILES", sb.toString());
    }

		String tmpFile = (IMEnvBase.getEnv("TMP") + "/nuked." + m_study);
		File finalF = new File(tmpFile);
		// Written under a unique temporary name, then renamed onto the nuked file, so readers do
		// not see a partly written file.
		File tmpF   = new File(tmpFile + "_tmp." + System.currentTimeMillis() + "." + Helper.getCounter());
    props.recWrite(tmpF.getAbsolutePath());
		tmpF.renameTo(finalF);
	}

  public synchronized boolean
  isWholeStudyObsolete() { return m_isWhole; }

  public synchronized boolean
  hasObsoleteInfo() { return m_hasObsInfo; }

  public Collection<String>
  getObsoleteObjects() { return m_obsoleteObjects; }

  public String
  getInvalidationDate() { return m_invalidationDate; }

  public String
  getInvalidationTime() { return m_invalidationTime; }

  synchronized boolean
  isObjectObsolete(String objName) {
    return (m_obsoleteObjects != null && m_obsoleteObjects.contains(objName));
  }

  /**
   * Only the last path segment is looked up, so equal names in different directories match alike.
   */
  synchronized boolean
  isObjectObsolete(DicomFile dicomFile) {
    if (m_obsoleteObjects == null) return false;
    File ff = new File(dicomFile.getDicomParser().getFileName());
    return m_obsoleteObjects.contains(ff.getName());
  }

  /**
   * Pairs whether an invalidation point exists with whether the object falls at or before it.
   */
  public static
	class InvalidateInfo {
    boolean info;
    boolean invalidated;

    InvalidateInfo(boolean _info, boolean _invalidated) {
      this.info = _info;
			this.invalidated = _invalidated;
    }

    public boolean
    hasInfo() { return this.info; }

    void
    setInfo(boolean _info) { this.info = _info; }

    public boolean
    isInvalidated() { return this.invalidated; }

    void
    setInvalidated(boolean _invalidated) {
      this.invalidated = _invalidated;
    }
  }

  public synchronized InvalidateInfo
	getInvalidateInfo(DicomFile dicom) {
    if (m_invalidationDate == null || m_invalidationTime == null) {
      return new InvalidateInfo(false, false);
		}

    // object has invalidate info
    InvalidateInfo ii = new InvalidateInfo(true, false);
    ii.setInvalidated(isObjectAquiredBefore(dicom, m_invalidationDate, m_invalidationTime));
    return ii;
	}

}
