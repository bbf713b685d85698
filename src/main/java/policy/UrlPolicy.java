/*
 * Decides, statically and without side effects, whether a URL string names a dispatch admin page.
 */
package policy;

import java.net.URI;

public final class UrlPolicy {
    private UrlPolicy() {}

    // A dispatch page is an https URL on the dispatch host under /admin/. Null or unparsable text
    // is not.
    public static boolean isDispatchUrl(String url) {
        if (url == null) return false;
        try {
            URI uri = new URI(url);
            // Scheme and host match case-insensitively, the path prefix exactly, so /Admin/ fails;
            // a bad port leaves the host null and fails too.
            return "https".equalsIgnoreCase(uri.getScheme()) && "admin.fleet.example".equalsIgnoreCase(uri.getHost())
                && uri.getRawPath() != null && uri.getRawPath().startsWith("/admin/");
        } catch (Exception e) {
            return false;
        }
    }
}
