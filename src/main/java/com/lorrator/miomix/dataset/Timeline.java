/*
 * Keeps the latest 128 traffic logs in a circular buffer, each holding a timestamp and three
 * cumulative byte counters. add folds a difference into the running totals and writes them into
 * the next slot, and sync writes the entries added since the last sync to the database. Queries
 * subtract an earlier log's counters from the latest totals, taking that log from the buffer or,
 * when the requested start predates the buffer, from the database, with a weak cache per start
 * time. Empty slots hold blank TrafficLog objects whose isValid is false.
 */
package com.lorrator.miomix.dataset;

import android.database.sqlite.SQLiteDatabase;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.WeakHashMap;

public class Timeline {
	private static final int CIRCULAR_BUFFER_SIZE = 128;
	/**
	 * Wraps negative values too: circulate(-3) is 125.
	 */
	private static int circulate(int i) {
		return ((i % CIRCULAR_BUFFER_SIZE) + CIRCULAR_BUFFER_SIZE)
				% CIRCULAR_BUFFER_SIZE;
	}

	/**
	 * For example, filter 4 with to = {10, 20, 30} and from = {1, 2, 3} gives 9 + 18 + 27 = 54.
	 */
	private static long getDiffBytes(int bytesFilter, long[] to, long[] from) {
		// 0-2: a single counter, 3: sum of counters 0 and 1,
		// 4: sum of all three counters
		if (bytesFilter == 0 || bytesFilter == 1 || bytesFilter == 2) {
			return to[bytesFilter] - from[bytesFilter];
		}
		long extra;
		if (bytesFilter == 3) {
			extra = 0;
		} else if (bytesFilter == 4) {
			extra = to[2] - from[2];
		} else {
			String message = String.format("invalid type value :%d",
					bytesFilter);
			throw new IllegalArgumentException(message);
		}
		return to[1] + to[0] - from[1] - from[0] + extra;
	}

	/**
	 * Intended only for non-negative indexes.
	 */
	private static int increment(int i) {
		return (i + 1) % CIRCULAR_BUFFER_SIZE;
	}

	/**
	 * A single-use view: iterator() returns the same object, so it yields count entries from
	 * currentIndex, wrapping around, and can be walked only once.
	 */
	public class TimelineIterable implements Iterable<TrafficLog>,
			Iterator<TrafficLog> {
		private int currentIndex;
		private int count;
		
		public TimelineIterable(int index, int count) {
			currentIndex = index;
			this.count = count;
		}
		
		@Override
		public boolean hasNext() {
			return count != 0;
		}

		@Override
		public Iterator<TrafficLog> iterator() {
			return this;
		}

		@Override
		public TrafficLog next() {
			if (count == 0)
				throw new NoSuchElementException();
			
			TrafficLog item = mBuffer[currentIndex];
			currentIndex = increment(currentIndex);
			--count;
			return item;
		}

		@Override
		public void remove() {
			// Think in circular buffer !
			throw new UnsupportedOperationException();
		}
		
	}
	
	private long[] mLastBytes = new long[3];				// changing array
	private long mLastTime = 0;								// epoch
	private int mIndexEnd;									// index where to insert the next element

	private TrafficLog[] mBuffer = new TrafficLog[CIRCULAR_BUFFER_SIZE];

	/**
	 * Caches the database log found for each start time; being weak, entries may vanish at any
	 * time and are then fetched again.
	 */
	private Map<Long, TrafficLog> mSinceCache = new WeakHashMap<Long, TrafficLog>();

	/**
	 * Entries and bytes added since the last sync.
	 */
	private int mUnsyncedCount;
	private long mUnsyncedBytes;

	/**
	 * For example, with logs at times 10, 20, 30, 40 and 50 stored in slots 0–4 and date 35, three
	 * logs are skipped and the result starts at slot 3 with a count of 2.
	 */
	private TimelineIterable after(long date) {
		// Skip the logs older than the specified date and iterate over the
		// remaining ones
		int size = (mBuffer[CIRCULAR_BUFFER_SIZE - 1].isValid()) ? CIRCULAR_BUFFER_SIZE : mIndexEnd;
		// When the slot at mIndexEnd is valid, the buffer has wrapped and the oldest entry sits
		// there; otherwise the oldest is at 0.
		int i = (mBuffer[mIndexEnd].isValid()) ? mIndexEnd : 0;

		// Perform minimal iteration
		while (mBuffer[i].getTime() < date) {
			--size; i = increment(i);
			if (size <= 0) break;
		}

		return new TimelineIterable(i, size);
	}

	private int getBeginIndex() {
		return (mBuffer[mIndexEnd].isValid()) ? mIndexEnd : 0;
	}

