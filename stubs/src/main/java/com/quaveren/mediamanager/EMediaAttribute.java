package com.quaveren.mediamanager;

/**
 * Stand-in for the media SDK's conference attribute (the SDK itself can't be had). Only its type is
 * used (EMediaSessionDelegate.updateAttrs); the stand-in server keeps no attributes.
 */
public class EMediaAttribute {
}
