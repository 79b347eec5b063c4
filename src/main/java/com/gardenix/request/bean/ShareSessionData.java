package com.gardenix.request.bean;

/**
 * Declares no fields of its own and carries only what Common defines.
 */
public class ShareSessionData extends Common {
}
