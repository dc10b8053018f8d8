/*
 * Contract for asking whether a topic, given by its id, was read.
 */
package com.obvirio.epaper.paper;

/**
 * Remembers which interactive topics the user has read.
 */
public interface IInteractiveTopicManager {

	boolean hasReadTopic(String topicId);
}
