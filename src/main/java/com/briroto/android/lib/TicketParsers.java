/*
 * Streaming JSON handlers that fill a ticket from a ticket object in a response. TicketParser
 * reads the top-level values. On an invites key or a destination object, it pushes a sub-handler
 * onto the shared handler stack. Each sub-handler pops itself when its array or object ends, which
 * returns control to TicketParser. Invites are gathered in a local vector and handed to the ticket
 * only when the top-level object closes, while the destination is set as soon as its own object
 * ends.
 */
package com.briroto.android.lib;

import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.GJsonHandlerStack;
import com.briroto.android.lib.json.GJsonPrimitive;

class TicketParsers {
    private static class InvitesParser extends JsonResponseHandler {
        public InvitesParser(GJsonHandlerStack stack, GVector<GInvitePrivate> invites) {
            this.handlerStack = stack;
            _invites = invites;
        }

        @Override
        public boolean startObject(int depth) {
            // Each object at depth 3, which is one element of the invites array, starts a new
            // invite. primitive writes into that invite at the same depth, so it relies on this
            // step having run first.
            if (3 == depth) {
                _current = new InviteImpl();
            }
            return true;
        }

        @Override
        public boolean endObject(int depth) {
            if (3 == depth) {
                _invites.addElement(_current);
                _current = null;
            }
            return true;
        }

        @Override
        public boolean endArray(int depth) {
            // The end of the invites array at depth 2 hands parsing back to the handler beneath
            // this one.
            if (2 == depth) {
                handlerStack.popHandler();
            }
            return true;
        }

        @Override
        public boolean primitive(int depth, GJsonPrimitive prim) {
            if (3 == depth) {
                // Keys other than these four are ignored, and type is converted through
                // InviteImpl.parseType.
                if (currentKey.equals("type")) {
                    String temp = prim.getString(true);
                    _current.setType(InviteImpl.parseType(temp));
                } else if (currentKey.equals("subtype")) {
                    _current.setSubtype(prim.ownString(false));
                } else if (currentKey.equals("name")) {
                    _current.setName(prim.ownString(false));
                } else if (currentKey.equals("address")) {
                    _current.setAddress(prim.ownString(false));
                }
            }
            return true;
        }

        private GVector<GInvitePrivate> _invites;
        private GInvitePrivate _current;
    }

    private static class DestinationParser extends JsonResponseHandler {
        public DestinationParser(GJsonHandlerStack stack, TicketParser parser) {
            this.handlerStack = stack;
            _parser = parser;
            _lat = 0;
            _lng = 0;
        }

        @Override
        public boolean endObject(int depth) {
            // The destination is set even when some keys are absent: lat and lng stay 0 and the
            // name stays null.
            if (1 == depth) {
                _parser.ticket.setDestination(new LocationPlace(_lat, _lng, _name));
                handlerStack.popHandler();
            }
            return true;
        }

        @Override
        public boolean primitive(int depth, GJsonPrimitive prim) {
            if (1 == depth) {
                if (currentKey.equals("name")) {
                    _name = prim.ownString(false);
                } else if (currentKey.equals("lat")) {
                    _lat = prim.getDouble();
                } else if (currentKey.equals("lng")) {
                    _lng = prim.getDouble();
                }
            }
            return true;
        }

        private TicketParser _parser;
        private String _name;
        private double _lat;
        private double _lng;
    }

    public static class TicketParser extends JsonResponseHandler {
        public TicketParser(GJsonHandlerStack stack, GTicketPrivate ticket) {
            this.handlerStack = stack;
            this.ticket = ticket;
            _invites = new GVector<GInvitePrivate>();
        }

        @Override
        public boolean startPair(int depth, String keyName) {
            // currentKey is set before the depth check so that startObject and primitive see the
            // key of the pair being parsed, which the destination check relies on.
            currentKey = keyName;
            if ((1 == depth) && currentKey.equals("invites")) {
                handlerStack.pushHandler(new InvitesParser(handlerStack, _invites), 1);
            }
            return true;
        }

        @Override
        public boolean startObject(int depth) {
            if ((2 == depth) && currentKey.equals("destination")) {
                handlerStack.pushHandler(new DestinationParser(handlerStack, Helpers.wrapThis(this)), 1);
            }
            return true;
        }

        @Override
        public boolean primitive(int depth, GJsonPrimitive prim) {
            // Only depth-1 values with these four keys reach the ticket; all other values are
            // ignored.
            if (1 == depth) {
                if (currentKey.equals("message")) {
                    this.ticket.setMessage(prim.ownString(false));
                } else if (currentKey.equals("duration")) {
                    this.ticket.setDuration(prim.getLong());
                } else if (currentKey.equals("no_reply")) {
                    this.ticket.setRequestNoReply(prim.getBool());
                } else if (currentKey.equals("scenario")) {
                    this.ticket.setRequestScenario(prim.ownString(true));
                }
            }
            return true;
        }

        @Override
        public boolean endObject(int depth) {
            if (1 == depth) {
                // Example: two invites parsed earlier are added with addInviteCore in array order,
                // and then this handler pops itself.
                int max = _invites.size();
                for (int ii = 0; ii < max; ++ii) {
                    GInvitePrivate invite = _invites.elementAt(ii);
                    this.ticket.addInviteCore(invite);
                }
                handlerStack.popHandler();
            }
            return true;
        }

        /**
         * Public so that DestinationParser can set the destination on it.
         */
        public GTicketPrivate ticket;
        private GVector<GInvitePrivate> _invites;
    }
}
