/*
 * Checks Sensitive.parse on four inputs as a plain JUnit test with no device. One match gives
 * index 0 and a word with its text, start, length and action. An empty match list gives index -1,
 * no words and null text. An empty string gives index 1000, and text that is not JSON comes back
 * as the result's text with no words.
 */
package com.kwai.opensdk.allin.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.kwai.opensdk.allin.client.model.SensitiveResult;

import org.junit.Test;

public class SensitiveTest {

    @Test
    public void parsesMatchesAndTellsNoMatchFromEmptyAndBadInput() {
        SensitiveResult found = Sensitive.parse(
                "{\"matchResults\":[{\"matchedText\":\"bad\",\"position\":4,\"length\":3,\"action\":\"replace\"}]}");
        assertEquals(0, found.index);
        assertEquals(1, found.words.length);
        assertEquals("bad", found.words[0].text);
        assertEquals(4, found.words[0].startIndex);
        assertEquals(3, found.words[0].length);
        assertEquals("replace", found.words[0].action);

        SensitiveResult none = Sensitive.parse("{\"matchResults\":[]}");
        assertEquals(-1, none.index);
        assertEquals(0, none.words.length);
        assertNull(none.text);

        assertEquals(1000, Sensitive.parse("").index);
        SensitiveResult bad = Sensitive.parse("not json");
        assertEquals("not json", bad.text);
        assertEquals(0, bad.words.length);
    }
}
