package com.renvilia.ops.event;

import com.renvilia.jdk.lang.LangUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Fields marked as equality members decide equals(); the caller class name is not one, so two
 * events that differ only in caller are equal.
 */
public class Event {
  
  @LangUtil.EqualityMember private final Category mCategory;
  @LangUtil.EqualityMember private Category mSecondaryCategory;
  @LangUtil.EqualityMember private final Level mLevel;
  @LangUtil.EqualityMember private String mSubject;
  @LangUtil.EqualityMember private boolean mSuppressNotifications;
  @LangUtil.EqualityMember private List<String> mDetails = new ArrayList<String>();
  
  /**
   * Generic entity identifier that an event of this type refers to
   */
  @LangUtil.EqualityMember private Long mTargetEntityId;
 
  /**
   * The class which created the event
   */
  private String mCallerClassName;
  
  public Event(Category cat, Level level, String subject) {
	  this(cat, level, subject, (String) null);
  }
  
  /**
   * A null detail is skipped, so the details list stays empty instead of holding a null entry.
   */
  public Event(Category cat, Level level, String subject, String detail){
    mCategory = cat;
    mLevel = level;
    setSubject(subject);
    if(detail != null){
      addDetail(detail);
    }
  }

  public Category getSecondaryCategory() {
    return mSecondaryCategory;
  }

  public void setSecondaryCategory(Category secondaryCategory) {
    mSecondaryCategory = secondaryCategory;
  }

  public void addDetail(String detail) {
    mDetails.add(detail);
  }
  
  public void addDetails(List<String> messages) {
    mDetails.addAll(messages);
  }
  
  public String getSubject() {
    return mSubject;
  }
  
  public void setSubject(String subject) {
    mSubject = subject;
  }
  
  public Category getCategory() {
    return mCategory;
  }
  
  public Level getLevel() {
    return mLevel;
  }
  
  /**
   * This is a read-only view of the live list. Changes go through addDetail or addDetails and are
   * visible through views already returned.
   */
  public List<String> getDetails() {
    return Collections.unmodifiableList(mDetails);
  }
  
  public boolean isSuppressNotifications() {
    return mSuppressNotifications;
  }
  public void setSuppressNotifications(boolean suppressNotifications) {
    mSuppressNotifications = suppressNotifications;
  }

  @Override
  public boolean equals(Object o){
    // This needs the exact same runtime class, so an instance of a subclass never equals a plain
    // Event with the same fields.
    return o != null && o.getClass().equals(getClass()) && LangUtil.equals(this, o);
  }

  @Override
  public int hashCode(){
    return Objects.hash(mCategory, mSecondaryCategory, mLevel, mSubject, mSuppressNotifications,
        mDetails, mTargetEntityId);
  }
  
  /**
   * The ID of some target entity that this event is related to.  Indicates a more specific identifier
   * within a broader class of entities such as "App1" within "Apps" or "Machine Q" within "Machines".
   * <p>
   * Can be left null if the category and subject are broad in scope to the related entities.
   */
  public Long getTargetEntityId() {
    return mTargetEntityId;
  }

  public void setTargetEntityId(Long targetEntityId) {
    mTargetEntityId = targetEntityId;
  }

  /**
   * @return The name of the class which generated the event.  May be null.
   */
  public String getCallerClassName() {
	return mCallerClassName;
  }

  public void setCallerClassName(String callerClassName) {
	this.mCallerClassName = callerClassName;
  }

  @Override
  public String toString() {
    // Only category, details, level and subject are shown here, not every equality member.
    return "Event [mCategory=" + mCategory + ", mDetails=" + mDetails + ", mLevel=" + mLevel + ", mSubject=" + mSubject + "]";
  }
}
