package com.cynonex.common.utils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Reads the EUR file of a recording (UTF-8 text: "#EUR 1 unit=70", one line per 70 ms unit,
 * then "#SCORE total" and "#COMMENT text").
 */
public class EurFileUtils
{
    private static final String COMMENT_TAG = "#COMMENT";

    /** The overall comment of the recording, or null when the file has none or cannot be read. */
    public static String getTotalComment(String eurFilePath)
    {
        String comment = null;
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(eurFilePath), StandardCharsets.UTF_8)))
        {
            String line;
            while ((line = reader.readLine()) != null)
            {
                if (line.startsWith(COMMENT_TAG))
                {
                    comment = line.substring(COMMENT_TAG.length()).trim();
                }
            }
        }
        catch (IOException e)
        {
            return null;
        }
        return comment;
    }
}
