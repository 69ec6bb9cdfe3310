/*
 * Text and network helpers: one pulls http(s) links out of pasted or shared text, the other tells
 * whether a network is connected.
 */
package com.example.videodownloader.tik.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LinkUtils {

    private static final Pattern LINK = Pattern.compile("https?://\\S+", Pattern.CASE_INSENSITIVE);

    /** The http(s) links in the text, in the order they stand. */
    public static ArrayList<String> extractLinks(String text) {
        ArrayList<String> links = new ArrayList<>();
        Matcher matcher = LINK.matcher(text);
        while (matcher.find()) {
            links.add(matcher.group());
        }
        return links;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // With no active network the info is null, so the answer is false.
        return networkInfo != null && networkInfo.isConnected();
    }
}
