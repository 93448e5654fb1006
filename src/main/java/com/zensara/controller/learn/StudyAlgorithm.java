package com.zensara.controller.learn;

import com.zensara.database.krecord.Krecord;
import com.zensara.database.mems.MemorizeItem;
import com.zensara.model.krecord.KrecordModel;
import com.zensara.util.device.ErUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The order of the cards in a study session. The cards of the loaded batches wait in a queue, in
 * order; a card not known comes back after RETRY_GAP others until it is known. Each card keeps its
 * MemorizeItem, which the controller fills and saves.
 */
public class StudyAlgorithm
{
	/**
	 * Cards shown before a card not known comes back.
	 */
	static final int RETRY_GAP = 3;

	private final StudyAlgorithmInterface mCallback;
	private final LinkedList<Integer> mQueue = new LinkedList<Integer>();
	private final Map<Integer, MemorizeItem> mItems = new HashMap<Integer, MemorizeItem>();
	private final Map<Integer, Integer> mFailures = new HashMap<Integer, Integer>();
	private final Map<Integer, Long> mLearnTimes = new HashMap<Integer, Long>();
	private final List<Integer> mPassed = new ArrayList<Integer>();
	private final List<Integer> mSkipped = new ArrayList<Integer>();
	private int mTotal;
	private int mEnd;
	private int mCurrent = -1;

	public StudyAlgorithm(StudyAlgorithmInterface callback)
	{
		mCallback = callback;
	}

	/**
	 * The planned number of cards, and the size of the first batch.
	 */
	public void setSize(int plannedTotal, int firstBatchSize)
	{
		// Everything from an earlier session is dropped before the new total is set.
		clear();
		mTotal = plannedTotal;
		addSize(firstBatchSize);
	}

	public void addSize(int nextBatchSize)
	{
		// Indices go on from mEnd, so they are global over all batches: a first batch of 10 takes
		// 0..9, and a next batch of 5 takes 10..14.
		for (int i = mEnd; i < mEnd + nextBatchSize; i++)
			mQueue.add(i);
		if (nextBatchSize > 0)
			mCallback.addItem(mEnd, nextBatchSize);
		mEnd += nextBatchSize;
	}

	/**
	 * The card to show now; past the batch (the end of the loaded cards) when the batch is done,
	 * and then, with all planned cards done, the study is finished.
	 */
	public int next()
	{
		if (mQueue.isEmpty())
		{
			mCurrent = -1;
			if (mEnd >= mTotal)
				mCallback.finishStudy();
			// With the queue empty, the returned index is mEnd, one past the loaded cards;
			// finishStudy is called only once every planned card has been loaded.
			return mEnd;
		}
		mCurrent = mQueue.getFirst();
		return mCurrent;
	}

	/**
	 * The answer for the current card: 1 known, 0 not known (it comes back), -1 removed as known,
	 * 2 seen with its level kept.
	 */
	public void pass(int action)
	{
		if (mCurrent < 0)
			return;
		// The current card is the queue's head, as next() left it.
		int index = mQueue.removeFirst();
		mLearnTimes.put(index, ErUtil.adjustedNowUtc());
		// The count of earlier "not known" answers, before this one.
		int failures = mFailures.containsKey(index) ? mFailures.get(index) : 0;
		if (action == 0)
		{
			mFailures.put(index, failures + 1);
			item(index).failed_count = failures + 1;
			// The card goes back in at position RETRY_GAP, or at the end of a shorter queue. With
			// 5 cards left it is shown after 3 others, with 1 left after that one, and with none
			// left it is shown next.
			mQueue.add(Math.min(RETRY_GAP, mQueue.size()), index);
			return;
		}
		if (action == -1)
			mSkipped.add(index);
		else
			mPassed.add(index);
		// Any action other than -1 or 2 is reported as 1 (known).
		mCallback.passed(index, action == -1 ? -1 : action == 2 ? 2 : 1, failures);
		mCallback.removeItem(index);
	}

	/**
	 * Items are made on first use, so every setter works for any index.
	 */
	private MemorizeItem item(int index)
	{
		MemorizeItem item = mItems.get(index);
		if (item == null)
		{
			item = new MemorizeItem();
			mItems.put(index, item);
		}
		return item;
	}

	public MemorizeItem getItem(int index)
	{
		return item(index);
	}

	public void setItemElapsedTime(int index, int seconds)
	{
		// Adds to the time already counted, so repeated showings of a card sum up.
		item(index).elapsed_time += seconds;
	}

	public void setItemLevel(int index, int level)
	{
		item(index).level = level;
	}

	public void setItemNextTime(int index, int nextTime)
	{
		item(index).next_time = nextTime;
	}

	public void setItemLastLevel(int index, int level)
	{
		item(index).last_level = level;
	}

	/**
	 * Fills the card's item from its record, so it can be saved.
	 */
	public void setItemInfo(int index, Krecord krecord)
	{
		MemorizeItem item = item(index);
		item.kbiid = KrecordModel.instance().getKbiid(krecord);
		item.krid = krecord.krid;
		// The memory's krid when it has one, else the record's refid.
		item.refId = krecord.mem.krid != null && krecord.mem.krid.length() > 0 ? krecord.mem.krid : krecord.refid;
		item.bkid = krecord.bkid;
		item.mem_id = krecord.mem.id;
		item.answer = krecord.answer;
		item.ts = ErUtil.adjustedNowUtc();
	}

	/**
	 * When the card was last answered in this session, 0 if not yet.
	 */
	public long learnTime(int index)
	{
		return mLearnTimes.containsKey(index) ? mLearnTimes.get(index) : 0;
	}

	public int passedCount()
	{
		return mPassed.size();
	}

	public int skipedCount()
	{
		return mSkipped.size();
	}

	public List<Integer> getPassedItems()
	{
		return mPassed;
	}

	public List<Integer> getSkippedItems()
	{
		return mSkipped;
	}

	/**
	 * Ends the batch: the cards answered but not yet known are done as not known.
	 */
	public void stop()
	{
		// Iterates over a copy because cards are removed from mQueue in the loop. Only cards with
		// a failure are reported (as 0); cards never answered are dropped without a report.
		for (int index : new ArrayList<Integer>(mQueue))
			if (mFailures.containsKey(index))
			{
				mQueue.remove(Integer.valueOf(index));
				mCallback.passed(index, 0, mFailures.get(index));
			}
		mQueue.clear();
		mCurrent = -1;
	}

	public void clear()
	{
		mQueue.clear();
		mItems.clear();
		mFailures.clear();
		mLearnTimes.clear();
		mPassed.clear();
		mSkipped.clear();
		mTotal = 0;
		mEnd = 0;
		mCurrent = -1;
	}
}
