/*
 * Carries no data; an instance serves only as an event signal.
 */
package com.welvafen.camera.utils;

public class CloseEvent {
 // 空实现，用于事件触发
}
