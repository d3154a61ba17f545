package com.zentalia.statisticslibrary.utils;

import com.zentalia.statisticslibrary.bean.MessageStatistic;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * Hands {@link MessageStatistic}s to the observers of the running setup flow, one observer per
 * key.
 */
public class StatisticObservable extends Observable {
    private static final StatisticObservable instance = new StatisticObservable();
    private final Map<String, Observer> observers = new HashMap<>();

    public static StatisticObservable me() {
        return instance;
    }

    /**
     * An observer added under a key replaces the one that had it.
     */
    public synchronized void add(String key, Observer observer) {
        Observer old = observers.put(key, observer);
        if (old != null) {
            deleteObserver(old);
        }
        addObserver(observer);
    }

    public void notify(MessageStatistic messageStatistic) {
        setChanged();
        notifyObservers(messageStatistic);
    }

    public synchronized void removeAll() {
        observers.clear();
        deleteObservers();
    }
}
