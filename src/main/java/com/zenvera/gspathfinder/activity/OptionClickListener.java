/*
 * Turns a choice in the dog-list option dialog into one Bluetooth command plus a follow-up task.
 * The task runs 200 ms later on the activity's shared shareTimer. The mode flags decide which menu
 * is being answered, and the clicked index picks one of delete, scan-for-new-id or cancel-share.
 * Before any command is sent, the timer held in the activity is cancelled and replaced, so at most
 * one follow-up task is pending. Each action needs a connected btService, and most also need a
 * non-empty device list. Otherwise an alert is shown and nothing is sent.
 */
package com.zenvera.gspathfinder.activity;

import app.dialog.AppUtils;

import android.content.DialogInterface;

import com.zenvera.gspathfinder.R;
import com.zenvera.gspathfinder.service.BTConnectionService;

import java.util.Timer;

import app.model.PairKey;

public class OptionClickListener implements DialogInterface.OnClickListener {
    public final ActionReceiver receiver;
    /**
     * removeMode and changeMode lead to the same menu, so setting either one has the same effect.
     */
    public final boolean removeMode;
    public final boolean changeMode;
    /**
     * row and column are only the starting position handed to DogListActivity.findUnusedSlot when
     * a free slot is needed.
     */
    public final int row;
    public final int column;
    public final PairKey key;
    public final boolean shareMode;
    /**
     * dogId is the entry that delete commands act on. It is also compared with the selected device
     * so that device's own entry is never deleted from here.
     */
    public final int dogId;

