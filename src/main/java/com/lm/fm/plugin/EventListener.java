package com.lm.fm.plugin;

/**
 * Marker for listeners registered with VirtualDeviceManager.addEventListener.
 */
public interface EventListener {
}
