/*
 * Tracks when a scheduled DLink task should next run. The schedule comes either from the cron
 * triggers of a Schedule or from a repeat interval in minutes. setSchedule sets the mode and the
 * first nextRunTime. Callers then poll isReady and, after a run, call updateLastRunTime or
 * skipSchedule to move nextRunTime on. A cron schedule always takes the earliest next time across
 * all its triggers. An interval schedule adds repeatFrequency to the last run time. compareTo
 * orders instances by nextRunTime so the soonest comes first.
 */
package com.e2e.pulsenet.service.dlink.util;

import com.e2e.stingray.core.data.model.schedule.Schedule;
import com.e2e.stingray.core.data.model.schedule.Trigger;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang3.StringUtils;
import org.quartz.CronExpression;

public class DlinkSchedule implements Comparable<DlinkSchedule>{
	
	/**
	 * One generator shared by all instances, used to spread the first run of interval schedules.
	 */
	private static final Random RANDOM = new Random ();
	
	private Schedule schedule;
	/**
	 * Non-null only in cron mode; the other methods use this to tell the two modes apart.
	 */
	private List<CronExpression> cronExprs;
	private Integer interval;
	/**
	 * Interval in milliseconds; it stays 0 until an interval schedule is set.
	 */
	private long repeatFrequency;	
	private long nextRunTime;
	
	public void setSchedule (Schedule schedule) throws ParseException {
		setSchedule(schedule, null);
	}

	public void setSchedule(Schedule schedule, Integer interval) throws ParseException {
		// When the triggers are unchanged, the interval argument is ignored too, and cronExprs and
		// nextRunTime keep their current values.
		if (schedule != null && this.schedule != null &&
				ListUtils.isEqualList(this.schedule.getTriggers(), schedule.getTriggers())) {
			//Nothing to do...
			return;
		}
		
		// Without a schedule now and before, the same positive interval keeps the current
		// nextRunTime, so its random offset is not redrawn.
		if (schedule == null && this.schedule == null && interval != null && interval > 0 && this.interval != null &&
				this.interval.equals(interval)) {
			//Nothing to do...
			return;
		}
		
		this.schedule = schedule;
		this.interval = interval;
		if (schedule != null) {
			this.cronExprs = buildCronExpressions(schedule);
			this.nextRunTime = getNextCronRunTime();
		} else {
			// This check covers zero and negative intervals, such as 0 or -5.
			if (interval <= 0) {
				throw new ParseException("Invalid interval '" + interval, 0);
			}
			this.cronExprs = null;
			
			// For example, an interval of 5 gives 5 * 60 * 1000 = 300000 ms.
			repeatFrequency = (interval * 60) * 1000;  // frequency is in ms.
			nextRunTime = System.currentTimeMillis();

			//Below 1 min the first run is one full frequency away, otherwise it is randomized within the frequency
			if (repeatFrequency < 60000) {
				nextRunTime += repeatFrequency;
			} else if (repeatFrequency < Integer.MAX_VALUE) {
				// With an interval of 5, the first run lands somewhere in [now, now + 300000). If
				// the frequency reaches Integer.MAX_VALUE, no offset is added and the first run is
				// now.
				nextRunTime += RANDOM.nextInt((int)repeatFrequency);
			}
		}
	}

	private List<CronExpression> buildCronExpressions(Schedule schedule) throws ParseException {
		List<CronExpression> cronExprs = new ArrayList<>();
		// A single invalid cron string fails the whole call with ParseException, before any field
		// is touched by the assignments below.
		for (Trigger trigger : schedule.getTriggers()) {			
			CronExpression cronExpr = new CronExpression(trigger.getCronExpr());
			cronExprs.add(cronExpr);
		}
		return cronExprs;
	}

	/**
	 * Returns Long.MAX_VALUE when there are no triggers, so isReady never becomes true.
	 */
	private long getNextCronRunTime() {
		Date now = new Date();
		long nextRunTime = Long.MAX_VALUE;
		for (CronExpression expr : this.cronExprs) {
			long runTime = expr.getNextValidTimeAfter(now).getTime();
			if (runTime < nextRunTime) {
				nextRunTime = runTime;
			}
		}
		return nextRunTime;
	}
	
	public boolean isReady(long currentTime) {
		// An unconfigured schedule is never ready, even though nextRunTime is 0 then.
		return isConfigured() && currentTime >= nextRunTime;  
	}

	public boolean isConfigured() {
		return cronExprs != null || this.repeatFrequency != 0;
	}

	public void updateLastRunTime(long lastRunTime) {
		if (this.cronExprs != null) {			
			nextRunTime = getNextCronRunTime();
		} else {
			// For example, a last run at 1000000 with an interval of 5 gives 1300000.
			nextRunTime = lastRunTime + repeatFrequency;
		}
	}

	public long getNextRunTime() {
		return nextRunTime;
	}
	
	@Override
	public int compareTo(DlinkSchedule o) {
		// Compares the values directly rather than subtracting them, which rules out long
		// overflow.
		return nextRunTime > o.nextRunTime ? 1 : nextRunTime < o.nextRunTime ? -1 : 0 ;
	}

	//Cron schedules move on to their next run time; interval schedules are left unchanged
	public void skipSchedule(long currentTime) {
		if (cronExprs != null) {
			updateLastRunTime(currentTime);
		}
	}

	@Override
	public String toString() {
		return "Schedule [nextRunTime=" + nextRunTime + ", interval=" + interval + ", cron=" + cronExprsToString() + ", repeatFrequency=" + repeatFrequency + "]";
	}

	private String cronExprsToString() {
		// Triggers with blank cron strings are left out, and the rest are joined with commas.
		if (schedule == null) return "";
		StringBuilder sb = new StringBuilder();
		String delimiter = "";
		for (Trigger trigger : schedule.getTriggers()) {
			if (StringUtils.isNotBlank(trigger.getCronExpr())) {
				sb.append(delimiter).append(trigger.getCronExpr());
				delimiter = ",";
			}
		}
		return sb.toString();
	}
}
