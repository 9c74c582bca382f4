/*
 * Checks the notifications MyGcmListenerService posts, using PushExample's deliver and shown
 * helpers. One test sends two text messages and expects the second to replace the first under id
 * 5; an app-scheme link opens MonstaGCMActivity and a web link opens a VIEW intent. The other test
 * serves a PNG from a local HTTP server and expects it to be shown, saved once under
 * MonstaCrushTemp, reused after the server stops, and left out when the server has no such path.
 */
package com.melbedor.monstamash;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Test
    public void textNotificationReplacesTheLastAndOpensItsLink() {
        PushExample.deliver("{\"message\":\"Play\",\"imageURL\":\"\",\"URL\":\"monstacrush://play\"}");
        assertEquals(Arrays.asList("5 | Monsta Crush | Play | null | none | com.melbedor.monstamash.MonstaGCMActivity"), PushExample.shown());
        PushExample.deliver("{\"message\":\"Levels\",\"imageURL\":\"\",\"URL\":\"https://example.com/\"}");
        // A single line after the second delivery means id 5 was reused rather than a second
        // notification being added.
        assertEquals(Arrays.asList("5 | Monsta Crush | Levels | null | none | android.intent.action.VIEW https://example.com/"), PushExample.shown());
    }

    @Test
    public void pictureIsDownloadedCachedAndLeftOutWhenNotServed() throws Exception {
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/app_icon.png"));
        // Port 0 lets the system pick a free port, which is read back to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/pic.png", exchange -> {
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/pic.png";
        String shown = " | Monsta Crush | null | Monsters | 48x48 | com.melbedor.monstamash.MonstaGCMActivity";

        deliverPicture(url, "monstacrush://monsters");
        assertEquals(shown, lastShown());
        File[] cached = new File(Environment.getExternalStorageDirectory(), "MonstaCrushTemp").listFiles();
        assertEquals(1, cached.length);
        assertArrayEquals(png, Files.readAllBytes(cached[0].toPath()));
        // A URL with a 200-character query must still give the same 48x48 picture.
        deliverPicture(url + "?session=" + "0123456789".repeat(20), "monstacrush://monsters");
        assertEquals(shown, lastShown());

        server.stop(0);
        // With the server stopped, the 48x48 picture is still expected, so it has to come from the
        // cached file.
        deliverPicture(url, "monstacrush://monsters");
        assertEquals(shown, lastShown());
        deliverPicture(url.replace("pic", "none"), "https://example.com/");
        assertEquals(" | Monsta Crush | null | Monsters | none | android.intent.action.VIEW https://example.com/", lastShown());
    }

    private static void deliverPicture(String url, String link) {
        PushExample.deliver("{\"message\":\"Monsters\",\"imageURL\":\"" + url + "\",\"URL\":\"" + link + "\"}");
    }

    private static String lastShown() {
        List<String> lines = PushExample.shown();
        // Clearing everything after each read means the next check sees only its own delivery; the
        // id prefix is then cut off.
        MyGcmListenerService.notificationManager.cancelAll();
        assertEquals(1, lines.size());
        return lines.get(0).substring(lines.get(0).indexOf(" |"));
    }
}
