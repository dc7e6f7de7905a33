package com.cynonex.MobileKTV.intonation.data.grade;

/**
 * The grade of a whole take: the mean score of the sentences reached, and a comment.
 */
public class EvReport
{
    public float  totalScore;
    public String comment;
}
