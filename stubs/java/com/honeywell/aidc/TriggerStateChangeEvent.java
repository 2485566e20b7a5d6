// Stands in for the Honeywell AIDC SDK (Dolphin 75e), which is absent here.
package com.honeywell.aidc;

public class TriggerStateChangeEvent {
}
