/*
 * Feeds hand-written JSON to StreamInfo.build and buildsnippet, to SpecialTopicInfo.ParseInfo and
 * to ItemListInfo's square parsers, then checks the fields they fill and what they return on bad
 * input. The phrase helper builds one phrase object with a fixed source and original. buildsnippet
 * depends on a checklist stored earlier by ParseSnippetlist, which is static state shared between
 * calls. The test therefore sets that checklist before building snippets and empties it
 * afterwards.
 */
package com.youku.shamigui.ui.util;

import static org.junit.Assert.*;

import android.app.Application;

import com.youku.shamigui.ItemListInfo;
import com.youku.shamigui.SpecialTopicInfo;
import com.youku.shamigui.ui.widget.SharedPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StreamInfoTest {

    /**
     * duration goes in as a JSON number and the rest as unescaped strings, so arguments must not
     * contain quotes.
     */
    private static String phrase(String word, double duration, String vid, String actor) {
        return "{\"source\":\"s\",\"word\":\"" + word + "\",\"duration\":" + duration + ",\"video_id\":\"" + vid
                + "\",\"original\":\"o\",\"actor\":\"" + actor + "\"}";
    }

    @Test
    public void parseMakesTimesCumulativeListsActorsOnceAndResolvesCapitalIds() {
        String json = "{\"host\":\"http://h\",\"id\":\"7\",\"data\":["
                + "{\"raw\":\"a\",\"phrases\":[" + phrase("a", 1.0, "AB12", "x") + "," + phrase("b", 1.0, "c/d.mp4", "y") + "]},"
                + "{\"raw\":\"b\",\"phrases\":[" + phrase("c", 1.5, "EF", "x") + "]}]}";
        StreamInfo info = StreamInfo.build("ab", json);

        assertEquals("7", info.lineid);
        assertEquals(2, info.sentences_num);
        // Times accumulate across sentences: sentence 0's phrases last 1.0 plus 1.0 and end at
        // 2.0, and sentence 1 starts there and adds 1.5, ending at 3.5.
        assertEquals(2.0, info.sentences[0].timestamp_end, 1e-9);
        assertEquals(2.0, info.sentences[1].timestamp_start, 1e-9);
        assertEquals(3.5, info.sentences[1].timestamp_end, 1e-9);
        // Actor x appears in two phrases but is listed once, in first-seen order.
        assertArrayEquals(new String[]{"x", "y"}, info.actors);
        // Per these assertions, a bare id like AB12 becomes host/AB12.mp4, while a path like
        // c/d.mp4 is joined to the host as is.
        assertEquals("http://h/AB12.mp4", info.phrases[0].url_remote);
        assertEquals("http://h/c/d.mp4", info.phrases[1].url_remote);
        // Text that is not JSON yields null rather than an exception.
        assertNull(StreamInfo.build("x", "not json"));
    }

    @Test
    public void aSentenceWithoutPhrasesAndSnippetsPastTheChecklistParse() {
        StreamInfo info = StreamInfo.build("ab", "{\"host\":\"http://h\",\"data\":[{\"raw\":\"a\"},"
                + "{\"raw\":\"b\",\"phrases\":[" + phrase("b", 1.0, "AB12", "x") + "]}]}");
        // The sentence without phrases still counts but adds no time, so the next sentence ends at
        // 1.0.
        assertEquals(2, info.sentences_num);
        assertEquals(1, info.phrases_num);
        assertEquals(1.0, info.sentences[1].timestamp_end, 1e-9);

        StreamInfo.ParseSnippetlist("{\"checklist\":[{\"checked\":\"0\"}]}"); // kept from a topic of one snippet
        StreamInfo snippets = StreamInfo.buildsnippet(null, "{\"snippets\":[{\"name\":\"a.mp4\"},{\"name\":\"b.mp4\"},{\"name\":\"c.mp4\"}]}");
        StreamInfo.ParseSnippetlist("{\"checklist\":[]}");
        // With the one-entry checklist in place, two of the three snippets are kept, starting from
        // b.mp4.
        assertEquals(2, snippets.phrases_num);
        assertEquals("b.mp4", snippets.phrases[0].url_remote);
    }

    @Test
    public void topicAndSquarePagesParseWithTheirErrorReturns() {
        SharedPreference.Init(RuntimeEnvironment.getApplication());
        SpecialTopicInfo topics = new SpecialTopicInfo();
        String page = "{\"count\":1,\"next\":null,\"previous\":null,\"results\":[{\"id\":\"3\",\"title\":\"t\","
                + "\"thumbs_up\":4,\"snippets\":[{\"id\":\"9\",\"name\":\"n.mp4\",\"dialogue\":\"d\"}]}]}";
        // The same page parsed twice returns 1 then 0, so a repeat adds nothing; items still holds
        // the first parse.
        assertEquals(1, topics.ParseInfo(page));
        assertEquals(0, topics.ParseInfo(page));
        assertEquals("n.mp4", topics.items.get(0).snippets.get(0).name);
        assertEquals(4, topics.items.get(0).thumbs_up);
        // -1 covers both a page without results and text that is not JSON.
        assertEquals(-1, topics.ParseInfo("{\"count\":1}"));
        assertEquals(-1, topics.ParseInfo("oops"));

        ItemListInfo square = new ItemListInfo();
        assertTrue(square.ParseSquareInfo("{\"count\":25,\"next\":\"http://n\",\"results\":["
                + "{\"id\":\"1\",\"category\":\"UGC\",\"line\":\"5\"},{\"id\":\"2\",\"category\":\"UGC_PAI\",\"line\":\"6\"}]}"));
        // The page total comes from count, 25 here, not from the two results on this page.
        assertEquals(3, square.UnlivingTotalPage);
        assertEquals("http://n", square.nexturl);
        // The UGC item takes line as line_id, while the UGC_PAI item's line lands in ugc_id, by
        // the asserted fields.
        assertEquals("5", square.items.get(0).line_id);
        assertEquals("6", square.items.get(1).ugc_id);
        assertFalse(square.ParseSquareInfo("oops"));
        assertTrue(square.ParseUnSquareInfo("{\"results\":[{\"id\":\"3\",\"category\":\"PGC\"}]}"));
        // ParseUnSquareInfo appends to the same items list, giving three.
        assertEquals(3, square.items.size());
    }
}
