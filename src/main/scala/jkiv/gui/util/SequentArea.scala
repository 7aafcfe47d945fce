/*
 * Shows a sequent's document in a read-only label and lets the user mark parts of it. setSequent
 * installs the document and, when the sequent has both a sequent and a context, builds a
 * ParseContextEnv that maps text positions to parsed objects. Without that environment, the
 * highlight methods, mouse handling and tooltips leave the document unchanged. Two highlights are
 * kept: a local one set by middle clicks or applyStringHighlight, and a global one set through
 * applyGlobalHighlight. Local changes re-add the global highlight afterwards.
 */
package jkiv.gui.util

import java.awt.event._

import jkiv.database.Sequent
import javax.swing.event.MouseInputAdapter
import kiv.expr.Expr
import kiv.parser.{PreExpr, PreSeq, SourceLocation}
import kiv.printer.ParseContextEnv

/** Supports displaying/browsing of structured sequents */
class SequentArea extends MultiLineLabel {
  /**
   * Never null: setSequent(null) falls back to Sequent.default.
   */
  private var sequent : Sequent = Sequent.default
  /**
   * Stays null when the sequent lacks a sequent or context, which turns the handlers below into
   * no-ops.
   */
  private var pc_env : ParseContextEnv = null
  private var preseq : PreSeq = null
  
  setBackground("StrategyFrame.Goal.BG")
  setForeground("StrategyFrame.Goal.FG")

  setEditable(false)
  // A non-null tooltip text registers the component with Swing's tooltip manager, so the
  // overridden getToolTipText(MouseEvent) is asked at each position.
  setToolTipText("")
  
  def getSequent = sequent 
  
  def resetSequent : Unit = setSequent(Sequent.default) 
  
  def setSequent(sequent : Sequent) {
    // Setting the current sequent again skips the rebuild but still re-applies the global
    // highlight below.
    if (sequent == null) resetSequent
    else if (sequent != this.sequent) {
      this.sequent = sequent
    
	  setDocument(sequent.getDocument)
      sequent.setBackground(getBackground)
      setCaretPosition(0)
      
      preseq = null
      pc_env = null
      // The cast assumes the parsed object of a sequent with context is a PreSeq.
      if(sequent.getSequent != null && sequent.getContext != null) {
        pc_env = new ParseContextEnv(this.sequent.getSequent, this.sequent.getContext)
        preseq = pc_env.preobj.asInstanceOf[PreSeq]
      }
    }

    // A new document carries no highlights, so the remembered global expression is re-added with
    // nothing to remove first.
    if(pc_env != null && lastGlobalHighlightExpr != null) {
      applyGlobalHighlight(null, lastGlobalHighlightExpr)
    }
  }

  /** Expressions currently highlighted locally and globally. */
  var lastHighlightExpr : Expr = null
  var lastGlobalHighlightExpr : Expr = null

  /**
   * Requires pc_env. Passing the same expression as old and new removes and re-adds its locations,
   * which callers use to re-assert a highlight after other changes.
   */
  def updateHighlight(old_expr : Expr, new_expr : Expr, global : Boolean) : Unit = {
    sequent.removeHighlight(pc_env.find_locs_for_expr(old_expr).toList)
    sequent.addHighlight(pc_env.find_locs_for_expr(new_expr).toList, global)
  }

  /** Applies a highlight. Checks if the str is a pre_expr and highlights 
   *  the word if found else remove the highlight.
   */
  def applyStringHighlight(str : String) = {
    if(pc_env != null) {
      /* Workaround to find the right object, correct solution would be to
       * parse the string and find the id. XXX TODO XXX
       */
      val pos = sequent.getSequentString.indexOf(str)
      val obj = pc_env.find_obj(pos)
      if(pos != -1 && !obj.isEmpty && obj.get.isInstanceOf[PreExpr]) {
        val new_expr = obj.get.asInstanceOf[PreExpr].resexpr.asInstanceOf[Expr]
        updateHighlight(lastHighlightExpr, new_expr, false)
        lastHighlightExpr = new_expr
      } else {
        updateHighlight(lastHighlightExpr, null, false)
        lastHighlightExpr = null
      }
      // Re-added after the local change so locations shared with the old local highlight stay
      // marked globally.
      updateHighlight(lastGlobalHighlightExpr, lastGlobalHighlightExpr, true)
    }
  }

  def applyGlobalHighlight(old_expr : Expr, new_expr : Expr) = {
    // An expression that becomes global stops being the local one, so it is not marked both ways.
    if(new_expr == lastHighlightExpr)
      lastHighlightExpr = null
    if(pc_env != null) {
      sequent.removeHighlight(pc_env.find_locs_for_expr(old_expr).toList)
      updateHighlight(lastHighlightExpr, lastHighlightExpr, false)
      sequent.addHighlight(pc_env.find_locs_for_expr(new_expr).toList, true)
      lastGlobalHighlightExpr = new_expr
    }
  }

  

