/*
 * Turns on the owner's refresh spinner when run; loadProfile posts it to the refresh layout.
 */
package net.ib.autalk.ui.channel;

class RefreshStarter implements Runnable {
    final AccountSettingsFragment owner;

    RefreshStarter(final AccountSettingsFragment owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        this.owner.refreshLayout.setRefreshing(true);
    }
}
