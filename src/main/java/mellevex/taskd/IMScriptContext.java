package mellevex.taskd;

import java.util.HashMap;
import java.util.Map;

// what a task hands to the taskd; each child task is one line on standard output
public
class IMScriptContext {
  Map<String, Integer> childIds = new HashMap<String, Integer>();

  public void
  setChildID(String id, int number) {
    childIds.put(id, number);
  }

  public void
  createChildTask(String id, String command, String type) {
    createChildTask(id, command, type, null);
  }

  public void
  createChildTask(String id, String command, String type, String commandName) {
    System.out.println("CHILD " + id + " " + childIds.get(id) + " " + type + " " + commandName + " " + command);
  }
}
