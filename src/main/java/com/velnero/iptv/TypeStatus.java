/*
 * Holds three strings, id, type and key, each null until set.
 */
package com.velnero.iptv;

class TypeStatus {
    String id = null;
    String type = null;
    String key = null;
}
