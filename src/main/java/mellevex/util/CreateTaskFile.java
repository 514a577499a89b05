package mellevex.util;

import mellevex.taskd.IMScriptContext;

/** Queues a task for the task daemon from code that runs outside a task: the task starts a job of its own. */
public class CreateTaskFile
{
  /**
   * Writes the task file.
   * @param name the kind of task (its base priority in CONF/taskd.conf)
   * @param command the script's class name (or shell script) and its arguments
   * @param type "class" or "sh"
   * @return false if the file could not be written
   */
  public static boolean createTaskFileNative(String name, String command, String type)
  {
    // A new IMScriptContext is created because no task context exists here. The result is
    // createChildTask's.
    return new IMScriptContext().createChildTask(name, command, type);
  }
}
