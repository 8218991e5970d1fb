/*
 * Keeps the task manager in step with ticket events. For type 1 events, bit 0x8000 delivers a new
 * ticket: the listener subscribes to it, may take ownership, and syncs operation and session
 * tickets once history is synced, while bit 0x10000 unsubscribes. For type 4 events, several bits
 * announce task changes, one forwards phase property updates, and two lead to completing the
 * operation or marking arrival. The manager and its task manager are read once in the constructor
 * and shared by every branch.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.api.GDataEvent;
import com.briroto.android.api.GDataRow;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.enroute.android.api.EnRouteConstants;
import com.briroto.enroute.android.api.GOperation;
import com.briroto.enroute.android.api.GOrgConfig;
import com.briroto.enroute.android.api.GTask;

class TicketListener implements GEventListener
{
    private GEnRouteManagerPrivate _enRouteManager;
    /**
     * Taken once at construction, so later events always go to this same task manager instance.
     */
    private GTaskManagerPrivate _taskManager;

    public TicketListener(GEnRouteManagerPrivate enRouteManager) {
        _enRouteManager = enRouteManager;
        _taskManager = _enRouteManager.getTaskManagerPrivate();
    }

    // GEventListener
    public void eventsOccurred(final GBriroto briroto, final int type, final int events, final Object data) {
        // check category
        switch (type) {
            // 0x8000 and 0x10000 are tested with else-if, so when both bits are set only the
            // 0x8000 branch runs.
            case 1:
            {
                // check which events we see
                if (0x8000 == (events & 0x8000)) {
                    final GTicket ticket = (GTicket) data;

                    // start listening on the ticket
                    ticket.addListener(Helpers.wrapThis(this));

                    // by default become the owner if we are not using device based support
                    if (!ticket.isMine() && !_enRouteManager.getOrganization().getConfig().isDeviceSupportEnabled())
                    {
                        ticket.own();
                    }

                    // Syncing happens only when the history manager reports synced; otherwise
                    // nothing is synced or queued here.
                    if (briroto.getHistoryManager().isSynced()) {
                        OperationTickets.sync(_enRouteManager, false);

                        if (_enRouteManager.getOrganization().getConfig().isSessionModeEnabled()) {
                            SessionTickets.sync(_enRouteManager);
                        }
                    }
                }
                else if (0x10000 == (events & 0x10000)) {
                    final GTicket ticket = (GTicket) data;
                    ticket.removeListener(Helpers.wrapThis(this));
                }
                break;
            }
            case 4:
            {
                // Each bit below is tested with its own if, so one call can act on several; events
                // 0x50 sets 0x10 and 0x40 and calls spreadTasksChanged twice.
                if (0x10 == (events & 0x10)) {
                    _taskManager.spreadTasksChanged();
                }
                if (0x40 == (events & 0x40)) {
                    _taskManager.spreadTasksChanged();
                }
                if (0x1000000 == (events & 0x1000000)) {
                    _taskManager.spreadTasksChanged();
                }
                if (0x400000 == (events & 0x400000)) {
                    final GDataEvent dataEvent = (GDataEvent)data;
                    final int length = dataEvent.getProperties().length();
                    // Every changed property is checked; only rows with partner id 0 and the phase
                    // key forward their string value, so two matching rows call ticketPhaseChanged
                    // twice.
                    for (int p = 0; p < length; ++p) {
                        final GDataRow property = dataEvent.getProperties().at(p);
                        if ((0 == property.getPartnerId()) && (property.getName().equals(EnRouteConstants.PHASE_PROPERTY_KEY()))) {
                            final String phase = property.getValue().getString();
                            _taskManager.ticketPhaseChanged(dataEvent.getTicket(), phase);
                        }
                    }
                }
                if (0x200000 == (events & 0x200000)) {
                    final GTicket ticket = (GTicket) data;
                    final GOperation operation = _taskManager.findOperationByTicket(ticket);
                    // Tickets with no matching operation are ignored.
                    if (null != operation) {
                        final GOrgConfig config = _enRouteManager.getOrganization().getConfig();

                        // In session mode this bit changes nothing; the rules below apply only
                        // outside it.
                        if (!config.isSessionModeEnabled()) {
                            // if the system does not use phases business rules are simple, just complete the task
                            if (!config.isPhaseSupportEnabled()) {
                                // Complete the task
                                _taskManager.completeOperation(operation);
                            }
                            else {
                                // If the config value is set to task, complete the task
                                // Otherwise, set arrive phase
                                if (config.shouldCompleteArrivedTask()) {
                                    // Complete the task
                                    _taskManager.completeOperation(operation);
                                }
                                else {
                                    // Set task phase to arrived
                                    final GTask task = _taskManager.findTaskById(operation.getTaskId());
                                    _taskManager.setTaskPhase(task, config.getArrivalPhase());

                                    // notify
                                    GPrimitive notification = CoreFactory.createPrimitive(2);
                                    // Posting this named notification tells others about the
                                    // arrival when the task is not completed.
                                    notification.put(H.str("name"), H.str("arrived_at_destination"));
                                    _enRouteManager.postNotification(notification);
                                }
                            }
                        }
                    }

                }
                // Unlike 0x200000, this bit completes the operation whatever the organization
                // config says.
                if (2 == (events & 2)) {
                    final GTicket ticket = (GTicket) data;
                    final GOperation operation = _taskManager.findOperationByTicket(ticket);
                    if (null != operation) {
                        _taskManager.completeOperation(operation);
                    }
                }
                break;
            }
        }
    }
}
