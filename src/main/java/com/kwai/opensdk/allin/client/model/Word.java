/*
 * Plain holder for one match: its text, start offset, length and action.
 */
package com.kwai.opensdk.allin.client.model;

/**
 * One sensitive word found in the text.
 */
public class Word {
    public String text;
    public int startIndex;
    public int length;
    public String action;
}
