/*
 * Wraps one card item so the card API callback can post it on EventBus to the subscriber that
 * opens the card page.
 */
package com.cyrerio.exo_fanclub.androidapp.event;

import com.cyrerio.exo_fanclub.androidapp.model.ModelContainer;

public class EventCardData {
    public ModelContainer.LCard_Item item;

    public EventCardData(ModelContainer.LCard_Item item) {
        this.item = item;
    }
}
