package com.PrilaTo.davidguettamp3popularsong;

/**
 * How the audio screens play their tracks: streamed by AudioService.
 */
public enum PlayerType {
    STREAM
}
