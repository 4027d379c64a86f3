package eu.quamera.baxi.log;

/**
 * Trace levels of the terminal client's log. A line is written when its level value is at or
 * below the configured one; LOG_NEVER writes nothing.
 */
public enum enTraceLevel {
	LOG_NEVER(0),
	LOG_ERROR(1),
	LOG_WARNING(2),
	LOG_INFO(3),
	LOG_DEBUG(4);

	private final int value;

	enTraceLevel(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	/**
	 * The level with this value; a value that names no level gives LOG_NEVER.
	 * @param value int
	 * @return enTraceLevel
	 */
	public static enTraceLevel setFromIntValue(int value) {
		for (enTraceLevel level : values()) {
			if (level.value == value) {
				return level;
			}
		}
		return LOG_NEVER;
	}
}
