package jkiv.gui.util

import javax.swing.ListModel

/**
 * Extended interface for JList data models.
 *
 */
trait ExtListModel[T] extends ListModel[T] {
   /** Returns the model that contains the data.*/
   def getDataBase(): java.lang.Object
   /** Returns the index in the data model of the given index in the list. */
   def convertRowIndexToBaseModel(rowIndex: Int): Int
}
