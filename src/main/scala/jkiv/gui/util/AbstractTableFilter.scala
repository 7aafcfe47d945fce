package jkiv.gui.util

// A table filter
//
// Concerning insertion/deletion handling:  if we refine the model, then it would make sense to
// actually listen to deletion/insertion events in the refining model, and filter according to the
// filterpredicate, and then just update the indices.  (this should be more efficient, and make
// the table more consistent since the only things that change are the indices in the updated
// model.)


import java.util.ArrayList
import javax.swing.event.TableModelEvent
import collection.mutable.ListBuffer
import java.lang.Integer
import jkiv.database.TheoremBase
import javax.swing.table.TableModel

abstract class AbstractTableFilter(initialModel : ExtTableModel) extends TableMap {

	/**
	 * Model rows shown, one per view row. It is declared above the setModel call because Scala
	 * runs initialisers in order, and a later declaration would reset the built index to null.
	 */
	private var index : ArrayList[Integer] = null

	// initialize model
	setModel(initialModel)

	//------------------------------------------------------------------------
	// Basic minimal stuff: only need to override the filterRow, and not need
	// to worry about index allocations.
	//------------------------------------------------------------------------

  /**
   * Rebuilds index from scratch (based on filterRow, with complexity O(n) in
   * #rows)
   */
	def reallocateIndexes() = {
		// Rows are added in ascending order, which binarySearch and tableChanged rely on.
		val rowCount = model.getRowCount
		if(index == null)
			index = new ArrayList[Integer](16)
		else
			index.clear
    for {row <- 0 until rowCount
         if filterRow(model,row)}
       index.add(row)
	}

  /**
   * Caluate sorted index mapping, and update index accordingly. This cannot
   * be generic because index is in terms of theorem indices, so we need
   * explicit access to the thmbase to perform the correct operation
   */
	def sort(thmbase : TheoremBase) {
		// sorting corresponds to first constructing a sorted list of
		// names, and then reordering the index mapping according to this.

		val baseList = new ListBuffer[String];
		for (i <- 0 to index.size-1) {
				baseList += thmbase.getTheorem(index.get(i)).name
		}
		val sortedList = baseList.sorted

		// From here on, index is in name order, not row order.
		index.clear
		for (i <- 0 to sortedList.size-1) {
			val new_index = thmbase.getTheoremIndex(sortedList(i))
			index.add(new_index)
		}
	}

  def sortD(thmbase : TheoremBase) {

		val firstType = new ListBuffer[String]
		val secondType = new ListBuffer[String]

		for (i <- 0 to index.size-1) {
			val thm = thmbase.getTheorem(index.get(i))
			// Theorems matching none of the six tests are not re-added and drop out of the view.
			if (thm.isAxiom || thm.isUnproved || thm.isSigInvalid)
					firstType += thm.name
                        else if (thm.isProved || thm.isPartiallyProvedValid || thm.isWeakInvalid)
					secondType += thm.name
		}
		val firstSortedList = firstType.sorted
		val secondSortedList = secondType.sorted

		// The result is the first group alphabetically, then the second group alphabetically.
		index.clear
		for (i <- 0 to firstSortedList.size-1) {
			val new_index = thmbase.getTheoremIndex(firstSortedList(i))
			index.add(new_index)
		}
		for (i <- 0 to secondSortedList.size-1) {
			val new_index = thmbase.getTheoremIndex(secondSortedList(i))
			index.add(new_index)
		}
	}

  /**
   * Main filter predicate: returns boolean indicating if row in model
   * should be included in table.
   */
	def filterRow(model : ExtTableModel, row : Int) : Boolean

	//------------------------------------------------------------------------
	// Accessor helpers
	//------------------------------------------------------------------------

  def filterPredicateChanged() = {
    reallocateIndexes
    // Rebuild first so listeners see the new row count.
    super.tableChanged(new TableModelEvent(this))
  }

  override def setModel(newModel : ExtTableModel) = {
    if (newModel != model) {
      super.setModel(newModel)
      reallocateIndexes
    }
  }
  override def setModel(newModel : ExtTableModel, changedModel : Boolean) = {
    // This always rebuilds, even for the same model.
    super.setModel(newModel,false)
    reallocateIndexes
  }

  /**
   * Auxiliary method to find index to add a new entry denoted by key,
   * assuming index.get(low) is in our index table, but index.get(high+1) is
   * not. Improves on worst case sequential complexity by using binary search
   * instead.
   */
  def binarySearch(low : Int, key : Int, high : Int) : Int = {
    // Returns key's position if present, otherwise a neighbour that callers adjust. An empty index
    // (high = -1) gives 0. For index [2,5,9] and key 6, middle 1 holds 5, so the search recurses
    // on 2..2 and returns 2.
    if (low >= high)
      low
    else {
      val middle = (low+high) / 2
      val k = index.get(middle).intValue
      if(key < k)
        binarySearch(low, key, middle - 1)
      else
        if(key > k)
          binarySearch(middle + 1, key, high)
        else
          // key == k, so key already in index table
          middle
    }
  }

