package com.briroto.android.lib;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;
import com.briroto.android.hal.GMessageListener;
import com.briroto.android.hal.GSmsReceiver;
import com.briroto.android.hal.HalFactory;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

class MessageCenterImpl implements GMessageCenter
{
	public MessageCenterImpl()
	{
	}

	private class SmsMessageListener implements GMessageListener
	{
		public SmsMessageListener(GBrirotoPrivate _briroto, GEventSink eventSink)
		{
			this._briroto = _briroto;
			this.eventSink = eventSink;
		}

		@Override
		public void lastMessageFound(GCommon context, long time)
		{
			// Store the latest SMS timestamp.
			GConfigPrivate config = (GConfigPrivate)_briroto.getConfig();
			if (time > config.getContents().getLong(Helpers.staticString("g.smsTs"))) {
				config.getContents().put(Helpers.staticString("g.smsTs"), time);
				config.save();
			}
		}

		@Override
		public void messageReceived(boolean inbound, long time, String phoneNumber, String body)
		{
			// Check if briroto has been started.
			if (!_briroto.isStarted()) {
				return;
			}

			// Notify listeners about the message.
			TextMessageImpl message = new TextMessageImpl(inbound, time, phoneNumber, body);
			eventSink.eventsOccurred(_briroto, 65543, 1, message);

			// Create an invite for the sender.
			GInvitePrivate invite = (GInvitePrivate)BrirotoFactory.createInvite(0, null, phoneNumber);
			if (null != invite) {
				invite.setLastViewTime(time);
			}

			// Open the URL.
			_briroto.openUrl(body, 1, invite);
		}

		private GBrirotoPrivate _briroto;
		private GEventSink eventSink;
	}
	
	@Override
	public void start(GBrirotoPrivate briroto)
	{
		// Store the Briroto object.
		_briroto = briroto;

		// Check if SMS scraping is enabled.
		if (_briroto.isSmsScrapingEnabled()) {
			// Start the SMS receiver, looking back at most 52 hours.
			GConfigPrivate config = (GConfigPrivate)_briroto.getConfig();
			long smsTs = Math.max(config.getContents().getLong(Helpers.staticString("g.smsTs")), _briroto.getTime() - 187200000L);
			_sms = HalFactory.createSmsReceiver(_briroto.getContextHolder().getContext());
			_sms.start(smsTs, new SmsMessageListener(_briroto, Helpers.wrapThis(this)));
		}
	}

	@Override
	public void stop()
	{
		// Stop the SMS receiver.
		if (null != _sms) {
			_sms.stop();
		}

		// Reset all object references.
		_briroto = null;
	}

	@Override
	public boolean addListener(GEventListener listener)
	{
		return _sink.addListener(listener);
	}

	@Override
	public boolean removeListener(GEventListener listener)
	{
		return _sink.removeListener(listener);
	}

	@Override
	public GArray<GEventListener> getListeners()
	{
		return _sink.getListeners();
	}

	@Override
	public void eventsOccurred(GBriroto briroto, int eventCategory, int eventMask, Object eventSource)
	{
		_sink.eventsOccurred(Helpers.wrapThis(this), briroto, eventCategory, eventMask, eventSource);
	}

	@Override
	public boolean hasContext(long key)
	{
		return _sink.hasContext(key);
	}

	@Override
	public void associateContext(long key, Object instance)
	{
		_sink.associateContext(key, instance);
	}

	@Override
	public Object getContext(long key)
	{
		return _sink.getContext(key);
	}

	@Override
	public void clearContext(long key)
	{
		_sink.clearContext(key);
	}

	@Override
	public Enumeration<Long> getContextKeys()
	{
		return _sink.getContextKeys();
	}

	@Override
	public void deriveContext(GEventSink parent)
	{
		_sink.deriveContext(parent);
	}

	private CommonSink _sink = new CommonSink(Helpers.staticString("MessageCenter"));
	private GBrirotoPrivate _briroto;
	private GSmsReceiver _sms;
}
