/*
 * Keeps tasks and pickups in step with the card messages of their cards, and forwards change
 * events to the task and pickup managers. addTask and addPickup subscribe this listener to an
 * item's card messages object and index the item by card id. Items whose card messages are not yet
 * available are parked in waiting maps under their own card id. When eventsOccurred sees a card
 * event for a parked id, it removes the item and runs it through addTask or addPickup again. stop
 * unsubscribes from every tracked card messages object and from the card manager, then drops all
 * four maps.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.api.GCard;
import com.briroto.android.api.GCardManager;
import com.briroto.android.api.GCardMessages;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GBriroto;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.Helpers;
import com.briroto.enroute.android.api.GPickup;
import com.briroto.enroute.android.api.GTask;

import java.util.Enumeration;

class CardMessagesListener implements GEventListener
{
    /**
     * Registering with the card manager is what later delivers the card events that release parked
     * items; if getCardManager returns null, nothing is ever released from the waiting maps.
     */
    public CardMessagesListener(GEnRouteManagerPrivate enrouteManager)
    {
        _taskManager = enrouteManager.getTaskManagerPrivate();
        _pickupManager = (GPickupManagerPrivate) enrouteManager.getPickupManager();
        _taskMap = new GHashtable<String, GTask>();
        _pickupMap = new GHashtable<String, GPickup>();
        _waitingTasks = new GHashtable<String, GTask>();
        _waitingPickups = new GHashtable<String, GPickup>();
        _cardManager = enrouteManager.getBriroto().getCardManager();
        if (_cardManager != null)
        {
            _cardManager.addListener(Helpers.wrapThis(this));
        }
    }

    /**
     * A task with no card messages and no card id is neither tracked nor parked. Adding a second
     * task with the same card id replaces the first in its map.
     */
    public void addTask(GTask task)
    {
        Helpers.log(1, Helpers.staticString("CardMessagesListener.addTask"));
        GCardMessages cardMessages = _taskManager.getCardMessagesForTask(task);
        if (cardMessages != null) {
            cardMessages.addListener(Helpers.wrapThis(this));
            _taskMap.put(cardMessages.getCardId(), task);
        }
        else if (task.getCardId() != null) {
            _waitingTasks.put(task.getCardId(), task);
        }
    }
    
    /**
     * Mirrors addTask, using the pickup manager and the pickup maps.
     */
    public void addPickup(GPickup pickup)
    {
        Helpers.log(1, Helpers.staticString("CardMessagesListener.addPickup"));
        GCardMessages cardMessages = _pickupManager.getCardMessagesForPickup(pickup);
        if (cardMessages != null) {
            cardMessages.addListener(Helpers.wrapThis(this));
            _pickupMap.put(cardMessages.getCardId(), pickup);
        }
        else if (pickup.getCardId() != null) {
            _waitingPickups.put(pickup.getCardId(), pickup);
        }
    }
    
    /**
     * Each card messages object is looked up again from its task or pickup rather than stored, so
     * removal depends on the manager still returning the object that addTask or addPickup
     * subscribed to.
     */
    public void stop()
    {
        // Remove listeners on the card messages objects.
        for (Enumeration<String> keys = _taskMap.keys(); keys.hasMoreElements();) {
            String key = keys.nextElement();
            GTask task = _taskMap.get(key);
            GCardMessages cardMessages = _taskManager.getCardMessagesForTask(task);
            if (cardMessages != null) {
                cardMessages.removeListener(Helpers.wrapThis(this));
            }
        }
        _taskMap.clear();
        _taskMap = null;
        
        for (Enumeration<String> keys = _pickupMap.keys(); keys.hasMoreElements();) {
            String key = keys.nextElement();
            GPickup pickup = _pickupMap.get(key);
            GCardMessages cardMessages = _pickupManager.getCardMessagesForPickup(pickup);
            if (cardMessages != null) {
                cardMessages.removeListener(Helpers.wrapThis(this));
            }
        }
        _pickupMap.clear();
        _pickupMap = null;
        
        // Remove card manager listener.
        if (_cardManager != null) {
            _cardManager.removeListener(Helpers.wrapThis(this));
        }
        
        _waitingTasks.clear();
        _waitingTasks = null;
        _waitingPickups.clear();
        _waitingPickups = null;
    }
    
    //---------------------------------------------------------------------
    // GEventListener
    //---------------------------------------------------------------------    
    
    @Override
    public void eventsOccurred(GBriroto briroto, int eventsMask, int reason, Object extra)
    {
        // 29: card messages events
        if (29 == eventsMask)
        {
            Helpers.log(1, Helpers.staticString("CardMessagesListener.eventsOccurred card_messages event received"));
            
            // One card id can map to both a task and a pickup; each item found is reported to its
            // own manager.
            if ((0x10e & reason) != 0)
            {
                if (extra != null && extra instanceof GCardMessages)
                {
                    GCardMessages cardMessages = (GCardMessages) extra;
                    String cardId = cardMessages.getCardId();
                    
                    GTask task = _taskMap.get(cardId);
                    GPickup pickup = _pickupMap.get(cardId);
                    if (task != null)
                    {
                        Helpers.log(1, Helpers.staticString("CardMessagesListener.eventsOccurred spreading task"));
                        _taskManager.spreadTaskCardMessagesChanged(task);
                    }
                    if (pickup != null)
                    {
                        Helpers.log(1, Helpers.staticString("CardMessagesListener.eventsOccurred spreading pickup"));
                        _pickupManager.spreadPickupCardMessagesChanged(pickup);
                    }
                }
            }
            else if ((0x60 & reason) != 0)
            {
                // Extra holds [message id, status, card id].
                GPrimitive p = (GPrimitive) extra;
                GPrimitive sId = p.get(0);
                GPrimitive sStatus = p.get(1);
                // The managers receive the message id and status strings from the payload; the two
                // maps only decide which of the managers hears about it.
                String cardId = p.get(2).getString();
                
                GTask task = _taskMap.get(cardId);
                GPickup pickup = _pickupMap.get(cardId);
                if (task != null)
                {
                    Helpers.log(1, Helpers.staticString("CardMessagesListener.eventsOccurred spreading status for task"));
                    _taskManager.spreadTaskCardMessageStatusEvent(sId.getString(), sStatus.getString());
                }
                if (pickup != null)
                {
                    Helpers.log(1, Helpers.staticString("CardMessagesListener.eventsOccurred spreading status for pickup"));
                    _pickupManager.spreadPickupCardMessageStatusEvent(sId.getString(), sStatus.getString());
                }
            }
        }
        // 21: card events
        else if (21 == eventsMask)
        {
            if ((2 & reason) != 0)
            {
                GCard card = (GCard) extra;
                
                GTask task = _waitingTasks.get(card.getId());
                if (task != null)
                {
                    // Removing the entry first means a task that can now subscribe leaves the
                    // waiting map, while one whose card messages are still missing is parked again
                    // by addTask under the same id.
                    _waitingTasks.remove(card.getId());
                    addTask(task);
                }
                
                GPickup pickup = _waitingPickups.get(card.getId());
                if (pickup != null)
                {
                    _waitingPickups.remove(card.getId());
                    addPickup(pickup);
                }
            }
        }
    }
    
    //---------------------------------------------------------------------
    
    private GTaskManagerPrivate _taskManager;
    private GPickupManagerPrivate _pickupManager;
    /**
     * Keyed by the card id reported by the card messages object, which is how incoming events are
     * matched back to tasks.
     */
    private GHashtable<String, GTask> _taskMap;
    private GHashtable<String, GPickup> _pickupMap;
    /**
     * Keyed by the item's own card id; entries stay here only until a matching card event re-runs
     * addTask or addPickup.
     */
    private GHashtable<String, GTask> _waitingTasks;
    private GHashtable<String, GPickup> _waitingPickups;
    private GCardManager _cardManager;
}
