/*
 * Parses base URLs into bare host keys and scans free text for links that start with one of the
 * given servers or schemes, collecting what those links carry. The static helpers clean a single
 * URL without any instance state. An instance gathers results across calls: parseUrls splits the
 * text into words, parseUrl matches each word against the servers, and parseLink reads its path
 * and query into the fields that the getters return. Codes and groups accumulate without repeats.
 * The server and the send ticket are set by the first link that supplies them, though a "server"
 * argument overwrites the server each time it appears.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GTicket;
import com.briroto.android.core.GArray;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

/**
 * Base URLs, and the links that the SDK opens. A link is a supported host followed by an invite
 * code or a public group ("briroto.com/<code>", "briroto.com/!<group>"), or a supported scheme
 * followed by the same or by "send" ("briroto://send?..." as UrlGenerator writes it). Query
 * arguments: "invite" (repeatable) and "group" add codes and groups, "server", "screen",
 * "viewer", "nickname", "avatar" and "log" are taken as given, and "duration", "message",
 * "destination" ("lat,lng") and "destination_name" describe the ticket of a send link.
 */
class UrlParser
{
    /**
     * The bare host (with port and path) of a base URL: no scheme, no trailing slash, no blanks
     * around it. Null when nothing is left or the URL holds a blank.
     */
    public static String cleanupBaseUrl(String url)
    {
        if (Helpers.isEmpty(url))
        {
            return null;
        }
        url = stripScheme(url.trim());
        // A loop rather than a single check, so "host.com//" also loses both slashes.
        while (url.endsWith("/"))
        {
            url = url.substring(0, url.length() - 1);
        }
        if (Helpers.isEmpty(url) || (url.indexOf(' ') >= 0))
        {
            return null;
        }
        return url;
    }

    /**
     * The key that the config stores per-server data under: the cleaned URL in lower case.
     */
    public static String prepareBaseUrlConfig(String url)
    {
        String clean = cleanupBaseUrl(url);
        // Null from cleanupBaseUrl passes through, so a caller never receives an empty key.
        return (null == clean) ? null : clean.toLowerCase();
    }

    /**
     * The server that account creation, login and confirmation go to; accounts live on the API
     * server itself.
     */
    public static String prepareAuthUrlServer(String baseUrl)
    {
        return cleanupBaseUrl(baseUrl);
    }

    public UrlParser()
    {
        _inviteCodes = new GVector<String>();
        _publicGroups = new GVector<String>();
    }

    /**
     * Finds the links in the text (separated by blanks) that start with one of the servers
     * ("host/") or schemes ("name:"). With firstOnly set, parsing stops after the first link.
     */
    public void parseUrls(String text, GArray<String> servers, boolean firstOnly)
    {
        if (Helpers.isEmpty(text) || (null == servers))
        {
            return;
        }
        // Splitting on any whitespace run after trimming means newlines and tabs separate links as
        // well and no empty words occur.
        String[] words = text.trim().split("\\s+");
        for (String word : words)
        {
            // With firstOnly, words that match no server do not end the loop; only the first
            // matching word does.
            if (parseUrl(word, servers) && firstOnly)
            {
                return;
            }
        }
    }

    public GArray<String> getInviteCodes()
    {
        return _inviteCodes;
    }

    public GArray<String> getPublicGroups()
    {
        return _publicGroups;
    }

    public String getServer()
    {
        return _server;
    }

    public GTicket getTicket()
    {
        return _ticket;
    }

    public String getScreen()
    {
        return _screen;
    }

    public String getViewer()
    {
        return _viewer;
    }

    public String getInitialNickname()
    {
        return _nickname;
    }

    public String getInitialAvatar()
    {
        return _avatar;
    }

    public String getLogLevel()
    {
        return _logLevel;
    }

    /**
     * Punctuation that ends the sentence around a link is not part of it.
     */
    private boolean parseUrl(String word, GArray<String> servers)
    {
        // For example "briroto.com/ABC)." loses both ")" and "." before matching.
        while ((word.length() > 0) && (".,;:!?)\"'".indexOf(word.charAt(word.length() - 1)) >= 0))
        {
            word = word.substring(0, word.length() - 1);
        }
        String lower = word.toLowerCase();
        for (int i = 0, count = servers.length(); i < count; ++i)
        {
            // Servers are compared in lower case against the lower-cased word, while the rest is
            // cut from the original word so codes keep their case.
            String server = servers.at(i).toLowerCase();
            String rest;
            if (server.endsWith(":"))
            {
                if (!lower.startsWith(server))
                {
                    continue;
                }
                rest = word.substring(server.length());
                while (rest.startsWith("/"))
                {
                    rest = rest.substring(1);
                }
            }
            else
            {
                // stripScheme leaves the word unchanged when it has no "://", so a bare
                // "host.com/ABC" also matches.
                String host = stripScheme(word);
                if (host.toLowerCase().startsWith("www."))
                {
                    host = host.substring(4);
                }
                // Only a prefix is checked, so an entry "host.com/" matches "host.com/ABC" but not
                // "otherhost.com/ABC".
                if (!host.toLowerCase().startsWith(server))
                {
                    continue;
                }
                rest = host.substring(server.length());
                // Only the first host match sets the server and keeps the entry's own case; scheme
                // links never set it here. parseLink runs afterwards, so a "server" argument in
                // the query still overrides it.
                if (null == _server)
                {
                    _server = servers.at(i);
                }
            }
            // The first matching entry wins; later entries are not tried for the same word.
            parseLink(rest);
            return true;
        }
        return false;
    }

