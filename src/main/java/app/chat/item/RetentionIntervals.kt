package app.chat.item

object RetentionIntervals {
	// Intervals in seconds.
    private val intervals = longArrayOf(
		10, 20, 30, 40, 50, 60, 120, 180, 240, 300, 360, 420, 480, 540, 600,
		1200, 1800, 2400, 3000, 3600, 7200, 10800, 14400, 18000, 21600,
		25200, 28800, 32400, 36000, 39600, 43200, 46800, 50400, 54000, 57600, 61200, 64800, 68400, 72000, 75600, 79200, 82800, 86400,
		172800, 259200, 345600, 432000, 518400, 604800,
    )
	
	/**
	 * Age is in ms. Returns the largest interval not above it, in ms, such as 125000 ms giving
	 * 120000. Below 10 s it returns 0. It returns -1 if the age is negative or at least 604800 +
	 * 86400 = 691200 s.
	 */
	fun getRetentionInterval(age: Long): Long {
		if (age < 0) return -1 // The age is negative.
		val values = intervals
		val ageInSec = age / 1000
		var index = values.binarySearch(ageInSec)
		// Turns the insertion point into the index of the entry just below.
		if (index < 0) index = -(index + 1) - 1
        return when {
            index < 0 -> 0L // The age is less than the first retention interval.
            index >= values.size -> -1L // The age is more than the last retention interval.
            index == values.size - 1 && values[values.size - 1] + (values[values.size - 1] - values[values.size - 2]) <= ageInSec -> -1L // The age reaches the last retention interval plus the last step.
            else -> values[index] * 1000L
        }
    }

    /**
     * Ms until the age reaches the next interval, at least 1000. For example, 125000 ms gives
     * 180000 - 125000 = 55000. Out of range it returns one hour.
     */
    fun getRefreshDelay(age: Long): Long {
        if (age < 0) return 3600000 // The age is negative.
        val values = intervals
        val ageInSec = age / 1000
        var index = values.binarySearch(ageInSec)
        if (index < 0) index = -(index + 1) else index += 1
        if (index >= values.size) return 3600000 // The age is more than the last retention interval.
        val delay = values[index] * 1000 - age
        return if (delay > 0) delay else 1000
    }
}
