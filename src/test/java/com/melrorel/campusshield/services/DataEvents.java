package com.melrorel.campusshield.services;

import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;

import java.util.Iterator;
import java.util.List;

/**
 * A DataEventBuffer over the given events, as Play services hands them to a listener service.
 * Written in Java: Kotlin cannot subclass it (its getEntry bridge reads as not overridden).
 */
class DataEvents extends DataEventBuffer {
    private final List<DataEvent> events;

    DataEvents(List<DataEvent> events) {
        super(DataHolder.empty(0));
        this.events = events;
    }

    @Override
    public Iterator<DataEvent> iterator() {
        return events.iterator();
    }
}
