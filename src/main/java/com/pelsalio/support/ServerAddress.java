package com.pelsalio.support;

import java.net.URI;
import java.net.URLDecoder;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/** Validates and compares HTTPS service addresses. */
public final class ServerAddress {

    public static String normalize(String value) {
        return normalize(value, false);
    }

    /**
     * A null value is allowed in: trim throws inside the try, and the catch turns it into the same
     * IllegalArgumentException as any other rejection.
     */
    public static String normalize(String value, boolean allowLoopbackTestServer) {
        // The exact loopback test origin is accepted only when explicitly allowed.
        if (allowLoopbackTestServer && value != null
                && "https://127.0.0.1:5443".equals(value.trim())) {
            return "https://127.0.0.1:5443";
        }
        try {
            URI uri = new URI(value.trim());
            String host = uri.getHost();
            if (!"https".equalsIgnoreCase(uri.getScheme()) || host == null
                || uri.getRawUserInfo() != null || uri.getRawQuery() != null
                || uri.getRawFragment() != null
                || (uri.getRawPath() != null && !uri.getRawPath().isEmpty()
                    && !"/".equals(uri.getRawPath())) || uri.getPort() == 0) {
                throw new IllegalArgumentException();
            }
            // getPort gives -1 when no port was written, and that value passes this range check.
            if (uri.getPort() < -1 || uri.getPort() > 65535) throw new IllegalArgumentException();
            // Loopback hosts are rejected.
            if (host.equalsIgnoreCase("localhost") || host.toLowerCase(Locale.ROOT).endsWith(".localhost")
                || host.equals("127.0.0.1") || host.equals("[::1]")) {
                throw new IllegalArgumentException();
            }
            // The origin is rebuilt with a lower-case host and without the default port.
            // With a null path the rebuilt string has no trailing slash, which callers rely on
            // when they append "/agent".
            return new URI("https", null, host.toLowerCase(Locale.ROOT),
                uri.getPort() == 443 ? -1 : uri.getPort(), null, null, null).toString();
        } catch (Exception e) {
            // Every failure, including URI syntax errors, surfaces as this single message.
            throw new IllegalArgumentException("请输入有效 HTTPS 服务域名，不含路径、账号或查询参数。");
        }
    }

    /**
     * Returns the empty string instead of throwing, so a stored value that no longer passes the
     * rules reads as no address.
     */
    public static String restoreSaved(String value, boolean allowLoopbackTestServer) {
        try { return normalize(value, allowLoopbackTestServer); }
        catch (IllegalArgumentException e) { return ""; }
    }

    /** Whether the requested URL is HTTPS on the base's host and port, without user info. */
    public static boolean sameOrigin(String base, String requested) {
        try {
            URI home = URI.create(base);
            URI target = URI.create(requested);
            return "https".equalsIgnoreCase(target.getScheme())
                && home.getHost().equalsIgnoreCase(target.getHost())
                && port(home) == port(target)
                && target.getRawUserInfo() == null;
        } catch (Exception e) { return false; }
    }

    /**
     * Whether the requested URL is a same-origin /agent, /login or /recover page
     * without a view or section query parameter.
     */
    public static boolean isAgentPage(String base, String requested) {
        if (!sameOrigin(base, requested)) return false;
        try {
            URI target = URI.create(requested);
            String path = target.getRawPath();
            if (!"/agent".equals(path) && !"/login".equals(path)
                    && !"/recover".equals(path)) return false;
            String query = target.getRawQuery();
            if (query != null) {
                for (String pair : query.split("&")) {
                    // Only the key part of each pair is decoded, so an encoded key that decodes to
                    // view or section is also rejected.
                    String key = URLDecoder.decode(pair.split("=", 2)[0], "UTF-8");
                    if ("view".equalsIgnoreCase(key) || "section".equalsIgnoreCase(key))
                        return false;
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns the requested URL if it is an agent page, the base's /agent page for
     * same-origin root or /conversations URLs, and null otherwise.
     */
    public static String agentNavigationTarget(String base, String requested) {
        // Agent pages pass through unchanged; root and /conversations on the same origin are
        // redirected to /agent, and anything else yields null.
        if (isAgentPage(base, requested)) return requested;
        if (!sameOrigin(base, requested)) return null;
        try {
            String path = URI.create(requested).getRawPath();
            if (path == null || path.isEmpty() || "/".equals(path)
                    || "/conversations".equals(path)) {
                return base + "/agent";
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    public static String agentPageOrDefault(String base, String requested) {
        // Unlike agentNavigationTarget, this never returns null; any other URL, including one from
        // another origin, falls back to the base's /agent page.
        return isAgentPage(base, requested) ? requested : base + "/agent";
    }

    /** Blob URLs carry their origin after the "blob:" prefix. */
    public static boolean sameBlobOrigin(String base, String requested) {
        return requested != null && requested.startsWith("blob:")
            && sameOrigin(base, requested.substring("blob:".length()));
    }

    /**
     * Converts an HTML file-input accept specification into the supported image
     * and audio MIME types, falling back to all of them when none match.
     */
    public static String[] attachmentTypes(String[] accept) {
        // A LinkedHashSet drops duplicates while keeping first-seen order. For example,
        // {"image/PNG, video/mp4", "image/png"} yields only image/png.
        Set<String> out = new LinkedHashSet<>();
        if (accept != null) for (String entry : accept) {
            if (entry == null) continue;
            for (String part : entry.split(",")) {
                String type = part.trim().toLowerCase(Locale.ROOT);
                if (type.matches("(?:image/(?:jpeg|png|gif|webp|\\*)"
                    + "|audio/(?:webm|ogg|mp4|\\*))")) out.add(type);
            }
        }
        // When nothing in accept matches, or accept is null or empty, all seven concrete types are
        // offered; the wildcard entries never appear in this fallback.
        if (out.isEmpty()) {
            return new String[] {
                "image/jpeg", "image/png", "image/gif", "image/webp",
                "audio/webm", "audio/ogg", "audio/mp4"
            };
        }
        return out.toArray(new String[0]);
    }

    private static int port(URI uri) {
        return uri.getPort() < 0 ? 443 : uri.getPort();
    }
}
