/*
 * Keeps recently added scored items and returns the highest-scoring one that has not expired.
 * Entries sit in a queue ordered by insertion time, so its head is the oldest; add evicts from
 * that head, while getBest ignores queue order and picks by score through Entry's natural
 * ordering. Both public methods first or last drop entries older than maxAge milliseconds, and
 * both hold the buffer's lock, which purgeExpired relies on.
 */
package com.qualevik.sdk.face;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;

public class ScoreBuffer<T> {

    private PriorityQueue<Entry<T>> entries = null;
    private int capacity;
    private long maxAge;

    public ScoreBuffer(int capacity, long maxAge) {

        this.capacity = capacity;
        this.maxAge = maxAge;

        entries = new PriorityQueue<Entry< T>>(capacity,
                new TimestampComparator());
    }

    public synchronized T getBest() {

        purgeExpired();

        try {
            Entry<T> entry = null;

            // Collections.max uses compareTo, that is score; with an older 0.9 and a newer 0.4,
            // the older item is returned.
            if (entries.size() > 0 && (entry = Collections.max(entries)) != null)
                return entry.item;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public synchronized void add(T item, float score) {

        // Zero scores are never stored.
        if (score == 0)
            return;

        // Eviction runs only once size already exceeds capacity, so with capacity 3 the queue
        // reaches 4 entries, then each later add removes the oldest first.
        if (entries.size() > capacity)
            entries.poll();

        entries.add(new Entry<T>(item, score, System.currentTimeMillis()));

        purgeExpired();
    }

    private void purgeExpired() {

        List<Entry< T>> remove = new ArrayList<Entry< T>>();
        long now = System.currentTimeMillis();

        for (Entry< T> entry : entries) {
            // Age counts from the add time; an entry exactly maxAge old is still kept.
            if (now - entry.timestamp > maxAge)
                remove.add(entry);
        }

        entries.removeAll(remove);
    }

    /**
     * Orders the queue oldest first so poll removes the earliest entry.
     */
    private class TimestampComparator implements Comparator<Entry< T>> {

        @Override
        public int compare(Entry<T> lhs, Entry<T> rhs) {

            if (lhs.timestamp < rhs.timestamp)
                return -1;
            else if (lhs.timestamp == rhs.timestamp)
                return 0;
            else
                return 1;
        }
    }

    class Entry<T> implements Comparable<Entry< T>> {

        public T item;
        public float score;
        public long timestamp;

        public Entry(T item, float score, long timestamp) {

            this.item = item;
            this.score = score;
            this.timestamp = timestamp;
        }

        public int compareScore(Entry< T> another) {

            if (score < another.score)
                return -1;
            else if (score == another.score)
                return 0;
            else
                return 1;
        }

        @Override
        public int compareTo(Entry< T> another) {

            return compareScore(another);
        }
    }
}
