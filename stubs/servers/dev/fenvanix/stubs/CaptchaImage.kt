// Captcha pictures of the site stand-in (SiteStub), for tests and the start command: draws a code
// with its own 5x7 digit font, so it needs no installed fonts, and encodes it as PNG.
package dev.fenvanix.stubs

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import kotlin.random.Random

internal object CaptchaImage {

    private const val LENGTH = 5
    private const val SCALE = 5
    private const val WIDTH = 40 + LENGTH * 7 * SCALE
    private const val HEIGHT = 7 * SCALE + 30

    /** Rows of each digit, 5 bits a row, the highest bit leftmost. */
    private val GLYPHS: Map<Char, IntArray> = mapOf(
        '0' to intArrayOf(0b01110, 0b10001, 0b10011, 0b10101, 0b11001, 0b10001, 0b01110),
        '1' to intArrayOf(0b00100, 0b01100, 0b00100, 0b00100, 0b00100, 0b00100, 0b01110),
        '2' to intArrayOf(0b01110, 0b10001, 0b00001, 0b00010, 0b00100, 0b01000, 0b11111),
        '3' to intArrayOf(0b11110, 0b00001, 0b00001, 0b01110, 0b00001, 0b00001, 0b11110),
        '4' to intArrayOf(0b00010, 0b00110, 0b01010, 0b10010, 0b11111, 0b00010, 0b00010),
        '5' to intArrayOf(0b11111, 0b10000, 0b11110, 0b00001, 0b00001, 0b10001, 0b01110),
        '6' to intArrayOf(0b00110, 0b01000, 0b10000, 0b11110, 0b10001, 0b10001, 0b01110),
        '7' to intArrayOf(0b11111, 0b00001, 0b00010, 0b00100, 0b01000, 0b01000, 0b01000),
        '8' to intArrayOf(0b01110, 0b10001, 0b10001, 0b01110, 0b10001, 0b10001, 0b01110),
        '9' to intArrayOf(0b01110, 0b10001, 0b10001, 0b01111, 0b00001, 0b00010, 0b01100)
    )

    fun newCode(random: Random = Random.Default): String =
        (1..LENGTH).map { GLYPHS.keys.elementAt(random.nextInt(GLYPHS.size)) }.joinToString("")

    fun png(code: String, random: Random = Random.Default): ByteArray {
        val image = BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until WIDTH) for (y in 0 until HEIGHT) {
            image.setRGB(x, y, if (random.nextInt(12) == 0) 0xB0B0B0 else 0xF2F2F2)
        }
        code.forEachIndexed { index, char ->
            val rows = GLYPHS.getValue(char)
            val left = 20 + index * 7 * SCALE
            val top = 8 + random.nextInt(14)
            val color = listOf(0x1F3A93, 0x8B1E3F, 0x22543D, 0x3D2B56)[random.nextInt(4)]
            for (row in 0 until 7) for (column in 0 until 5) {
                if (rows[row] shr (4 - column) and 1 == 1) {
                    for (dx in 0 until SCALE) for (dy in 0 until SCALE) {
                        image.setRGB(left + column * SCALE + dx, top + row * SCALE + dy, color)
                    }
                }
            }
        }
        // A few straight noise lines across the code
        repeat(3) {
            val y0 = random.nextInt(HEIGHT)
            val y1 = random.nextInt(HEIGHT)
            for (x in 0 until WIDTH) {
                val y = y0 + (y1 - y0) * x / WIDTH
                image.setRGB(x, y.coerceIn(0, HEIGHT - 1), 0x555555)
            }
        }
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }
}
