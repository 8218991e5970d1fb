package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

/**
 * Deletes one member from a card. The deleting flag stays set until success, cleanup or failure
 * handling.
 */
class DeleteMemberTask extends CardTask {
    public DeleteMemberTask(GBrirotoPrivate briroto, GCardPrivate card, GCardMemberPrivate member) {
        _briroto = briroto;
        _card = card;
        m_member = member;
    }

    public void start() {
        // Set the deleting flag.
        if (m_member.isSelf()) {
            // Deleting self also puts the card into state 32 while the request is pending.
            _card.setState(32);
        }
        m_member.setDeleting(true);

        // Send the delete member request.
        ApiEndpoint endpoint = new CardMemberDeleteRequest(new DeleteMemberCallback(Helpers.wrapThis(this)), _card, m_member);
        _briroto.getServerPost().invokeEndpoint(endpoint, true, true);
    }

    /**
     * When self is removed, the whole card is cleaned up locally instead of removing a single
     * member.
     */
    private void removeFromCard() {
        // If this is self, clean up locally.
        if (m_member.isSelf()) {
            cleanupCard();
            return;
        }

        // Remove the member from the card.
        _card.removeMember(m_member);
    }

    /**
     * Failure path: restores card state 16 for self, clears the flag and sends event 22 with type
     * 8192. A refresh then confirms what the card actually holds.
     */
    private void finishDelete() {
        // Clear both the card and member deleting flags.
        if (m_member.isSelf()) {
            _card.setState(16);
        }
        m_member.setDeleting(false);
        _card.eventsOccurred(_briroto,
                              22,
                              8192,
                              m_member);

        // Launch a card refresh to make sure the member is in fact gone.
        CardRefresher refresher = new CardRefresher(_briroto, _card, true, false, false);
        refresher.start();
    }

    /**
     *  Callback for the delete member request.
     */
    private static class DeleteMemberCallback extends CardCallback<DeleteMemberTask> {
        /**
         *  Creates a delete member callback instance.
         *
         *  @param  task    Corresponding delete member task.
         */
        public DeleteMemberCallback(DeleteMemberTask task) {
            bind(task);
        }

        @Override
        public void onSuccess(ApiEndpoint endpoint, GPrimitive data) {
            task.removeFromCard();
        }

        /**
         * invalid_access cleans up the whole card, and invalid_member is treated like success. Any
         * other code undoes the deleting state.
         */
        @Override
        public void onFailure(ApiEndpoint endpoint, String code) {
            // If invalid access, this is a dead card. Clean up the card.
            if (code.equals("invalid_access")) {
                task.cleanupCard();
            } else if (code.equals("invalid_member")) {
                task.removeFromCard();
            } else {
                task.finishDelete();
            }
        }
    }

    /**
     *  Member to be deleted.
     */
    private GCardMemberPrivate m_member;
}
