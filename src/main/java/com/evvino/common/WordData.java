package com.evvino.common;

import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A word from the server. state is 0 while the word has never been missed, 1 after a miss and 2
 * once answered right after a miss; word lists put a mastery score there instead.
 */
public class WordData {
	public String Spelling;
	public String Phonic;
	public String Mean;
	public String mp3;
	public int ContentID;
	public int state;

	/** Server words: {spelling, phonic, mean, mp3 (URL), contentId}. */
	public static void getFormJSONArray(JSONArray src, List<WordData> dst) throws JSONException {
		for (int i = 0; i < src.length(); i++) {
			JSONObject json = src.getJSONObject(i);
			WordData w = new WordData();
			w.Spelling = json.optString("spelling");
			w.Phonic = json.optString("phonic");
			w.Mean = json.optString("mean");
			w.mp3 = json.optString("mp3");
			w.ContentID = json.optInt("contentId");
			dst.add(w);
		}
	}

	/** The user's progress: {spelling, state}. */
	public static void createFormScoreJSONArray(JSONArray src, List<WordData> dst) throws JSONException {
		for (int i = 0; i < src.length(); i++) {
			JSONObject json = src.getJSONObject(i);
			WordData w = new WordData();
			w.Spelling = json.optString("spelling");
			w.state = json.optInt("state");
			dst.add(w);
		}
	}

	/** Rows for the word list: eng, chi, pho, mp3, content, state, option (= typeMode). */
	public static void arrayToMapList(List<WordData> src, List<HashMap<String, String>> dst, int typeMode) {
		for (WordData w : src) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("eng", w.Spelling);
			map.put("chi", w.Mean);
			map.put("pho", w.Phonic);
			map.put("mp3", w.mp3);
			map.put("content", "" + w.ContentID);
			map.put("state", "" + w.state);
			map.put("option", "" + typeMode);
			dst.add(map);
		}
	}

	/** Puts the words in the bundle, and under "(c)" how many were never missed. */
	public static void saveToBundle(Bundle b, List<WordData> list) {
		ArrayList<String> spelling = new ArrayList<String>();
		ArrayList<String> phonic = new ArrayList<String>();
		ArrayList<String> mean = new ArrayList<String>();
		ArrayList<String> mp3 = new ArrayList<String>();
		int[] content = new int[list.size()];
		int[] state = new int[list.size()];
		int mastered = 0;
		for (int i = 0; i < list.size(); i++) {
			WordData w = list.get(i);
			spelling.add(w.Spelling);
			phonic.add(w.Phonic);
			mean.add(w.Mean);
			mp3.add(w.mp3);
			content[i] = w.ContentID;
			state[i] = w.state;
			if (w.state == 0)
				mastered++;
		}
		b.putStringArrayList("Spelling", spelling);
		b.putStringArrayList("Phonic", phonic);
		b.putStringArrayList("Mean", mean);
		b.putStringArrayList("mp3", mp3);
		b.putIntArray("ContentID", content);
		b.putIntArray("state", state);
		b.putInt("(c)", mastered);
	}

	/** The rows of the words saveToBundle put in the bundle (none when it holds no words). */
	public static void bundleToMapList(Bundle b, List<HashMap<String, String>> dst, int typeMode) {
		ArrayList<String> spelling = b.getStringArrayList("Spelling");
		if (spelling == null)
			return;
		List<WordData> list = new ArrayList<WordData>();
		for (int i = 0; i < spelling.size(); i++) {
			WordData w = new WordData();
			w.Spelling = spelling.get(i);
			w.Phonic = b.getStringArrayList("Phonic").get(i);
			w.Mean = b.getStringArrayList("Mean").get(i);
			w.mp3 = b.getStringArrayList("mp3").get(i);
			w.ContentID = b.getIntArray("ContentID")[i];
			w.state = b.getIntArray("state")[i];
			list.add(w);
		}
		arrayToMapList(list, dst, typeMode);
	}
}
