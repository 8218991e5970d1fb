/*
 * TicketResponse sits on a GJsonHandlerStack: it reads depth-1 scalars itself, pushes
 * InvitesHandler or the property reader when an "invites" or "properties" array opens, and pops
 * itself at the ticket's end. InvitesHandler builds one InviteImpl per object and adds it with
 * addInviteCore. ResponseHolder wraps a one-ticket reply: it pushes a TicketResponse for the body.
 * When the reply ends, it copies the envelope values that reader caught into its own time and
 * error fields.
 */
package com.briroto.android.lib;

import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.GJsonHandlerStack;
import com.briroto.android.lib.json.GJsonPrimitive;
import com.briroto.android.lib.json.JsonHandlerBasic;

/**
 * Reads one own ticket object into a new ticket: "id", "sibling" (true when another device of the
 * account owns it), the "properties" rows ({t,pid,n,v}, so the times, owner app, message,
 * destination, eta, route and travel mode come as properties) and the "invites". It is pushed with
 * depth 1 when the ticket object starts, and pops itself when that object ends.
 */
class TicketResponse extends TicketResponseHandler
{
    /**
     * The same object as parsedTicket; filled as the parse goes on and complete once the ticket
     * object has ended.
     */
    public GTicketPrivate ticket;

    /**
     * A reply whose body is the ticket has the body's "time", "error" and "error_detail" here.
     */
    public long replyTime;
    /**
     * Null unless the body carries the key; ResponseHolder only copies them when set.
     */
    public String replyError;
    public String replyErrorDetail;

    public TicketResponse(GJsonHandlerStack handlerStack)
    {
        super(handlerStack, 1);
        // Kept to push the array readers and to pop this handler at the end.
        _stack = handlerStack;

        // The property rows are applied to parsedTicket, so both name the same ticket.
        parsedTicket = new TicketImpl(false);
        ticket = parsedTicket;
    }

    @Override
    public boolean startPair(int depth, String key)
    {
        // Remembered for the value that follows; primitive and startArray read it.
        _pairKey = key;
        return true;
    }

    @Override
    public boolean primitive(int depth, GJsonPrimitive value)
    {
        if (1 == depth)
        {
            if (_pairKey.equals("id"))
            {
                ticket.setId(value.ownString(true));
            }
            else if (_pairKey.equals("sibling"))
            {
                // sibling true means another device owns it, so mine is its negation.
                ticket.setMine(!value.getBool());
            }
            else if (_pairKey.equals("time"))
            {
                // Kept for ResponseHolder, which copies these when the reply object ends.
                replyTime = value.getLong();
            }
            else if (_pairKey.equals("error"))
            {
                replyError = value.ownString(true);
            }
            else if (_pairKey.equals("error_detail"))
            {
                replyErrorDetail = value.ownString(true);
            }
        }
        return true;
    }

    @Override
    public boolean startObject(int depth)
    {
        // An object under another key needs no handler: its values arrive below depth 1, which
        // primitive ignores.
        return true;
    }

    @Override
    public boolean startArray(int depth)
    {
        // Arrays of the ticket open at depth 2; the pushed reader starts at depth 1, so it sees
        // the array as its own depth 1.
        if (2 == depth)
        {
            if (_pairKey.equals("properties"))
            {
                _stack.pushHandler(new PropertyHandler(_stack, Helpers.wrapThis(this)), 1);
            }
            else if (_pairKey.equals("invites"))
            {
                _stack.pushHandler(new InvitesHandler(_stack, ticket), 1);
            }
        }
        return true;
    }

    @Override
    public boolean endObject(int depth)
    {
        if (1 == depth)
        {
            // Pops only at the ticket object's own end; nested objects end deeper.
            _stack.popHandler();
        }
        return true;
    }

    /**
     * Reads the "invites" array: the array is at depth 1 and each invite object at depth 2. Keys
     * are those of the create-invite reply ("id" is the code, "status" the state) plus "type",
     * "subtype", "name", "address", "last_view", "viewers" and "viewing".
     */
    private static class InvitesHandler extends JsonHandlerBasic
    {
        public InvitesHandler(GJsonHandlerStack handlerStack, GTicketPrivate ticket)
        {
            _stack = handlerStack;
            _ticket = ticket;
        }

