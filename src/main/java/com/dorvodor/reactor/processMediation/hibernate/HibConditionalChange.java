package com.dorvodor.reactor.processMediation.hibernate;

import java.util.HashSet;
import java.util.Set;

/**
 * Persistent node of a precondition or change-condition tree.  The root of
 * a tree belongs to a process; a change-condition root also carries the
 * change applied to that process when its condition holds.  AND and OR nodes
 * have subconditions, a NOT node has exactly one, and HAS_STATUS and
 * STATE_EQUALS nodes test a target process.
 */
public class HibConditionalChange implements Cloneable
{
  /** Change: add changeStatus to the process's current statuses. */
  public static final int CHANGE_ADD_STATUS = 1;
  /** Change: remove changeStatus from the process's current statuses. */
  public static final int CHANGE_REMOVE_STATUS = 2;
  /** Change: set the process's state to changeState. */
  public static final int CHANGE_SET_STATE = 3;

  /** Condition: all subconditions hold. */
  public static final int CONDITION_AND = 1;
  /** Condition: any subcondition holds. */
  public static final int CONDITION_OR = 2;
  /** Condition: the single subcondition does not hold. */
  public static final int CONDITION_NOT = 3;
  /** Condition: conditionTargetProcess has conditionTargetStatus current. */
  public static final int CONDITION_HAS_STATUS = 4;
  /** Condition: conditionTargetProcess is in conditionTargetState. */
  public static final int CONDITION_STATE_EQUALS = 5;

  private Long realId;
  private boolean precondition;
  private int conditionType;
  private int conditionTargetState;
  private int changeType;
  private int changeState;
  private HibProcess process;
  private HibConditionalChange parent;
  private Set subconditions = new HashSet();
  private HibProcess conditionTargetProcess;
  private HibStatus conditionTargetStatus;
  private HibStatus changeStatus;

  /**
   * @return The generated surrogate key, null until saved
   */
  public Long getRealId()
  {
    return realId;
  }

  /**
   * @param realId The generated surrogate key
   */
  public void setRealId(Long realId)
  {
    this.realId = realId;
  }

  /**
   * @return true for a precondition, false for a change condition
   */
  public boolean isPrecondition()
  {
    return precondition;
  }

  /**
   * @param precondition true for a precondition
   */
  public void setPrecondition(boolean precondition)
  {
    this.precondition = precondition;
  }

  /**
   * @return One of the CONDITION_ constants
   */
  public int getConditionType()
  {
    return conditionType;
  }

  /**
   * @param conditionType One of the CONDITION_ constants
   */
  public void setConditionType(int conditionType)
  {
    this.conditionType = conditionType;
  }

  /**
   * @return The state tested by a STATE_EQUALS node
   */
  public int getConditionTargetState()
  {
    return conditionTargetState;
  }

  /**
   * @param conditionTargetState The state tested by a STATE_EQUALS node
   */
  public void setConditionTargetState(int conditionTargetState)
  {
    this.conditionTargetState = conditionTargetState;
  }

  /**
   * @return One of the CHANGE_ constants (0 for a precondition or a subcondition)
   */
  public int getChangeType()
  {
    return changeType;
  }

  /**
   * @param changeType One of the CHANGE_ constants
   */
  public void setChangeType(int changeType)
  {
    this.changeType = changeType;
  }

  /**
   * @return The state set by a SET_STATE change
   */
  public int getChangeState()
  {
    return changeState;
  }

  /**
   * @param changeState The state set by a SET_STATE change
   */
  public void setChangeState(int changeState)
  {
    this.changeState = changeState;
  }

  /**
   * @return The owning process (tree roots only)
   */
  public HibProcess getProcess()
  {
    return process;
  }

  /**
   * @param process The owning process
   */
  public void setProcess(HibProcess process)
  {
    this.process = process;
  }

  /**
   * @return The enclosing node, null for a root
   */
  public HibConditionalChange getParent()
  {
    return parent;
  }

  /**
   * @param parent The enclosing node
   */
  public void setParent(HibConditionalChange parent)
  {
    this.parent = parent;
  }

  /**
   * @return The Set of subconditions (HibConditionalChange)
   */
  public Set getSubconditions()
  {
    return subconditions;
  }

  /**
   * @param subconditions The Set of subconditions
   */
  public void setSubconditions(Set subconditions)
  {
    this.subconditions = subconditions;
  }

  /**
   * Adds a subcondition and makes this node its parent.
   * 
   * @param subcondition The subcondition to add
   */
  public void addSubcondition(HibConditionalChange subcondition)
  {
    subcondition.setParent(this);
    subconditions.add(subcondition);
  }

  /**
   * @return The process tested by a HAS_STATUS or STATE_EQUALS node
   */
  public HibProcess getConditionTargetProcess()
  {
    return conditionTargetProcess;
  }

  /**
   * @param conditionTargetProcess The process tested
   */
  public void setConditionTargetProcess(HibProcess conditionTargetProcess)
  {
    this.conditionTargetProcess = conditionTargetProcess;
  }

  /**
   * @return The status tested by a HAS_STATUS node
   */
  public HibStatus getConditionTargetStatus()
  {
    return conditionTargetStatus;
  }

  /**
   * @param conditionTargetStatus The status tested by a HAS_STATUS node
   */
  public void setConditionTargetStatus(HibStatus conditionTargetStatus)
  {
    this.conditionTargetStatus = conditionTargetStatus;
  }

  /**
   * @return The status added or removed by the change
   */
  public HibStatus getChangeStatus()
  {
    return changeStatus;
  }

  /**
   * @param changeStatus The status added or removed by the change
   */
  public void setChangeStatus(HibStatus changeStatus)
  {
    this.changeStatus = changeStatus;
  }

  /**
   * Makes a shallow copy sharing references and subconditions, with the
   * surrogate key cleared.
   * 
   * @return The copy
   */
  public Object duplicate()
  {
    try
    {
      HibConditionalChange copy = (HibConditionalChange)super.clone();
      copy.realId = null;
      return copy;
    }
    catch (CloneNotSupportedException e)
    {
      throw new IllegalStateException(e.toString());
    }
  }
}
