/*
 * Actions the details screen sends: refresh the connection list, disconnect one or all, and close.
 */
package com.soldetra.soldetra.ui.usewifi.details;

public interface PkuDetailsPresenter {
    /**
     * 刷新剩余连接信息
     */
    void refreshConnections();

    /**
     * 断开连接
     */
    void disconnect(String id);

    /**
     * 断开所有连接
     */
    void disconnectAll();

    /**
     * 关闭小窗口
     */
    void dismissDetails();
}
