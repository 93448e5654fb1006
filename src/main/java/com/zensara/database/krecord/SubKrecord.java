/*
 * Reduces English words to a base form and turns the words of an answer text into a list of
 * reference ids. findPrototype and subKrecords walk a similar chain of rules: cut at an
 * apostrophe, look up the special-word table, then try the plural, "-ed" or "-ing" pattern tables.
 * findPrototype returns the reduced word, while subKrecords looks up each candidate through
 * subRefIds and keeps the first new id it finds. The rule tables are static and built on first
 * use. ignoreWords stays null until initIgnoreWords runs, and until then no word is skipped.
 */
package com.zensara.database.krecord;

import com.zensara.database.Database;
import com.zensara.database.books.Book;
import com.zensara.util.log.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 *	Krecord sub Krecords.
 */
public class SubKrecord {
	/**
	 * Exact word to base form. It is checked before any suffix rule, so an entry here overrides
	 * the pattern tables.
	 */
	private static Map<String, String> specialWords = null;
	/**
	 * Ordered regex tables for "-ed" and "-ing" words. Insertion order is the order in which the
	 * patterns are tried.
	 */
	private static Map<String, String> verbedWords = null;
	private static Map<String, String> verbingWords = null;

	// loads the words to ignore from the questions of a fixed book
	public static void initIgnoreWords() {
		// Loads only once. If the book is not found the field stays null, so a later call tries
		// again.
		if (ignoreWords == null) {
			Book book = Database.instance().Books().bookById("4c4ebf017e021e33400613b7");
			if (book != null) {
				// The loaded set is read by subRefIds, which treats any word in it as handled
				// without a dictionary lookup.
				ignoreWords = Database.instance().Krecords().getQuestions(book, 0, 300);
			}
		}
	}
	
	// special words
	private static void initSpecialWords() {
		if (specialWords == null) {
			specialWords = new HashMap<String, String>();
			specialWords.put("aided", "aid");
			specialWords.put("backing", "back");
			specialWords.put("blocking", "block");
			specialWords.put("bombed", "bomb");
			specialWords.put("boss", "boss");
			specialWords.put("breed", "breed");
			specialWords.put("canned", "can");
			specialWords.put("changing", "change");
			specialWords.put("charred", "char");
			specialWords.put("ching", "ching");
			specialWords.put("chopped", "chop");
			specialWords.put("crossed", "cross");
			specialWords.put("deed", "deed");
			specialWords.put("discuss", "discuss");
			specialWords.put("dotted", "dot");
			specialWords.put("during", "during");
			specialWords.put("ferris", "");
			specialWords.put("filled", "fill");
			specialWords.put("gross", "gross");
			specialWords.put("herring", "herring");
			specialWords.put("hing", "hing");
			specialWords.put("jagged", "jag");
			specialWords.put("jammed", "jam");
			specialWords.put("king", "king");
			specialWords.put("landed", "land");
			specialWords.put("lapsing", "lapse");
			specialWords.put("lies", "lie");
			specialWords.put("ling", "ling");
			specialWords.put("longed", "long");
			specialWords.put("loss", "loss");
			specialWords.put("mailing", "mail");
			specialWords.put("manned", "man");
			specialWords.put("ming", "");
			specialWords.put("moss", "moss");
			specialWords.put("mowing", "mow");
			specialWords.put("need", "need");
			specialWords.put("packing", "pack");
			specialWords.put("pass", "pass");
			specialWords.put("passed", "pass");
			specialWords.put("patented", "patent");
			specialWords.put("picking", "pick");
			specialWords.put("pied", "pie");
			specialWords.put("popped", "pop");
			specialWords.put("puss", "puss");
			specialWords.put("reed", "reed");
			specialWords.put("ring", "ring");
			specialWords.put("ripped", "rip");
			specialWords.put("rocking", "rock");
			specialWords.put("seed", "seed");
			specialWords.put("serves", "serve");
			specialWords.put("shed", "shed");
			specialWords.put("sing", "sing");
			specialWords.put("skimmed", "skim");
			specialWords.put("skinned", "skin");
			specialWords.put("soes", "");
			specialWords.put("sting", "sting");
			specialWords.put("tagged", "tag");
			specialWords.put("tanned", "tan");
			specialWords.put("tapped", "tap");
			specialWords.put("thing", "thing");
			specialWords.put("toes", "toe");
			specialWords.put("touched", "touch");
			specialWords.put("travelling", "travel");
			specialWords.put("vegas", "vegas");
			specialWords.put("wedded", "wed");
			specialWords.put("weed", "weed");
		}
	}

