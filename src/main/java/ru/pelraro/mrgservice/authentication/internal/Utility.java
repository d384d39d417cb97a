/*
 * Helpers for web-based login flows: parsing redirect URIs into Bundles, reading numbers from
 * them, URL encoding and decoding, building https URIs, and detecting browser Custom Tabs support.
 * The methods are static and stateless, and parseResponseUri builds on parseUrlQueryString.
 */
package ru.pelraro.mrgservice.authentication.internal;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;

public class Utility {
    private static final String UTF8 = "UTF-8";

    // Matches array-style query keys such as "ids[0]"
    private static final Pattern arrayPattern = Pattern.compile("(\\w+)(\\[\\d\\])");

    private static final String[] CHROME_PACKAGES = {
        "com.android.chrome",
        "com.chrome.beta",
        "com.chrome.dev"
    };

    /**
     * Query and fragment are parsed separately and merged, so fragment values replace query values
     * with the same key: query code=1 with fragment code=2&t=x yields code=2 and t=x.
     */
    public static Bundle parseResponseUri(String url) {
        Uri u = Uri.parse(url);
        Bundle bundle = parseUrlQueryString(u.getQuery());
        bundle.putAll(parseUrlQueryString(u.getFragment()));
        return bundle;
    }

    /**
     * Splits on & and each pair on its first =, URL-decoding both sides. Keys shaped like
     * name[digit] collect into a string list under name, in query order. Other keys become plain
     * strings; a later duplicate overwrites an earlier one, and a pair with no = maps to "". So
     * ids[0]=a&ids[1]=b&x=1 gives ids=[a,b] and x="1". Null or empty input gives an empty Bundle.
     */
    public static Bundle parseUrlQueryString(String url) {
        Bundle bundle = new Bundle();
        if (!MRGSStringUtils.isEmpty(url)) {
            String array[] = url.split("&");
            Map<String,ArrayList<String>> arrays = new HashMap<String,ArrayList<String>>();
            for (String dest : array) {
                String[] pair = dest.split("=", 2);
                try {
                    if (pair.length == 2) {
                        String key = URLDecoder.decode(pair[0], UTF8);
                        String value = URLDecoder.decode(pair[1], UTF8);
                        Matcher m = arrayPattern.matcher(key);
                        if (m.matches()) {
                            key = m.group(1);
                            ArrayList<String> list = arrays.get(key);
                            if (list == null) {
                                list = new ArrayList<String>();
                            }
                            list.add(value);
                            arrays.put(key, list);
                        } else {
                            bundle.putString(key, value);
                        }
                    } else if (pair.length == 1) {
                        bundle.putString(URLDecoder.decode(pair[0], UTF8), "");
                    }
                } catch (UnsupportedEncodingException e) {
                    MRGSLog.error(e);
                }
            }
            // Lists are written after the loop, so a list replaces a plain value stored under the
            // same base name.
            if (!arrays.isEmpty()) {
                for(Map.Entry<String,ArrayList<String>> entry : arrays.entrySet()) {
                    ArrayList<String> values = entry.getValue();
                    bundle.putStringArrayList(entry.getKey(), values);
                }
            }
        }
        return bundle;
    }

    /**
     * Accepts a Long or a numeric String, so "42" gives 42. A null bundle, a missing key, "abc" or
     * any other type all give 0, which cannot be told apart from a stored zero.
     */
    public static long getBundleLong(Bundle bundle, String key) {
        if (bundle == null) {
            return 0;
        }

        Object value = bundle.get(key);
        if (value instanceof Long) {
            return (Long)value;
        } else if (value instanceof String) {
            try {
                return Long.parseLong((String)value);
            } catch (NumberFormatException ignored) {}
        }

        return 0;
    }

    /**
     * Form encoding turns a space into '+'; on UnsupportedEncodingException the input is returned
     * unchanged.
     */
    public static String encodeUrl(String value) {
        try {
            return URLEncoder.encode(value, UTF8);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return value;
        }
    }

    /**
     * '+' decodes to a space; on UnsupportedEncodingException the input is returned unchanged.
     */
    public static String decodeUrl(String value) {
        try {
            return URLDecoder.decode(value, UTF8);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return value;
        }
    }

    /**
     * The scheme is always https, and only String-valued parameters are appended: {k=v, n=5L}
     * yields a query of just k=v.
     */
    public static Uri buildUri(String authority, String path, Bundle parameters) {
        Uri.Builder b = new Uri.Builder();
        b.scheme("https");
        b.authority(authority);
        b.path(path);
        if (parameters != null) {
            for (String key : parameters.keySet()) {
                Object parameter = parameters.get(key);
                if (parameter instanceof String) {
                    b.appendQueryParameter(key, (String) parameter);
                }
            }
        }
        return b.build();
    }

    /**
     * First lists activities that can browse an http URI, then keeps those whose package also
     * resolves the Custom Tabs service action. Returns true if at least one does, false if none
     * do.
     */
    public static boolean isCustomTabSupported(Context context) {
        MRGSLog.function();
        final PackageManager pm = context.getPackageManager();
        List<ResolveInfo> infos = pm.queryIntentActivities(
            new Intent()
                .setAction(Intent.ACTION_VIEW)
                .addCategory(Intent.CATEGORY_BROWSABLE)
                .setData(Uri.fromParts("http", "", null)),
            0);
        List<ResolveInfo> supportedApplication = new ArrayList<>();
        for (ResolveInfo info: infos) {
            Intent intent = new Intent();
            intent.setAction("android.support.customtabs.action.CustomTabsService");
            intent.setPackage(info.activityInfo.packageName);
            if (pm.resolveService(intent, 0) != null) {
                MRGSLog.vp("MRGSAuthentication found an application supported custom tabs " + info.activityInfo.packageName);
                supportedApplication.add(info);
            }
        }
        MRGSLog.vp("MRGSAuthentication total found applications: " + supportedApplication.size());
        return !supportedApplication.isEmpty();
    }
}
