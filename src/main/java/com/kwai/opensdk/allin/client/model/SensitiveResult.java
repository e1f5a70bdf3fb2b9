/*
 * Plain result holder. Its constructor sets an empty words array and index -1, so an unmatched
 * result needs no null checks.
 */
package com.kwai.opensdk.allin.client.model;

/**
 * Result of Sensitive.parse. Starts as "nothing matched": no words and index -1.
 */
public class SensitiveResult {
    public Word[] words;
    public int index;
    public String text;

    public SensitiveResult() {
        words = new Word[0];
        index = -1;
    }
}
