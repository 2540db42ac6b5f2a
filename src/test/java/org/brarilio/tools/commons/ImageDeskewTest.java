/*
 * Draws a white page with 25 lines of text and checks that ImageDeskew finds a skew of about 0
 * degrees, and about 3 degrees once ImageUtils.rotateImage has turned the page by 3. Both results
 * must be within 0.2 of the expected value.
 */
package org.brarilio.tools.commons;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

class ImageDeskewTest {

    @Test
    void textTurnedByThreeDegreesGivesAboutThree() {
        BufferedImage page = new BufferedImage(1000, 1300, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = page.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 1000, 1300);
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SERIF, Font.PLAIN, 26));
        // Lines are 40 pixels apart, from y 150 to 1110.
        for (int y = 150; y < 1150; y += 40) {
            g.drawString("The quick brown fox jumps over the lazy dog again and again", 80, y);
        }
        g.dispose();
        assertEquals(0d, new ImageDeskew(page).getSkewAngle(), 0.2);
        assertEquals(3d, new ImageDeskew(ImageUtils.rotateImage(page, 3)).getSkewAngle(), 0.2);
    }
}
