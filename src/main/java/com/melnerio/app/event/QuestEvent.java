/*
 * Event with no fields; only its type carries meaning for subscribers.
 */
package com.melnerio.app.event;

public class QuestEvent {
}
