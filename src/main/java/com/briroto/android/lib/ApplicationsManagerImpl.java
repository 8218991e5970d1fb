/*
 * Looks up, checks, installs and launches the applications in a per-instance catalogue, and
 * reports these steps as events. start builds the catalogue and an invocation agent for the
 * platform context, then announces each entry. send finds the entry whose id equals the invite's
 * subtype, builds an intent according to its launch mode, hands it to the agent and raises an
 * event on success. Invite and ticket fields are written into launch URIs and string extras by
 * replacing %TOKEN% markers. Listener and context calls go straight to a CommonSink that lasts for
 * the manager's whole life.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GApplication;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.GArray;
import com.briroto.android.hal.GIntent;
import com.briroto.android.hal.GInvocationAgent;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.HalFactory;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

/**
 * Holds the application catalogue for one instance and checks, installs and launches those
 * applications. Until start runs, _briroto is null and the checks return false.
 */
class ApplicationsManagerImpl implements GApplicationsManagerPrivate
{
    /**
     * The sink is made here, not in start, so listeners can register before start and stay
     * registered across stop.
     */
    public ApplicationsManagerImpl()
    {
        _sink = new CommonSink(Helpers.staticString("Ticket"));
    }

    public GArray<GApplication> getApplications()
    {
        return _applications;
    }

    public boolean isInstalled(GApplication application)
    {
        // Probes with the install package and the install scheme, not the install URI; the agent
        // answers from an intent carrying both.
        if (_briroto != null && application != null)
        {
            GApplicationPrivate applicationPrivate = (GApplicationPrivate) application;
            GIntent intent = HalFactory.createIntent();
            intent.setPackage(applicationPrivate.getInstallPackage());
            intent.setData(applicationPrivate.getInstallScheme());
            return _invocationAgent.isInstalled(intent);
        }
        return false;
    }

    public boolean canInstall(GApplication application)
    {
        if (_briroto != null && application != null)
        {
            GApplicationPrivate applicationPrivate = (GApplicationPrivate) application;
            // Either an install package or an install URI is enough; install places both on one
            // intent.
            return (!Helpers.isEmpty(applicationPrivate.getInstallPackage())) ||
                   (!Helpers.isEmpty(applicationPrivate.getInstallUri()));
        }
        return false;
    }

    public boolean install(GApplication application)
    {
        if (_briroto != null && application != null)
        {
            GApplicationPrivate applicationPrivate = (GApplicationPrivate) application;
            GIntent intent = HalFactory.createIntent();
            intent.setPackage(applicationPrivate.getInstallPackage());
            // Unlike isInstalled, the intent data here is the install URI.
            intent.setData(applicationPrivate.getInstallUri());
            return _invocationAgent.install(intent);
        }
        return false;
    }

    public boolean canSend(GInvite invite)
    {
        boolean send = false;
        if (_briroto != null && invite != null)
        {
            // An invite whose subtype matches no entry cannot be sent. A matching entry counts as
            // sendable only if it is installed, whatever its launch mode.
            GApplication application = findApplication(invite.getSubtype());
            if (application == null)
            {
                return send;
            }
            send = isInstalled(application);
        }
        return send;
    }

    /**
     * If the manager is disabled, it returns before setting _briroto, so every later call gives
     * its not-started result. Otherwise each catalogue entry is announced with event 14 and flag
     * 1, in catalogue order.
     */
    public void start(GBrirotoPrivate briroto)
    {
        if (!briroto.isApplicationsManagerEnabled())
        {
            return;
        }

        _briroto = briroto;
        // The agent is bound to the instance's platform context; isInstalled, install and send all
        // go through it.
        _invocationAgent = HalFactory.createInvocationAgent(_briroto.getContextHolder().getContext());
        _applications = ApplicationFactory.createApplications(_briroto);

        int count = _applications.size();
        for (int ii = 0; ii < count; ++ii)
        {
            GApplication application = _applications.elementAt(ii);
            eventsOccurred(_briroto,
                           14,
                           1,
                           application);
        }
    }

    public void stop()
    {
        // Clearing _briroto returns the manager to its not-started state; listeners held by _sink
        // are kept.
        _applications = null;
        _invocationAgent = null;
        _briroto = null;
    }