  /* State for marking the expression under the mouse pointer */
  var lastLocation : kiv.parser.Location = null
  var lastIndex : Int = -1
  /**
   * Receives the expression picked by a shift-middle-click, or null; the default ignores it.
   */
  var globalHighlightCallback : (Expr => Unit) = { case _ => }
  
  /** Support mouse interaction to the Sequent area. A middle click
   *  highlights the selected expression, a middle click with shift
   *  passes it to the global highlight callback.
   */
  val seqAdapter = new MouseInputAdapter() {

    // Clicking the local expression again clears it, a non-expression object clears it too, and
    // clicking the global expression changes nothing; line ends and positions past the text are
    // ignored.
    private def centerClick(e : MouseEvent) : Unit = {
      val index = viewToModel(e.getPoint)
      val new_obj = pc_env.find_obj(index)
      var new_expr : Expr = null
      if(new_obj.isEmpty || index >= getText.length || getText.charAt(index) == '\n') {

      } else {
        if(new_obj.get.isInstanceOf[PreExpr]) {
          new_expr = new_obj.get.asInstanceOf[PreExpr].resexpr.asInstanceOf[Expr]
          if(new_expr == lastHighlightExpr)
            new_expr = null
        }

        if(lastGlobalHighlightExpr != null && new_expr == lastGlobalHighlightExpr)
          return
        updateHighlight(lastHighlightExpr, new_expr, false)
        updateHighlight(lastGlobalHighlightExpr, lastGlobalHighlightExpr, true)
        lastHighlightExpr = new_expr
      }
    }

    private def centerShiftClick(e : MouseEvent) = {
      val index = viewToModel(e.getPoint)
      val new_obj = pc_env.find_obj(index)
      var new_expr : Expr = null
      if(new_obj.isEmpty || index >= getText.length || getText.charAt(index) == '\n') {
        globalHighlightCallback(null)
      } else {
        if(new_obj.get.isInstanceOf[PreExpr]) {
          new_expr = new_obj.get.asInstanceOf[PreExpr].resexpr.asInstanceOf[Expr]
          // Shift-clicking the current global expression passes null, toggling it off.
          if(new_expr == lastGlobalHighlightExpr)
            new_expr = null
        }
      }
      globalHighlightCallback(new_expr)
    }

    override def mouseClicked(e : MouseEvent) : Unit =
      if(pc_env != null) {
        if(e.getButton != MouseEvent.BUTTON2)
          return
        if(e.isShiftDown) {
          centerShiftClick(e)
        } else {
          centerClick(e)
        }
      }

    override def mouseMoved(e: MouseEvent) {
      val index = viewToModel(e.getPoint)

      // Movement within one character skips the lookup; lastIndex returns to -1 whenever the mark
      // is removed, so the next position is checked.
      if(index == lastIndex)
        return

      if(pc_env != null) {
        val new_obj = pc_env.find_obj(index)
        if(new_obj.isEmpty || index >= getText.length || getText.charAt(index) == '\n') {
          sequent.removeMarks(lastLocation)
          lastLocation = null
          lastIndex = -1
        } else {
          lastIndex = index
          // Mark and link change only when the pointer reaches a different source location, not on
          // every character.
          if(new_obj.get.asInstanceOf[SourceLocation].location.get != lastLocation) {
            sequent.updateMark(lastLocation, new_obj.get.asInstanceOf[SourceLocation].location.get)
            lastLocation = new_obj.get.asInstanceOf[SourceLocation].location.get
            val context = sequent.getContext(index)
            sequent.setLink(context)
          }
        }
      }
    }

    override def mouseExited(e : MouseEvent) {
      if(lastLocation != null) {
        sequent.removeMarks(lastLocation)
        lastLocation = null
        lastIndex = -1
      }
    }
  }

  addMouseListener(seqAdapter)
  addMouseMotionListener(seqAdapter)

  /** Support tooltips */
  override def getToolTipText(event : MouseEvent) = {
    if(pc_env == null)
      null
    else {
    val pos = viewToModel(event.getPoint)
    if(pos >= getText.length || getText.charAt(pos) == '\n') {
      null
    } else {
      val preobj = pc_env.find_obj(pos)
      if(preobj.isEmpty)
        null
      else {
        val pre = preobj.getOrElse(null)
        val tip = if(pre.isInstanceOf[PreExpr]) {
          pre.asInstanceOf[PreExpr].resexpr.typ.pp_type
        } else null
        tip
      }
    }
    }
  }
}
