/*
 * Stateless helpers for list and audio code. One group searches, inserts and removes by comparator
 * on plain Lists and ObjectArrayLists. The sorted variants need the list already ordered by the
 * same comparator: they locate by binary search, then recheck equality, and return -1 or null when
 * the value is absent. A second group concatenates arrays without failing on null, copies array
 * ranges with bounds checks, and allocates arrays while logging very large sizes. AudioTrack and
 * AudioRecord calls are wrapped so that failures are logged instead of thrown, and the string
 * helpers route through the ObjectArrayList helpers with a case-insensitive order.
 */
package com.seldezo.core

import android.media.AudioRecord
import android.media.AudioTrack
import android.util.Log

import app.device.Combiner
import app.device.ObjectComparator
import app.session.Counter
import app.session.ObjectArrayList
import app.session.StringUtils

import com.seldezo.client.core.logError
import com.seldezo.client.core.logInfo
import com.seldezo.platform.AppInfo
import com.seldezo.platform.ButtonList
import com.seldezo.platform.DeviceInfo

import java.util.Collections

object AudioUtils {

    /**
     * Linear scan, so the list need not be sorted; returns the first index the comparator calls
     * equal, or -1.
     */
    @JvmStatic fun indexOfMatch(comparator: ObjectComparator, list: List<*>, value: Any?): Int {
        return list.indexOfFirst { comparator.compare(it, value) == 0 }
    }

    @JvmStatic fun indexOfSorted(comparator: ObjectComparator, list: List<*>, value: Any?): Int {
        // A negative binarySearch result means absent and becomes -1; the compare recheck confirms
        // that the element found really equals value.
        val index = Collections.binarySearch(list, value, comparator)
        return if (index >= 0 && index < list.size && comparator.compare(value, list[index]) == 0) index else -1
    }

    @JvmStatic fun findSorted(comparator: ObjectComparator, list: List<*>, value: Any?): Any? {
        // Returns null both when value is absent and when the matching element is itself null.
        val index = Collections.binarySearch(list, value, comparator)
        return if (index >= 0) list[index] else null
    }

    @JvmStatic fun removeSorted(comparator: ObjectComparator, list: MutableList<*>, value: Any?): Any? {
        val index = Collections.binarySearch(list, value, comparator)
        // A negative index means absent, and an unequal element at the index also counts as
        // absent; either way nothing is removed and null is returned.
        if (index < 0 || index >= list.size) return null
        val result = list[index]
        if (comparator.compare(value, list[index]) != 0) return null
        list.removeAt(index)
        return result
    }

    @JvmStatic fun addSortedUnique(comparator: ObjectComparator, list: MutableList<Any?>, value: Any?): Boolean {
        val index = Collections.binarySearch(list, value, comparator)
        // binarySearch encodes an absent value as -(insertion point)-1, so -index-1 recovers the
        // slot that keeps the list sorted: for [10, 20, 30] and 25 it returns -3, and 25 goes in
        // at 2. An equal value already present leaves the list unchanged and returns false.
        if (index < 0) {
            list.add(-index - 1, value)
            return true
        }
        return false
    }

    /**
     * Ignores its receiver and builds a LogBundle of 0 and an empty array.
     */
    @JvmStatic fun LogWriter.emptyResult(): LogBundle = LogBundle(0, arrayOf())

    // If some throwable is caught, it needs to be rethrown if it is in the fatal class
    @JvmStatic fun rethrowFatal(t: Throwable) {
        // VirtualMachineError covers OutOfMemoryError and StackOverflowError; a throwable outside
        // the three checked classes returns normally, so the caller can go on handling it.
        if (t is VirtualMachineError) {
            throw t
        }
        if (t is ThreadDeath) {
            throw t
        }
        if (t is LinkageError) {
            throw t
        }
    }

    @JvmStatic fun concatBytes(a: ByteArray?, b: ByteArray?): ByteArray? {
        // Null comes back only when both inputs are null; a single null side counts as empty, so a
        // 3-byte a with a null b yields a new 3-byte copy of a. Both copies fit the new array by
        // construction, so their results need no check.
        if (a == null && b == null) {
            return null
        }
        val aLen = a?.size ?: 0
        val bLen = b?.size ?: 0
        val c = allocateBytes(aLen + bLen)
        a?.let { copyBytes(it, 0, aLen, c, 0) }
        b?.let { copyBytes(it, 0, bLen, c, aLen) }
        return c
    }

