/*
 * A table model that forwards every cell, column and base-model query to a wrapped ExtTableModel
 * and re-broadcasts that model's change events to its own listeners. setModel moves the listener
 * registration from the old model to the new one and then fires a full data-changed event so
 * attached views reload. Row and column counts fall back to zero while no model is set.
 */
package jkiv.gui.util

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

class TableMap extends ExtAbstractTableModel with TableModelListener {
  protected var model : ExtTableModel = null
  def getModel() : ExtTableModel = model
  
  /**
   * Passing the current model again (by !=) does nothing, so the listener is never added twice and
   * no refresh fires.
   */
  def setModel(newModel : ExtTableModel) {
    val oldModel = model
    if (newModel != oldModel) {
      if (model != null)
        model.removeTableModelListener(this);

      model = newModel;
      if (model != null)
        model.addTableModelListener(this);
      
      fireTableDataChanged();
    }
  }
  
  /**
   * Unlike the one-argument overload, there is no equality check: the current model is removed and
   * re-added as listener target and a data-changed event fires even for the same model;
   * changedModel is not read.
   */
  def setModel(newModel : ExtTableModel, changedModel : Boolean) {
    if (model != null) {
        model.removeTableModelListener(this);
      }

      model = newModel;
      if (model != null)
        model.addTableModelListener(this);
      
      fireTableDataChanged()
  } 
  
  /**
   * Goes through setModel so the wrapped model gets this instance registered as listener right
   * away.
   */
  def this(model : ExtTableModel) {
    this()
    setModel(model)
  }
  
  def getValueAt(aRow : Int, aColumn : Int) : java.lang.Object =  {
    model.getValueAt(aRow, aColumn)
  }

  override def setValueAt(aValue : java.lang.Object, aRow : Int, aColumn : Int) {
    model.setValueAt(aValue, aRow, aColumn)
  }

  override def getRowCount() : Int = {
    if (model == null)
      0
    else
      model.getRowCount()
  }
  
  def getColumnCount() : Int =  {
    if (model == null)
      return 0
    return model.getColumnCount()
  }

  override def getColumnName(aColumn : Int ) : String = {
    model.getColumnName(aColumn)
  }
  
  override def getColumnClass(aColumn : Int) : Class[_] = {
    model.getColumnClass(aColumn)
  }

  override def isCellEditable(aRow : Int, aColumn : Int) : Boolean =  {
    model.isCellEditable(aRow, aColumn)
  }
  
  override def getDataBase() : Object = {
    model.getDataBase()
  }
  
  /**
   * Pure delegation: when the wrapped model is itself a wrapper, the index is translated step by
   * step down the chain.
   */
  override def convertRowIndexToBaseModel(row : Int) : Int = {
    model.convertRowIndexToBaseModel(row)
  }

  /**
   * Re-fires the wrapped model's event object unchanged, with the same row and column indices.
   */
  def tableChanged(e : TableModelEvent) {
    fireTableChanged(e);
  }

}
