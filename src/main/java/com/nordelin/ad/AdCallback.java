package com.nordelin.ad;

/**
 *  広告のコールバックを受け取るためのインターフェイス
 */

public interface AdCallback {
	/**
	 * 広告の表示開始時に呼び出されるイベント
	 * @param event イベントオブジェクト
	 */
	public void onAdStart(final AdEvent event);
	/**
	 * 広告の終了時に呼び出されるイベント
	 * @param event イベントオブジェクト
	 */
	public void onAdEnd(final AdEvent event);
	/**
	 * 広告のクリック時に呼び出されるイベント
	 * @param event イベントオブジェクト
	 */
	public void onAdClick(final AdEvent event);
	/**
	 * エラー発生時に呼び出されるイベント
	 * @param event イベントオブジェクト
	 */
	public void onAdError(final AdEvent event);
}
