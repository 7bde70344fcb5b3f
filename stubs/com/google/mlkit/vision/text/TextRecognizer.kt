// Stand-in for ML Kit's on-device TextRecognizer (com.google.mlkit.vision.text.TextRecognizer),
// whose model is native Android code. The work goes to Debian's `tesseract` (package
// tesseract-ocr): the bitmap, turned upright by its rotation, is written as a PNG, tesseract
// reads it on a background thread with TSV output, and its word boxes come back as lines (words
// joined by spaces, boxes united) grouped into blocks. Listeners run as a Task's do.
package com.google.mlkit.vision.text

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import java.io.Closeable
import java.io.File
import java.util.concurrent.Executor

class TextRecognizer internal constructor() : Closeable {
  fun process(image: InputImage): Task<Text> {
    val source = image.bitmap
    val turn = Matrix().apply { postRotate(image.rotationDegrees.toFloat()) }
    val upright = Bitmap.createBitmap(source, 0, 0, source.width, source.height, turn, true)
    val png = File.createTempFile("mlkit-text", ".png")
    try {
      png.outputStream().use { check(upright.compress(Bitmap.CompressFormat.PNG, 100, it)) { "PNG failed" } }
    } finally {
      if (upright !== source) upright.recycle()
    }
    return Tasks.call(background) {
      try {
        read(png)
      } finally {
        png.delete()
      }
    }
  }

  override fun close() {}

  private fun read(png: File): Text {
    val process = ProcessBuilder("tesseract", png.path, "stdout", "tsv")
      .redirectError(ProcessBuilder.Redirect.DISCARD)
      .start()
    val rows = process.inputStream.bufferedReader().readLines()
    check(process.waitFor() == 0) { "tesseract failed" }
    // TSV columns: level page block paragraph line word left top width height conf text; level 5
    // rows are words. Words are keyed by (page, block, paragraph, line), in reading order.
    val lines = linkedMapOf<List<String>, MutableList<Pair<String, Rect>>>()
    for (row in rows.drop(1)) {
      val cells = row.split('\t')
      if (cells.size < 12 || cells[0] != "5" || cells[11].isBlank()) continue
      val (left, top, width, height) = cells.subList(6, 10).map { it.toInt() }
      lines.getOrPut(cells.subList(1, 5)) { mutableListOf() }
        .add(cells[11] to Rect(left, top, left + width, top + height))
    }
    val blocks = lines.entries.groupBy({ it.key.subList(0, 2) }) { (_, words) ->
      val box = Rect(words.first().second).apply { words.forEach { union(it.second) } }
      Text.Line(words.joinToString(" ") { it.first }, box)
    }
    return Text(blocks.values.map { Text.TextBlock(it) })
  }

  private companion object {
    /** One daemon thread a recognition, so a finished program never waits on it. */
    val background = Executor { Thread(it, "tesseract").apply { isDaemon = true }.start() }
  }
}
