package mellevex.taskd;

/**
 * The duplicate key of a task: tasks with the same non-empty id do the same work, and the one with the
 * higher (or equal) priority absorbs the others. An empty id means the task has no duplicates.
 */
public class TaskDuplicate
{
  private final String m_duplicateID;
  private final int m_priority;

  /**
   * Kept as given; a null or empty id puts the task into no duplicate group.
   */
  public TaskDuplicate(String duplicateID, int priority)
  {
    m_duplicateID = duplicateID;
    m_priority = priority;
  }

  public String getDuplicateID() { return m_duplicateID; }

  public int getPriority() { return m_priority; }
}
