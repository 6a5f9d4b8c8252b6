package com.dorlavio.szjc.sdk.event;

/**
 * Posted on EventBus when the user cancels a book download on the shelf.
 */
public class DownloadCancelEvent {
}