    public boolean send(GTicket ticket, GInvite invite)
    {
        boolean success = false;
        // Before start, or after stop, nothing is attempted.
        if (_briroto == null)
        {
            return success;
        }

        // Find this application and make sure it has the info we need
        GApplicationPrivate application = (GApplicationPrivate) findApplication(invite.getSubtype());
        if (application == null)
        {
            return success;
        }

        // Send invite data to the application in a variety of ways
        String mode = application.getLaunchMode();
        // "activity" and "broadcast" both use buildActivityIntent and differ only in whether the
        // agent starts or broadcasts the intent. "uri" puts the launch URI in the intent data.
        // "none" succeeds without any intent. Any other mode leaves success false and raises no
        // event.
        if (mode.equals("activity"))
        {
            GIntent intent = buildActivityIntent(application, ticket, (GInvitePrivate) invite);
            if (intent == null)
            {
                return success;
            }
            success = _invocationAgent.startActivity(intent);
        }
        else if (mode.equals("broadcast"))
        {
            GIntent intent = buildActivityIntent(application, ticket, (GInvitePrivate) invite);
            if (intent == null)
            {
                return success;
            }
            success = _invocationAgent.sendBroadcast(intent);
        }
        else if (mode.equals("uri"))
        {
            GIntent intent = buildUriIntent(application, ticket, (GInvitePrivate) invite);
            if (intent == null)
            {
                return success;
            }
            success = _invocationAgent.startActivity(intent);
        }
        else if (mode.equals("none"))
        {
            success = true;
        }

        // send out an event
        if (success)
        {
            // Event 14 with flag 8 is raised only after a successful dispatch, with the
            // application entry as the extra.
            eventsOccurred(_briroto,
                           14,
                           8,
                           application);
        }
        return success;
    }

    /**
     * Returns the invite's own person when present, otherwise a PersonLocal built from the
     * matching entry's name and icon; returns null when the subtype matches nothing.
     */
    public GPerson createApplicationPerson(GInvitePrivate invite)
    {
        // Simple case - invite already has a person filled in
        GPerson person = invite.getPerson();
        if (person != null)
        {
            return person;
        }

        // Find information about the application
        GApplication application = findApplication(invite.getSubtype());
        if (application == null)
        {
            return null;
        }

        // Create a person object that represents this application
        return new PersonLocal(application.getName(), application.getIcon());
    }

    /**
     * Builds an intent from the entry's launch action, package, class, MIME type and flags, plus
     * one extra per usable launch argument; it returns the intent in every case.
     */
    private GIntent buildActivityIntent(GApplicationPrivate application, GTicket ticket, GInvitePrivate invite)
    {
        // Initialize intent with all basic properties
        GIntent intent = HalFactory.createIntent();
        intent.setAction(application.getLaunchAction());
        intent.setPackage(application.getLaunchPackage());
        intent.setClassName(application.getLaunchClassName());
        intent.setType(application.getLaunchMimeType());
        intent.setFlags(application.getLaunchFlags());

        // Pass all the arguments over
        GArray<GMethodArgument> arguments = application.getLaunchArguments();
        int count = arguments.length();
        for (int ii = 0; ii < count; ++ii)
        {
            GMethodArgument argument = arguments.at(ii);
            int type = argument.getType();
            String name = argument.getName();
            String value = argument.getValue();
            // Arguments with an empty name or value are dropped, so no extra is written with a
            // blank key or value.
            if (Helpers.isEmpty(name) || Helpers.isEmpty(value))
            {
                continue;
            }
            // Numbers are parsed through Helpers. The integer and float cases narrow the long and
            // double results, so value "42" with type 2 gives the int extra 42. Unknown type codes
            // add nothing.
            switch (type)
            {
                case 1: // string
                    // Only string arguments get token substitution; a value such as "%TEXT%"
                    // becomes the URL-encoded invite text.
                    intent.putExtra(name, substituteInviteTokens(value, ticket, invite));
                    break;

                case 2: // integer
                    intent.putExtra(name, (int)(Helpers.toLong(value)));
                    break;

                case 3: // long
                    intent.putExtra(name, Helpers.toLong(value));
                    break;

                case 4: // float
                    intent.putExtra(name, (float)(Helpers.toDouble(value)));
                    break;

                case 5: // double
                    intent.putExtra(name, Helpers.toDouble(value));
                    break;

                case 6: // boolean
                    // Any value other than "true", in any letter case, gives false; for example,
                    // "yes" gives false.
                    intent.putExtra(name, value.equalsIgnoreCase("true"));
                    break;

                default:
                    break;
            }
        }

        // Return intent for others to use
        return intent;
    }

    /**
     * Chooses the URI, substitutes tokens and builds the intent. Returns null when neither a
     * usable direct URI nor a launch URI exists, which send treats as failure.
     */
    private GIntent buildUriIntent(GApplicationPrivate application, GTicket ticket, GInvitePrivate invite)
    {
        // Pick the URI to use
        String uri = null;
        GPerson person = invite.getPerson();
        if (person != null)
        {
            // We have a person to send to, pull out the direct URI if we have one and substitute ID into it
            uri = application.getLaunchUriDirect();
            if (!Helpers.isEmpty(uri))
            {
                // The person id is replaced before the invite tokens and without URL encoding: a
                // direct URI ending in "/%PERSON_ID%" with person id 7 ends in "/7".
                uri = substitutePersonId(uri, person);
            }
        }

        // We either don't have a person to send to or there is no direct dispatch, pull out the regular URI
        if (Helpers.isEmpty(uri))
        {
            uri = application.getLaunchUri();
            if (Helpers.isEmpty(uri))
            {
                return null;
            }
        }

        // Substitute URI with tokens from ticket and invite objects
        uri = substituteInviteTokens(uri, ticket, invite);

        // Initialize intent with all basic properties
        GIntent intent = HalFactory.createIntent();
        intent.setAction(application.getLaunchAction());
        intent.setPackage(application.getLaunchPackage());
        intent.setClassName(application.getLaunchClassName());
        intent.setType(application.getLaunchMimeType());
        intent.setFlags(application.getLaunchFlags());
        intent.setData(uri);
        return intent;
    }

