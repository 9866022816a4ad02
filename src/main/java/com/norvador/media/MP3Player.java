package com.norvador.media;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javazoom.jl.decoder.JavaLayerException;
import javazoom.jl.player.Player;

/**
 * Main class manging the mp3 playing
 */
public class MP3Player {

    /**
     * URL string set by the constructors or setFilenameToPlay and read by play().
     */
    private String filePath;

    /**
     * Default contructor
     */
    public MP3Player() {

    }

    /**
     * Provide filepath name at creation time
     * @param filePath
     */
    public MP3Player(String filePath) {
        setFilenameToPlay(filePath);
    }

    /**
     * Resource location at creation time
     * @param filePath
     * @throws Exception
     */
    public MP3Player(URL filePath) throws Exception {
        if (filePath == null) {
            throw new Exception("filePath parameter may not be null!!");
        }

        // Kept as a string so that play() opens a fresh stream from it on every call.
        this.filePath = filePath.toExternalForm();
    }

    /**
     * Turn the given path into a file URL, resolving relative paths against the working directory
     * @param filepath
     */
    public final void setFilenameToPlay(String filepath) {
        if (filepath.startsWith("/")) {
            this.filePath = "file://" + filepath;
        } else {
            try {
                this.filePath = "file:///" + new File(".").getCanonicalPath() + "/" + filepath;
            } catch (IOException ex) {
                Logger.getLogger(MP3PlayerThread.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

    }

    /**
     * Immediate play at the location set
     */
    public final void play() {
        try {
            // Blocks the calling thread until the whole stream has been played; failures are only
            // logged.
            new Player(new URL(filePath).openStream()).play();
        } catch (IOException | JavaLayerException ex) {
            Logger.getLogger(MP3Player.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

}
