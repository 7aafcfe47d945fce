package jkiv.gui.util

import javax.swing.event.{TableModelEvent, TableModelListener}

/** The entries are from the specified column. The class can be used e.g.
 *  for generating lists that are sortable, where the underlying database
 *  is already sorted appropriately.
 */
class TableList[T](private val initialModel : ExtTableModel, private var column : Int) extends ExtAbstractListModel[T] with TableModelListener {
  // Runs before the declaration of model below; the `= _` default leaves the value assigned here
  // in place.
  setModel(initialModel)
  setColumn(column)

  /** Model of this list model is the underlying table model. */
  private var model : ExtTableModel = _
  def getModel() : ExtTableModel = model
  def setModel(newModel : ExtTableModel) = {
    val oldModel = model

    // The listener moves from the old model to the new one, so a replaced model no longer drives
    // this list. Re-setting the same model is ignored to avoid registering twice.
    if(newModel != oldModel) {
      if(model != null)
        model.removeTableModelListener(this)

      model = newModel

      if(model != null)
        model.addTableModelListener(this)
    }
  }

  def getColumn() : Int = column
  def setColumn(column : Int) : Unit = {
    if(column != this.column) {
      this.column = column
    }
  }

  def getElementAt(index : Int) : T =
    // The cast to T is unchecked because of erasure, so a wrong column type only fails where the
    // caller uses the element.
    model.getValueAt(index, column).asInstanceOf[T]

  def getSize() = model.getRowCount

  override
  def getDataBase() = model.getDataBase

  override
  def convertRowIndexToBaseModel(row : Int) : Int =
    model.convertRowIndexToBaseModel(row)

  /** Just forward changes to own listeners. */
  def tableChanged(e : TableModelEvent) =
    // Row bounds pass through unchanged, including Integer.MAX_VALUE, which Swing uses for "all
    // rows".
    fireContentsChanged(this, e.getFirstRow, e.getLastRow)
}
