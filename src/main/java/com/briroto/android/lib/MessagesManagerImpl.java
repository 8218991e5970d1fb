package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GContextHolder;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

class MessagesManagerImpl implements GMessagesManager
{
	/**
	 * Construct a messages manager instance.
	 */
	public MessagesManagerImpl()
	{
	}

	@Override
	public void start(GBriroto briroto)
	{
	}

	@Override
	public void load(GContextHolder contextHolder, String contentsPath)
	{
		// Store the context and path.
		_contextHolder = contextHolder;
		_contentsPath = contentsPath;

		// Start the storage unit.
		_storageUnit.start(_contextHolder, _contentsPath, null, Helpers.staticString("messages_v2"));
	}

	@Override
	public void stop()
	{
		_storageUnit.stop();
	}

	@Override
	public GArray<String> getMessages()
	{
		// Load from disk if not in memory.
		if (null == _messages) {
			loadMessages();
		}

		// Return the messages.
		return _messages;
	}

	@Override
	public void addMessage(String message)
	{
		// Exit if empty message.
		if (Helpers.isEmpty(message)) {
			return;
		}

		// Load from disk if not in memory.
		if (null == _messages) {
			loadMessages();
		}

		// Exit if the messages already contain this.
		if (promoteMessage(message)) {
			return;
		}
		
		// Insert the message as the first element.
		_messages.insertElementAt(message, 0);

		// Save the updated messages.
		save();
	}

	@Override
	public boolean hasMessage(String message)
	{
		// Exit if empty message.
		if (Helpers.isEmpty(message)) {
			return false;
		}

		// Load from disk if not in memory.
		if (null == _messages) {
			loadMessages();
		}

		// Loop and find the string.
		int ii;
		int count = _messages.length();
		for (ii=0; ii<count; ++ii) {
			// Check if the current message is equal to the given one.
			if (_messages.elementAt(ii).equals(message)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void removeMessage(int index)
	{
		// Load from disk if not in memory.
		if (null == _messages) {
			loadMessages();
		}

		// Exit if the index is not there.
		if (index >= _messages.length()) {
			return;
		}

		// Remove the element at the specified index.
		_messages.removeElementAt(index);

		// Save the updated messages.
		save();
	}

	public boolean promoteMessage(String message)
	{
		// Loop and find the string.
		int ii;
		int count = _messages.length();
		for (ii=0; ii<count; ++ii) {
			// Check if the current message is equal to the given one
			// and move it to the front.
			String existingMessage = _messages.elementAt(ii);
			if (existingMessage.equals(message)) {
				if (0 != ii) {
					_messages.removeElementAt(ii);
					_messages.insertElementAt(existingMessage, 0);
					save();
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Loads the list of messages to local memory.
	 */
	private void loadMessages()
	{
		// Reset the messages.
		_messages = new GVector<String>();

		// Check if the primitive exists.
		GPrimitive root = _storageUnit.load();
		if (null == root) {
			return;
		}

		// Read the messages from the list.  If successful,
		// the current message list will be cleared and added to.
		_messages.removeAllElements();
		
		GPrimitive msgs = root.get(Helpers.staticString("msgs"));
		if (null != msgs) {
			int ii;
			int len = msgs.size();
			for ( ii = 0; ii < len; ++ii ) {
				String strValue = msgs.getString(ii);
				_messages.addElement(strValue);
			}
		}
	}

	@Override
	public void save()
	{
		// Create a map primitive to store contents.
		GPrimitive root = new Primitive(2);

		// Create a list of messages.
		int ii = 0;
		int len = _messages.length();
		int maxLen = 128;
		if ( len > maxLen ) {
			len = maxLen;
		}
		GPrimitive list = new Primitive(1);
		for ( ii = 0; ii < len; ++ii ) {
			list.put(_messages.elementAt(ii));
		}
		root.put(Helpers.staticString("msgs"), list);

		// Save the message list.
		_storageUnit.save(root);
	}

	private GContextHolder _contextHolder;
	private String _contentsPath;
	private FileStorageUnit _storageUnit = new FileStorageUnit();
	private GVector<String> _messages;
}
