/*
 * Holds the parsed state of a paged list of items read from JSON: the item list plus counters such
 * as the total count and page count. Each Parse...Info method reads a response string, maps every
 * entry of its results array to an ItemInfo through one of the item parsers and appends it, so
 * repeated calls accumulate items until Clean empties the list. The square item parser also looks
 * up stored like and dislike flags through SharedPreference, keyed by category and id. The Info
 * parsers return false when the string is not a valid JSON object.
 */
package com.youku.shamigui;

import com.youku.shamigui.ui.widget.SharedPreference;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemListInfo {

    public String msg = null;
    public long servertime = 0;
    public int HomeCount = 0;
    /**
     * Starts at 2 and Clean resets it to 2; ParseSquareInfo replaces it with the count split into
     * pages of ten.
     */
    public int UnlivingTotalPage = 2;//获取总的页数
    public int UnlivingTotalCount = 0;
    public int UnlivingCurrentCount = 0;
    public ArrayList<ItemInfo> items = new ArrayList<ItemInfo>();//获取到的所有items
    public String nexturl;//下一条url

    /**
     * Resets the list and counters but leaves msg, servertime and nexturl as they were.
     */
    public void Clean() {
        items.clear();
        HomeCount = 0;
        UnlivingTotalPage = 2;
        UnlivingTotalCount = 0;
        UnlivingCurrentCount = 0;
    }

    /**
     * Copies the counters and replaces the target's items with this list's entries; the ItemInfo
     * objects are shared, not duplicated, and nexturl is not copied.
     */
    public void CopyTo(ItemListInfo infos) {
        infos.msg = msg;
        infos.servertime = servertime;
        infos.HomeCount = HomeCount;
        infos.UnlivingTotalPage = UnlivingTotalPage;
        infos.UnlivingTotalCount = UnlivingTotalCount;
        infos.UnlivingCurrentCount = UnlivingCurrentCount;
        infos.items.clear();
        infos.items.addAll(items);
    }

    public boolean ParseSquareInfo(String jsonStr){
        try {
            JSONObject jsons = new JSONObject(jsonStr);
            // count must be an integer string: if it is missing or non-numeric, parseInt throws
            // NumberFormatException, which the JSONException handler below does not catch.
            HomeCount = Integer.parseInt(jsons.optString("count"));
            // Pages of ten, rounded up: a count of 25 gives ceil(2.5) = 3 pages, and a count of 0
            // gives 0.
            UnlivingTotalPage = (int)Math.ceil(HomeCount/10.0);
            nexturl = jsons.optString("next");

            // New entries go after any already in items; a missing or empty results array adds
            // nothing and the method still returns true.
            if (jsons.has("results"))
            {
                int Count = 0;
                JSONArray jsontreeArray = jsons.optJSONArray("results");
                if (jsontreeArray != null && jsontreeArray.length() > 0) {
                    Count += jsontreeArray.length();
                    for (int i = 0; i < jsontreeArray.length(); i++) {
                        JSONObject json = jsontreeArray.optJSONObject(i);
                        ItemInfo item = ParseSquareItem(json);
                        items.add(item);
                    }
                }
            }
        } catch (JSONException e) {
            return false;
        }

        return true;
    }
    /**
     * Handles entries the same way as ParseSquareInfo but leaves HomeCount, the page count and
     * nexturl untouched, appending only the items.
     */
    public boolean ParseUnSquareInfo(String jsonStr){
        try {
            JSONObject jsons = new JSONObject(jsonStr);

            if (jsons.has("results"))
            {
                int Count = 0;
                JSONArray jsontreeArray = jsons.optJSONArray("results");
                if (jsontreeArray != null && jsontreeArray.length() > 0) {
                    Count += jsontreeArray.length();
                    int tmpCount = items.size();
                    for (int i = 0; i < jsontreeArray.length(); i++) {
                        JSONObject json = jsontreeArray.optJSONObject(i);
                        ItemInfo item = ParseSquareItem(json);
                        items.add(item);
                    }
                }
            }
        } catch (JSONException e) {
            return false;
        }

        return true;
    }

    /**
     * Maps one result entry to an ItemInfo; optString and optInt return default values for absent
     * keys instead of failing.
     */
    public ItemInfo ParseSquareItem(JSONObject json) {
        ItemInfo item = new ItemInfo();

        item.item_id = json.optString("id");
        item.title = json.optString("title");
        item.video_url = json.optString("video_addr");
        item.phone_img_url = json.optString("picture_addr");
        item.itype = json.optString("category");
        item.topic_id = json.optString("topic");
        // The "line" field fills line_id for UGC and DLG but ugc_id for UGC_PAI.
        if(item.itype.equals("UGC") || item.itype.equals("DLG"))
        {
            item.line_id = json.optString("line");
        }else if(item.itype.equals("UGC_PAI"))
        {
            item.ugc_id = json.optString("line");
        }
        item.director = json.optString("user");

        item.time = json.optString("createtime");
        item.dianzan_count = json.optInt("thumbs_up");
        item.cai_count = json.optInt("thumbs_down");
        item.zhuanfa_count = json.optInt("foward");
        item.director = json.optString("nick_name");
        item.directorhead_img_url = json.optString("head_portrait");

        if(item.itype.equals("UGC") || item.itype.equals("DLG") )
        {
            item.isDanzan = SharedPreference.getBoolean("linesdianzan" + item.line_id, false);
        }else if(item.itype.equals("PGC"))
        {
            item.isDanzan = SharedPreference.getBoolean("topics"+ item.topic_id ,false);
        }else if(item.itype.equals("UGC_PAI"))
        {
            item.isDanzan = SharedPreference.getBoolean("ugc"+ item.ugc_id ,false);
        }

        // Only DLG items read a stored disliked flag.
        if(item.itype.equals("DLG") )
        {
            item.isCai = SharedPreference.getBoolean("linescai" + item.line_id, false);
        }

        return item;
    }

    /**
     * Needs no list instance; maps a line entry, storing its code as lines and its id as line_id.
     */
    public static ItemInfo ParseLinesItem(JSONObject json) {
        ItemInfo item = new ItemInfo();

        item.director = json.optString("owner");
        item.title = json.optString("title");
        item.lines = json.optString("code");
        item.video_url = json.optString("video_addr");
        item.phone_img_url =  json.optString("picture_addr");
        item.line_id = json.optString("id");
        item.dianzan_count = json.optInt("thumbs_up");
        item.cai_count = json.optInt("thumbs_down");
        item.zhuanfa_count = json.optInt("foward");

        return item;
    }

    /**
     * Reads the total into HomeCount without touching the page count, then appends one
     * snippet-shaped item per result.
     */
    public boolean ParseSpecialTopicSnippetInfo(String jsonStr){
        try {
            JSONObject jsons = new JSONObject(jsonStr);
            HomeCount = Integer.parseInt(jsons.optString("count"));

            if (jsons.has("results"))
            {
                int Count = 0;
                JSONArray jsontreeArray = jsons.optJSONArray("results");
                if (jsontreeArray != null && jsontreeArray.length() > 0) {
                    Count += jsontreeArray.length();
                    for (int i = 0; i < jsontreeArray.length(); i++) {
                        JSONObject json = jsontreeArray.optJSONObject(i);
                        ItemInfo item = ParseSpecialtopicsnippetItem(json);
                        items.add(item);
                    }
                }
            }
        } catch (JSONException e) {
            return false;
        }

        return true;
    }

    /**
     * Snippet fields map as actor to director, program to title, dialogue to lines and name to
     * video_url.
     */
    public ItemInfo ParseSpecialtopicsnippetItem(JSONObject json) {
        ItemInfo item = new ItemInfo();

        item.item_id = json.optString("id");
        item.director = json.optString("actor");
        item.title = json.optString("program");
        item.lines = json.optString("dialogue");
        item.video_url = json.optString("name");
        item.topic_id = json.optString("topic");

        return item;
    }

    /**
     * Parses the same way as ParseSpecialTopicSnippetInfo, with the snippet item mapping used for
     * each result.
     */
    public boolean ParseSpecialTopicInfo(String jsonStr){
        try {
            JSONObject jsons = new JSONObject(jsonStr);
            HomeCount = Integer.parseInt(jsons.optString("count"));

            if (jsons.has("results"))
            {
                int Count = 0;
                JSONArray jsontreeArray = jsons.optJSONArray("results");
                if (jsontreeArray != null && jsontreeArray.length() > 0) {
                    Count += jsontreeArray.length();
                    for (int i = 0; i < jsontreeArray.length(); i++) {
                        JSONObject json = jsontreeArray.optJSONObject(i);
                        ItemInfo item = ParseSpecialtopicsnippetItem(json);
                        items.add(item);
                    }
                }
            }
        } catch (JSONException e) {
            return false;
        }
        return true;
    }

    /**
     * Produces the same field mapping as ParseSpecialtopicsnippetItem.
     */
    public ItemInfo ParseSpecialtopicItem(JSONObject json) {
        ItemInfo item = new ItemInfo();

        item.item_id = json.optString("id");
        item.director = json.optString("actor");
        item.title = json.optString("program");
        item.lines = json.optString("dialogue");
        item.video_url = json.optString("name");
        item.topic_id = json.optString("topic");

        return item;
    }


    /**
     * One list entry; whether line_id or ugc_id is set depends on the category read by
     * ParseSquareItem.
     */
    public static class ItemInfo implements Serializable {

        public String item_id;

        public String title; //title of this item

        public long   datetime;

        public String time;

        public int cai_count;

        public int zhuanfa_count;

        public boolean isDanzan;//是否点赞了

        public boolean isCai;//是否踩了

        public int dianzan_count;

        public String itype;

        public String lines;//台词

        public String director;

        public String directorhead_img_url;//作者头像

        public String fangyan; //方言

        public String topic_id; //话题id

        public String video_url; //视频地址

        public String videoh5_url;

        public String phone_img_url;//所用图片的url
        public boolean bisopen;

        public String ugc_id;

        public String line_id;


    }
}