        @Override
        public boolean startPair(int depth, String key)
        {
            _pairKey = key;
            return true;
        }

        @Override
        public boolean startObject(int depth)
        {
            if (2 == depth)
            {
                // A fresh invite per array element; values outside an element fail the depth test
                // in primitive.
                _invite = new InviteImpl();
            }
            return true;
        }

        @Override
        public boolean primitive(int depth, GJsonPrimitive value)
        {
            if (2 != depth)
            {
                return true;
            }
            if (_pairKey.equals("id"))
            {
                // Stored in canonical form; a code that cleanup rejects is set as null.
                _invite.setCode(TicketCode.cleanupInviteCode(value.ownString(true)));
            }
            else if (_pairKey.equals("type"))
            {
                _invite.setType(InviteImpl.parseType(value.getString(true)));
            }
            else if (_pairKey.equals("subtype"))
            {
                _invite.setSubtype(value.ownString(false));
            }
            else if (_pairKey.equals("name"))
            {
                _invite.setName(value.ownString(false));
            }
            else if (_pairKey.equals("address"))
            {
                _invite.setAddress(value.ownString(false));
            }
            else if (_pairKey.equals("url"))
            {
                _invite.setUrl(value.ownString(true));
            }
            else if (_pairKey.equals("text"))
            {
                _invite.setText(value.ownString(false));
            }
            else if (_pairKey.equals("status"))
            {
                _invite.setState(InviteImpl.parseState(value.getString(true)));
            }
            else if (_pairKey.equals("created"))
            {
                _invite.setCreatedTime(value.getLong());
            }
            else if (_pairKey.equals("last_view"))
            {
                _invite.setLastViewTime(value.getLong());
            }
            else if (_pairKey.equals("viewers"))
            {
                // Counts arrive as longs and are cast to int.
                _invite.setViewers((int)value.getLong());
            }
            else if (_pairKey.equals("viewing"))
            {
                _invite.setViewing((int)value.getLong());
            }
            return true;
        }

        @Override
        public boolean endObject(int depth)
        {
            if (2 == depth)
            {
                // Added once its object closes, so all keys are read; clearing it readies the next
                // element.
                _ticket.addInviteCore(_invite);
                _invite = null;
            }
            return true;
        }

        @Override
        public boolean endArray(int depth)
        {
            if (1 == depth)
            {
                // The array's end pops this reader and hands events back to TicketResponse.
                _stack.popHandler();
            }
            return true;
        }

        private GJsonHandlerStack _stack;
        private GTicketPrivate _ticket;
        private GInvitePrivate _invite;
        private String _pairKey;
    }

    /**
     * Reply of the requests that answer with one ticket (create, set ownership): "result" at
     * depth 1, and the body at depth 2 is the ticket.
     */
    public static class ResponseHolder extends JsonResponseHandler
    {
        public TicketResponse ticketResponse;

        @Override
        public boolean primitive(int depth, GJsonPrimitive value)
        {
            // Only the top-level result is read here; the other envelope values come through the
            // ticket reader.
            if ((1 == depth) && currentKey.equals("result"))
            {
                result = value.ownString(true);
            }
            return true;
        }

        @Override
        public boolean startObject(int depth)
        {
            if (2 == depth)
            {
                // From here until the body closes, the stack routes events to this reader.
                ticketResponse = new TicketResponse(handlerStack);
                handlerStack.pushHandler(ticketResponse, 1);
            }
            return true;
        }

        @Override
        public boolean endObject(int depth)
        {
            if (1 == depth)
            {
                // The body went to the ticket reader, which kept the envelope keys for us.
                if (null != ticketResponse)
                {
                    // The time is copied even when 0; error fields are copied only when set, so
                    // earlier values stay otherwise.
                    _time = ticketResponse.replyTime;
                    if (null != ticketResponse.replyError)
                    {
                        error = ticketResponse.replyError;
                    }
                    if (null != ticketResponse.replyErrorDetail)
                    {
                        errorDetail = ticketResponse.replyErrorDetail;
                    }
                }
                // The ticket reader popped itself when the body ended, so this pops the holder.
                handlerStack.popHandler();
            }
            return true;
        }
    }

    private GJsonHandlerStack _stack;
    private String _pairKey;
}
