/*
 * Robolectric tests that drive the SDK's card features against a local StandInServer and check
 * both the client objects and the server's copy of each card. setUp seeds an API key, two card
 * types and a second account (_annId), then starts the SDK and grants subject consent, which card
 * creation needs. Each test first calls cards() to enable cards and wait for the first sync, and
 * usually join() to get a card owned by _annId. Later server-side changes reach the client only
 * through push(), which injects the card notification, while onServer() reads the server's record
 * back for assertions.
 */
package com.briroto.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.briroto.android.api.BrirotoConstants;
import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GCard;
import com.briroto.android.api.GCardInvite;
import com.briroto.android.api.GCardManager;
import com.briroto.android.api.GCardMember;
import com.briroto.android.api.GCardMessage;
import com.briroto.android.api.GCardMessages;
import com.briroto.android.api.GCardObject;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GPoiBuilder;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.lib.PoiBuilder;
import com.briroto.testing.Harness;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.StandInServer;

/** B11 (cards: create, join, sync, types, share and request, members, objects, chat and read state). */
@RunWith(RobolectricTestRunner.class)
public class CardJobsTest
{
    private StandInServer _server;
    private GBriroto _briroto;
    private String _selfId;
    private String _annId;
    /**
     * Collects events from the card manager and from every card and message list a test registers,
     * so one recorder orders all card-side waits.
     */
    private final Harness.Recorder _events = new Harness.Recorder();
    private final Harness.Recorder _cardEvents = new Harness.Recorder();

    @Before
    public void setUp() throws Exception
    {
        _server = new StandInServer(true);
        _server.sdk().seedApiKey("key");
        _server.sdk().cards.seedType("trip", "Trip");
        _server.sdk().cards.seedType("meet", "Meeting");
        _annId = _server.sdk().seedAccount("key")[0];
        _briroto = BrirotoFactory.createBriroto(RuntimeEnvironment.getApplication(), _server.getSdkHost(), "key");
        _briroto.addListener(_events);
        _briroto.start();
        _briroto.setActive(true);
        // Blocks until event 1 with flag 4 on the SDK listener; the self user id read next comes
        // from the signed-in user, so it must follow this wait.
        _events.await(1, 4);
        _selfId = _briroto.getUserManager().getSelf().getId();
        // Granted for every test because card creation is refused without consent, as
        // b11_cardsThatCannotBeCreatedJoinedOrKept shows.
        _briroto.getConsentManager().grantConsent(BrirotoConstants.CONSENT_TYPE_SUBJECT(), 0);
    }

    @After
    public void tearDown()
    {
        _briroto.stop();
        _server.stop();
    }

    /** Turns cards on, as an app that uses them does, and waits for the first sync. */
    private GCardManager cards()
    {
        // Cards are enabled before the manager is fetched and listened to; waiting for isSynced
        // lets later lookups such as findCardByCardId see cards already on the server.
        _briroto.getConfig().setCardsEnabled(true);
        GCardManager cards = _briroto.getCardManager();
        cards.addListener(_cardEvents);
        Harness.runUntil("the cards' sync", cards::isSynced);
        return cards;
    }

    /** Opens an invite to a card of Ann's and joins it. */
    private GCard join(GCardManager cards, String cardId) throws Exception
    {
        // The invite is seeded as made by _annId; decoding it gives event 2 with flag 1, whose
        // extra is the card, still in state 4 until joined.
        String code = _server.sdk().cards.seedInvite(cardId, _annId);
        Harness.Recorder decoded = new Harness.Recorder();
        GEventSink sink = _briroto.decodeInvite(code, 0);
        sink.addListener(decoded);
        GCard card = (GCard) decoded.await(2, 1).extra;
        assertEquals(4, card.getState());
        card.addListener(_cardEvents);
        assertTrue(cards.joinCard(card));
        // Joining counts as done only in state 16 with exactly two members, the owner and this
        // user; a card seeded with more members before the join would never meet this wait.
        Harness.runUntil("the joined card's members", () -> card.getState() == 16 && card.getMembers().length() == 2);
        return card;
    }

    /** The push that the service sends when a card's activity changed. */
    private void push(GCard card)
    {
        // The card id is spliced into the JSON text unescaped, so it must not contain quotes or
        // backslashes.
        _briroto.handleRemoteNotification("{\"type\":\"n_card\",\"body\":{\"card_id\":\"" + card.getId() + "\"}}");
    }