    @JvmStatic fun concatShorts(a: ShortArray?, b: ShortArray?): ShortArray? {
        // Same rules as concatBytes, for shorts.
        if (a == null && b == null) {
            return null
        }
        val aLen = a?.size ?: 0
        val bLen = b?.size ?: 0
        val c = allocateShorts(aLen + bLen)
        a?.let { copyShorts(it, 0, aLen, c, 0) }
        b?.let { copyShorts(it, 0, bLen, c, aLen) }
        return c
    }

    @JvmStatic fun copyBytes(source: ByteArray, sourceOffset: Int, length: Int, target: ByteArray, targetOffset: Int): Boolean {
        // Out-of-range offsets return false and copy nothing instead of throwing: a 4-element
        // source with offset 2 and length 3 fails, because 4 < 5.
        if (sourceOffset < 0 || targetOffset < 0 || source.size < sourceOffset + length || target.size < targetOffset + length) {
            return false
        }
        System.arraycopy(source, sourceOffset, target, targetOffset, length)
        return true
    }

    @JvmStatic fun copyShorts(source: ShortArray, sourceOffset: Int, length: Int, target: ShortArray, targetOffset: Int): Boolean {
        // Same bounds rule as copyBytes.
        if (sourceOffset < 0 || targetOffset < 0 || source.size < sourceOffset + length || target.size < targetOffset + length) {
            return false
        }
        System.arraycopy(source, sourceOffset, target, targetOffset, length)
        return true
    }

    @JvmStatic fun copyShortRange(source: ShortArray?, offset: Int, length: Int): ShortArray? {
        // Null for a null source or a range past the end: for 5 elements, offset 3 with length 2
        // copies the last two, while length 3 gives null; length 0 yields an empty array.
        if (source == null || offset < 0 || length < 0 || offset + length > source.size) {
            return null
        }
        val result = allocateShorts(length)
        System.arraycopy(source, offset, result, 0, length)
        return result
    }

    @JvmStatic fun allocateChars(length: Int): CharArray {
        // Arrays of 1048576 or more elements are logged with a stack trace but are still
        // allocated.
        if (length >= 1048576) {
            logInfo("Large char[" + length + "] allocation at\n" + DeviceInfo.getStackTrace2())
        }
        return CharArray(length)
    }

    @JvmStatic fun allocateBytes(length: Int): ByteArray {
        if (length >= 1048576) {
            logInfo("Large byte[" + length + "] allocation at\n" + DeviceInfo.getStackTrace2())
        }
        return ByteArray(length)
    }

    @JvmStatic fun allocateShorts(length: Int): ShortArray {
        // Half the element threshold of allocateBytes, since each short takes two bytes, so both
        // log from 1 MiB of data.
        if (length >= 524288) {
            logInfo("Large short[" + length + "] allocation at\n" + DeviceInfo.getStackTrace2())
        }
        return ShortArray(length)
    }

    @JvmStatic fun releasePlayer(player: AudioTrack?) {
        // Null is ignored; any throwable from release is logged and not rethrown, so cleanup can
        // continue.
        if (player != null) {
            try {
                player.release()
            } catch (t: Throwable) {
                logError("Failed to release player", t)
            }
        }
    }

    @JvmStatic fun startPlayer(player: AudioTrack) {
        // AudioTrack.play throws IllegalStateException on an uninitialized track; here any such
        // failure is only logged.
        try {
            player.play()
        } catch (t: Throwable) {
            logError("Failed to start player", t)
        }
    }

    @JvmStatic fun pausePlayer(player: AudioTrack) {
        // As in startPlayer, a failure is logged, not thrown.
        try {
            player.pause()
        } catch (t: Throwable) {
            logError("Failed to pause player", t)
        }
    }

    @JvmStatic fun flushPlayer(player: AudioTrack) {
        try {
            player.flush()
        } catch (t: Throwable) {
            logError("Failed to flush player", t)
        }
    }

    @JvmStatic fun stopRecorder(recorder: AudioRecord) {
        // AudioRecord.stop throws IllegalStateException when the recorder is not initialized; that
        // failure is logged instead.
        try {
            recorder.stop()
        } catch (t: Throwable) {
            logError("Failed to stop recorder", t)
        }
    }

    @JvmStatic fun releaseRecorder(recorder: AudioRecord?) {
        // Null is a no-op, as in releasePlayer.
        if (recorder == null) {
            return
        }
        try {
            recorder.release()
        } catch (t: Throwable) {
            logError("Failed to release recorder", t)
        }
    }

