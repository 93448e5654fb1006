package com.zensara.model.kbase;

import android.util.Pair;

import com.zensara.database.Database;
import com.zensara.database.kbase.Kbase;
import com.zensara.erielts.ErApplication;
import com.zensara.erielts.R;
import com.zensara.pref.Pref;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The kbases and their rules: ranks and levels, the review, upgrade and downgrade schemes and
 * the view schemes, loaded once from the kbases table.
 */
public class KbaseModel
{
	private static KbaseModel g_instance;

	/**
	 * Loaded on first use in table order and kept until reset.
	 */
	private Map<Integer, Kbase> mKbases;

	public static synchronized KbaseModel instance()
	{
		if (g_instance == null)
			g_instance = new KbaseModel();
		return g_instance;
	}

	public void reset()
	{
		// The next lookup reloads the kbases from the database.
		mKbases = null;
	}

	private Map<Integer, Kbase> kbases()
	{
		if (mKbases == null)
		{
			// LinkedHashMap keeps the table order, which the first-match searches below depend on.
			mKbases = new LinkedHashMap<Integer, Kbase>();
			for (Kbase kbase : Database.instance().Kbases().allKbases())
				mKbases.put(kbase.id, kbase);
		}
		return mKbases;
	}

	public Kbase getKbase(int kbiid)
	{
		return kbases().get(kbiid);
	}

	public List<Kbase> getKbaseList()
	{
		// Unlike the cached map, these read the database on every call.
		return Database.instance().Kbases().allValidKbases();
	}

	public List<Integer> getValidKbiids()
	{
		return Database.instance().Kbases().getValidKbiids();
	}

	public int getCurKbiid()
	{
		return Database.instance().easyrote().defaultKbaseId();
	}

	public String getKbaseName(int kbiid)
	{
		Kbase kbase = getKbase(kbiid);
		return kbase == null ? "" : kbase.name;
	}

	/**
	 * Kbase type 1 is vocabulary, 2 oral, 3 recitation (poems); reading (0) has no type of its own.
	 */
	public Kbase.KBASE_TYPE getKbaseTypeById(int kbiid)
	{
		Kbase kbase = getKbase(kbiid);
		// A missing kbase is treated as type 0.
		switch (kbase == null ? 0 : kbase.type)
		{
		case 1:
			return Kbase.KBASE_TYPE.KBASE_TYPE_VOCABULARY;
		case 2:
			return Kbase.KBASE_TYPE.KBASE_TYPE_ORAL;
		case 3:
			return Kbase.KBASE_TYPE.KBASE_TYPE_RECITE;
		default:
			return Kbase.KBASE_TYPE.KBASE_TYPE_BEGIN;
		}
	}

	public boolean isPoem(int kbiid)
	{
		return getKbaseTypeById(kbiid) == Kbase.KBASE_TYPE.KBASE_TYPE_RECITE;
	}

	public boolean isLearnedKbase(int kbiid)
	{
		return Database.instance().Mems().studyCountByKbase(Pref.instance().userId(), kbiid) > 0;
	}

	public String getDictBkid(int kbiid)
	{
		Kbase kbase = getKbase(kbiid);
		return kbase == null ? "" : kbase.dictBkid;
	}

	public int getKbiidByLangCode(String langCode, int type)
	{
		// Returns the first kbase in table order with both this language and this type, else 0.
		// langCode must not be null.
		for (Kbase kbase : kbases().values())
			if (langCode.equals(kbase.langCode) && kbase.type == type)
				return kbase.id;
		return 0;
	}

	/**
	 * The kbase whose voice pack holds the voices of words: the first with a voice pack.
	 */
	public int getBaseVoiceKbiid()
	{
		for (Kbase kbase : kbases().values())
			if (kbase.voicePkid > 0)
				return kbase.id;
		return 0;
	}

	public int getBaseVoicePkid()
	{
		Kbase kbase = getKbase(getBaseVoiceKbiid());
		return kbase == null ? 0 : kbase.voicePkid;
	}

	/**
	 * The kbase whose voice pack is pkiid, else 0.
	 */
	public int isKbaseVoicePkid(int pkiid)
	{
		// A pkiid of 0 or less never matches, so kbases without a voice pack are not found this
		// way.
		for (Kbase kbase : kbases().values())
			if (pkiid > 0 && kbase.voicePkid == pkiid)
				return kbase.id;
		return 0;
	}