    /** The card as the server has it. */
    private JSONObject onServer(String cardId)
    {
        try
        {
            return _server.sdk().cards.getCard(cardId);
        }
        catch (JSONException e)
        {
            // Turns the checked JSONException into an unchecked error so onServer can be called
            // inside runUntil lambdas.
            throw new AssertionError(e);
        }
    }

    /**
     * Linear scan by user id; returns null when the user is not a member, which the tests use to
     * detect both joins and removals.
     */
    private static GCardMember memberOf(GCard card, String userId)
    {
        for (int i = 0; i < card.getMembers().length(); i++)
        {
            if (userId.equals(card.getMembers().at(i).getUserId()))
            {
                return card.getMembers().at(i);
            }
        }
        return null;
    }

    @Test
    public void b11_typesSyncCreateRenameAndInvite() throws Exception
    {
        // A card that the user joined on another device comes with the first sync.
        String ski = _server.sdk().cards.seedCard(_annId, "trip", "Ski weekend");
        // The join is seeded before cards() runs, so the card is already on the server when the
        // first sync happens.
        _server.sdk().cards.seedJoin(ski, _selfId, _server.sdk().cards.seedInvite(ski, _annId));
        GCardManager cards = cards();
        _cardEvents.await(21, 32);
        assertEquals(2, cards.getCardTypes().length());
        // Types come back in seed order: "trip" at index 0, "meet" at index 1.
        assertEquals("meet", cards.getCardTypes().at(1).getId());
        GCard synced = cards.findCardByCardId(ski);
        assertEquals("Ski weekend", synced.getName());
        assertEquals(16, synced.getState());

        // Create, rename, invite.
        GCard card = BrirotoFactory.createCard("meet", "Lunch");
        card.addListener(_cardEvents);
        assertTrue(cards.createCard(card));
        // Creation finishes asynchronously; the self member's id must also be set, which only
        // happens once the server has the card.
        Harness.runUntil("the created card", () -> card.getState() == 16 && card.getSelfMember().getId() != null);
        assertEquals(_selfId, card.getSelfMember().getUserId());
        assertTrue(card.updateName("Team lunch"));
        // The rename is checked by polling the server's record, not the local object.
        Harness.runUntil("the new name on the server", () -> "Team lunch".equals(onServer(card.getId()).optString("name")));
        GCardInvite invite = BrirotoFactory.createCardInvite(BrirotoFactory.createInvite(6, "Friend", null));
        assertTrue(card.sendCardInvite(invite));
        // Event 22 with flag 32768 must arrive before the invite's code can be looked up.
        _cardEvents.await(22, 32768);
        assertEquals(3, _briroto.getInviteAspect(invite.getInvite().getCode()));
        JSONArray invites = onServer(card.getId()).getJSONArray("invites");
        assertEquals(1, invites.length());
        // The server holds exactly one invite, carrying the id the client gave it.
        assertEquals(invite.getId(), invites.getJSONObject(0).getString("id"));
    }

    @Test
    public void b11_joinShareAndRequestInCard() throws Exception
    {
        GCardManager cards = cards();
        GCard card = join(cards, _server.sdk().cards.seedCard(_annId, "trip", "Road trip"));
        assertEquals(card, cards.findCardByCardId(card.getId()));
        GCardMember self = card.getSelfMember();
        assertNotNull(self.getId());
        // The inviter is _annId because join() seeds the invite as hers.
        assertEquals(_annId, self.getInviter().getUserId());

        // 15 * 60 * 1000 is 900000 ms, fifteen minutes.
        GTicket shared = BrirotoFactory.createTicket(15 * 60 * 1000, "On my way", BrirotoFactory.createPlace(47.6205, -122.3493, "Space Needle"));
        assertTrue(card.startSharing(BrirotoFactory.createCardTicket(shared)));
        GTicket wanted = BrirotoFactory.createTicket(15 * 60 * 1000, "Where are you?", null);
        assertTrue(card.startRequesting(BrirotoFactory.createCardTicket(wanted)));
        // Both the share and the request need an invite code from the server; waiting for both
        // makes the server read below see both.
        Harness.runUntil("the shared and requested tickets on the card", () -> self.getTicket() != null
            && self.getTicket().getInviteCode() != null && self.getRequest() != null && self.getRequest().getInviteCode() != null);
        // Index 1 is this user's member record, since the owner is first and the joining user
        // second.
        JSONObject member = _server.sdk().cards.getCard(card.getId()).getJSONArray("members").getJSONObject(1);
        assertEquals(shared.getId(), member.getJSONObject("ticket").getString("ticket_id"));
        assertEquals(self.getRequest().getInviteCode(), member.getJSONObject("request").getString("invite_code"));

        assertTrue(card.stopSharing());
        assertTrue(card.stopRequesting());
        // Stopping the share also makes the shared ticket inactive; the wait checks that together
        // with the cleared request.
        Harness.runUntil("the request taken off", () -> self.getRequest() == null && !shared.isActive());
        member = _server.sdk().cards.getCard(card.getId()).getJSONArray("members").getJSONObject(1);
        assertFalse(member.has("ticket"));
        assertFalse(member.has("request"));
    }

