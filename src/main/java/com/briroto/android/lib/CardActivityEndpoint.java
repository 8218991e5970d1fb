/*
 * Builds the relative URL for a card's activity feed, "cards/<id>/activity", and appends optional
 * range, paging and sort filters as query parameters; the callback passed to the constructor is
 * stored on the ApiEndpoint base.
 */
package com.briroto.android.lib;

class CardActivityEndpoint extends ApiEndpoint {
    public CardActivityEndpoint(ApiEndpoint.RequestCallback callback, GCardPrivate card, long fromTs, long toTs, String fromId, String toId, long limit, String sort) {
        this.callback = callback;
        _card = card;
        _fromTs = fromTs;
        _toTs = toTs;
        _fromId = fromId;
        _toId = toId;
        _limit = limit;
        _sort = sort;
    }

    /**
     * -1 marks a numeric filter as unset and null marks a string filter as unset; hasQuery decides
     * whether each parameter starts with '?' or '&'. For example fromTs=-1, toTs=500 and limit=20
     * give "cards/X/activity?to_ts=500&limit=20" and return true. With every filter unset, no '?'
     * is written and the method returns false. Values are appended exactly as given.
     */
    public boolean url(StringBuilder output) {
        output.append("cards/");
        // The card must be non-null, since its id forms the path segment.
        output.append(_card.getId());
        output.append("/");
        output.append("activity");
        boolean hasQuery = false;
        if (-1 != _fromTs) {
            output.append('?');
            output.append("from_ts=");
            output.append(_fromTs);
            hasQuery = true;
        }
        if (-1 != _toTs) {
            output.append((hasQuery) ? '&' : '?');
            output.append("to_ts=");
            output.append(_toTs);
            hasQuery = true;
        }
        if (null != _fromId) {
            output.append((hasQuery) ? '&' : '?');
            output.append("from_id=");
            output.append(_fromId);
            hasQuery = true;
        }
        if (null != _toId) {
            output.append((hasQuery) ? '&' : '?');
            output.append("to_id=");
            output.append(_toId);
            hasQuery = true;
        }
        if (-1 != _limit) {
            output.append((hasQuery) ? '&' : '?');
            output.append("limit=");
            output.append(_limit);
            hasQuery = true;
        }
        if (null != _sort) {
            output.append((hasQuery) ? '&' : '?');
            output.append("sort=");
            output.append(_sort);
            hasQuery = true;
        }
        return hasQuery;
    }

    @Override
    public int methodType() {
        return 1;
    }

    private GCardPrivate _card;
    private long _fromTs;
    private long _toTs;
    private String _fromId;
    private String _toId;
    private long _limit;
    private String _sort;
}