  override def tableChanged(e : TableModelEvent) : Unit = {

    val realtype = e.getType
    // if we have empty filtration table, don't worry about deletions
    if((realtype == TableModelEvent.DELETE) && (index.size == 0)) return
    val firstRow = e.getFirstRow

    // check supported events (only single change)
    if (e.getLastRow != firstRow) {
			// overkill...
			reallocateIndexes
			super.tableChanged(e)
			return;
    }
    

    var listRow = binarySearch(0, firstRow, index.size - 1)

    // compute correct event type: we have four possibilities:
    //  1. row was in list and still is (values changed)
    //  2. row was not in list and still isn't
    //  3. row was in list but isn't anymore (delete event)
    //  4. row was not in list but now is (insert event)
    //
    // Note: we will trest refineTableModel as delete and insert (change events
    // are just passed on), and updates that change value so that inclusion/exclusion
    // changes are treating like delete/insert events.

    val inList = ((index.size > 0) && (index.get(listRow).intValue() == firstRow))

    var tpe = realtype
    if (inList && (realtype == TableModelEvent.INSERT)) {
      System.err.println("Strange: already in list(!) AND INSERT... this should not happen?!")
			tpe = TableModelEvent.UPDATE
    } 

    // A deleted row is gone from the model, so filterRow is not asked.
    val filterp = (realtype != TableModelEvent.DELETE) && filterRow(model,firstRow)

    // check for 3,4 cases:
    if (realtype == TableModelEvent.UPDATE) {
      if (inList && !filterp)
        tpe = TableModelEvent.DELETE
      else if (!inList && filterp)
        tpe = TableModelEvent.INSERT
    }
    
    // The row was neither shown before nor is now, so nothing is forwarded.
    if (!inList && (tpe == TableModelEvent.UPDATE))
      return
    
    val col = e.getColumn
    val src = e.getSource match { case x : TableModel => x }

    tpe match {
      case TableModelEvent.DELETE => {
        // Update entries with higher index (if refining table model)
        if (tpe == realtype) {
          var adjFrom = listRow;
          // For index [2,5,9] and deleted row 5, listRow is 1 and shifting starts at 2, giving
          // [2,5,8]; the removal then gives [2,8].
          if (index.get(adjFrom).intValue() <= firstRow) adjFrom += 1
          for (i <- adjFrom until index.size) {
            index.set(i,index.get(i).intValue - 1)
          }
        }
        if (inList) {
          index.remove(listRow)
          super.tableChanged(new TableModelEvent(src,listRow,listRow,col,tpe))
        }
      }
      case TableModelEvent.UPDATE =>
        super.tableChanged(new TableModelEvent(src,listRow,listRow,col,tpe))

      case TableModelEvent.INSERT =>
        if (index.size == 0) {
          if (filterp) {
            index.add(firstRow)
            super.tableChanged(new TableModelEvent(src,0,0,col,tpe))
          }
        } else {
          // This turns the search result into the insertion point: with [2,5,9], row 6 gives 2 and
          // row 10 gives 3.
          if (index.get(listRow).intValue() < firstRow) listRow += 1
          // Update entries with higher index (if refining table model)
          if (realtype == tpe) {
            // A real insert shifts later rows even when the new row fails the filter.
            for (i <- listRow until index.size)
              index.set(i,index.get(i).intValue + 1)
          }
          if (filterp) {
            index.add(listRow,firstRow)
            super.tableChanged(new TableModelEvent(src,listRow,listRow,col,tpe))
          }
        }
    }
  }
 
	//------------------------------------------------------------------------
	// TableMap interface
	//------------------------------------------------------------------------

	override def getValueAt(aRow : Int, aColumn : Int) =
		model.getValueAt(
			convertRowIndexToBaseModel(aRow),
			aColumn)

	override def setValueAt(aValue : Object, aRow : Int, aColumn : Int) =
		model.setValueAt(aValue,convertRowIndexToBaseModel(aRow),aColumn)

	override def getRowCount() =
		index.size

	override def isCellEditable(aRow : Int, aColumn : Int) =
		model.isCellEditable(convertRowIndexToBaseModel(aRow),aColumn)

	override def convertRowIndexToBaseModel(viewRowIndex : Int) : Int =
		index.get(model.convertRowIndexToBaseModel(viewRowIndex));
}
