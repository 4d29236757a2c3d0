/*
 * Runnable that runs one of two actions on a DetailsHistoryController, chosen by the action code
 * given at construction.
 */
package com.seldezo.ui;

public final class HistoryActionRunnable implements Runnable {

    public final int action;
    public final Object target;

    @Override
    public final void run() {
        // Action 0 hides the empty layout. Action 1 marks a pending reload when the input is
        // focused and otherwise hides the empty layout. Any other code throws a
        // NullPointerException, as throw null does.
        switch (this.action) {
            case 0 -> DetailsHistoryController.hideEmptyLayout((DetailsHistoryController)this.target);
            case 1 -> {
                DetailsHistoryController detailsHistoryController;
                DetailsHistoryController controller;

                if (DetailsHistoryController.inputFocused(controller = detailsHistoryController = (DetailsHistoryController)this.target)) {
                    DetailsHistoryController.pendingReload(controller);
                }
                else {
                    DetailsHistoryController.hideEmptyLayout(detailsHistoryController);
                }
            }
            default -> throw null;
        }
    }

    public HistoryActionRunnable(final int action, final Object target) {
        this.action = action;
        this.target = target;
    }
}