    @JvmStatic fun logDebug(text: String?) {
        // Null or empty text writes nothing; other text goes out at info level, tagged by
        // AppInfo.isAppReady(), with a newline appended.
        if (text == null || text.isEmpty()) {
            return
        }
        Log.i(if (AppInfo.isAppReady()) "mesh" else "lite", text + "\n")
    }

    @JvmStatic fun removeDuplicates(comparator: ObjectComparator, source: ObjectArrayList): Int {
        var count = 0
        // Each item is compared only with its neighbour, so every duplicate is found only when
        // equal items are adjacent, as in a list sorted by comparator. Walking from the end keeps
        // the indexes still to visit valid after a removal, and the first item of each run
        // survives: [a, a, b, b, b] becomes [a, b] and the method returns 3. An empty or one-item
        // list returns 0.
        var i = source.size - 1
        while (i > 0) {
            if (comparator.compare(source[i], source[i - 1]) == 0) {
                source.subList(i, i + 1).clear()
                ++count
            }
            --i
        }
        return count
    }

    @JvmStatic fun transferTopK(
        comparator: ObjectComparator,
        from: ObjectArrayList?,
        limit: Int,
        to: ObjectArrayList?): Int {
        // A null source, a non-positive limit, or a list already within limit moves nothing and
        // returns 0.
        if (from == null || limit <= 0) {
            return 0
        }
        if (from.size <= limit) {
            return 0
        }
        // capacity is how many items leave from, so that exactly limit items remain.
        val capacity = from.size - limit
        val topN = ButtonList()
        val indexes = ButtonList()
        topN.ensureCapacity(capacity + 1)
        indexes.ensureCapacity(capacity + 1)
        for (i in 0 until from.size) {
            val value = from[i]
            // topN keeps the capacity items that sort first, in order, and indexes holds each
            // one's position in from at the same slot; a value that sorts after the last item of a
            // full topN cannot enter and is skipped.
            if (topN.size >= capacity && comparator.compare(value, topN[topN.size - 1]) > 0) {
                continue
            }
            // The search result goes straight to insertAt, so it must be the insertion point; on
            // overflow the item that sorts last is trimmed from both lists.
            val index = topN.binarySearch(comparator, value)
            topN.insertAt(value, index)
            indexes.insertAt(Counter(i), index)
            if (topN.size > capacity) {
                topN.subList(topN.size - 1, topN.size).clear()
                indexes.subList(indexes.size - 1, indexes.size).clear()
            }
        }
        // Sorting the positions ends their pairing with topN. The loop below reads them from the
        // end, so with ascending order the later positions are removed first and earlier ones do
        // not shift. Items reach to in topN order.
        indexes.sortWith(Counter.getComparator())
        (to as? ArrayList<*>)?.apply {
            ensureCapacity(indexes.size + size)
        }
        for (i in 0 until indexes.size) {
            // With a numeric comparator, from [5, 1, 4, 2, 3] and limit 3 give capacity 2 and topN
            // [1, 2] from positions [1, 3]. Position 3 and then position 1 are removed, so from
            // becomes [5, 4, 3], to gets 1 and then 2, and the method returns 2.
            val index = (indexes.get(indexes.size - 1 - i) as Counter).value
            from.subList(index.toInt(), index.toInt() + 1).clear()
            to?.add(topN.get(i))
        }
        return capacity
    }

    @JvmStatic fun retainUnique(comparator: ObjectComparator, list: MutableList<*>) {
        // Keeps the first occurrence of each value in its original order and removes later ones
        // through the iterator, which must support remove; sorted is a scratch set searched by
        // binary search.
        val sorted: MutableList<Any?> = arrayListOf()
        val iterator = list.iterator()
        while (iterator.hasNext()) {
            val item = iterator.next()
            if (!addSortedUnique(comparator, sorted, item)) {
                iterator.remove()
            }
        }
    }

    /**
     * Same as retainUnique for ObjectArrayList, returning the number removed. i advances only on a
     * keep, because a removal shifts the next item into i.
     */
    @JvmStatic fun retainUniqueElements(comparator: ObjectComparator, list: ObjectArrayList): Int {
        var removed = 0
        val sorted: ObjectArrayList = ButtonList()
        var i = 0
        while (i < list.size) {
            if (!insertIfAbsent(comparator, sorted, list[i])) {
                list.subList(i, i + 1).clear()
                removed++
            } else {
                i++
            }
        }
        return removed
    }