    private void parseLink(String link)
    {
        int query = link.indexOf('?');
        String path = (query >= 0) ? link.substring(0, query) : link;
        // Helpers.split receives null when there is no "?"; the loop below relies on an empty
        // vector coming back in that case.
        GVector<String> args = Helpers.split((query >= 0) ? link.substring(query + 1) : null, "&");

        while (path.endsWith("/"))
        {
            path = path.substring(0, path.length() - 1);
        }
        // "send" is recognised in any case and is never treated as an invite code.
        boolean send = path.equalsIgnoreCase("send");
        if (!send && !Helpers.isEmpty(path))
        {
            // The path is percent-decoded before it is classified, so an encoded group prefix
            // still counts as a group.
            addCode(decode(path));
        }

        long duration = -1;
        String message = null;
        String destination = null;
        String destinationName = null;
        // Arguments are read in order, so a repeated scalar such as "screen" keeps its last value
        // while "invite" and "group" add one entry each time. Argument names are case-sensitive.
        for (int i = 0, count = args.size(); i < count; ++i)
        {
            String arg = args.elementAt(i);
            int equals = arg.indexOf('=');
            // An argument without "=" or with an empty name, such as "=x", is skipped.
            if (equals <= 0)
            {
                continue;
            }
            String name = arg.substring(0, equals);
            String value = decode(arg.substring(equals + 1));
            if (name.equals("invite"))
            {
                addCode(value);
            }
            else if (name.equals("group"))
            {
                addGroup(value);
            }
            else if (name.equals("server"))
            {
                _server = value;
            }
            else if (name.equals("screen"))
            {
                _screen = value;
            }
            else if (name.equals("viewer"))
            {
                _viewer = value;
            }
            else if (name.equals("nickname"))
            {
                _nickname = value;
            }
            else if (name.equals("avatar"))
            {
                _avatar = value;
            }
            else if (name.equals("log"))
            {
                _logLevel = value;
            }
            else if (name.equals("duration"))
            {
                duration = Helpers.toLong(value);
            }
            else if (name.equals("message"))
            {
                message = value;
            }
            else if (name.equals("destination"))
            {
                destination = value;
            }
            else if (name.equals("destination_name"))
            {
                destinationName = value;
            }
        }

        // Only the first send link makes a ticket. A missing or non-positive duration is passed as
        // 0, and a bad or missing destination gives a null place.
        if (send && (null == _ticket))
        {
            _ticket = LibFactory.createTicket((duration > 0) ? duration : 0, message, parsePlace(destination, destinationName));
        }
    }

    /**
     * A value starting with a group prefix is a public group, anything else an invite code.
     * Values that are neither are ignored, as are repeats.
     */
    private void addCode(String value)
    {
        if (Helpers.isEmpty(value))
        {
            return;
        }
        // A value beginning with a group prefix is routed to addGroup, so "invite=!team" adds the
        // group "team" and not a code.
        if (InviteImpl.isGroupPrefix(value.charAt(0)))
        {
            addGroup(value);
            return;
        }
        String code = TicketCode.cleanupInviteCode(value);
        // A code counts only if TicketCode cleans it and it converts to a non-zero number; the
        // check against _inviteCodes runs on the cleaned form, so two spellings of one code are
        // kept once.
        if ((null != code) && (0 != TicketCode.toLong(code)) && !_inviteCodes.contains(code))
        {
            _inviteCodes.addElement(code);
        }
    }

    private void addGroup(String value)
    {
        // Repeats are detected after sanitising, so two raw spellings that sanitise alike are
        // stored once.
        String group = InviteImpl.sanitizeGroupName(value, true);
        if ((null != group) && !_publicGroups.contains(group))
        {
            _publicGroups.addElement(group);
        }
    }

    private static LocationPlace parsePlace(String destination, String name)
    {
        if (Helpers.isEmpty(destination))
        {
            return null;
        }
        int comma = destination.indexOf(',');
        // A comma at index 0 means no latitude, so ",11.5" is rejected; "48.1, 11.5" gives
        // latitude 48.1 and longitude 11.5 after trimming.
        if (comma <= 0)
        {
            return null;
        }
        double latitude = Helpers.toDouble(destination.substring(0, comma).trim());
        double longitude = Helpers.toDouble(destination.substring(comma + 1).trim());
        return new LocationPlace(latitude, longitude, name);
    }

    private static String stripScheme(String url)
    {
        int scheme = url.indexOf("://");
        return (scheme >= 0) ? url.substring(scheme + 3) : url;
    }

    private static String decode(String value)
    {
        try
        {
            // URLDecoder also turns "+" into a space, so "message=on+my+way" reads as "on my way".
            return java.net.URLDecoder.decode(value, "UTF-8");
        }
        catch (Exception e)
        {
            // not valid percent-encoding: taken as it is
            return value;
        }
    }

    /**
     * These two lists accumulate across every parseUrls call on the same instance and are never
     * cleared here.
     */
    private GVector<String> _inviteCodes;
    private GVector<String> _publicGroups;
    private String _server;
    private GTicket _ticket;
    private String _screen;
    private String _viewer;
    private String _nickname;
    private String _avatar;
    private String _logLevel;
}
