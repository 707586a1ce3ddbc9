package com.mivorio.dev717264.app887920;

/** How the screens ask AudioService to play: the app only streams through the service. */
public enum PlayerType {
    STREAM
}
