package jkiv.gui.util

import javax.swing.table.TableModel

/**
 * Extended interface for table models.
 *
 */
trait ExtTableModel extends TableModel {
   /** Returns the model that contains the data.*/
   def getDataBase(): java.lang.Object
   /** Returns the index in the data model of the given index in the table. */
   def convertRowIndexToBaseModel(rowIndex: Int): Int
}
