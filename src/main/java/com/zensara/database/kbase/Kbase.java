/*
 * Plain data holder for one knowledge base: the columns read from the kbases table plus the study
 * settings that Kbases.parseSettings decodes from the row's JSON settings text. The scheme and
 * rank classes are inner, non-static classes, so they are created through an owning instance, as
 * in kbase.new Rank(). Kbases.levelRange reads ranks to turn a rank id into a span of levels.
 */
package com.zensara.database.kbase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Kbase {
	public static final int KBID_ALL = 0;
	public static final int KBID_INVALID = -1;
	
	public int defaultStudyOrder;
	public List<String> answerPrefixes;
	public List<ReviewScheme> reviewSchemes;
	public List<DowngradeScheme> downgradeSchemes;
	public List<UpgradeScheme> upgradeSchemes;
	/**
	 * Filled by parseSettings under the JSON level key plus one, so level -1 is stored at key 0
	 * and level 15 at key 16.
	 */
	public Map<Integer, TargetViewScheme> targetViewSechemes;
	public List<Rank> ranks;
	
	public String langCode;
	public int voicePkid;
	public int rel_kbiid; //关联知识库ID (单词本 --> 阅读数据库) (阅读库 --> 单词本)
	public int new_weight;
	public int review_weight;
	public int finish_weight;
	
	public int id;
	public String mongoId;
	public String name;
	public int type;       //0 - 阅读， 1 - 单词, 2 - 口语
	public boolean has_guide;
	public int pronounced; //1 - 有音标
	public boolean read_aided;
	public String dictBkid;
	
	/**
	 * True only for a non-null, non-empty language code; an empty string counts as no language.
	 */
	public boolean isLanguage() {
		return langCode != null && langCode.length() != 0;
	}

	public class ReviewScheme {
		List<Integer> scheme;

		public ReviewScheme() {
			scheme = new ArrayList<Integer>();
		}
		
		public int size() {
			return scheme.size();
		}
			
		/**
		 * Unboxes the stored Integer; an index outside 0..size()-1 throws
		 * IndexOutOfBoundsException.
		 */
		public int get(int index) {
			return scheme.get(index);
		}
	}
	
	public class DowngradeScheme {
		List<Integer> scheme;
		
		public DowngradeScheme() {
			scheme = new ArrayList<Integer>();
		}
		
		public int size() {
			return scheme.size();
		}
			
		public int get(int i) {
			return scheme.get(i);
		}
	}
	
	public class UpgradeScheme {
		List<Integer> scheme;
		
		public UpgradeScheme() {
			scheme = new ArrayList<Integer>();
		}
		
		public int size() {
			return scheme.size();
		}
			
		public int get(int i) {
			return scheme.get(i);
		}
	}
	
	public class TargetViewScheme {
		public boolean choice_question;
		public int answer;
		public int question;
		public int notes;
		public int notes1;
	}
	
	public class Rank {
		public int id;
		public String name;
		public List<Integer> levels;
		
		public Rank() {
			levels = new ArrayList<Integer>();
		}
	}
	
	public enum KBASE_TYPE {
		 KBASE_TYPE_BEGIN,
		 KBASE_TYPE_VOCABULARY,
		 KBASE_TYPE_ORAL,
		 KBASE_TYPE_RECITE,
		 KBASE_TYPE_END    ;                  //must be last of enum
	};
	
	public enum ANSWER_TO_QUESTION {
		ANSWER_TO_QUESTION_AUTO,
		ALWAYS_QUESTION,
		ALWAYS_ANSWER,
	};
	
	public enum RANK_SCOPE {
		RANK_SCOPE_ALL,
		RANK_SCOPE_FINISHED,
		RANK_SCOPE_LEARNED,
		RANK_SCOPE_LEARNING,
	};
}
