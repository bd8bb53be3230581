package com.obdator.engine.accessibilitylib;

import java.net.IDN;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;

/**
 * Turns loosely typed URLs into an ASCII form that java.net.URI accepts, or returns "" when the
 * input has no usable host.
 */
class UrlChecker {
    private static final int MAX_HOST_NAME_LENGTH = 255;
    private static final int MAX_HOST_LABEL_LENGTH = 63;

    /**
     * The primary use case of this method is to obtain the hostname portion of a url.
     * Example: given URI "https://www.googleadservices.com/pagead/aclk?sa=l&ai=DChcSEwjH6MahwsjiAhVQbmwKHZwFBAsYABABGgJ1dg&sig=AOD64_1t_sSuQCaQfaKl9rL3W_Fw8TnzKw&adurl&ct=img&cd=&ved=0ahUKEwjZ_sOhwsjiAhW0HTQIHaowAekQgU8I8SMoVw&dct=1&nis=4",
     * this method returns the string "www.googleadservices.com". The method can also be used to obtain the domain String in the case of specifying "IP:port".
     * Example: given URI "203.0.113.123:80", this method returns "203.0.113.123"; applying a split("\\.") to it gives a string array of size 4.
     *
     * @param authority the input string.
     * @return the hostname portion of a url.
     */
    private static String extractHostFromAuthority(String authority) {
        if (authority == null) {
            return "";
        }
        final String PORT_SEPARATOR = ":";
        // Only the first colon counts: everything from it on is dropped. Without a colon, the
        // whole authority is taken as the host.
        int idx = authority.indexOf(PORT_SEPARATOR);

        return (idx != -1) ? authority.substring(0, idx) : authority;
    }

    /**
     * The host part of a URI might contain international characters which prevents its parsing.
     * To fix this problem, this method encodes the host in Punycode and returns the modified URI.
     *
     * @param authority the input string.
     * @return if "authority" can be encoded by US-ASCII then returns the input string. Otherwise, Punycode is applied to the host part and the new string is returned.
     */
    private static String convertToPunycodeIfIdn(String authority) {
        if (authority == null) {
            return "";
        }

        // Pure ASCII authorities are returned as they are; only non-ASCII ones go through host
        // extraction and IDN conversion.
        if (!Charset.forName("US-ASCII").newEncoder().canEncode(authority)) {
            try {
                String host = extractHostFromAuthority(authority);

                String punyCode = IDN.toASCII(host);

                // String.replace swaps every occurrence of the host text in the authority, not
                // just the one at the host position.
                return authority.replace(host, punyCode);
            } catch (IllegalArgumentException e) {
                // IDN.toASCII throws for hosts it cannot convert, and the empty result makes
                // getSanitizedUrlImpl reject the URL.
                return "";
            }
        }

        return authority;
    }

    /**
     * This method checks that the host of the input string has at least two labels
     * and respects the DNS length limits.
     *
     * @param authority the input string.
     * @return true if the string represents a valid internet (or intranet) address.
     */
    private static boolean isValidDomainName(String authority) {
        // authority is never null here, because convertToPunycodeIfIdn maps null to "".
        if (authority.length() > 1) {
            String host = extractHostFromAuthority(authority);
            // The 255 and 63 limits are checked on the host alone, after any port is cut off.
            if (host.length() > MAX_HOST_NAME_LENGTH) {
                return false;
            }
            // check the host segments
            String[] labels = host.split("\\.");
            // A single label such as "localhost" is rejected. split drops trailing empty strings,
            // so "example.com." still gives two labels.
            if (labels.length < 2) {
                return false;
            }
            for (String label : labels) {
                if (label.length() > MAX_HOST_LABEL_LENGTH) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * this method will determine if a url contains a scheme or not.
     *
     * @param url input String representing a URL
     * @return true if the URL contains a scheme, else false
     */
    private static boolean hasSchema(String url) {
        // begin null safety checks
        if (url == null) {
            return false;
        }

        // the URI constructor throws a URISyntaxException if the url contains invalid characters
        try {
            // Any scheme counts, not only http or https, but an opaque "host:port" form does not.
            URI parsed = new URI(url);
            return parsed.getScheme() != null && !parsed.isOpaque();
        } catch (URISyntaxException e) {
            return false;
        }
    }

    /**
     * The purpose of this method is to return an equivalent (if possible) URL conforming to the official URI specifications.
     * This method calls the private getSanitizedUrlImpl method so that fragments can be handled as well.
     *
     * @param url string representing the URL to sanitize.
     * @return a sanitized URL
     */
    public static String getSanitizedUrl(String url) {
        String sanitizedUrl = getSanitizedUrlImpl(url);
        if (sanitizedUrl != null) {
            // check to see if this URL has a fragment
            int index = sanitizedUrl.indexOf("#");
            // need to check boundary conditions of returned index
            if ((index > 0) && (index < sanitizedUrl.length())) {
                // use the substring of the fragment to sanitize it
                String frag = getSanitizedUrlImpl(sanitizedUrl.substring(index + 1));

                if ((null != frag) && (!frag.isEmpty())) {
                    // the fragment itself is a valid URL, so it is returned instead
                    return frag;
                }
            }
            return sanitizedUrl;
        }
        return sanitizedUrl;
    }

    /**
     * This method returns an ASCII equivalent (if possible) URL conforming to the official URI specifications.
     *
     * @param url string representing the URL to sanitize.
     * @return a sanitized URL
     */
    private static String getSanitizedUrlImpl(String url) {
        // Inputs of two characters or fewer are rejected outright.
        if ((url == null) || (url.length() <= 2)) {
            return "";
        }

        try {
            // checking for schema before trying to instantiate a URI
            URI uri = new URI(hasSchema(url) ? url : "http://" + url);

            StringBuilder sanitizedUrl = new StringBuilder();

            // the scheme is kept only if the input had one
            if (hasSchema(url)) {
                sanitizedUrl.append((uri.getScheme() == null) ? "" : uri.getScheme() + "://");
            }

            // potentially convert 'host' to punycode
            // and then check for DNS rule adherence
            String authority = convertToPunycodeIfIdn(uri.getRawAuthority());

            if (!"".equals(authority)) {
                if (isValidDomainName(authority)) {
                    // The raw authority, including any user info and port, is copied unchanged.
                    sanitizedUrl.append(authority);
                    sanitizedUrl.append((uri.getRawPath() == null) ? "" : uri.getRawPath());
                    sanitizedUrl.append((uri.getRawQuery() == null) ? "" : "?" + uri.getRawQuery());
                    sanitizedUrl.append((uri.getRawFragment() == null) ? "" : "#" + uri.getRawFragment());

                    // Re-parsing checks the assembled string, and a URISyntaxException here also
                    // ends in "". toASCIIString percent-encodes any remaining non-ASCII characters
                    // as UTF-8.
                    URI javaUri = new URI(sanitizedUrl.toString());
                    // we will return an ASCII Representation of that object
                    return javaUri.toASCIIString();
                }
            }
        } catch (URISyntaxException use) {
            // invalid URL: fall through and return an empty string
        }

        return "";
    }

}
