/*
 * Holds the settings for a job that is being created: an effective date, end date, initial status,
 * schedule text and custom calendar id, on top of the settings kept by AbstractJobDefinition. The
 * full constructor hands the shared settings to the superclass and then fills its own fields
 * through the setters. The no-argument constructor leaves them null for later setter calls.
 * toString dumps the values for debugging, and eventToString turns them into one readable sentence
 * that includes only the optional parts that are set.
 */
package com.renvilia.ops.job.config;

import com.renvilia.jdk.lang.DateTime;
import com.renvilia.ops.bean.JobBean;
import com.renvilia.ops.bean.JobStateBean;
import com.renvilia.ops.job.param.JobParameter;

import java.util.Arrays;
import java.util.List;

public class NewJobDefinition extends AbstractJobDefinition
{
    private DateTime mEffectiveDate;
    private DateTime mEndDate;
    /**
     * Initial status; eventToString prints the schedule only when this equals ENABLED.
     */
    private JobStateBean.JobStatus mStatus;
    private String mSchedule;
    /**
     * Nullable calendar id; toString reports it but eventToString leaves it out.
     */
    private Long mCustomCalendarId;

    public NewJobDefinition(String nickname, String className, JobBean.RecoveryType recoveryType,
                            Integer pickupBufferMinutes, DateTime effectiveDate,
                            DateTime endDate, JobStateBean.JobStatus status, String schedule,
                            List<String> fixedHosts, JobParameter[] parameters,
                            String minDuration, String maxDuration, boolean chainToAll,
                            Integer autoRetryCount, Long customCalendarId,
                            Integer autoRetryIntervalMinutes, Boolean autoRetryIntervalExponential, boolean schedulingHostPreference, boolean autoInterrupt, String folder)
    {
        // Hosts, parameters, durations, retry and folder settings are owned by the superclass;
        // only the five values set below are kept in this class.
        super(nickname, className, recoveryType, pickupBufferMinutes, fixedHosts, parameters,
                minDuration, maxDuration, chainToAll, autoRetryCount, autoRetryIntervalMinutes, autoRetryIntervalExponential, schedulingHostPreference, autoInterrupt, folder);
        setEffectiveDate(effectiveDate);
        setEndDate(endDate);
        setStatus(status);
        setSchedule(schedule);
        setCustomCalendarId(customCalendarId);
    }

    /**
     * Every field of this class stays null until its setter is called.
     */
    public NewJobDefinition()
    {
        // do nothing
    }

    public DateTime getEffectiveDate()
    {
        return mEffectiveDate;
    }

    public void setEffectiveDate(DateTime effectiveDate)
    {
        mEffectiveDate = effectiveDate;
    }

    public DateTime getEndDate()
    {
        return mEndDate;
    }

    public void setEndDate(DateTime endDate)
    {
        mEndDate = endDate;
    }

    public JobStateBean.JobStatus getStatus()
    {
        return mStatus;
    }

    /**
     * Lists the job id, which eventToString omits, but not the durations or retry settings passed
     * to the superclass; Arrays.toString prints the parameter array element by element, or null
     * when there is none.
     */
    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        builder.append("NewJobDefinition [getEffectiveDate()=");
        builder.append(getEffectiveDate());
        builder.append(", getEndDate()=");
        builder.append(getEndDate());
        builder.append(", getSchedule()=");
        builder.append(getSchedule());
        builder.append(", getStatus()=");
        builder.append(getStatus());
        builder.append(", getFixedHosts()=");
        builder.append(getFixedHosts());
        builder.append(", getJobClass()=");
        builder.append(getJobClass());
        builder.append(", getJobId()=");
        builder.append(getJobId());
        builder.append(", getJobParameters()=");
        builder.append(Arrays.toString(getJobParameters()));
        builder.append(", getNickname()=");
        builder.append(getNickname());
        builder.append(", getPickupBufferMinutes()=");
        builder.append(getPickupBufferMinutes());
        builder.append(", getRecoveryType()=");
        builder.append(getRecoveryType());
        builder.append(", getCustomCalendarId()=");
        builder.append(getCustomCalendarId());
        builder.append("]");
        return builder.toString();
    }

    /**
     * Builds a sentence for event text by appending each part in a fixed order, skipping the
     * hosts, parameters, schedule and durations when they are absent or do not apply.
     */
    public String eventToString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("Nickname is ");
        sb.append(getNickname());
        sb.append(", job class is ");
        sb.append(getJobClass());
        sb.append(", pickup buffer minutes is ");
        sb.append(getPickupBufferMinutes());
        sb.append(", recovery type is ");
        sb.append(getRecoveryType());
        // The non-empty check guarantees at least one trailing comma for the setLength cut to
        // remove; for hosts a and b this appends ", running only on hosts [a,b]".
        if (getFixedHosts() != null && !getFixedHosts().isEmpty())
        {
            sb.append(", running only on hosts [");
            for (String host : getFixedHosts())
            {
                sb.append(host).append(",");
            }
            // drop the trailing separator
            sb.setLength(sb.length() - 1);
            sb.append("]");
        }
        // Each parameter is wrapped in parentheses, so two parameters p and q give ", with the
        // parameters [(p),(q)]"; an empty array is skipped just like null.
        if (getJobParameters() != null && getJobParameters().length > 0)
        {
            sb.append(", with the parameters [");
            for (JobParameter param : getJobParameters())
                sb.append("(").append(param).append("),");
            // drop the trailing separator
            sb.setLength(sb.length() - 1);
            sb.append("]");
        }
        sb.append(", initial status is ");
        sb.append(getStatus());
        // Any status other than ENABLED leaves the schedule out of the text, even when one is set.
        if (getStatus().equals(JobStateBean.JobStatus.ENABLED))
        {
            sb.append(", initial schedule is ");
            sb.append(getSchedule());
        }
        sb.append(", effective date is ");
        sb.append(getEffectiveDate());
        sb.append(", end date is ");
        sb.append(getEndDate());
        // Durations are appended only when set, so a definition without them ends straight after
        // the end date and the closing period.
        if (getMinDuration() != null)
        {
            sb.append(", min duration is ").append(getMinDuration());
        }
        if (getMaxDuration() != null)
        {
            sb.append(", max duration is ").append(getMaxDuration());
        }
        sb.append(".");
        return sb.toString();
    }

    public void setStatus(JobStateBean.JobStatus status)
    {
        mStatus = status;
    }

    public String getSchedule()
    {
        return mSchedule;
    }

    public void setSchedule(String schedule)
    {
        mSchedule = schedule;
    }

    public Long getCustomCalendarId()
    {
        return mCustomCalendarId;
    }

    public void setCustomCalendarId(Long customCalendarId)
    {
        mCustomCalendarId = customCalendarId;
    }
}
