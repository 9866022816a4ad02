/*
 * Tests MP3Player and MP3PlayerThread by playing a short MP3 tone and measuring the decoded audio
 * written to the file named by the SOUND_OUT environment variable. Before each test, and between
 * sources, the output file is deleted. Each test then plays, waits for the background thread found
 * by its name "AudioPlayerThread", and checks the output size against the tone length. Custom
 * input streams that block or never end let tests watch playback still running or being stopped,
 * and a subclass counts listener callbacks.
 */
package com.norvador.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javazoom.jl.player.advanced.PlaybackEvent;

import org.junit.Before;
import org.junit.Test;

/**
 * Plays the test tone through the sound card's stand-in (stubs/asound.conf) and reads what lands in SOUND_OUT.
 */
public class PlaybackTest {

    /** One second of 16-bit mono PCM at 44100 Hz: the tone's length at its rate */
    private static final long TONE_BYTES = 44100 * 2;
    private static final String TONE = "src/test/resources/tone.mp3";
    /**
     * Paths.get throws on a null string, so the class cannot load when SOUND_OUT is unset.
     */
    private static final Path SOUND_OUT = Paths.get(System.getenv("SOUND_OUT"));

    @Before
    public void clearSoundOut() throws IOException {
        // Deleting first means played() measures only the playback that follows; a missing file
        // counts as zero bytes.
        Files.deleteIfExists(SOUND_OUT);
    }

    @Test
    public void playerPlaysTheWholeToneBeforeReturning() throws Exception {
        new MP3Player(TONE).play();
        assertWholeTonePlayed();

        clearSoundOut();
        new MP3Player(new File(TONE).toURI().toURL()).play();
        assertWholeTonePlayed();

        clearSoundOut();
        new MP3Player(jarredTone()).play();
        assertWholeTonePlayed();
    }

    @Test
    public void threadPlaysTheWholeToneInTheBackgroundFromEachSource() throws Exception {
        String absolute = new File(TONE).getAbsolutePath();
        // Each source is checked in turn, and clearing before each play keeps one source's output
        // from adding to the next.
        for (MP3PlayerThread player : new MP3PlayerThread[]{
                new MP3PlayerThread(absolute),
                new MP3PlayerThread(TONE),
                new MP3PlayerThread(new File(TONE).toURI().toURL()),
                new MP3PlayerThread(jarredTone()),
                new MP3PlayerThread("/tone.mp3", true)}) {
            clearSoundOut();
            player.play();
            awaitPlayback();
            assertWholeTonePlayed();
        }
    }

    @Test(timeout = 10000)
    public void playReturnsWhileTheToneIsStillPlaying() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        // The sequence serves the whole tone, then blocks in read until release counts down, so
        // the decoder cannot reach end of stream and the audio thread must still be alive when
        // play returns.
        InputStream held = new SequenceInputStream(new ByteArrayInputStream(tone()), new InputStream() {
            @Override
            public int read() throws IOException {
                try {
                    release.await();
                } catch (InterruptedException ex) {
                    throw new IOException(ex);
                }
                return -1;
            }
        });
        new MP3PlayerThread(held).play();
        assertTrue(audioThread().isAlive());
        release.countDown();
        awaitPlayback();
        assertWholeTonePlayed();
    }

    @Test(timeout = 10000)
    public void stopEndsAPlaybackUnderWay() throws Exception {
        byte[] tone = tone();
        boolean[] closed = {false};
        // This stream never ends: reads wrap by modulo, so with a 10-byte tone, next=10 returns
        // byte 0 again, and playback can end only through stop; closed records whether stopping
        // closed the stream.
        MP3PlayerThread player = new MP3PlayerThread(new InputStream() {
            private int next;

            @Override
            public int read() {
                // Masking with 0xff maps signed bytes to 0..255, so a byte of -1 is not taken as
                // end of stream.
                return tone[next++ % tone.length] & 0xff;
            }

            @Override
            public void close() {
                closed[0] = true;
            }
        });
        player.play();
        Thread.sleep(300);
        Thread audio = audioThread();
        player.stop();
        audio.join(2000);
        assertFalse(audio.isAlive());
        assertTrue(closed[0]);
    }

    @Test
    public void mistakesAreRefusedOrPlayNothing() throws Exception {
        assertEquals("filePath parameter may not be null!!", assertThrows(Exception.class, () -> new MP3PlayerThread((URL) null)).getMessage());
        assertEquals("fileStream parameter may not be null!!", assertThrows(Exception.class, () -> new MP3PlayerThread((InputStream) null)).getMessage());
        assertEquals("filePath parameter may not be null!!", assertThrows(Exception.class, () -> new MP3Player((URL) null)).getMessage());

        new MP3PlayerThread("/missing.mp3", true).play();
        assertNull(audioThread());
        assertEquals(0, played());

        AtomicInteger started = new AtomicInteger();
        // The override counts playbackStarted calls; across two play calls on the same player the
        // count must stay at one.
        MP3PlayerThread once = new MP3PlayerThread(new ByteArrayInputStream(tone())) {
            @Override
            public void playbackStarted(PlaybackEvent playbackEvent) {
                started.incrementAndGet();
            }
        };
        once.play();
        awaitPlayback();
        once.play();
        awaitPlayback();
        assertEquals(1, started.get());
    }

    private static byte[] tone() throws IOException {
        return Files.readAllBytes(Paths.get(TONE));
    }

    private static URL jarredTone() throws IOException {
        Path jar = Files.createTempFile("tone", ".jar");
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(jar))) {
            zip.putNextEntry(new ZipEntry("tone.mp3"));
            zip.write(tone());
        }
        // The "!/" part of a jar: URL names the entry inside the archive, so this checks playback
        // from a URL into a zip file.
        return new URL("jar:" + jar.toUri() + "!/tone.mp3");
    }

    /**
     * Waits at most ten seconds; if no audio thread exists, it returns at once.
     */
    private static void awaitPlayback() throws InterruptedException {
        Thread audio = audioThread();
        if (audio != null) {
            audio.join(10000);
        }
    }

    /**
     * Scans all live threads for the first one with that name; returns null when there is none.
     */
    private static Thread audioThread() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("AudioPlayerThread")) {
                return thread;
            }
        }
        return null;
    }

    private static long played() throws IOException {
        return Files.exists(SOUND_OUT) ? Files.size(SOUND_OUT) : 0;
    }

    private static void assertWholeTonePlayed() throws IOException {
        long played = played();
        // The range is 88200 bytes up to, but not including, 176400 bytes, so a short or doubled
        // tone fails.
        assertTrue("played " + played + " bytes", played >= TONE_BYTES && played < 2 * TONE_BYTES);
    }
}
