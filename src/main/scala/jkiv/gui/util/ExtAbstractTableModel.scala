/*
 * Table model that is its own database and leaves row indices unchanged.
 */
package jkiv.gui.util

import javax.swing.table._

abstract class ExtAbstractTableModel extends AbstractTableModel
	with ExtTableModel {
	def getDataBase(): AnyRef = this
	def convertRowIndexToBaseModel(rowIndex : Int) = rowIndex
}
