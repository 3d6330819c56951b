/*
 * Accepts a payment token either as bare text or inside an https link. extractToken trims the
 * input and first tries it as a token. Failing that, it splits off the scheme, host and path and
 * hands them to extractPayToken, which checks the host and the /j/pay/ prefix before validating
 * the rest with isToken.
 */
package app.util;

import java.util.regex.Pattern;

/**
 * Recognizes payment tokens, either given directly or wrapped in an
 * https://&lt;host&gt;/j/pay/&lt;token&gt; link on one of the two accepted hosts.
 */
public abstract class PayLinks {

    public static final Pattern tokenPattern = Pattern.compile("JW1\\.[0-9a-z]{1,11}\\.[0-9a-z]{1,9}\\.[A-Za-z0-9_-]{16}\\.[A-Za-z0-9_-]{22}");
    public static final Pattern shortCodePattern = Pattern.compile("CB[1-9A-HJ-NP-Za-km-z]{36}");

    public static boolean isToken(String value) {
        // Because && binds tighter than ||, the 80-character cap applies only to the dotted JW1
        // form, while a short code must match the whole 38-character pattern.
        return value != null && value.length() <= 80 && tokenPattern.matcher(value).matches()
                || value != null && shortCodePattern.matcher(value).matches();
    }

    /** Extracts only a tokenized pay link from the two accepted short-link hosts. */
    public static String extractPayToken(String scheme, String host, String pathAndQuery) {
        if (!"https".equalsIgnoreCase(scheme) || host == null) return null;
        if ((!"pay-host.example".equalsIgnoreCase(host)
                && !"partner.example".equalsIgnoreCase(host))
                || pathAndQuery == null) {
            return null;
        }
        if (!pathAndQuery.startsWith("/j/pay/")) return null;
        // Drops the seven characters of "/j/pay/". A query string is not removed, so
        // "/j/pay/TOKEN?a=1" fails isToken and yields null.
        String payToken = pathAndQuery.substring(7);
        if (payToken.endsWith("/")) {
            payToken = payToken.substring(0, payToken.length() - 1);
        }
        return isToken(payToken) ? payToken : null;
    }

    /**
     * Extracts the payment token from plain text or a supported short pay link.
     */
    public static String extractToken(String message) {
        if (message == null) return null;
        message = message.trim();
        if (isToken(message)) return message;
        int separator = message.indexOf("://");
        if (separator < 0) return null;
        String scheme = message.substring(0, separator);
        String afterScheme = message.substring(separator + 3);
        // The host runs up to the first slash. A link with no path returns null, and a port stays
        // part of host and fails the host check.
        int hostEnd = afterScheme.indexOf('/');
        if (hostEnd < 0) return null;
        String host = afterScheme.substring(0, hostEnd);
        String pathAndQuery = afterScheme.substring(hostEnd);
        return extractPayToken(scheme, host, pathAndQuery);
    }

}