    private GApplication findApplication(String subtype)
    {
        // Empty subtypes and the not-started state give null; otherwise the first entry in
        // catalogue order whose id equals the subtype wins.
        if (Helpers.isEmpty(subtype) || _applications == null)
        {
            return null;
        }
        int count = _applications.size();
        for (int ii = 0; ii < count; ++ii)
        {
            GApplication application = _applications.elementAt(ii);
            if (subtype.equals(application.getId()))
            {
                return application;
            }
        }
        return null;
    }

    private String substitutePersonId(String uri, GPerson person)
    {
        return uri.replace(Helpers.staticString("%PERSON_ID%"),
                           Helpers.toString(person.getId()));
    }

    /**
     * Ticket-only tokens are replaced first, and only when a ticket is given; invite tokens always
     * follow. String.replace replaces every occurrence, so a token used twice is filled twice.
     */
    private String substituteInviteTokens(String uri, GTicket ticket, GInvite invite)
    {
        // Replace tokens that could come from ticket object but not as part of invite
        if (ticket != null)
        {
            // Replace message
            uri = replaceEncoded(uri, Helpers.staticString("%MESSAGE%"), ticket.getMessage());

            // Return arguments token? Only generated if the uri has the substitution string
            int arguments = uri.indexOf("%GLY_ARGS%", 0);
            if (-1 != arguments)
            {
                String url = UrlGenerator.generateReturnUri(_briroto, false, '&', ticket, null, null);
                // The generated return URI is inserted without URL encoding, as is the type name
                // below; every other value goes through replaceEncoded.
                uri = uri.replace(Helpers.staticString("%GLY_ARGS%"), url);
            }
        }

        // Replace rest of tokens that come from invite and need to be encoded
        uri = uri.replace(Helpers.staticString("%TYPE%"),
                          InviteImpl.typeName(invite.getType()));
        uri = replaceEncoded(uri,
                             Helpers.staticString("%SUBTYPE%"),
                             invite.getSubtype());
        uri = replaceEncoded(uri,
                             Helpers.staticString("%NAME%"),
                             invite.getName());
        uri = replaceEncoded(uri,
                             Helpers.staticString("%ADDRESS%"),
                             invite.getAddress());
        uri = replaceEncoded(uri,
                             Helpers.staticString("%CODE%"),
                             invite.getCode());
        uri = replaceEncoded(uri,
                             Helpers.staticString("%URL%"),
                             invite.getUrl());
        uri = replaceEncoded(uri,
                             Helpers.staticString("%TEXT%"),
                             invite.getText());
        return uri;
    }

    /**
     * The value passes through Helpers.safeStr and then Helpers.urlEncode before every occurrence
     * of the token is replaced.
     */
    private static String replaceEncoded(String text, String token, String value)
    {
        return text.replace(token, Helpers.urlEncode(Helpers.safeStr(value)));
    }

    ////////////////////////////////////////////////////////////
    // Event Sink Passthroughs
    ////////////////////////////////////////////////////////////

    public boolean addListener(GEventListener listener)
    {
        return _sink.addListener(listener);
    }

    public boolean removeListener(GEventListener listener)
    {
        return _sink.removeListener(listener);
    }

    public GArray<GEventListener> getListeners()
    {
        return _sink.getListeners();
    }

    public void eventsOccurred(GBriroto briroto, int events, int flags, Object extra)
    {
        // Events carry this manager, wrapped by Helpers.wrapThis, as their source.
        _sink.eventsOccurred(Helpers.wrapThis(this), briroto, events, flags, extra);
    }

    public boolean hasContext(long contextKey)
    {
        return _sink.hasContext(contextKey);
    }

    public void associateContext(long contextKey, Object obj)
    {
        _sink.associateContext(contextKey, obj);
    }

    public Object getContext(long contextKey)
    {
        return _sink.getContext(contextKey);
    }

    public void clearContext(long contextKey)
    {
        _sink.clearContext(contextKey);
    }

    public Enumeration<Long> getContextKeys()
    {
        return _sink.getContextKeys();
    }

    public void deriveContext(GEventSink sink)
    {
        _sink.deriveContext(sink);
    }

    ////////////////////////////////////////////////////////////
    // Data Members
    ////////////////////////////////////////////////////////////

    private GBrirotoPrivate _briroto;
    /**
     * Created in start and cleared in stop; it is null whenever _briroto is.
     */
    private GInvocationAgent _invocationAgent;
    /**
     * Catalogue from ApplicationFactory. It is null before start and after stop, which
     * findApplication checks.
     */
    private GVector<GApplication> _applications;
    private CommonSink _sink;
}
