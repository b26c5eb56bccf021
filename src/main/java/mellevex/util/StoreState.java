package mellevex.util;

import mellevex.dotcom.DotcomConfig;
import mellevex.exception.IMException;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.Vector;

// the study's state: .info/storestate.rec in its folder
public
class StoreState {
  String       path;
  IMProperties props;
  int          mode;

  public
  StoreState(String study) {
    path = RepositoryHandler.getLocation(RepositoryHandler.DATA, study) + "/.info/storestate.rec";
    load();
  }

  // 0: modify sets only what has no value yet; 1: it overwrites
  public void
  setMode(int mode) { this.mode = mode; }

  // drops what was modified and not saved
  public void
  load() {
    props = new IMProperties();
    props.recRead(path);
  }

  // OwnerDevice is "NULL" when there is none
  public String
  getAttribute(String name) {
    return props.getProperty(name, "OwnerDevice".equals(name) ? "NULL" : null);
  }

  public String
  getArchiveDevice() { return getAttribute("ArchiveDevice"); }

  public List<String>
  getStagedDevices() {
    String staged = props.getProperty("StagedDevices", "").trim();
    return staged.isEmpty() ? List.<String>of() : Arrays.asList(staged.split("\\s+"));
  }

  // the neighbour of device on the way to the study top: for this system, its parent
  public String
  getNextToStudyTop(String device) {
    return Objects.equals(device, DotcomConfig.selfDevice()) ? DotcomConfig.selfParent() : null;
  }

  // options and values in pairs; true when the state changed and was saved
  public boolean
  modify(Vector options) throws IMException {
    boolean changed = false;
    for (int i = 0; i < options.size(); i += 2) {
      String option = (String) options.get(i);
      if (i + 1 == options.size()) {
        throw new IMException("no value for " + option);
      }
      String value = (String) options.get(i + 1);
      if ("--processmode".equals(option)) {
        changed |= set("ProcessMode", value);
      }
      else if ("--owner".equals(option)) {
        changed |= set("StudyOwner", value);
      }
      else if ("--setowner".equals(option)) {
        changed |= set("OwnerDevice", value);
      }
      else if ("--stagestate".equals(option)) {
        changed |= set("StageState", value);
      }
      else if ("--dontedit".equals(option)) {
        changed |= set("DontEdit", value);
      }
      else if ("--setstaged".equals(option) || "--removedevice".equals(option)) {
        Set<String> staged = new LinkedHashSet<String>(getStagedDevices());
        if ("--setstaged".equals(option) ? staged.add(value) : staged.remove(value)) {
          props.setProperty("StagedDevices", String.join(" ", staged));
          changed = true;
        }
      }
      else {
        throw new IMException("unknown state option " + option);
      }
    }
    if (changed && !props.recWrite(path)) {
      throw new IMException("can't write " + path);
    }
    return changed;
  }

  boolean
  set(String name, String value) {
    String old = props.getProperty(name);
    if (value.equals(old) || mode == 0 && old != null) {
      return false;
    }
    props.setProperty(name, value);
    return true;
  }
}
