package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The scripted intro: GameLogic drives one NoticeBanner per script row. Triggering
 * the first row queues its whole chain; each row lives from its start second for its lifetime, is
 * painted as a dialogue box meanwhile and leaves the queue when it expires.
 */
public class IntroScriptTest {

    // The four dialogue rows 26-29 of the intro's third stage (MainCanvas.scenarioData[2]).
    private static final String[] ROWS = {
        "26,1,1,2,200,0,\u65af\u5c14\u6d1b\u6d1b\u5c06\u519b\uff1a\u54fc\u3002,0,8,27,0,2,3,-1",
        "27,1,0,2,200,0,\u5927\u6c57\u5fc3\u5411\u5929\u4e0b\u3002,0,8,28,0,7,2,-1",
        "28,1,1,2,200,0,\u65af\u5c14\u6d1b\u6d1b\u5c06\u519b\uff1a\u8ba9\u6211\u6295\u964d\uff1f,0,8,29,0,10,2,-1",
        "29,1,0,2,200,0,\u5927\u5bb6\u5c31\u5175\u620e\u76f8\u89c1\u5427\u3002,0,8,-1,0,13,2,-1"
    };

    @Test
    public void dialogueRowsQueueShowAndExpireInTurn() throws Exception {
        NetFixture.device();
        GameLogic.stage = 2;
        MainCanvas.lastTick = 26;
        GameLogic.events.removeAllElements();
        GameLogic logic = new GameLogic((byte) ROWS.length, false);
        for (int i = 0; i < ROWS.length; i++) {
            logic.objects[i] = new NoticeBanner(ROWS[i]);
        }
        logic.triggerObject(0, MainCanvas.lastTick);
        assertEquals("[26, 27, 28, 29]", GameLogic.events.toString());

        // 6 s in: line 26 (from 2 s for 3 s) has expired, line 27 (from 7 s) is still waiting.
        Image screen = Image.createImage(240, 320);
        logic.startTime = System.currentTimeMillis() - 6000;
        logic.render(screen.getGraphics());
        assertEquals("[27, 28, 29]", GameLogic.events.toString());
        assertEquals(0, darkPixels(screen));

        // 8 s in: line 27 is on screen in a dark box and stays queued.
        logic.startTime = System.currentTimeMillis() - 8000;
        logic.render(screen.getGraphics());
        assertEquals("[27, 28, 29]", GameLogic.events.toString());
        assertTrue(darkPixels(screen) > 1000);
    }

    private static int darkPixels(Image image) {
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        int dark = 0;
        for (int i = 0; i < rgb.length; i++) {
            if ((rgb[i] & 0xFF) < 0x80) {
                dark++;
            }
        }
        return dark;
    }
}
