/*
 * Callbacks that receive query results, newly found tasks, and restarts of failed tasks.
 */
package com.obvirio.epaper.service;

import java.util.List;

/**
 * 查询结果的回调
 */
public interface IFeedback {
	void notifyQueryResult(int what, boolean notify, int msgType);

	void addTaskList(List taskList);

	void reStartErrorTaskInQueue();
}
