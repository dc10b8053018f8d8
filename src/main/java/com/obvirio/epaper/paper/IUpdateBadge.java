/*
 * Single callback for refreshing the badge that counts unread papers.
 */
package com.obvirio.epaper.paper;

/**
 * 更新未读报纸的角标
 */
public interface IUpdateBadge {
	void updateBadge();
}
