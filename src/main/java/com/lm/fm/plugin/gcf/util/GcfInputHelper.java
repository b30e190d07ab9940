package com.lm.fm.plugin.gcf.util;

/**
 * Input helper of the connection framework, held by MidletManager.
 */
public class GcfInputHelper {
}
