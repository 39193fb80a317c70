/*
 * Immutable value that pairs an event type with a timestamp. Equality uses both fields, and the
 * hash matches it.
 */
package app.service;

public final class EventRecord
{
	public final int eventType;
	public final long eventTimestamp;

	public EventRecord(int eventType, long eventTimestamp)
	{
		this.eventType = eventType;
		this.eventTimestamp = eventTimestamp;
	}

	public final boolean equals(Object obj)
	{
		if (obj != this)
		{
			if (obj instanceof EventRecord)
			{
				EventRecord sessionEvent = (EventRecord)obj;
				int eventType = sessionEvent.eventType;
				if (this.eventType == eventType)
				{
					long eventTimestamp = sessionEvent.eventTimestamp;
					if (this.eventTimestamp == eventTimestamp)
					{
						return true;
					}
				}
			}
			return false;
		}
		return true;
	}

	public final int hashCode()
	{
		int n = this.eventType;
		long timestamp = eventTimestamp;
		// The type is XORed with a constant and multiplied by 1000003. That is XORed with the
		// timestamp folded to 32 bits, its high half XORed with its low half, so records that are
		// equal hash alike.
		return ((n ^ 0xF4243) * 1000003 ^ (int) (timestamp >>> 0x20 ^ timestamp));
	}

	public final String toString()
	{
		return "EventRecord{eventType=" + this.eventType + ", eventTimestamp=" + this.eventTimestamp + "}";
	}
}