	/**
	 * These are the last mUnsyncedCount entries before mIndexEnd: with mIndexEnd 2 and a count of
	 * 5, iteration starts at slot 125 and wraps.
	 */
	private TimelineIterable unsynced() {
		// Return a list of logs that were previously not stored into database
		int c = circulate(mIndexEnd - mUnsyncedCount);
		return new TimelineIterable(c, mUnsyncedCount);
	}

	public Timeline(SQLiteDatabase db) {
		loadFrom(db);
		mUnsyncedCount = 0;
		mUnsyncedBytes = 0;
	}

	/**
	 * The slot stores cumulative totals, not the difference. setValues reuses the slot object in
	 * place. A return value of 0 means every slot holds an unsynced entry, so the next add
	 * overwrites one not yet written.
	 */
	public int add(long stamp, long[] diff) {
		// Return number of remaining elements that can be added.

		// Insert log into buffer (note: overwrite)
		for (int i = 0; i < 3; i++) {
			mLastBytes[i] += diff[i];
			mUnsyncedBytes += diff[i];
			mLastTime = stamp;
		}

		mBuffer[mIndexEnd].setValues(stamp, mLastBytes);
		mIndexEnd = increment(mIndexEnd);
		
		return CIRCULAR_BUFFER_SIZE - (++mUnsyncedCount);
	}

	/**
	 * Returns kilobits per second between a baseline log and the latest totals, with times in
	 * milliseconds. The +1 on the elapsed time keeps the divisor above zero: 1024 bytes over 999
	 * ms gives 8 / 1000 * 1000 = 8.
	 */
	public double getKbpsMean(SQLiteDatabase db,  long since, int type) {
		TrafficLog log = null;
		int begin = getBeginIndex();

		float bytes, time;
		// The database is used when the buffer is empty or since is older than its oldest entry.
		if (!mBuffer[begin].isValid() || since < mBuffer[begin].getTime()) {
			log = mSinceCache.get(since);
			if (log == null)
				mSinceCache.put(since, log = TrafficLog.getFirst(db, since));
			bytes = getDiffBytes(type, mLastBytes, log.getBytes());
			time = (mLastTime - log.getTime()) + 1;
		} else {
			// Walks back from the newest entry until it reaches one at or before since or an empty
			// slot; if the loop ends without a break, log is the oldest entry.
			for (int i = 0; i < CIRCULAR_BUFFER_SIZE; i++) {
				log = mBuffer[circulate(mIndexEnd - i - 1)];
				if (!log.isValid())
					break;
				if (log.getTime() <= since) 
					break;
			}

			if (!log.isValid())
				return 0f;
			
			bytes = getDiffBytes(type, mLastBytes, log.getBytes());
			time = (mLastTime - log.getTime()) + 1;
		}
		
		return (bytes * 8f / 1024) / time * 1000;
	}

	/**
	 * Works like getKbpsMean, but inside the buffer the baseline is the first entry at or after
	 * since.
	 */
	public long getTotalBytes(SQLiteDatabase db, long since, int type) {
		int begin = getBeginIndex();
		long bytes;
		if (!mBuffer[begin].isValid() || since < mBuffer[begin].getTime()) {
			TrafficLog log = mSinceCache.get(since);
			if (log == null)
				mSinceCache.put(since, log = TrafficLog.getFirst(db, since));
			bytes = getDiffBytes(type, mLastBytes, log.getBytes());
		} else {
			long[] source = null;
			for (TrafficLog remain : after(since)) {
				source = remain.getBytes();
				break;
			}
			if (source == null)
				return 0L;
			bytes = getDiffBytes(type, mLastBytes, source);
		}
		return bytes;
	}

	public long getUnsyncedBytes() {
		return mUnsyncedBytes;
	}

	/**
	 * The last list element is taken as the latest totals, so the list is expected oldest first.
	 */
	private void loadFrom(SQLiteDatabase db) {
		// (To be called once)
		// Initialize data from database to timeline
		final List<TrafficLog> logs = TrafficLog.getLast(db, CIRCULAR_BUFFER_SIZE);
		int numLogs = logs.size();

		for (int i = 0; i < numLogs; ++i)
			mBuffer[i] = logs.get(i);

		for (int i = numLogs; i < CIRCULAR_BUFFER_SIZE; ++i)
			mBuffer[i] = new TrafficLog();

		if (numLogs > 0) {
			// Cloning keeps the running totals separate from the array returned by the loaded log.
			mLastBytes = mBuffer[numLogs - 1].getBytes().clone();
			mLastTime = mBuffer[numLogs - 1].getTime();
		}
		// With a full buffer of 128 logs this wraps to 0.
		mIndexEnd = circulate(numLogs);
	}

	/**
	 * Entries stay in the buffer for later queries; only the counters are reset.
	 */
	public void sync(SQLiteDatabase db) {
		TrafficLog.insert(db, unsynced());
		mUnsyncedCount = 0;
		mUnsyncedBytes = 0;
	}

}
