package com.ixdedex.schimag.schimag.utils;

import java.util.Observable;

/**
 * App-wide event channel of the checkout: updateValue(value) hands value to every observer.
 */
public class ObservableObject extends Observable {

    private static final ObservableObject instance = new ObservableObject();

    public static ObservableObject getInstance() {
        return instance;
    }

    public void updateValue(Object data) {
        // notifyObservers does nothing unless setChanged comes first. Observers then run
        // synchronously on the caller's thread.
        setChanged();
        notifyObservers(data);
    }
}
