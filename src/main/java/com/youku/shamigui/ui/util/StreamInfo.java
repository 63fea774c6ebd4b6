/*
 * Turns JSON into a playable sequence of sentences, each made of phrases with remote video
 * locations, plus a list of distinct actors. Two formats are handled: build parses a "data" array
 * of sentences with nested phrases, while buildsnippet parses a flat "snippets" array in which
 * each snippet becomes a one-phrase sentence. Snippet parsing reads a class-wide checklist that
 * ParseSnippetlist fills, so ParseSnippetlist must run first for unchecked snippets to be skipped.
 * Both paths flatten phrases into one array, give sentences running timestamps and attach an empty
 * StreamOutput.
 */
package com.youku.shamigui.ui.util;

import android.util.Log;

import com.youku.shamigui.util.URLContainer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StreamInfo {
	public String host = null;
	public int code = 0;
	
	/**
	 * Each count equals the length of its array once parsing found data. Without data the arrays
	 * stay null and the counts stay 0.
	 */
	public int sentences_num = 0;
	public StreamSentence sentences[] = null;
	public int phrases_num = 0;
	public StreamPhrase phrases[] = null;
	public int actors_num = 0;
	public String actors[] = null;
	public StreamInfo.StreamOutput output = null;
	private boolean initialized = false;
	
	public String lineid = null;
	
	public String raw;
	/**
	 * Static, so one checklist is shared by every StreamInfo and persists between calls until a
	 * later ParseSnippetlist with a checklist replaces it.
	 */
	private static List<Boolean> mCheckedlist;
 	
	private StreamInfo() {

	}

	public static StreamInfo build(String raw, String strJson) {
		return new StreamInfo().parse(raw, strJson);
	}
	
	/**
	 * Returns -1 when the text is not valid JSON and 1 otherwise. It also returns 1 when there is
	 * no checklist, in which case the previous list is kept.
	 */
	public static int ParseSnippetlist(String strJson){
		JSONObject jsonRoot ;
		try {
			jsonRoot = new JSONObject(strJson);
		} catch (JSONException e) {
			Log.e("SpecialTopicInfo", e.getMessage());
			return -1;
		}
		if (jsonRoot == null) {
			return -1;
		}
		
		if(jsonRoot.has("checklist")){
			if(mCheckedlist!=null){
				mCheckedlist.clear();
			}
			mCheckedlist = new ArrayList<Boolean>();
			JSONArray jsonData = jsonRoot.optJSONArray("checklist");
			if (jsonData != null && jsonData.length() > 0) {
				for (int i = 0; i < jsonData.length(); i++) {
					// A missing checked field reads as 0, so that snippet is marked unselected;
					// any nonzero value selects it.
					int checked = jsonData.optJSONObject(i).optInt("checked");
					if(checked==0){
						mCheckedlist.add(false);						
					}else{
						mCheckedlist.add(true);						
					}
				}
			}
		}
		return 1;
	}
	
	public static StreamInfo buildsnippet(String raw, String strJson) {
		return new StreamInfo().parsesnippet(raw, strJson);
	}

	/**
	 * Returns null for invalid JSON. Otherwise it returns this object marked initialized, even
	 * when the data array is missing or empty.
	 */
	public StreamInfo parse(String raw, String strJson) {
		JSONObject jsonRoot;
		try {
			jsonRoot = new JSONObject(strJson);
		} catch (JSONException e) {
			return null;
		}

		this.host = jsonRoot.optString("host");
		
		this.lineid = jsonRoot.optString("id");
		
		this.raw = raw;
		if (jsonRoot.has("data")) {
			JSONArray jsonData = jsonRoot.optJSONArray("data");
			if (jsonData != null && jsonData.length() > 0) {
				List<StreamSentence> sentencesList = new LinkedList<StreamInfo.StreamSentence>();
				List<StreamPhrase> phrasesList = new LinkedList<StreamInfo.StreamPhrase>();
				Map<String, String> actorsMap = new LinkedHashMap<String, String>();

				StreamSentence streamSentenceLast = null;

				for (int i = 0, j = jsonData.length(); i < j; i++) {
					JSONObject jsonObject = jsonData.optJSONObject(i);
					StreamInfo.StreamSentence streamSentence = new StreamInfo.StreamSentence().parse(jsonObject);

					sentencesList.add(streamSentence);

					for (StreamInfo.StreamPhrase streamPhrase : streamSentence.phrases) {
						streamPhrase.url_remote = host + "/" + streamPhrase.vid_remote;

						phrasesList.add(streamPhrase);
						// Keying the map by actor drops repeats, while LinkedHashMap keeps
						// first-seen order, so actors lists each name once.
						actorsMap.put(streamPhrase.actor, streamPhrase.actor);
					}

					// Shifts each sentence to start where the previous one ended, giving running
					// times: durations 2.0 and 3.0 give spans 0 to 2 and 2 to 5.
					if (streamSentenceLast != null) {
						streamSentence.timestamp_start += streamSentenceLast.timestamp_end;
						streamSentence.timestamp_end += streamSentenceLast.timestamp_end;
					}
					streamSentenceLast = streamSentence;
				}

				this.sentences_num = sentencesList.size();
				this.sentences = sentencesList.toArray(new StreamInfo.StreamSentence[this.sentences_num]);

				this.phrases_num = phrasesList.size();
				this.phrases = phrasesList.toArray(new StreamPhrase[this.phrases_num]);

				this.actors_num = actorsMap.size();
				this.actors = actorsMap.values().toArray(new String[this.actors_num]);

			}
		}

		this.output = new StreamInfo.StreamOutput();

		this.initialized = true;
		return this;
	}
	
	public StreamInfo parsesnippet(String raw, String strJson) {
		JSONObject jsonRoot;
		try {
			jsonRoot = new JSONObject(strJson);
		} catch (JSONException e) {
			return null;
		}
		
		// Snippet phrases use their name field directly as url_remote, so this host is not
		// prefixed to them.
		this.host = URLContainer.URL_QINIU;
		
		this.raw = raw;
		if (jsonRoot.has("snippets")) {
			JSONArray jsonData = jsonRoot.optJSONArray("snippets");
			if (jsonData != null && jsonData.length() > 0) {
				List<StreamSentence> sentencesList = new LinkedList<StreamInfo.StreamSentence>();
				List<StreamPhrase> phrasesList = new LinkedList<StreamInfo.StreamPhrase>();
				Map<String, String> actorsMap = new LinkedHashMap<String, String>();
				
				StreamSentence streamSentenceLast = null;
				
				for (int i = 0, j = jsonData.length(); i < j; i++) {
					// a snippet without a checklist entry (empty, missing or shorter list) is selected
					if(mCheckedlist != null && i < mCheckedlist.size()){
						if(!mCheckedlist.get(i))
							continue;
					}
					JSONObject jsonObject = jsonData.optJSONObject(i);
					StreamInfo.StreamSentence streamSentence = new StreamInfo.StreamSentence().parsesnippet(jsonObject);
					
					sentencesList.add(streamSentence);
					
					for (StreamInfo.StreamPhrase streamPhrase : streamSentence.phrases) {
						streamPhrase.url_remote = streamPhrase.vid_remote;
						
						phrasesList.add(streamPhrase);
						actorsMap.put(streamPhrase.actor, streamPhrase.actor);
					}
					
					// Sentences for skipped snippets are never created, so the timestamps run over
					// the selected snippets only.
					if (streamSentenceLast != null) {
						streamSentence.timestamp_start += streamSentenceLast.timestamp_end;
						streamSentence.timestamp_end += streamSentenceLast.timestamp_end;
					}
					streamSentenceLast = streamSentence;
				}
				
				this.sentences_num = sentencesList.size();
				this.sentences = sentencesList.toArray(new StreamInfo.StreamSentence[this.sentences_num]);
				
				this.phrases_num = phrasesList.size();
				this.phrases = phrasesList.toArray(new StreamPhrase[this.phrases_num]);
				
				this.actors_num = actorsMap.size();
				this.actors = actorsMap.values().toArray(new String[this.actors_num]);
				
			}
		}
		
		this.output = new StreamInfo.StreamOutput();
		
		this.initialized = true;
		return this;
	}
	/**
	 * True only on objects returned by parse or parsesnippet, since a parse failure returns null
	 * instead.
	 */
	public boolean initialized() {
		return this.initialized;
	}

	/**
	 * One line of the sequence. timestamp_end first holds the sum of its phrase durations, and the
	 * outer parse then offsets both timestamps.
	 */
	public static class StreamSentence implements Serializable  {

		private static final long serialVersionUID = 1L;

		public String raw = null;
		public int index = -1;
		
		public int phrases_num = 0;
		/**
		 * Starts as an empty array so that loops over phrases still work for sentences parsed
		 * without a phrases array.
		 */
		public StreamInfo.StreamPhrase phrases[] = new StreamInfo.StreamPhrase[0];
		public double timestamp_start = 0;
		public double timestamp_end = 0;

		public String image_local = null;

		public StreamSentence() {
		}

		public StreamInfo.StreamSentence parse(JSONObject jsonObject) {

			this.raw = jsonObject.optString("raw");
			this.index = jsonObject.optInt("index");

			if (jsonObject.has("phrases")) {
				JSONArray jsonPhrases = jsonObject.optJSONArray("phrases");
				if (jsonPhrases != null && jsonPhrases.length() > 0) {
					List<StreamInfo.StreamPhrase> phrasesList = new LinkedList<StreamInfo.StreamPhrase>();
					for (int i = 0, j = jsonPhrases.length(); i < j; i++) {
						JSONObject jsonSubObject = jsonPhrases.optJSONObject(i);
						StreamInfo.StreamPhrase streamPhrase = new StreamInfo.StreamPhrase().parse(jsonSubObject);
						phrasesList.add(streamPhrase);

						this.timestamp_end += streamPhrase.duration;
					}

					this.phrases_num = phrasesList.size();
					this.phrases = phrasesList.toArray(new StreamInfo.StreamPhrase[this.phrases_num]);
				}
			}

			return this;
		}

		public StreamInfo.StreamSentence parsesnippet(JSONObject jsonObject) {

			List<StreamInfo.StreamPhrase> phrasesList = new LinkedList<StreamInfo.StreamPhrase>();
			StreamInfo.StreamPhrase streamPhrase = new StreamInfo.StreamPhrase().parsesnippet(jsonObject);
			phrasesList.add(streamPhrase);

			// StreamPhrase.parsesnippet never sets duration, so this adds 0 and every snippet
			// timestamp stays 0.
			this.timestamp_end += streamPhrase.duration;

			this.phrases_num = phrasesList.size();
			this.phrases = phrasesList.toArray(new StreamInfo.StreamPhrase[this.phrases_num]);

			return this;
		}

	}

	public static class StreamPhrase {
		public String source = null;
		public String word = null;
		public double duration = 0;
		public String video_id = null;
		public String original = null;
		public String actor = null;

		public String url_remote = null;
		public String vid_remote;
		public String path_local = null;

		public StreamPhrase() {

		}

		/**
		 * Missing fields read as empty strings, and a missing duration reads as NaN, which then
		 * spreads into the sentence timestamps.
		 */
		public StreamInfo.StreamPhrase parse(JSONObject jsonObject) {
			this.source = jsonObject.optString("source");
			this.word = jsonObject.optString("word");
			this.duration = jsonObject.optDouble("duration");
			this.video_id = jsonObject.optString("video_id");
			this.original = jsonObject.optString("original");
			this.actor = jsonObject.optString("actor");
			
			// Only IDs made purely of digits and uppercase letters are turned into a URL through
			// URLContainer. Anything else, including an empty ID, is used as it is: "AB12" is
			// resolved, "ab12" is kept.
			if(video_id!=null && video_id.matches("^[0-9A-Z]+$") ){
				
				this.vid_remote = URLContainer.getVideoURLByVideoID(video_id);
				
			}else{
				
				this.vid_remote = video_id;
				
			}
			
			return this;
		}
		/**
		 * Maps the snippet fields dialogue, name and program onto word, video_id and original;
		 * source and duration keep their defaults.
		 */
		public StreamInfo.StreamPhrase parsesnippet(JSONObject jsonObject) {
			this.word = jsonObject.optString("dialogue");
			this.video_id = jsonObject.optString("name");
			this.original = jsonObject.optString("program");
			this.actor = jsonObject.optString("actor");
			this.vid_remote = video_id;
			
			return this;
		}

	}

	/**
	 * Holds director and output file details; every field is null when parse or parsesnippet
	 * creates it.
	 */
	public static class StreamOutput {
		public String director_name = null;
		public String director_image = null;

		public String output_dir = null;
		public String output_video = null;
		public String output_videost = null;
		public String output_snap = null;

		public StreamOutput() {

		}
	}
}
