import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * Screen that displays a list of services.
 */
final class ServiceListScreen extends ItemListStateActivator {
    /**
     * Index of the last chosen entry in controller.entries; stays -1 until one is chosen, and a
     * failed lookup sets it back to -1.
     */
    private int selectedIndex;
    private final Constants controller;

    protected ServiceListScreen(Constants controller) {
        super(LocaleStrings.getString(233), 2);
        this.controller = controller;
        selectedIndex = -1;
    }

    protected synchronized void refreshStates() {
        try {
            addCommand(Constants.primaryCommand);
        }
        catch(Exception exception) {
            ErrorLog.logError("Services:ListStateServices:init:", exception);
        }
    }

    protected void notifyChangedState() {
        setCommandListener(null);
        setListener(null);
        removeCommand(Constants.primaryCommand);
        deleteAll();
        // Resets each entry's cached list position so the next refreshItems appends it again.
        for(int i = 0; i < controller.entries.length; i++) {
            if(controller.entries[i] != null) {
                controller.entries[i].index = -1;
            }
        }
    }

    protected void setCommandState(boolean z) {
        // Exactly one of the primary and secondary commands is shown at a time.
        if(z) {
            removeCommand(Constants.secondaryCommand);
            addCommand(Constants.primaryCommand);
        } else {
            removeCommand(Constants.primaryCommand);
            addCommand(Constants.secondaryCommand);
        }
    }

    protected int isStateChanged() {
        return selectedIndex;
    }

    protected void showAlert(String s, Displayable returnScreen, int timeout) {
        // With no entries there is nothing to return to, so the alert gets no return screen.
        if(controller.entries != null && controller.entries.length > 0) {
            controller.uiManager.showAlert(s, returnScreen, timeout);
        } else {
            controller.uiManager.showAlert(s, null, timeout);
        }
    }

    /**
     * Shows the service list screen with the controller as its listener.
     */
    protected void show() {
        refreshItems();
        setListener(controller);
        controller.uiManager.setScreen(this);
    }

    /**
     * Handles toggling the subscription state of a service.
     * Makes sure not to make conflicting subscription requests.
     */
    protected void onSelect(int index) {
        String serviceName = getString(index);
        if(serviceName == null) {
            return;
        }
        selectedIndex = controller.findIndex(serviceName);
        if(-1 == selectedIndex) {
            return;
        }
        // Only an entry in state 0 may be registered; state 2 means a registration is still
        // pending, any other state an unregistration.
        if(controller.entries[selectedIndex].state != 0) {
            String message = "Registering on";
            if(controller.entries[selectedIndex].state != 2) {
                message = "Unregistering from";
            }
            controller.uiManager.showAlertOnCurrent((new StringBuffer()).append(message).append(
                    " server\n").append("Please try again in a couple of seconds...").toString(),
                    3000);
            return;
        }
        // A service id whose first byte is 7 is marked registered directly; any other id clears
        // registration, loading services first if needed.
        if(controller.entries[selectedIndex].serviceId.getBytes()[0] != 7) {
            if(controller.registrar == null) {
                controller.loadServices();
            }
            controller.registrar.setRegistered(false);
        } else {
            controller.registrar.markRegistered();
        }
        // The listener is cleared so further selections are ignored until show() sets it again.
        setListener(null);
    }

    protected void onUnsubscribe(int index) {
        String serviceName = getString(index);
        if(serviceName == null) {
            return;
        }
        selectedIndex = controller.findIndex(serviceName);
        if(selectedIndex == -1) {
            return;
        }
        // Only an entry in state 1 may be unsubscribed; state 3 means an unregistration is still
        // pending.
        if(controller.entries[selectedIndex].state != 1) {
            String message = "Unregistering from";
            if(controller.entries[selectedIndex].state != 3) {
                message = "Registering on";
            }
            controller.uiManager.showAlertOnCurrent((new StringBuffer()).append(message).append(
                    " server\n").append("Please try again in a couple of seconds...").toString(),
                    3000);
            return;
        }
        controller.serviceClient.unsubscribe(controller.entries[selectedIndex].serviceId);
        // State 3 blocks further requests for this entry until it changes.
        controller.entries[selectedIndex].state = 3;
        System.out.println("Unsubscribed successfully");
    }

    /**
     * Refreshes list items from the controller's entries, skipping
     * entries without a service id or with the id "0".
     */
    protected void refreshItems() {
        for(int i = 0; i < controller.entries.length; i++) {
            if(controller.entries[i] != null && controller.entries[i].serviceId != null && !controller.entries[i].serviceId.equals("0")) {
                // An entry whose cached index is out of range is appended, so a reset index of -1
                // always re-adds it.
                if(controller.entries[i].index < 0 || controller.entries[i].index >= size()) {
                    Image icon = null;
                    try {
                        // A failed icon lookup leaves the item without an icon.
                        icon = ImageResources.getIcon(TextFormatter.format(controller.entries[i].iconKey, controller.locale));
                    } catch (NullPointerException ignored) { }

                    controller.entries[i].index = append(controller.entries[i].iconKey, icon);
                    // Only state 1 shows as checked.
                    setChecked(controller.entries[i].index, controller.entries[i].state == 1);
                } else {
                    String cached = getString(controller.entries[i].index);
                    if(cached == null) {
                        set(controller.entries[i].index, controller.entries[i].iconKey, null);
                    } else if (!cached.equals(controller.entries[i].iconKey)) {
                        set(controller.entries[i].index, controller.entries[i].iconKey, null);
                    }
                }
            }
        }
    }

    /**
     * Update the subscription state of a service displayed on this list.
     */
    protected void updateItem(ServiceEntry update) {
        // Tries the cached index first and uses it only if its label still matches.
        if(update.index >= 0 && update.index < size()) {
            String cached = getString(update.index);
            if(cached != null && cached.equals(update.iconKey)) {
                setChecked(update.index, update.state == 1);
                return;
            }
        }
        // Otherwise every item with the same label is updated.
        for(int i = 0; i < size(); i++) {
            String cached = getString(i);
            if(cached != null && cached.equals(update.iconKey)) {
                setChecked(i, update.state == 1);
            }
        }
    }
}
