/*
 * Carries out what a GIntent describes: checking whether an app is there, opening its install
 * page, launching it or broadcasting to it. Every method unwraps the AndroidIntent inside the
 * GIntent. Activities are started from a plain Context, so each started intent gets
 * FLAG_ACTIVITY_NEW_TASK. Failures are logged and turned into false instead of thrown.
 */
package com.briroto.android.hal;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.briroto.android.lib.Debug;

/**
 * Checks for, installs and launches other apps with the intents the applications manager builds.
 */
class InvocationAgent implements GInvocationAgent
{
    /**
     * Starting an activity from a Context that is not an Activity requires FLAG_ACTIVITY_NEW_TASK,
     * which is why install and startActivity add it.
     */
    private final Context _context;

    public InvocationAgent(Context context)
    {
        _context = context;
    }

    /**
     * Installed when the intent's package is installed, or when some activity handles its URI (the
     * app's scheme). An intent with neither is not installed.
     */
    @Override
    public boolean isInstalled(GIntent intent)
    {
        // Any GIntent not built by HalFactory.createIntent throws ClassCastException here.
        Intent target = ((AndroidIntent) intent).getIntent();
        PackageManager pm = _context.getPackageManager();
        String packageName = target.getPackage();
        // The package takes priority: when one is set, the URI is not consulted, even if the
        // package turns out to be missing.
        if (!Helpers.isEmpty(packageName))
        {
            try
            {
                // getPackageInfo throws NameNotFoundException for a missing package. From Android
                // 11, a package hidden from this app by package visibility counts as missing too.
                pm.getPackageInfo(packageName, 0);
                return true;
            }
            catch (PackageManager.NameNotFoundException e)
            {
                return false;
            }
        }
        Uri data = target.getData();
        if (null != data)
        {
            // Only the data URI is carried over, so this asks whether anything can VIEW that URI,
            // ignoring the original action, type and package.
            Intent view = new Intent(Intent.ACTION_VIEW, data);
            return (null != view.resolveActivity(pm));
        }
        return false;
    }

    /**
     * Opens the intent's install URI, or else the store page of its package.
     */
    @Override
    public boolean install(GIntent intent)
    {
        Intent target = ((AndroidIntent) intent).getIntent();
        Uri uri = target.getData();
        // The intent's own data URI wins over its package.
        if (null == uri)
        {
            String packageName = target.getPackage();
            if (Helpers.isEmpty(packageName))
            {
                return false;
            }
            // This URI opens the package's page in the store app. If no store app is installed,
            // start() fails and returns false.
            uri = Uri.parse("market://details?id=" + packageName);
        }
        Intent view = new Intent(Intent.ACTION_VIEW, uri);
        view.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return start(view);
    }

    @Override
    public boolean startActivity(GIntent intent)
    {
        Intent target = ((AndroidIntent) intent).getIntent();
        // The flag is added to the caller's intent in place, so it stays if the same GIntent is
        // used again.
        target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return start(target);
    }

    @Override
    public boolean sendBroadcast(GIntent intent)
    {
        try
        {
            // true only means the broadcast was handed to the system, not that any receiver got
            // it.
            _context.sendBroadcast(((AndroidIntent) intent).getIntent());
            return true;
        }
        catch (Throwable t)
        {
            Debug.ex(t, false);
            return false;
        }
    }

    private boolean start(Intent intent)
    {
        try
        {
            _context.startActivity(intent);
            return true;
        }
        catch (Throwable t)
        {
            // No activity handles it, or the app may not start one now.
            Debug.ex(t, false);
            return false;
        }
    }
}
