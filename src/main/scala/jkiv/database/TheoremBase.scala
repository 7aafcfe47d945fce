package jkiv.database

import jkiv.gui.util.ExtAbstractTableModel
import kiv.lemmabase.Lemmainfo0
import kiv.project.Unitname

/**
 * The theorem base of a unit as a table (columns name, state, type, comment), in the order the
 * engine sent the theorems.
 */
class TheoremBase(val unitname: Unitname, initial: List[Lemmainfo0]) extends ExtAbstractTableModel {

  private var theorems: Vector[Theorem] = initial.map(new Theorem(_)).toVector

  /** Replaces the theorems (after an update from the engine). */
  def setTheorems(lemmas: List[Lemmainfo0]): Unit = {
    theorems = lemmas.map(new Theorem(_)).toVector
    fireTableDataChanged()
  }

  def getTheorems: List[Theorem] = theorems.toList

  def size: Int = theorems.size

  def getTheorem(index: Int): Theorem = theorems(index)

  /** The index of the theorem named name, or -1. */
  def getTheoremIndex(name: String): Int = theorems.indexWhere(_.name == name)

  def getTheorem(name: String): Option[Theorem] = theorems.find(_.name == name)

  private val columns = Array("Name", "State", "Type", "Comment")

  def getRowCount: Int = theorems.size

  def getColumnCount: Int = columns.length

  override def getColumnName(col: Int): String = columns(col)

  def getValueAt(row: Int, col: Int): AnyRef = {
    val t = theorems(row)
    col match {
      case 0 => t.name
      case 1 => t.state
      case 2 => t.lemmatype
      case _ => t.comment
    }
  }
}