    public OptionClickListener(ActionReceiver receiver, boolean removeMode, boolean changeMode, int dogId, boolean shareMode, int row, int column, PairKey key) {
        this.receiver = receiver;
        this.removeMode = removeMode;
        this.changeMode = changeMode;
        this.dogId = dogId;
        this.shareMode = shareMode;
        this.row = row;
        this.column = column;
        this.key = key;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // A set removeMode or changeMode wins over shareMode. The plain menu is used only when all
        // three flags are false. A which value that no case matches, such as a button index like
        // -2, leaves the switch with nothing done.
        if (removeMode | changeMode) {
            switch (which) {
                // Item 0 of the remove/change menu deletes dogId on the device, then schedules
                // RemoveTask.
                case 0:
                    try {
                        // Commands go out only when btService is set and BTConnectionService.connectionState is
                        // 2. Otherwise the disconnect alert is shown. connectionState is static, so reading it
                        // does not depend on btService being non-null.
                        if (receiver.listActivity.btService != null & BTConnectionService.connectionState == 2) {
                            if (receiver.listActivity.appState.devices != null && receiver.listActivity.appState.devices.size() != 0) {
                                // When the selected device's dogId equals dogId, no command is
                                // sent and no alert is shown.
                                if (receiver.listActivity.appState.selectedDevice.dogId != dogId) {
                                    // This cancel-and-reset step repeats before every scheduled
                                    // task. It stops an earlier pending task and clears
                                    // collarPairing, so the old flow cannot run alongside the new
                                    // one.
                                    if (receiver.listActivity.shareTimer != null) {
                                        receiver.listActivity.shareTimer.cancel();
                                        receiver.listActivity.shareTimer = null;
                                        receiver.listActivity.collarPairing = false;
                                    }
                                    receiver.listActivity.shareTimer = new Timer();
                                    // The task is stored on the activity before the command goes
                                    // out, so the activity always holds the task belonging to the
                                    // latest command.
                                    receiver.listActivity.shareTask = new RemoveTask(this);
                                    receiver.listActivity.btService.deleteDog(dogId);
                                    try {
                                        // The command is sent first, and the task follows 200 ms
                                        // later on the Timer's own thread, not the UI thread.
                                        receiver.listActivity.shareTimer.schedule(receiver.listActivity.shareTask, (long) 200);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            } else
                                AppUtils.showDialogWithNegativeButton(receiver.listActivity, R.string.alert, R.string.dialog_alert_disconnect, R.string.dialog_ok);
                        } else
                            AppUtils.showDialogWithNegativeButton(receiver.listActivity, R.string.alert, R.string.dialog_alert_disconnect, R.string.dialog_ok);
                    } catch (Exception e) {
                        // Any exception in this branch, including one from reading selectedDevice,
                        // is printed. The click then ends with no alert.
                        e.printStackTrace();
                    }
                    break;
                // Item 1 of the remove/change menu cancels the current share and schedules
                // CancelShareTask. It needs only the connection check, not a device list.
                case 1:
                    if (receiver.listActivity.btService != null & BTConnectionService.connectionState == 2) {
                        if (receiver.listActivity.shareTimer != null) {
                            receiver.listActivity.shareTimer.cancel();
                            receiver.listActivity.shareTimer = null;
                            receiver.listActivity.collarPairing = false;
                        }
                        receiver.listActivity.shareTimer = new Timer();
                        receiver.listActivity.shareTask = new CancelShareTask(this);
                        receiver.listActivity.btService.cancelShare();
                        try {
                            receiver.listActivity.shareTimer.schedule(receiver.listActivity.shareTask, (long) 200);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else
                        AppUtils.showDialogWithNegativeButton(receiver.listActivity, R.string.alert, R.string.dialog_alert_disconnect, R.string.dialog_ok);
                    break;
            }
        } else if (shareMode) {
            switch (which) {
                case 0:
                    if (receiver.listActivity.btService != null & BTConnectionService.connectionState == 2) {
                        if (receiver.listActivity.appState.devices != null && receiver.listActivity.appState.devices.size() != 0) {
                            // A null result means no slot is free. The no-available-slot alert is
                            // shown in that case, not the disconnect alert.
                            PairKey tracker = DogListActivity.findUnusedSlot(receiver.listActivity, row, column);
                            if (tracker != null) {
                                if (receiver.listActivity.shareTimer != null) {
                                    receiver.listActivity.shareTimer.cancel();
                                    receiver.listActivity.shareTimer = null;
                                    receiver.listActivity.collarPairing = false;
                                }
                                receiver.listActivity.shareTimer = new Timer();
                                receiver.listActivity.shareTask = new ChangeIdTask(this, tracker);
                                // The scan uses the row and column of the slot that was found, not
                                // this listener's own row and column.
                                receiver.listActivity.btService.scanId(tracker.row, tracker.column);
                                // The waiting state is switched on right after the scan request,
                                // before ChangeIdTask runs.
                                DogListActivity.sendWaitingState(receiver.listActivity, true);
                                try {
                                    receiver.listActivity.shareTimer.schedule(receiver.listActivity.shareTask, (long) 200);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            } else
                                AppUtils.showDialogWithNegativeButton(receiver.listActivity, R.string.alert, R.string.non_exist_available_slot, R.string.close);
                        } else
                            AppUtils.showDialogWithNegativeButton(receiver.listActivity, R.string.alert, R.string.dialog_alert_disconnect, R.string.dialog_ok);
                    } else
                        AppUtils.showDialogWithNegativeButton(receiver.listActivity, R.string.alert, R.string.dialog_alert_disconnect, R.string.dialog_ok);
                    break;
                // It sends the same cancelShare command as the remove/change menu, but the
                // follow-up is DismissShareTask.
                case 1:
                    if (receiver.listActivity.btService != null & BTConnectionService.connectionState == 2) {
                        if (receiver.listActivity.shareTimer != null) {
                            receiver.listActivity.shareTimer.cancel();
                            receiver.listActivity.shareTimer = null;
                            receiver.listActivity.collarPairing = false;
                        }
                        receiver.listActivity.shareTimer = new Timer();
                        receiver.listActivity.shareTask = new DismissShareTask(this);
                        receiver.listActivity.btService.cancelShare();
                        try {
                            receiver.listActivity.shareTimer.schedule(receiver.listActivity.shareTask, (long) 200);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else
                        AppUtils.showDialogWithNegativeButton(receiver.listActivity, R.string.alert, R.string.dialog_alert_disconnect, R.string.dialog_ok);
                    break;
            }
        } else {
            switch (which) {
                case 0:
                    if (receiver.listActivity.btService != null & BTConnectionService.connectionState == 2) {
                        if (receiver.listActivity.appState.devices != null && receiver.listActivity.appState.devices.size() != 0) {
                            PairKey tracker = DogListActivity.findUnusedSlot(receiver.listActivity, row, column);
                            if (tracker != null) {
                                if (receiver.listActivity.shareTimer != null) {
                                    receiver.listActivity.shareTimer.cancel();
                                    receiver.listActivity.shareTimer = null;
                                    receiver.listActivity.collarPairing = false;
                                }
                                receiver.listActivity.shareTimer = new Timer();
                                // The steps match share mode's item 0, but the follow-up task here
                                // is ChangeIdRetryTask.
                                receiver.listActivity.shareTask = new ChangeIdRetryTask(this, tracker);
                                receiver.listActivity.btService.scanId(tracker.row, tracker.column);
                                DogListActivity.sendWaitingState(receiver.listActivity, true);
                                try {
                                    receiver.listActivity.shareTimer.schedule(receiver.listActivity.shareTask, (long) 200);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            } else
                                AppUtils.showDialogWithNegativeButton(receiver.listActivity, R.string.alert, R.string.non_exist_available_slot, R.string.close);
                        } else
                            AppUtils.showDialogWithNegativeButton(receiver.listActivity, R.string.alert, R.string.dialog_alert_disconnect, R.string.dialog_ok);
                    } else
                        AppUtils.showDialogWithNegativeButton(receiver.listActivity, R.string.alert, R.string.dialog_alert_disconnect, R.string.dialog_ok);
                    break;
                // It uses the same guards and delete command as item 0 of the remove/change menu,
                // but the follow-up is DeleteEntryTask.
                case 1:
                    try {
                        if (receiver.listActivity.btService != null & BTConnectionService.connectionState == 2) {
                            if (receiver.listActivity.appState.devices != null && receiver.listActivity.appState.devices.size() != 0) {
                                if (receiver.listActivity.appState.selectedDevice.dogId != dogId) {
                                    if (receiver.listActivity.shareTimer != null) {
                                        receiver.listActivity.shareTimer.cancel();
                                        receiver.listActivity.shareTimer = null;
                                        receiver.listActivity.collarPairing = false;
                                    }
                                    receiver.listActivity.shareTimer = new Timer();
                                    receiver.listActivity.shareTask = new DeleteEntryTask(this);
                                    receiver.listActivity.btService.deleteDog(dogId);
                                    try {
                                        receiver.listActivity.shareTimer.schedule(receiver.listActivity.shareTask, (long) 200);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            } else
                                AppUtils.showDialogWithNegativeButton(receiver.listActivity, R.string.alert, R.string.dialog_alert_disconnect, R.string.dialog_ok);
                        } else
                            AppUtils.showDialogWithNegativeButton(receiver.listActivity, R.string.alert, R.string.dialog_alert_disconnect, R.string.dialog_ok);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                // Item 2 cancels the share and schedules ResetShareTask. Like the other cancel
                // items, it checks only the connection.
                case 2:
                    if (receiver.listActivity.btService != null & BTConnectionService.connectionState == 2) {
                        if (receiver.listActivity.shareTimer != null) {
                            receiver.listActivity.shareTimer.cancel();
                            receiver.listActivity.shareTimer = null;
                            receiver.listActivity.collarPairing = false;
                        }
                        receiver.listActivity.shareTimer = new Timer();
                        receiver.listActivity.shareTask = new ResetShareTask(this);
                        receiver.listActivity.btService.cancelShare();
                        try {
                            receiver.listActivity.shareTimer.schedule(receiver.listActivity.shareTask, (long) 200);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else
                        AppUtils.showDialogWithNegativeButton(receiver.listActivity, R.string.alert, R.string.dialog_alert_disconnect, R.string.dialog_ok);
                    break;
            }
        }
    }
}