    @Test
    public void b11_shareDeletedThenStopped() throws Exception
    {
        GCardManager cards = cards();
        GCard card = join(cards, _server.sdk().cards.seedCard(_annId, "trip", "Road trip"));
        GCardMember self = card.getSelfMember();
        GTicket shared = BrirotoFactory.createTicket(15 * 60 * 1000, "On my way", null);
        assertTrue(card.startSharing(BrirotoFactory.createCardTicket(shared)));
        Harness.runUntil("the shared ticket on the card", () -> self.getTicket() != null && self.getTicket().getInviteCode() != null);

        // The user deletes the shared ticket; the card keeps the share until it is stopped.
        assertTrue(shared.deleteTicket());
        // Either the member has no ticket entry or the entry no longer points at a ticket; both
        // count as detached.
        Harness.runUntil("the ticket detached from the share", () -> self.getTicket() == null || self.getTicket().getTicket() == null);
        assertTrue(card.stopSharing());
        // Stopping still works on a share whose ticket was deleted, and removes the "ticket" key
        // from the server's member record.
        Harness.runUntil("the share taken off the server", () -> !onServer(card.getId()).optJSONArray("members").optJSONObject(1).has("ticket"));
    }

    @Test
    public void b11_membersObjectsChatAndReadState() throws Exception
    {
        GCardManager cards = cards();
        String cardId = _server.sdk().cards.seedCard(_annId, "trip", "Hike");
        GCard card = join(cards, cardId);

        // Bob joins, Ann adds a place, a message: the push brings them.
        String bobId = _server.sdk().seedAccount("key")[0];
        // A second invite from _annId is used by bobId; the object and chat event seeded next stay
        // on the server until push.
        _server.sdk().cards.seedJoin(cardId, bobId, _server.sdk().cards.seedInvite(cardId, _annId));
        String annObject = _server.sdk().cards.seedObject(cardId, _annId, new JSONObject().put("type", "note").put("text", "Bring water"));
        _server.sdk().cards.seedEvent(cardId, _annId, "chat", new JSONObject().put("msg", "Meet at 9"));
        GCardMessages messages = card.getCardMessages();
        messages.addListener(_cardEvents);
        push(card);
        // One push must bring all three changes: the new member, one object and one message.
        Harness.runUntil("Bob, the note and the message", () -> memberOf(card, bobId) != null
            && card.getObjects().length() == 1 && messages.getMessageList().length() == 1);
        assertEquals("Bring water", card.getObjects().at(0).getData().getString("text"));
        GCardMessage message = messages.getMessageList().at(0);
        assertEquals("Meet at 9", message.getText());
        assertEquals(_annId, message.getSenderUserId());
        assertTrue(messages.hasUnreadMessages());

        // Read it, answer, add a place of our own.
        assertTrue(messages.confirmRead(message));
        assertFalse(messages.hasUnreadMessages());
        String sent = messages.sendMessage("On my way");
        assertNotNull(sent);
        GPoiBuilder place = new PoiBuilder(null);
        place.setName("Trailhead");
        place.setLabel("start");
        place.setLocation(BrirotoFactory.createPlace(47.5, -121.7, "Trailhead"));
        GCardObject object = BrirotoFactory.createCardObject(place.getPoi());
        card.addObject(object);
        // A non-null object id means the server accepted the added place.
        Harness.runUntil("our message and place", () -> messages.getMessageList().length() == 2 && object.getId() != null);
        assertEquals("On my way", messages.getMessageList().at(1).getText());
        // Messages this user sends count as read.
        assertTrue(messages.getMessageList().at(1).isRead());
        // Event 29 with flag 32 carries a primitive holding the id returned by sendMessage and its
        // status text.
        GPrimitive status = (GPrimitive) _cardEvents.await(29, 32).extra;
        assertEquals(sent, status.getString(0));
        assertEquals("sent", status.getString(1));
        _cardEvents.await(29, 128);
        // The server's "acknowledged" value for this user must reach the created time of the
        // message confirmed above.
        Harness.runUntil("the read receipt on the server", () -> onServer(cardId).optJSONArray("members").optJSONObject(1)
            .optLong("acknowledged") >= message.getCreatedTime());
        // Two objects on the server: the note from _annId and this user's place.
        assertEquals(2, onServer(cardId).getJSONArray("objects").length());

        // Ann removes her note; we remove Bob and our place.
        _server.sdk().cards.seedRemoveObject(cardId, annObject);
        push(card);
        Harness.runUntil("the note gone", () -> card.getObjects().length() == 1);
        // The remaining local object is the same instance this user added.
        assertEquals(object, card.getObjects().at(0));
        assertTrue(card.deleteMember(memberOf(card, bobId)));
        card.removeObject(object);
        Harness.runUntil("Bob and our place gone", () -> memberOf(card, bobId) == null && card.getObjects().length() == 0);
        // After bobId is deleted, two members remain: the owner and this user.
        assertEquals(2, onServer(cardId).getJSONArray("members").length());
        assertEquals(0, onServer(cardId).getJSONArray("objects").length());
    }

