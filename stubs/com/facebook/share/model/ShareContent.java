/*
 * Stand-in for Facebook's base type of content a ShareDialog shows (link or photos).
 */
package com.facebook.share.model;

/**
 * Empty, unlike Facebook's base class, which holds the content URL.
 */
public abstract class ShareContent {
}
