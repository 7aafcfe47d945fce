package jkiv.database

import java.awt.Color
import javax.swing.text.{DefaultStyledDocument, SimpleAttributeSet, StyleConstants, StyledDocument}

import jkiv.GlobalProperties
import jkiv.communication.GUICommunication
import kiv.communication.{BoldMarked, ChangedMark, ContextNode, Marking, RuleChangedMark, RuleMark, TemporaryMark}
import kiv.parser.Location

/**
 * A sequent (or other text) as the front end shows it: the text the engine printed, the sequent
 * itself, the markings of the text and the context tree that links each part of the text to its
 * place in the sequent. The styled document is built once; highlights (of expressions, local or
 * global) and the mark of the part under the mouse change its character attributes.
 */
class Sequent(val text: String, val sequent: kiv.proof.Seq, val markings: List[Marking], val contextTree: ContextNode) {

  def this(seq: kiv.communication.Sequent) = this(seq.text, seq.sequent, seq.markings, seq.contextTree)

  private var background: Color = GlobalProperties.getColor("StrategyFrame.Goal.BG")

  /** Highlighted locations: position -> (location, global). */
  private val highlights = scala.collection.mutable.LinkedHashMap[Location, Boolean]()

  private lazy val document: StyledDocument = {
    val doc = new DefaultStyledDocument()
    doc.insertString(0, if (text == null) "" else text, null)
    markings.foreach(m => doc.setCharacterAttributes(m.startIndex, m.length, markingStyle(m), false))
    doc
  }

  private def markingStyle(m: Marking): SimpleAttributeSet = {
    val a = new SimpleAttributeSet
    m.typ match {
      case BoldMarked => StyleConstants.setBold(a, true)
      case RuleMark => StyleConstants.setForeground(a, new Color(0, 0, 200))
      case ChangedMark => StyleConstants.setForeground(a, new Color(200, 0, 0))
      case RuleChangedMark => StyleConstants.setForeground(a, new Color(160, 0, 160))
      case TemporaryMark => StyleConstants.setForeground(a, new Color(0, 140, 0))
      case _ =>
    }
    a
  }

  def getDocument: StyledDocument = document

  /** The engine's sequent (null for a mere text). */
  def getSequent: kiv.proof.Seq = sequent

  /** The context tree of the whole text (null if there is none). */
  def getContext: ContextNode = contextTree

  /** The innermost context containing the text position index (null if none). */
  def getContext(index: Int): ContextNode = if (contextTree == null) null else contextTree.getContext(index)

  def getSequentString: String = if (text == null) "" else text

  private def inText(loc: Location): Boolean =
    loc != null && loc.position >= 0 && loc.length > 0 && loc.position + loc.length <= document.getLength

  private def setBg(loc: Location, c: Color): Unit =
    if (inText(loc)) {
      val a = new SimpleAttributeSet
      StyleConstants.setBackground(a, c)
      document.setCharacterAttributes(loc.position, loc.length, a, false)
    }

  /** The background of the text where nothing is highlighted. */
  def setBackground(c: Color): Unit = {
    background = c
    setBg(Location(0, 0, 0, document.getLength), c)
    highlights.foreach { case (loc, global) => setBg(loc, highlightColor(global)) }
  }

  private def highlightColor(global: Boolean): Color =
    GlobalProperties.getColor(if (global) "GlobalHighlight.BG" else "Highlight.BG")

  /** Highlights the locations (global: the highlight shared by all goals). */
  def addHighlight(locs: List[Location], global: Boolean): Unit =
    locs.foreach { loc =>
      highlights(loc) = global
      setBg(loc, highlightColor(global))
    }

  /** Removes the highlight of the locations (the other highlights stay). */
  def removeHighlight(locs: List[Location]): Unit = {
    locs.foreach { loc =>
      highlights.remove(loc)
      setBg(loc, background)
    }
    // Highlights overlapping the removed ones are painted again.
    highlights.foreach { case (loc, global) => setBg(loc, highlightColor(global)) }
  }

  private def setUnderline(loc: Location, on: Boolean): Unit =
    if (inText(loc)) {
      val a = new SimpleAttributeSet
      StyleConstants.setUnderline(a, on)
      document.setCharacterAttributes(loc.position, loc.length, a, false)
    }

  /** Removes the mark of the part under the mouse (loc may be null). */
  def removeMarks(loc: Location): Unit = setUnderline(loc, false)

  /** Moves the mark of the part under the mouse from oldLoc (may be null) to newLoc. */
  def updateMark(oldLoc: Location, newLoc: Location): Unit = {
    removeMarks(oldLoc)
    setUnderline(newLoc, true)
  }

  /** Shows the link (position in the sequent) of the context under the mouse. */
  def setLink(context: ContextNode): Unit =
    GUICommunication.sequentLink.setValue(if (context == null) "" else context.getLink)
}

object Sequent {
  /** The empty sequent shown when there is nothing to show. */
  val default: Sequent = new Sequent("", null, Nil, null)
}
