/*
 * These tests drive a ScheduledCollection through its public calls: setSchedule with either a cron
 * Schedule or null plus an interval in minutes, getNextRunTime, isReady, updateLastRunTime and
 * skipScheduledCollection. Each test builds fresh collections and reads the real clock, so the
 * expected times are given as ranges or derived from values the collection itself reported. Cron
 * schedules come from the schedule helper, which wraps one cron string in a single-trigger
 * Schedule.
 */
package com.e2e.pulsenet.service.dlink.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.e2e.stingray.core.data.model.collection.CollectionType;
import com.e2e.stingray.core.data.model.schedule.Schedule;
import com.e2e.stingray.core.data.model.schedule.Trigger;

import java.text.ParseException;
import java.util.Collections;
import java.util.Date;

import org.junit.Test;
import org.quartz.CronExpression;

/**
 * When a scheduled collection is due, how a run and a skip (blackout) move it on, and what a rebuild of the schedules
 * keeps: the collection manager's scheduler asks these on every tick.
 */
public class ScheduledCollectionTest {
	/**
	 * One minute in milliseconds; the assertions multiply the interval given to setSchedule by it,
	 * so that argument is read as minutes.
	 */
	private static final long MINUTE = 60000;

	@Test
	public void intervalCollectionIsDueWithinItsFirstIntervalThenOneIntervalAfterEachRun() throws Exception {
		ScheduledCollection collection = new ScheduledCollection(CollectionType.PERFORMANCE);
		long before = System.currentTimeMillis();
		collection.setSchedule(null, 2);
		long due = collection.getNextRunTime();
		// spread over the first interval, so that masters do not all collect at once
		assertTrue(due >= before && due < before + 2 * MINUTE + 1000);
		// Ready means the given time has reached the next run time: 1 ms before due is not ready,
		// due itself is.
		assertFalse(collection.isReady(due - 1));
		assertTrue(collection.isReady(due));
		// The next run is counted from the reported run time, not from the due time: with due D, a
		// run at D+10 gives D+10+120000.
		collection.updateLastRunTime(due + 10);
		assertEquals(due + 10 + 2 * MINUTE, collection.getNextRunTime());
		assertFalse(collection.isReady(due + 20));
	}

	@Test
	public void skipKeepsAnIntervalCollectionDueAndMovesACronCollectionToItsNextTime() throws Exception {
		ScheduledCollection interval = new ScheduledCollection(CollectionType.PERFORMANCE);
		interval.setSchedule(null, 1);
		long due = interval.getNextRunTime();
		// For an interval schedule a skip leaves the next run where it was, so the collection is
		// still ready at the same instant.
		interval.skipScheduledCollection(due);
		assertTrue(interval.isReady(due));

		ScheduledCollection cron = new ScheduledCollection(CollectionType.CONFIGURATION);
		// Quartz fires this expression every second, so the first cron time is at most about a
		// second away.
		cron.setSchedule(schedule("* * * * * ?"), null);
		long first = cron.getNextRunTime();
		// Sleeps until 10 ms past the first cron time, so the isReady check below is made after
		// that time has passed.
		Thread.sleep(Math.max(0, first - System.currentTimeMillis()) + 10);
		assertTrue(cron.isReady(System.currentTimeMillis()));
		cron.skipScheduledCollection(System.currentTimeMillis());
		// A skip moves a cron collection to its next cron time after the first one, about a second
		// later, so it is not ready at once.
		assertTrue(cron.getNextRunTime() > first);
		assertFalse(cron.isReady(System.currentTimeMillis()));
	}

	@Test
	public void rebuildWithTheSameScheduleKeepsTheNextRunAndAChangedOneReplacesIt() throws Exception {
		ScheduledCollection interval = new ScheduledCollection(CollectionType.PERFORMANCE);
		// Thirty minutes keeps the first due time far from now, so a recomputed due time would
		// very likely differ from the kept one.
		interval.setSchedule(null, 30);
		long due = interval.getNextRunTime();
		interval.setSchedule(null, 30);
		assertEquals(due, interval.getNextRunTime());
		// A different interval replaces the due time; the new one lies within one minute, plus a
		// second of slack.
		interval.setSchedule(null, 1);
		assertTrue(interval.getNextRunTime() < System.currentTimeMillis() + MINUTE + 1000);

		ScheduledCollection cron = new ScheduledCollection(CollectionType.CONFIGURATION);
		cron.setSchedule(schedule("0 0 2 * * ?"), null);
		long nightly = cron.getNextRunTime();
		cron.setSchedule(schedule("0 0 2 * * ?"), null);
		assertEquals(nightly, cron.getNextRunTime());
		// A different cron expression gives a different next time (03:30 instead of 02:00), so the
		// old value is not kept.
		cron.setSchedule(schedule("0 30 3 * * ?"), null);
		assertNotEquals(nightly, cron.getNextRunTime());
	}

	@Test
	public void switchingBetweenCronAndIntervalWithTheSameIntervalFollowsTheNewSchedule() throws Exception {
		ScheduledCollection collection = new ScheduledCollection(CollectionType.CONFIGURATION);
		collection.setSchedule(null, 30);
		// With a cron schedule and an interval both given, the cron expression decides the next
		// run, as the assertion compares with Quartz's own next time after now.
		collection.setSchedule(schedule("0 0 2 * * ?"), 30);
		assertEquals(new CronExpression("0 0 2 * * ?").getNextValidTimeAfter(new Date()).getTime(), collection.getNextRunTime());
		collection.setSchedule(null, 30);
		long ran = System.currentTimeMillis();
		// Back on the interval, the next run is the run time plus 30 minutes.
		collection.updateLastRunTime(ran);
		assertEquals(ran + 30 * MINUTE, collection.getNextRunTime());
	}

	/**
	 * An interval of zero makes setSchedule throw ParseException; no collection state is checked
	 * after it.
	 */
	@Test(expected = ParseException.class)
	public void intervalOfZeroIsRefused() throws Exception {
		new ScheduledCollection(CollectionType.PERFORMANCE).setSchedule(null, 0);
	}

	/**
	 * The schedule is named by its cron string and carries exactly one trigger holding that
	 * expression.
	 */
	private static Schedule schedule(String cron) {
		Trigger trigger = new Trigger();
		trigger.setCronExpr(cron);
		Schedule schedule = new Schedule();
		schedule.setName(cron);
		schedule.setTriggers(Collections.singletonList(trigger));
		return schedule;
	}
}