    @Test
    public void b11_cardsThatCannotBeCreatedJoinedOrKept() throws Exception
    {
        GCardManager cards = cards();

        // The server knows no such type: the card goes back to state 1 and is dropped.
        GCard odd = BrirotoFactory.createCard("nope", "Odd");
        assertTrue(cards.createCard(odd));
        // An unknown type "nope" is accepted locally, then refused; the card ends in state 1, and
        // the manager's list is empty because this test synced no other card.
        Harness.runUntil("the refused card", () -> odd.getState() == 1 && cards.getCards().length() == 0);

        // Without the user's consent no card is created.
        _briroto.getConsentManager().revokeConsent(0);
        // With consent revoked, createCard returns false at once; consent is restored so the join
        // below works.
        assertFalse(cards.createCard(BrirotoFactory.createCard("meet", "Lunch")));
        _briroto.getConsentManager().grantConsent(BrirotoConstants.CONSENT_TYPE_SUBJECT(), 0);

        // A card invite code that the server doesn't know.
        Harness.Recorder decoded = new Harness.Recorder();
        _briroto.decodeInvite("HJKM3", 0).addListener(decoded);
        // For an unknown code, event 2 with flag 2 carries the code itself as its extra.
        assertEquals("HJKM3", decoded.await(2, 2).extra);

        // Ann removes the user from her card: the next fetch is refused and the card is dropped.
        String cardId = _server.sdk().cards.seedCard(_annId, "trip", "Picnic");
        GCard card = join(cards, cardId);
        _server.sdk().cards.seedRemoveMember(cardId, _annId, _selfId);
        // Clearing makes the wait below depend on an event raised after this push, not on the
        // earlier sync.
        _cardEvents.clear();
        push(card);
        _cardEvents.await(21, 4);
        assertNull(cards.findCardByCardId(cardId));
    }

    @Test
    public void b11_othersObjectsSyncedOneByOneAndRemovedWithoutConsent() throws Exception
    {
        GCardManager cards = cards();
        String cardId = _server.sdk().cards.seedCard(_annId, "trip", "Camp");
        // Four notes are seeded before the join, so they arrive with the card.
        for (int i = 0; i < 4; i++)
        {
            _server.sdk().cards.seedObject(cardId, _annId, new JSONObject().put("type", "note").put("text", "item " + i));
        }
        GCard card = join(cards, cardId);
        Harness.runUntil("Ann's four notes", () -> card.getObjects().length() == 4);

        // One change among four objects is fetched on its own.
        String tent = _server.sdk().cards.seedObject(cardId, _annId, new JSONObject().put("type", "note").put("text", "tent"));
        push(card);
        Harness.runUntil("the fifth note", () -> card.getObjects().length() == 5);
        // The note added after the join is appended at index 4, with the id the server gave it.
        assertEquals(tent, card.getObjects().at(4).getId());

        // A user who withdrew consent still sees what others remove.
        _briroto.getConsentManager().revokeConsent(0);
        assertFalse(_briroto.getConsentManager().hasConsent());
        _server.sdk().cards.seedRemoveObject(cardId, tent);
        push(card);
        Harness.runUntil("the note removed", () -> card.getObjects().length() == 4);
    }
}
