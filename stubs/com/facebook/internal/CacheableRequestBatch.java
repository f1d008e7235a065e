// Stand-in for the Facebook SDK (a sign-in service): see the README.
package com.facebook.internal;

import com.facebook.Request;

import java.util.ArrayList;
import java.util.Arrays;

/** Requests sent together. */
public class CacheableRequestBatch extends ArrayList<Request> {
    public CacheableRequestBatch(Request... requests) {
        super(Arrays.asList(requests));
    }
}