	/**
	 * The names of the kbase's ranks and of the ranks every kbase has: 0 not learned, -1 known,
	 * -2 difficult, -100 unknown level, -200 not tested, 255 all.
	 */
	public Map<Integer, String> getKrankNames(int kbiid)
	{
		Map<Integer, String> names = new HashMap<Integer, String>();
		Kbase kbase = getKbase(kbiid);
		if (kbase != null)
			for (Kbase.Rank rank : kbase.ranks)
				names.put(rank.id, rank.name);
		String[] common = ErApplication.instance().getResources().getStringArray(R.array.krank_names);
		// These ids pair by position with krank_names, which needs at least six entries. They
		// override a kbase rank with the same id.
		int[] ids = { 0, -1, -2, -100, -200, 255 };
		for (int i = 0; i < ids.length; i++)
			names.put(ids[i], common[i]);
		return names;
	}

	/**
	 * The rank of a level: -1 known, -200 not tested (0), the kbase's rank of levels 1..15, else
	 * -100.
	 */
	public int getKrankFromLevel(int kbiid, int level)
	{
		if (level == -1)
			return -1;
		if (level == 0)
			return -200;
		Kbase kbase = getKbase(kbiid);
		// Ranks are tried in this order, and the first range holding the level wins.
		for (int rank : new int[] { 1, 3, 4, 5 })
		{
			Pair<Integer, Integer> range = Database.instance().Kbases().levelRange(kbase, rank);
			if (level >= range.first && level <= range.second)
				return rank;
		}
		return -100;
	}

	/**
	 * The first level of a rank.
	 */
	public int getLevelFromKrank(int kbiid, int rank)
	{
		return Database.instance().Kbases().levelRange(getKbase(kbiid), rank).first;
	}

	/**
	 * Which of a kbase's schemes applies: the user's review pattern, within the schemes there are.
	 */
	private int schemeIndex(int count)
	{
		// The user's scheme is clamped to 0..count-1. For example, with 3 schemes, -1 gives 0 and
		// 5 gives 2. Callers pass count of at least 1.
		return Math.min(Math.max(Database.instance().Users().studyScheme(Pref.instance().userId()), 0), count - 1);
	}

	/**
	 * Seconds from a study at this level to its next review (a day a level without a scheme).
	 */
	public long reviewScheme(int kbiid, int level)
	{
		Kbase kbase = getKbase(kbiid);
		if (kbase != null && kbase.reviewSchemes != null && !kbase.reviewSchemes.isEmpty())
		{
			Kbase.ReviewScheme scheme = kbase.reviewSchemes.get(schemeIndex(kbase.reviewSchemes.size()));
			// A level outside the scheme falls back to the default below.
			if (level >= 0 && level < scheme.size())
				return scheme.get(level);
		}
		// For example, level 3 gives 259200 s, which is three days. Level 0 gives 0.
		return 86400L * level;
	}

	/**
	 * How many levels a right answer at this level goes up (one without a scheme).
	 */
	public int upgradeScheme(int kbiid, int level)
	{
		Kbase kbase = getKbase(kbiid);
		if (kbase != null && kbase.upgradeSchemes != null && !kbase.upgradeSchemes.isEmpty())
		{
			Kbase.UpgradeScheme scheme = kbase.upgradeSchemes.get(schemeIndex(kbase.upgradeSchemes.size()));
			if (level >= 0 && level < scheme.size())
				return scheme.get(level);
		}
		return 1;
	}

	/**
	 * How many levels a wrong answer at this level goes down (one without a scheme).
	 */
	public int downgradeScheme(int kbiid, int level)
	{
		Kbase kbase = getKbase(kbiid);
		if (kbase != null && kbase.downgradeSchemes != null && !kbase.downgradeSchemes.isEmpty())
		{
			Kbase.DowngradeScheme scheme = kbase.downgradeSchemes.get(schemeIndex(kbase.downgradeSchemes.size()));
			if (level >= 0 && level < scheme.size())
				return scheme.get(level);
		}
		return 1;
	}

	public Kbase.TargetViewScheme getTargetViewScheme(int kbiid, int level)
	{
		Kbase kbase = getKbase(kbiid);
		// The map is keyed by level + 1, so level -1 (known) is key 0.
		return kbase == null || kbase.targetViewSechemes == null ? null : kbase.targetViewSechemes.get(level + 1);
	}

	/**
	 * Whether a record at this level is asked as a choice question.
	 */
	public boolean isExamChoice(int kbiid, int level, boolean exam)
	{
		Kbase.TargetViewScheme scheme = getTargetViewScheme(kbiid, level);
		return scheme != null && scheme.choice_question;
	}
}
