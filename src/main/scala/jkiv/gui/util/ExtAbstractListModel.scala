/*
 * List model that is its own database and leaves row indices unchanged.
 */
package jkiv.gui.util

import javax.swing._

abstract class ExtAbstractListModel[T] extends AbstractListModel[T]
	with ExtListModel[T] {
	def getDataBase(): AnyRef = this
	def convertRowIndexToBaseModel(rowIndex : Int) = rowIndex
}
