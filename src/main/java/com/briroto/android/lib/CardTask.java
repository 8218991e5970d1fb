/*
 * Shared base for tasks about one card. Subclasses fill _briroto and _card, and both the
 * access-refused path and a failed join end in cleanupCard, which drops the card from the card
 * manager.
 */
package com.briroto.android.lib;

/**
 * Base of the tasks that ask the server about one card. Subclasses set _briroto and _card in
 * their constructors.
 */
abstract class CardTask
{
    /**
     * The server refused us access to the card, so the card is dropped locally.
     */
    protected void handleInvalidAccess()
    {
        cleanupCard();
    }

    /**
     * Removes the card from the card manager, which also stops it.
     */
    protected void cleanupCard()
    {
        // Tasks built for one member only have no card to drop.
        if ((null == _briroto) || (null == _card))
        {
            return;
        }

        _briroto.getCardManagerPrivate().removeCard(_card);
    }

    protected GBrirotoPrivate _briroto;
    protected GCardPrivate _card;
}