    @JvmStatic fun findMatch(comparator: ObjectComparator, list: ObjectArrayList, value: Any?): Any? {
        // Linear, so any order works; a matching null element cannot be told apart from no match.
        for (i in 0 until list.size) {
            val item = list[i]
            if (comparator.compare(item, value) == 0) {
                return item
            }
        }
        return null
    }

    /**
     * The index goes straight to insertAt, so ObjectArrayList.binarySearch must yield the insertion
     * point itself when the value is absent.
     */
    @JvmStatic fun insertIfAbsent(comparator: ObjectComparator, list: ObjectArrayList, value: Any?): Boolean {
        val index = list.binarySearch(comparator, value)
        if (index >= 0 && index < list.size && comparator.compare(value, list[index]) == 0) {
            return false
        }
        list.insertAt(value, index)
        return true
    }

    @JvmStatic fun removeSortedMatch(comparator: ObjectComparator, list: ObjectArrayList, value: Any?): Any? {
        // Returns the removed element, or null when no equal value is present; the list must be
        // sorted by comparator.
        val index = list.binarySearch(comparator, value)
        if (index >= 0 && index < list.size && comparator.compare(value, list[index]) == 0) {
            val result = list[index]
            list.subList(index, index + 1).clear()
            return result
        }
        return null
    }

    @JvmStatic fun addIfAbsent(comparator: ObjectComparator, list: ObjectArrayList, value: Any?): Boolean {
        // Linear check that appends at the end, so unlike insertIfAbsent it keeps no order and
        // suits unsorted lists.
        for (i in 0 until list.size) {
            if (comparator.compare(list[i], value) == 0) {
                return false
            }
        }
        list.add(value)
        return true
    }

    @JvmStatic fun indexOfSortedWith(comparator: Comparator<Any?>, list: ObjectArrayList, value: Any?): Int {
        // Same lookup as indexOfSorted, but on an ObjectArrayList with a plain Comparator.
        val index = list.binarySearch(comparator, value)
        if (index >= 0 && index < list.size && comparator.compare(value, list[index]) == 0) {
            return index
        }
        return -1
    }

    @JvmStatic fun findSortedWith(comparator: Comparator<Any?>, list: ObjectArrayList, value: Any?): Any? {
        // Null when value is absent or when the matching element is null.
        val index = list.binarySearch(comparator, value)
        return if (index >= 0 && index < list.size && comparator.compare(value, list[index]) == 0) list[index] else null
    }

    @JvmStatic fun indexOfString(array: Array<out String?>, value: String?): Int {
        // Exact, case-sensitive match; null entries are skipped, so a null value always yields -1.
        return indexOfStringWith(array, value) { a, b -> a == b }
    }

    @JvmStatic fun indexOfStringIgnoreCase(array: Array<out String?>?, value: String?): Int {
        // A null array or a null value yields -1 without scanning.
        return if (array != null && value != null) indexOfStringWith(array, value) { a, b -> a.equals(b, true) } else -1
    }

    @JvmStatic fun indexOfStringWith(array: Array<out String?>, value: String?, comparator: Combiner<String, String, Boolean>): Int {
        // The return inside the inline forEachIndexed leaves indexOfStringWith itself; comparator
        // gets value first, then the non-null item.
        array.forEachIndexed { index, item ->
            if (item != null && comparator.combine(value, item)) {
                return index
            }
        }
        return -1
    }

    @JvmStatic fun containsString(list: ObjectArrayList, value: String?): Boolean {
        // Case-insensitive linear scan, so list order does not matter.
        return findMatch(StringUtils.getCaseInsensitiveOrder(), list, value) != null
    }

    @JvmStatic fun addStringIfAbsent(list: ObjectArrayList, value: String?): Boolean {
        // Unlike containsString, this and the two helpers below rely on the list being sorted in
        // the same case-insensitive order.
        return insertIfAbsent(StringUtils.getCaseInsensitiveOrder(), list, value)
    }

    @JvmStatic fun removeSortedString(list: ObjectArrayList, value: String?): Boolean {
        return removeSortedMatch(StringUtils.getCaseInsensitiveOrder(), list, value) != null
    }

    @JvmStatic fun containsSortedString(list: ObjectArrayList, value: String?): Boolean {
        return findSortedWith(StringUtils.getCaseInsensitiveOrder(), list, value) != null
    }
}
