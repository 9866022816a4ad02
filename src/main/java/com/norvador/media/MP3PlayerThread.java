/*
 * Plays an MP3 on a background thread from one of two sources: a file URL string or an InputStream
 * such as a classpath resource. Constructors and setters store a source; play() wraps the stream
 * if one is set, otherwise opens the URL, builds an AdvancedPlayer with this object as its
 * playback listener, and starts a thread whose run() drives playback. stop() closes that player
 * after a thread exists. A stream is used by one play() only, and stream-based constructors null
 * the path, so a second play() logs an error and returns.
 */
package com.norvador.media;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javazoom.jl.decoder.JavaLayerException;
import javazoom.jl.player.FactoryRegistry;
import javazoom.jl.player.advanced.AdvancedPlayer;
import javazoom.jl.player.advanced.PlaybackEvent;
import javazoom.jl.player.advanced.PlaybackListener;

/**
 * MP3 player with threading support
 */
public class MP3PlayerThread extends PlaybackListener implements Runnable {

    /**
     * URL string in external form, or null when playback comes from fileStream.
     */
    private String filePath;
    private AdvancedPlayer player;
    private Thread playerThread;
    /**
     * Consumed and cleared by the first play() that uses it.
     */
    private InputStream fileStream;

    /**
     * Default contructor
     */
    public MP3PlayerThread() {

    }

    /**
     * Initialize with URL provided
     * @param filePath
     * @throws Exception
     */
    public MP3PlayerThread(URL filePath) throws Exception {
        if (filePath == null) {
            throw new Exception("filePath parameter may not be null!!");
        }

        this.filePath = filePath.toExternalForm();
    }

    /**
     * Initialize with fileStream
     * @param fileStream
     * @throws Exception
     */
    public MP3PlayerThread(InputStream fileStream) throws Exception {
        if (fileStream == null) {
            throw new Exception("fileStream parameter may not be null!!");
        }
        // Clears the path so the stream is the only source play() can use.
        setFilenameToPlay(null);
        setResourceStream(fileStream);
    }

    /**
     * if fileStream provided, initialize the system with the stream
     * @param fileStream
     */
    public final void setResourceStream(InputStream fileStream) {
        this.fileStream = fileStream;
    }

    /**
     * Initialize with filepath
     * @param filePath
     */
    public MP3PlayerThread(String filePath) {
        this(filePath, false);
    }

    /**
     * If resource is in jar, initialize prefferencially with resource stream
     * @param filePath
     * @param useAsJarResource
     */
    public MP3PlayerThread(String filePath, boolean useAsJarResource) {
        if (useAsJarResource) {
            setFilenameToPlay(null);
            // Class.getResourceAsStream returns null when the resource is missing, which leaves
            // both sources null so play() logs an error.
            setResourceStream(MP3PlayerThread.class.getResourceAsStream(filePath));
        } else {
            setFilenameToPlay(filePath);
        }
    }

    /**
     * Turn the given path into a file URL, resolving relative paths against the working directory
     * @param filepath
     */
    public final void setFilenameToPlay(String filepath) {
        if (filepath == null) {
            this.filePath = null;
        } else if (filepath.startsWith("/")) {
            this.filePath = "file://" + filepath;
        } else {
            try {
                // Relative paths are appended to the canonical working directory; if that lookup
                // throws, filePath keeps its previous value.
                this.filePath = "file:///" + new File(".").getCanonicalPath() + "/" + filepath;
            } catch (IOException ex) {
                Logger.getLogger(MP3PlayerThread.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Play the media
     */
    public final void play() {

        if (this.fileStream == null && this.filePath == null) {
            Logger.getLogger(MP3PlayerThread.class.getName()).log(Level.SEVERE, "Neither mp3 filename nor resource stream is set!");
            return;
        }

        try {
            if (fileStream == null) {
                player = new AdvancedPlayer(new URL(this.filePath).openStream(),
                        FactoryRegistry.systemRegistry().createAudioDevice());
            } else {
                BufferedInputStream bis = new BufferedInputStream(fileStream);
                // Dropping the reference stops a later play() from reading an already consumed
                // stream.
                fileStream = null;
                player = new AdvancedPlayer(bis,
                        FactoryRegistry.systemRegistry().createAudioDevice());
            }
            // Routes playbackStarted and playbackFinished callbacks to this object.
            player.setPlayBackListener(this);
            playerThread = new Thread(this, "AudioPlayerThread");  //NOI18N
            playerThread.start();

        } catch (IOException | JavaLayerException ex) {
            Logger.getLogger(MP3PlayerThread.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Stop running sound
     */
    public final void stop() {
        // player is always assigned before playerThread, so it is non-null here; closing it ends
        // playback from the caller's thread.
        if (playerThread != null) {
            player.close();
        }
    }

    public void playbackStarted(PlaybackEvent playbackEvent) {
        System.out.println("playbackStarted");
    }

    public void playbackFinished(PlaybackEvent playbackEvent) {
        System.out.println("playbackEnded");
    }

    @Override
    public void run() {
        try {
            // Blocks this worker thread until the stream ends or stop() closes the player.
            player.play();
        } catch (JavaLayerException ex) {
            Logger.getLogger(MP3PlayerThread.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
