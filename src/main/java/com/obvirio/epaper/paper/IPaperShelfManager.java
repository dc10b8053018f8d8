/*
 * Contract for removing expired papers and their deleted-paper records from the shelf.
 */
package com.obvirio.epaper.paper;

/**
 * 书架管理
 */
public interface IPaperShelfManager {
	void removeExpiredPaper();

	void removeExpiredDeletePaperRecord();
}
