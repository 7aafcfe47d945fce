package jkiv.util

import java.awt.Color
import javax.swing.text.{DefaultHighlighter, JTextComponent}

/**
 * Highlights the bracket before the caret together with its partner: green if a partner is
 * found, red if the bracket is unbalanced. Only the highlights made here are removed again, one
 * set per text component.
 */
class BracketMatcher(matchColor: Color, mismatchColor: Color) {

  private val openers = "([{⟨⦉⌈"
  private val closers = ")]}⟩⦊⌉"

  private val matchPainter = new DefaultHighlighter.DefaultHighlightPainter(matchColor)
  private val mismatchPainter = new DefaultHighlighter.DefaultHighlightPainter(mismatchColor)

  private val tags = new java.util.WeakHashMap[JTextComponent, List[AnyRef]]()

  /** Removes the highlights this matcher put into comp. */
  def clearHighlights(comp: JTextComponent): Unit = {
    val old = tags.get(comp)
    if (old != null) old.foreach(t => comp.getHighlighter.removeHighlight(t))
    tags.remove(comp)
  }

  /** The position of the bracket matching the one at pos, or -1. */
  def findMatch(text: String, pos: Int): Int = {
    val c = text.charAt(pos)
    val oi = openers.indexOf(c)
    val ci = closers.indexOf(c)
    if (oi >= 0) scan(text, pos, +1, c, closers.charAt(oi))
    else if (ci >= 0) scan(text, pos, -1, c, openers.charAt(ci))
    else -1
  }

  private def scan(text: String, from: Int, dir: Int, self: Char, partner: Char): Int = {
    var depth = 0
    var i = from
    while (i >= 0 && i < text.length) {
      val c = text.charAt(i)
      if (c == self) depth += 1
      else if (c == partner) {
        depth -= 1
        if (depth == 0) return i
      }
      i += dir
    }
    -1
  }

  /** Highlights the bracket before the caret position dot and its partner in comp. */
  def matchBrackets(comp: JTextComponent, dot: Int): Unit = {
    clearHighlights(comp)
    val text = try comp.getDocument.getText(0, comp.getDocument.getLength) catch { case _: Exception => "" }
    val pos = dot - 1
    if (pos >= 0 && pos < text.length) {
      val c = text.charAt(pos)
      if (openers.indexOf(c) >= 0 || closers.indexOf(c) >= 0) {
        val other = findMatch(text, pos)
        val hl = comp.getHighlighter
        try {
          val newtags =
            if (other >= 0)
              List(hl.addHighlight(pos, pos + 1, matchPainter), hl.addHighlight(other, other + 1, matchPainter))
            else List(hl.addHighlight(pos, pos + 1, mismatchPainter))
          tags.put(comp, newtags)
        } catch {
          case _: javax.swing.text.BadLocationException =>
        }
      }
    }
  }
}

object BracketMatcher {
  /** The matcher all text components share. */
  val theMatcher = new BracketMatcher(new Color(170, 230, 170), new Color(250, 160, 160))
}
