/*
 * Wraps a CardObjectImpl and forwards every card-object getter, setter and lifecycle call to it,
 * adding only an invite code of its own. The constructor that takes a code tags the wrapped object
 * with the invite card-object type and writes "type" and "invite_code" entries into its data
 * primitive, so getData() carries both. The no-argument constructor sets none of this, leaving the
 * type unset and the code null until the setters fill them.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GC;
import com.briroto.android.api.GBriroto;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GPrimitive;

class InviteCardObject implements GCardObjectInvitePrivate
{
    public InviteCardObject()
    {
        // Do nothing
    }

    public InviteCardObject(String inviteCode)
    {
        // The type has to be set first, because the "type" entry written below copies whatever
        // getType() returns at that moment.
        _cardObject.setType(GC.CARD_OBJECT_TYPE_INVITE());
        GPrimitive dataPrimitive = _cardObject.getData();
        String typePrimitive = CoreFactory.createString("type");
        dataPrimitive.put(typePrimitive, _cardObject.getType());

        // The code is kept in the field for getInviteCode() and also stored in the data primitive.
        _inviteCode = inviteCode;
        dataPrimitive = _cardObject.getData();
        String inviteCodePrimitive = CoreFactory.createString("invite_code");
        dataPrimitive.put(inviteCodePrimitive, _inviteCode);
    }

    @Override
    public String getInviteCode()
    {
        return _inviteCode;
    }

    /**
     * Only the field changes here; the "invite_code" entry already in the data primitive is left
     * as it was.
     */
    @Override
    public void setInviteCode(String code)
    {
        _inviteCode = code;
    }

    @Override
    public GPrimitive getData()
    {
        return _cardObject.getData();
    }

    @Override
    public String getId()
    {
        return _cardObject.getId();
    }

    @Override
    public String getType()
    {
        return _cardObject.getType();
    }

    @Override
    public String getMemberId()
    {
        return _cardObject.getMemberId();
    }

    @Override
    public String getUserId()
    {
        return _cardObject.getUserId();
    }

    @Override
    public String getCardId()
    {
        return _cardObject.getCardId();
    }

    @Override
    public void start(GBrirotoPrivate briroto, String cardId)
    {
        _cardObject.start(briroto, cardId);
    }

    @Override
    public void stop()
    {
        _cardObject.stop();
    }

    @Override
    public GBriroto getBriroto()
    {
        return _cardObject.getBriroto();
    }

    @Override
    public void setCardId(String cardId)
    {
        _cardObject.setCardId(cardId);
    }

    @Override
    public void setData(GPrimitive data)
    {
        _cardObject.setData(data);
    }

    @Override
    public void setId(String id)
    {
        _cardObject.setId(id);
    }

    @Override
    public void setType(String type)
    {
        _cardObject.setType(type);
    }

    @Override
    public void setMemberId(String id)
    {
        _cardObject.setMemberId(id);
    }

    @Override
    public void setUserId(String id)
    {
        _cardObject.setUserId(id);
    }

    /**
     * Field initializers run before either constructor body, so the delegate already exists when
     * the code-taking constructor writes into its data.
     */
    private GCardObjectPrivate _cardObject = new CardObjectImpl();
    private String _inviteCode;
}
