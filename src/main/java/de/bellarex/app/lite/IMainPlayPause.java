/*
 * Play and pause operations the playlist adapter calls when items are clicked.
 */
package de.bellarex.app.lite;

public interface IMainPlayPause {
    void mainPlayPause();
    void mainPlayPlay(String url);
    boolean mainPlayIsPlaying();
}