	/**
	 * Scans the entries for a key equal to the word and returns its value, or an empty string when
	 * there is none. Callers test for a non-empty result, so a key mapped to an empty string acts
	 * the same as an absent key.
	 */
	private static String findInSpecial(String word) {
		String result = "";
		initSpecialWords();
		Iterator<Map.Entry<String, String>> iterator = specialWords.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, String> entry = iterator.next();
			if (word.equals(entry.getKey())) {
				result = entry.getValue();
				break;
			}
		}
		return result;
	}

	// singular words
	private static Map<String, String> singularWords = null;
	private static void initSingularWords() {
		if (singularWords == null) {
			// The first pattern that matches wins, so specific forms come before general ones.
			// "^(.*us)$" keeps a word such as "campus" whole before the final "s$" can strip its
			// last letter.
			singularWords = new LinkedHashMap<String, String>();
			singularWords.put("(s)tatuses$", "\\1tatus");
			singularWords.put("^(.*)(menu)s$", "\\1\\2");
			singularWords.put("(quiz)zes$", "\\1");
			singularWords.put("(matr)ices$", "\\1ix");
			singularWords.put("(vert|ind)ices$", "\\1ex");
			singularWords.put("^(ox)en", "\\1");
			singularWords.put("(alias)(es)*$", "\\1");
			singularWords.put("(alumn|bacill|cact|foc|fung|nucle|radi|stimul|syllab|termin|viri?)i$", "\\1us");
			singularWords.put("([ftw]ax)es", "\\1");
			singularWords.put("(cris|ax|test)es$", "\\1is");
			singularWords.put("(shoe|slave)s$", "\\1");
			singularWords.put("(o)es$", "\\1");
			singularWords.put("ouses$", "ouse");
			singularWords.put("([^a])uses$", "\\1us");
			singularWords.put("([m|l])ice$", "\\1ouse");
			singularWords.put("(x|ch|ss|sh)es$", "\\1");
			singularWords.put("(m)ovies$", "\\1ovie");
			singularWords.put("(s)eries$", "\\1eries");
			singularWords.put("([^aeiouy]|qu)ies$", "\\1y");
			singularWords.put("([lr])ves$", "\\1f");
			singularWords.put("(tive)s$", "\\1");
			singularWords.put("(hive)s$", "\\1");
			singularWords.put("(drive)s$", "\\1");
			singularWords.put("([^fo])ves$", "\\1fe");
			singularWords.put("(^analy)ses$", "\\1sis");
			singularWords.put("(analy|diagno|^ba|(p)arenthe|(p)rogno|(s)ynop|(t)he)ses$", "\\1sis");
			singularWords.put("([ti])a$", "\\1um");
			singularWords.put("(p)eople$", "\\1erson");
			singularWords.put("(m)en$", "\\1an");
			singularWords.put("(c)hildren$", "\\1hild");
			singularWords.put("(n)ews$", "\\1ews");
			singularWords.put("eaus$", "eau");
			singularWords.put("^(.*us)$", "\\1");
			singularWords.put("s$", "");
		}
	}

	/**
	 * Example: for "boxes", none of the earlier patterns fit, and "(x|ch|ss|sh)es$" is the first
	 * to match, which gives "box". Returns an empty string when no pattern matches.
	 */
	private static String matchSingular(String word) {
		String result = "";
		initSingularWords();
		Iterator<Map.Entry<String, String>> iterator = singularWords.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, String> entry = iterator.next();
			// The pattern may match any part of the word, such as just the ending.
			if (Pattern.compile(entry.getKey()).matcher(word).find()) {
				// Turns the table's "\1" group references into the "$1" form that replaceFirst
				// expects. For example, "statuses" becomes "status".
				result = word.replaceFirst(entry.getKey(), entry.getValue().replace("\\", "$"));
				break;
			}
		}
		return result;
	}
	
	private static void initVerbedWords() {
		if (verbedWords == null) {
			verbedWords = new LinkedHashMap<String, String>();
			verbedWords.put("^(.)(bb|dd|gg|mm|nn|pp|qq|rr|tt)ed$", "\\1\\2");
			verbedWords.put("(b)bed$|(d)ded$|(g)ged$|(m)med$|(n)ned$|(p)ped$|(q)qed$|(r)red$|(t)ted$", "\\1");
			verbedWords.put("([bcdfghjklmnpqrstvwxz])ied$", "\\1y");
		}
	}
	
	/**
	 * Unlike matchSingular, matches() requires the whole word to fit the pattern. Example: "added"
	 * fits the first pattern as "a" + "dd" + "ed", and the replacement "$1$2" gives "add".
	 */
	private static String matchVerbed(String word) {
		String result = "";
		initVerbedWords();
		Iterator<Map.Entry<String, String>> iterator = verbedWords.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, String> entry = iterator.next();
			if (word.matches(entry.getKey())) {
				result = word.replaceFirst(entry.getKey(), entry.getValue().replace("\\", "$"));
				break;
			}
		}
		return result;
	}
	
	private static void initVerbingWords() {
		if (verbingWords == null) {
			verbingWords = new LinkedHashMap<String, String>();
			verbingWords.put("(c)king$", "\\1");
			verbingWords.put("ying$", "ie");
			verbingWords.put("([bcdfghjklmnpqrstvwxz][aouei])(bb|dd|gg|mm|nn|pp|qq|rr|tt)ing$", "\\1\\2");
			verbingWords.put("([aouei][bcdfghjklmnpqrstvwxz])ing$", "\\1e");
		}
	}
	
	/**
	 * Also matches the whole word. Example: "getting" fits the third pattern, and its replacement
	 * "$1$2" gives "gett".
	 */
	private static String matchVerbing(String word) {
		String result = "";
		initVerbingWords();
		Iterator<Map.Entry<String, String>> iterator = verbingWords.entrySet().iterator();
		int index = 0;
		while (iterator.hasNext()) {
			Map.Entry<String, String> entry = iterator.next();
			if (word.matches(entry.getKey())) {
				result = word.replaceFirst(entry.getKey(), entry.getValue().replace("\\", "$"));
				// The third pattern (index 2) keeps both doubled letters, so one is dropped here.
				// With this step, "gett" becomes "get".
				if (index == 2) {
					result = result.substring(0, result.length() - 1);
				}
				break;
			}
			index++;
		}
		return result;
	}

	/**
	 * Find the word's prototype.
	 * @param word the word to reduce
	 * @return prototype
	 */
	public static String findPrototype(String word) {
		// Returns the word unchanged when no rule applies, including one-letter words and words of
		// up to three letters that are not in the special table.
		String rtv = word;
		String tempValue = "";

		int wordLen = word.length();
		// The word is cut at the apostrophe only when at least two letters come before it and at
		// most two follow it, as in "it's" → "it" and "they're" → "they". "o'clock" and the three
		// listed negations are kept as they are.
		int pos = word.indexOf("'");
		if (pos >= 0) {
			if (!word.equals("haven't") && !word.equals("don't") && !word.equals("won't")) {
				if ((pos > 1) && (wordLen - pos <= 3) && (pos != 0))
					rtv = word.substring(0, pos);
			} 
		} else if (wordLen <= 1) {
//			do nothing
		} else {
			tempValue = findInSpecial(word);
			if (tempValue.length() > 0) 
				rtv = tempValue;
			else if (wordLen <= 3) {
				// do nothing
			} else if (word.endsWith("s") || word.endsWith("en") || word.endsWith("ren")) {
				// Example: "women" matches "(m)en$" and becomes "woman". A word ending in "en"
				// that no pattern matches, such as "open", is returned unchanged.
				tempValue = matchSingular(word);
				if (tempValue.length() > 0) 
					rtv = tempValue;
				else if (word.endsWith("s")) {
					if (word.endsWith("es")) {
							if (word.endsWith("ies") && word.length() >= 5) {
								String s = word.substring(wordLen-4, wordLen-3);
								if (!"aeiouy".contains(s)) 
									rtv = word.substring(0, wordLen - 3) + "y";
							} else if ((word.endsWith("ces") || word.endsWith("ees")) && word.length() >= 5) {
								rtv = word.substring(0, wordLen - 1);
							} else {
								String s = word.substring(wordLen-4, wordLen-3);
								if ("aiou".contains(s))
									rtv = word.substring(0, wordLen - 1);
								else
									rtv = word.substring(0, wordLen - 2);
							}
					} else {				// ending with s
						rtv = word.substring(0, wordLen - 1);
					}
				}
			} else if (word.endsWith("ed")) {
				// Every word that reaches this branch is longer than three letters, so the
				// substring indexes below stay in range.
				tempValue = matchVerbed(word);
				if (tempValue.length() > 0)
					rtv = tempValue;
				else if (word.endsWith("ied") && word.length() >= 5) {
					// Example: in "carried", the letter before "ied" is "r", which is not a vowel,
					// so the result is "carry". If that letter is a vowel, the word is kept as it
					// is.
					String s = word.substring(wordLen-4, wordLen-3);
					if (!"aeiouy".contains(s)) 
						rtv = word.substring(0, wordLen - 3) + "y";
				} else if ((word.endsWith("ced") || word.endsWith("eed")) && word.length() >= 5) {
					// Drops only the final "d", as in "danced" → "dance".
					rtv = word.substring(0, wordLen - 1);
				} else {		
					// Looks at the letter two places before "ed". Example: "hoped" has "o", so
					// only "d" is dropped, giving "hope". "walked" has "l", so "ed" is dropped,
					// giving "walk".
					String s = word.substring(wordLen-4, wordLen-3);
					if ("aiou".contains(s)) 
						rtv = word.substring(0, wordLen - 1);
					else 
						rtv = word.substring(0, wordLen - 2);
				}
			} else if (word.endsWith("ing") && word.length() >= 5) {
				tempValue = matchVerbing(word);
				if (tempValue.length() > 0)
					rtv = tempValue;
				else {
					// Looks at the letter two places before "ing". Example: "making" has "a",
					// which gives "make". "walking" has "l", which gives "walk".
					String s = word.substring(wordLen-5, wordLen-4);
					if ("aeiou".contains(s)) 
						rtv = word.substring(0, wordLen - 3) + "e";
					else 
						rtv = word.substring(0, wordLen - 3);	
				}		
			}
		}
		
		return rtv;
	}

	/*********************************************************************        Sub Records      *************************************************/
	private static Set<String> ignoreWords;
	
	/**
	 * Returns the ids in first-found order, with no duplicates. A null or empty answer gives an
	 * empty list.
	 */
	public static List<String> subKrecords(int dictPkid, String kAnswer) {
		List<String> ids = new ArrayList<String>();
		
		if (kAnswer != null && kAnswer.length() > 0) {
			// Punctuation runs are removed and the text is split on single spaces, so "hi,  you"
			// gives "hi", "", "you". The empty token is skipped by the length check below.
			String[] children = kAnswer.toLowerCase().replaceAll("[,.?!:;]+", "").split(" ");
			
			for (int i = 0; i < children.length; i++) {
				boolean sub = false;	// has sub
				String word = children[i];
				
				int wordLen = word.length();
				int pos = word.indexOf("'");
				if (pos >= 0) {
					// These words are skipped entirely, including the fallback lookup of the whole
					// word.
					if (word.equals("haven't") || word.equals("don't") || word.equals("won't") || pos <= 1)
						continue;
					// If more than two letters follow the apostrophe, sub stays false and only the
					// whole word is looked up.
					if ((wordLen - pos <= 3) && (pos != 0)) 
						sub = subRefIds(dictPkid, word.substring(0, pos), ids);
				} else {
					if (wordLen <= 1) 
						continue;
					
					String tempValue = findInSpecial(word);
					if (tempValue.length() > 0) 
						sub = subRefIds(dictPkid, tempValue, ids);
					else if (wordLen <= 3) {
						// sub is set to true whatever the lookup returns, so a short word is never
						// looked up a second time by the fallback.
						subRefIds(dictPkid, word, ids);
						sub = true;
					} else if (word.endsWith("s") || word.endsWith("en") || word.endsWith("ren")) {
						tempValue = matchSingular(word);
						if (tempValue.length() > 0) 
							sub = subRefIds(dictPkid, tempValue, ids);
					} else if (word.endsWith("ed")) {
						tempValue = matchVerbed(word);
						if (tempValue.length() > 0)
							sub = subRefIds(dictPkid, tempValue, ids);
						else {
							// Tries dropping "d" first ("danced" → "dance"). If that finds no new
							// id, it tries dropping "ed" ("walked" → "walk").
							sub = subRefIds(dictPkid, word.substring(0, wordLen - 1), ids);
							if (!sub) 
								sub = subRefIds(dictPkid, word.substring(0, wordLen - 2), ids);
						}
					} else if (word.endsWith("ing")) {
						tempValue = matchVerbing(word);
						if (tempValue.length() > 0)
							sub = subRefIds(dictPkid, tempValue, ids);
						else
							sub = subRefIds(dictPkid, word.substring(0, wordLen - 3), ids);
					}
				}
				
				// subRefIds also returns false when the stem's id is already in the list. In that
				// case the word as written is looked up as well.
				if (!sub)		// fall back to the word itself
					subRefIds(dictPkid, word, ids);
			}
		}
		
		return ids;
	}
	
	/**
	 * Returns true when the word is in ignoreWords or its id is newly added to ids. Returns false
	 * when there is no id, the id is already listed, or the lookup throws.
	 */
	private static boolean subRefIds(int pkid, String word, List<String> ids) {
		boolean result = false;
		if (ignoreWords != null && ignoreWords.contains(word)){
			result = true;
		} else {
			try {
				String refId = Database.instance().EsDicts().getItemRefId(word); 
				if (refId != null) {
					if (!ids.contains(refId)) {
						ids.add(refId);
						result = true;
					}
				}
			} catch (Exception e) {
				// A failed lookup is only logged, and the word counts as unmatched.
				Log.e("test", e.toString());
			}
		}
		return result;
	}

}
