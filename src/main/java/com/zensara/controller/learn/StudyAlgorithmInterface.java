package com.zensara.controller.learn;

/**
 * What the study algorithm tells its controller. Indices are global, counted over all batches.
 */
public interface StudyAlgorithmInterface
{
	/**
	 * count cards from index joined the session.
	 */
	void addItem(int index, int count);

	/**
	 * A card is done: passed > 0 known (noTimes: how often it was not known before), 0 not known,
	 * -1 removed as known, 2 seen with its level kept.
	 */
	void passed(int index, int passed, int noTimes);

	/**
	 * StudyAlgorithm calls this right after passed for a known, removed or seen card; cards that
	 * stop() reports as not known don't get it.
	 */
	void removeItem(int index);

	/**
	 * Called from next() once the queue is empty and all planned cards are loaded.
	 */
	void finishStudy();
}
