package com.nordelin.ad;

/**
 * 広告のイベントオブジェクト
 */
public class AdEvent {
}
