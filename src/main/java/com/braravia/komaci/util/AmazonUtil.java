/*
 * Provides one lazily created, process-wide AWS credentials provider built from key string
 * resources, and turns a file path or URI into an object key under a tmp prefix.
 */
package com.braravia.komaci.util;

import android.content.Context;

import com.braravia.komaci.R;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.internal.StaticCredentialsProvider;

public class AmazonUtil {
    private static AWSCredentialsProvider provider;

    /**
     * The first call reads the resources through its context and caches the provider; later calls
     * return the cached one whatever context they pass.
     */
    public static AWSCredentialsProvider getCredentialsProvider(Context context){
        if(provider==null){
            BasicAWSCredentials credentials = new BasicAWSCredentials(context.getString(R.string.aws_access_key), context.getString(R.string.aws_secret_key));
            provider = new StaticCredentialsProvider(credentials);
        }
        return provider;
    }

    public static String getObjectKey(Context context,String uri){
        String objectKey;
        // If "tmp" appears anywhere, the key runs from its first occurrence, so "/x/tmp/y.png"
        // gives "tmp/y.png". Otherwise the last segment, with its leading slash, is prefixed and
        // spaces become underscores, so "/a/b c.jpg" gives "tmp/b_c.jpg".
        if(uri.contains("tmp")){
            objectKey = uri.substring(uri.indexOf("tmp"),uri.length());
        }else{
            objectKey = "tmp"+uri.substring(uri.lastIndexOf("/"),uri.length()).replace(" ","_");
        }
        return objectKey;
    }
}
