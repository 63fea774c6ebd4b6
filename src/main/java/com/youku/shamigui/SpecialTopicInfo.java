/*
 * Turns paginated JSON responses into topic items and shot snippets. ParseInfo appends
 * TopicItemInfo entries from "results" to items, and ParseSnippetlistInfo appends SnippetInfo
 * entries to snippetitems. Both store count, next and previous and remember the last string they
 * parsed. Each topic's liked state is restored from SharedPreference, and CopyTo hands the item
 * list to the adapter.
 */
package com.youku.shamigui;

import android.util.Log;

import com.youku.shamigui.ui.widget.SharedPreference;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpecialTopicInfo {
	public static class SnippetInfo
	{
		public String dialogue;
		public String id; //镜头Id
		public String name; //镜头名称
		public String program; //电视剧名称
		public String topic; //专题名称
		public String actor; //演员姓名
		
		public String json;
	}
	public static class TopicItemInfo
	{
		public String id;
		public String title;			//标题
		public String video_addr;	//视频地址
		public String picture_addr;	//图片地址
		public int thumbs_up;		//点赞数量
		public int forward;	//分享数量
		public ArrayList<SnippetInfo> snippets = new ArrayList<SnippetInfo>(); // 该微电影类包含的镜头列表
		public String createtime; //创建时间
		
		public boolean isDanzan;
		
		public String json;
	}
	int count; //视频专题数量
	String next; //下一页路径
	String previous; //上一页路径

	public ArrayList<TopicItemInfo> items = new ArrayList<TopicItemInfo>();
	public ArrayList<SnippetInfo> snippetitems = new ArrayList<SpecialTopicInfo.SnippetInfo>();
	
	/**
	 * Last string a parse method completed. ParseInfo and ParseSnippetlistInfo both set it.
	 */
	private String json;
	
	/**
	 * Leaves json unchanged, so calling ParseInfo with the same string after Clean returns 0 and
	 * adds nothing.
	 */
	public void Clean()
	{
		items.clear();
		snippetitems.clear();
	}
	
	/**
	 * Shallow copy: the target shares the same TopicItemInfo objects.
	 */
	public void CopyTo(SpecialTopicInfo infos)
	{
		infos.items.clear();
		infos.items.addAll(items);
	}
	
	/**
	 * Returns 0 when strJson equals the last parsed string, -1 on a JSON error and 1 otherwise.
	 * Parsed items are appended to the list, which is never cleared here.
	 */
	public int ParseInfo(String strJson)
	{
		try {
			if ( strJson.equals(json) )
				return 0;
			
		    JSONObject resposeData = new JSONObject(strJson);

		    if(resposeData==null)
		    	return -1;
		    // getString throws when "next" or "previous" is absent, which gives -1 before any item
		    // is added. A response without "count" still returns 1 and adds nothing.
		    if ( resposeData.has("count"))
		    {
				count = resposeData.getInt("count");
            	next = resposeData.getString("next");
            	previous = resposeData.getString("previous");
		    	if ( resposeData.has("results") )
		    	{
		    		JSONArray array = resposeData.optJSONArray("results");
		    		if ( array != null && array.length() > 0 )
		    			for ( int i=0 ; i<array.length(); i++ )
		    			{
		    				JSONObject topicData = array.optJSONObject(i);
		    				TopicItemInfo ItemInfo = ParseItem(topicData);
		    				items.add(ItemInfo);
		    			}
		    	}
		    }
		    
		} catch (JSONException e) {
			Log.e("SpecialTopicInfo",e.getMessage());
			return -1;
		}
		json = strJson;
		return 1;
	}
	
	/**
	 * Returns null when the string is not valid JSON.
	 */
	public static TopicItemInfo ParseItem(String strJson)
	{
		TopicItemInfo info = null;
		try {
			JSONObject topicData = new JSONObject(strJson);
			info = ParseItem(topicData);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return info;
	}
	
	/**
	 * optString yields "" and optInt yields 0 for missing keys, so fields are never left unset.
	 * The full object is also kept as text in json.
	 */
	public static TopicItemInfo ParseItem(JSONObject topicData)
	{
		TopicItemInfo info = new TopicItemInfo();

		info.json = topicData.toString();
		info.id = topicData.optString("id");
		info.title = topicData.optString("title");
		info.video_addr = topicData.optString("video_addr");
		info.picture_addr = topicData.optString("picture_addr");
		info.thumbs_up = topicData.optInt("thumbs_up");
		info.forward = topicData.optInt("forward");
		info.createtime = topicData.optString("createtime");
		info.isDanzan =  SharedPreference.getBoolean("topics" + info.id, false);
		
		if ( topicData.has("snippets") )
    	{
    		JSONArray array = topicData.optJSONArray("snippets");
    		if ( array != null && array.length() > 0 )
    			for ( int j=0 ; j<array.length(); j++ )
    			{
    				JSONObject itemData = array.optJSONObject(j);
    				SnippetInfo itemInfo = ParseSnippet(itemData);
    				info.snippets.add(itemInfo);
    			}
    	}

		return info;
	}
	
	public static SnippetInfo ParseSnippet(String strJson)
	{
		SnippetInfo info = null;
		try {
			JSONObject snippetData = new JSONObject(strJson);
			info = ParseSnippet(snippetData);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return info;
	}
	
	public static SnippetInfo ParseSnippet(JSONObject snippetData)
	{
		SnippetInfo info = new SnippetInfo();

		info.json = snippetData.toString();
		info.id = snippetData.optString("id");
		info.name = snippetData.optString("name");
		info.dialogue = snippetData.optString("dialogue");
		info.actor = snippetData.optString("actor");
		info.program = snippetData.optString("program");
		info.topic = snippetData.optString("topic");
		
		return info;
	}
	
	/**
	 * Same flow as ParseInfo but with no check for a repeated string, and it fills snippetitems.
	 * It still sets json, so a later ParseInfo given the same string returns 0.
	 */
	public int ParseSnippetlistInfo(String strJson){

			try {
			    JSONObject resposeData = new JSONObject(strJson);

			    if(resposeData==null)
			    	return -1;
			    if ( resposeData.has("count"))
			    {
					count = resposeData.getInt("count");
	            	next = resposeData.getString("next");
	            	previous = resposeData.getString("previous");
			    	if ( resposeData.has("results") )
			    	{
			    		JSONArray array = resposeData.optJSONArray("results");
			    		if ( array != null && array.length() > 0 )
			    			for ( int i=0 ; i<array.length(); i++ )
			    			{
			    				JSONObject snippetData = array.optJSONObject(i);
			    				SnippetInfo ItemInfo = ParseSnippet(snippetData);
			    				snippetitems.add(ItemInfo);
			    			}
			    	}
			    }
			    
			} catch (JSONException e) {
				Log.e("SpecialTopicInfo",e.getMessage());
				return -1;
			}
			json = strJson;
			return 1;
		}
}
