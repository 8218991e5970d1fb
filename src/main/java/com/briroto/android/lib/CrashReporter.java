package com.briroto.android.lib;

import com.briroto.android.hal.ErrorReporterBase;
import com.briroto.android.hal.GMutex;
import com.briroto.android.hal.HalFactory;
import com.briroto.android.hal.Helpers;

class CrashReporter extends ErrorReporterBase
{
	////////////////////////////////////////////////////////////////////////////
	// Singleton
	////////////////////////////////////////////////////////////////////////////

	public static void init()
	{
		// The instance exists only when signal handlers are enabled. Otherwise the static setters
		// below do nothing.
		if ((null == s_instance) && Debug.areSignalHandlersEnabled())
		{
			s_instance = new CrashReporter();
		}
	}

	public static void setDiagnosticsManager(GDiagnosticsManager diagnosticsManager)
	{
		// If we don't have an active instance, just return
		if (null == s_instance)
		{
			return;
		}

		//
		// Assign the value in a thread-safe manner
		//

		s_instanceMutex.block();
		try
		{
			// First one wins.
			if (s_instance._diagnosticsManager == null)
			{
				s_instance._diagnosticsManager = diagnosticsManager;
			}
		}
		catch (Exception e)
		{
			Debug.ex(e, false);
		}
		s_instanceMutex.unblock();
	}

	public static void clearDiagnosticsManager(GDiagnosticsManager diagnosticsManager)
	{
		// If we don't have an active instance, just return
		if (null == s_instance)
		{
			return;
		}

		//
		// Assign the value in a thread-safe manner
		//

		s_instanceMutex.block();
		try
		{
			// Only clear if we're still set to the same one.
			if (s_instance._diagnosticsManager == diagnosticsManager)
			{
				s_instance._diagnosticsManager = null;
			}
		}
		catch (Exception e)
		{
			Debug.ex(e, false);
		}
		s_instanceMutex.unblock();
	}

	private static CrashReporter	s_instance;
	private static GMutex			s_instanceMutex = HalFactory.createMutex();

	////////////////////////////////////////////////////////////////////////////
	// Construction
	////////////////////////////////////////////////////////////////////////////

	public CrashReporter()
	{
	}

	////////////////////////////////////////////////////////////////////////////
	// ErrorReporterBase
	////////////////////////////////////////////////////////////////////////////

	public void handle(String errData)
	{
		// Attempt to avoid loops
		if (_ec)
		{
			return;
		}
		_ec = true;

		// Wrap in general try/catch just in case.
		try
		{
			// Log out the details
			Debug.ex(errData, false);

			// Report the error.
			Debug.reportError(errData, Helpers.staticString("err"), true);

			// Tell diagnostics that you crashed!
			if (null != _diagnosticsManager)
			{
				_diagnosticsManager.logEvent(Helpers.staticString("crash"));
			}
		}
		catch (Exception e)
		{
			// Log any exception raised while reporting.
			Debug.ex(e, true);
		}
		// Reset after reporting so the next error is handled.
		_ec = false;
	}

	private GDiagnosticsManager _diagnosticsManager;

	////////////////////////////////////////////////////////////////////////////
	// Data
	////////////////////////////////////////////////////////////////////////////

	private boolean _ec;		// Error condition indication for internal avoidance
}
