/*
 * Refreshes one card from its details endpoint. start posts a CardDetailsEndpoint carrying the
 * three flags. RefreshCallback sends a successful reply to applyDetails and then finish; a failure
 * goes to finish alone, after dropping the card when access is refused. applyDetails parses the
 * card fields first and then reconciles each requested list the same way. Each fetched item is
 * matched by id, updated or created, and remembered in a seen list. Local items that have an id
 * but were not seen are then removed.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GCardInvite;
import com.briroto.android.api.GCardMember;
import com.briroto.android.api.GCardObject;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

/**
 * Fetches a card's details and brings the card's fields, and the lists asked for (members,
 * invites, objects), in line with the server. Items missing from a fetched list are removed.
 */
class CardRefresher extends CardTask
{
    /**
     * Told once the refresh is over, whether it succeeded or not.
     */
    interface CardRefreshListener
    {
        void onRefreshed(GCardPrivate card);
    }

    public CardRefresher(GBrirotoPrivate briroto, GCardPrivate card, boolean members, boolean invites, boolean objects)
    {
        _briroto = briroto;
        _card = card;
        // Each flag asks the server for one list and makes applyDetails reconcile it; a false flag
        // leaves that list untouched.
        _members = members;
        _invites = invites;
        _objects = objects;
    }

    public void setListener(CardRefreshListener listener)
    {
        // finish reads this field when the reply is handled; a null listener means nobody is told.
        _listener = listener;
    }

    public void start()
    {
        CardDetailsEndpoint endpoint = new CardDetailsEndpoint(new RefreshCallback(Helpers.wrapThis(this)),
                                                               _card.getId(), _members, _invites, _objects);
        _briroto.getServerPost().invokeEndpoint(endpoint, true, true);
    }

    private void applyDetails(GPrimitive response)
    {
        CardDataParser.parseCard(_card, response);
        if (_members)
        {
            // A reply without the members key leaves the members as they are, since syncMembers
            // returns on null.
            syncMembers(response.get(Helpers.staticString("members")));
        }
        if (_invites)
        {
            syncInvites(response.get(Helpers.staticString("invites")));
        }
        if (_objects)
        {
            syncObjects(response.get(Helpers.staticString("objects")));
        }
    }

    private void syncMembers(GPrimitive list)
    {
        if (null == list)
        {
            return;
        }

        GVector<GCardMember> seen = new GVector<GCardMember>();
        int count = list.size();
        for (int i = 0; i < count; ++i)
        {
            GPrimitive item = list.get(i);
            GCardMemberPrivate member = (GCardMemberPrivate)_card.findMemberByMemberId(item.getString(Helpers.staticString("id")));
            if (null == member)
            {
                // The local self member has no id until the server's copy is first seen.
                GCardMemberPrivate self = (GCardMemberPrivate)_card.getSelfMember();
                // Example: a local self member with an empty id and user id u1 is taken for a
                // fetched item with user_id u1, and parseMember below then fills it from that
                // item.
                if ((null != self) && Helpers.isEmpty(self.getId())
                    && Helpers.safeEquals(self.getUserId(), item.getString(Helpers.staticString("user_id"))))
                {
                    member = self;
                }
            }

            if (null == member)
            {
                // An unknown member is parsed before it is added, so the card never holds it with
                // empty fields.
                member = LibFactory.createCardMember();
                CardDataParser.parseMember(member, item);
                _card.addMember(member);
            }
            else
            {
                CardDataParser.parseMember(member, item);
            }
            // Only members from this reply enter seen, so any member the server dropped fails the
            // check below.
            seen.addElement(member);
        }

        GArray<GCardMember> members = _card.getMembers();
        // Only members with an id can be stale, so a self member still waiting for its id is kept
        // even when the reply lacks it.
        for (int i = members.length() - 1; i >= 0; --i)
        {
            GCardMemberPrivate member = (GCardMemberPrivate)members.at(i);
            if (!Helpers.isEmpty(member.getId()) && !seen.contains(member))
            {
                _card.removeMember(member);
            }
        }
    }

    private void syncInvites(GPrimitive list)
    {
        if (null == list)
        {
            return;
        }

        GVector<GCardInvite> seen = new GVector<GCardInvite>();
        int count = list.size();
        for (int i = 0; i < count; ++i)
        {
            GPrimitive item = list.get(i);
            // Invites follow the same match, create or update, then prune steps as members,
            // without the self member case.
            GCardInvitePrivate invite = (GCardInvitePrivate)_card.findInviteByInviteId(item.getString(Helpers.staticString("id")));
            if (null == invite)
            {
                invite = LibFactory.createCardInvite();
                CardDataParser.parseInvite(invite, item);
                _card.addInvite(invite);
            }
            else
            {
                CardDataParser.parseInvite(invite, item);
            }
            seen.addElement(invite);
        }

        // Invites not yet sent have no id and stay.
        GArray<GCardInvite> invites = _card.getInvites();
        for (int i = invites.length() - 1; i >= 0; --i)
        {
            GCardInvitePrivate invite = (GCardInvitePrivate)invites.at(i);
            if (!Helpers.isEmpty(invite.getId()) && !seen.contains(invite))
            {
                _card.removeInvite(invite);
            }
        }
    }

    private void syncObjects(GPrimitive list)
    {
        if (null == list)
        {
            return;
        }

        GVector<GCardObject> seen = new GVector<GCardObject>();
        int count = list.size();
        for (int i = 0; i < count; ++i)
        {
            GPrimitive item = list.get(i);
            GCardObjectPrivate object = (GCardObjectPrivate)_card.findObjectByObjectId(item.getString(Helpers.staticString("id")));
            if (null == object)
            {
                // A new object is built from the item, then parsed from the same item, and goes in
                // through addObjectInternal.
                object = CardDataParser.createObject(item);
                CardDataParser.parseObject(object, item);
                _card.addObjectInternal(object);
            }
            else
            {
                CardDataParser.parseObject(object, item);
            }
            seen.addElement(object);
        }

        // Objects still being sent have no id and stay.
        GArray<GCardObject> objects = _card.getObjects();
        for (int i = objects.length() - 1; i >= 0; --i)
        {
            GCardObjectPrivate object = (GCardObjectPrivate)objects.at(i);
            if (!Helpers.isEmpty(object.getId()) && !seen.contains(object))
            {
                _card.removeObjectInternal(object);
            }
        }
    }

    private void finish()
    {
        if (null != _listener)
        {
            _listener.onRefreshed(_card);
        }
    }

    private boolean _members;
    private boolean _invites;
    private boolean _objects;
    private CardRefreshListener _listener;

    private static class RefreshCallback extends CardCallback<CardRefresher>
    {
        public RefreshCallback(CardRefresher task)
        {
            bind(task);
        }

        @Override
        public void onSuccess(ApiEndpoint endpoint, GPrimitive response)
        {
            task.applyDetails(response);
            // finish runs after applyDetails, so the listener gets the card with its lists already
            // reconciled.
            task.finish();
        }

        @Override
        public void onFailure(ApiEndpoint endpoint, String error)
        {
            if (error.equals("invalid_access"))
            {
                // After an access refusal the card is dropped first, and the listener is still
                // called with that card.
                task.handleInvalidAccess();
            }
            task.finish();
        }
    }
}
