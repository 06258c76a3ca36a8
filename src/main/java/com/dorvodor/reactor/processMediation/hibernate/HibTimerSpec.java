package com.dorvodor.reactor.processMediation.hibernate;

import java.util.Date;

/**
 * Persistent form of a TimerSpec: when a timer fires, how it repeats and
 * ends, and the event it raises.  startedTimerId holds the id the timer
 * service gave the started timer.
 */
public class HibTimerSpec implements Cloneable
{
  private Long realId;
  private Date scheduleDate;
  private String scheduleExpression;
  private String repeatExpression;
  private int repeatCount;
  private Date endDate;
  private String endExpression;
  private String calendar;
  private String description;
  private String startedTimerId;
  private HibReactorEvent event;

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
   * @return The first firing date
   */
  public Date getScheduleDate()
  {
    return scheduleDate;
  }

  /**
   * @param scheduleDate The first firing date
   */
  public void setScheduleDate(Date scheduleDate)
  {
    this.scheduleDate = scheduleDate;
  }

  /**
   * @return The schedule expression
   */
  public String getScheduleExpression()
  {
    return scheduleExpression;
  }

  /**
   * @param scheduleExpression The schedule expression
   */
  public void setScheduleExpression(String scheduleExpression)
  {
    this.scheduleExpression = scheduleExpression;
  }

  /**
   * @return The repeat expression
   */
  public String getRepeatExpression()
  {
    return repeatExpression;
  }

  /**
   * @param repeatExpression The repeat expression
   */
  public void setRepeatExpression(String repeatExpression)
  {
    this.repeatExpression = repeatExpression;
  }

  /**
   * @return The repeat count
   */
  public int getRepeatCount()
  {
    return repeatCount;
  }

  /**
   * @param repeatCount The repeat count
   */
  public void setRepeatCount(int repeatCount)
  {
    this.repeatCount = repeatCount;
  }

  /**
   * @return The end date
   */
  public Date getEndDate()
  {
    return endDate;
  }

  /**
   * @param endDate The end date
   */
  public void setEndDate(Date endDate)
  {
    this.endDate = endDate;
  }

  /**
   * @return The end expression
   */
  public String getEndExpression()
  {
    return endExpression;
  }

  /**
   * @param endExpression The end expression
   */
  public void setEndExpression(String endExpression)
  {
    this.endExpression = endExpression;
  }

  /**
   * @return The calendar name
   */
  public String getCalendar()
  {
    return calendar;
  }

  /**
   * @param calendar The calendar name
   */
  public void setCalendar(String calendar)
  {
    this.calendar = calendar;
  }

  /**
   * @return The description
   */
  public String getDescription()
  {
    return description;
  }

  /**
   * @param description The description
   */
  public void setDescription(String description)
  {
    this.description = description;
  }

  /**
   * @return The id of the started timer, or "" or null if not started
   */
  public String getStartedTimerId()
  {
    return startedTimerId;
  }

  /**
   * @param startedTimerId The id of the started timer
   */
  public void setStartedTimerId(String startedTimerId)
  {
    this.startedTimerId = startedTimerId;
  }

  /**
   * @return The event raised when the timer fires
   */
  public HibReactorEvent getEvent()
  {
    return event;
  }

  /**
   * @param event The event raised when the timer fires
   */
  public void setEvent(HibReactorEvent event)
  {
    this.event = event;
  }

  /**
   * Makes a shallow copy sharing the event, with the surrogate key cleared.
   * 
   * @return The copy
   */
  public Object duplicate()
  {
    try
    {
      HibTimerSpec copy = (HibTimerSpec)super.clone();
      copy.realId = null;
      return copy;
    }
    catch (CloneNotSupportedException e)
    {
      throw new IllegalStateException(e.toString());
    }
  }
}
