/*
 * Player kinds read from preferences; STREAM is the only one.
 */
package com.ixlerel.dev14664.app121395;

public enum PlayerType {
    STREAM
}
