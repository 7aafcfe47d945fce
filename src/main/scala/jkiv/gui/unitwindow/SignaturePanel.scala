/*
 * Shows a signature as a four-column table (name, kind, type, specification) that can be sorted by
 * clicking a header and filtered by name. setSignature replaces the rows and tells the table
 * model. The search line's text becomes a row filter on the name column.
 */
package jkiv.gui.unitwindow

import java.awt.BorderLayout
import javax.swing.JTable
import javax.swing.table.{AbstractTableModel, TableRowSorter}
import javax.swing.RowFilter

import jkiv.GlobalProperties
import jkiv.gui.util.{JKivPanel, JKivScrollPane, SearchPanel}
import kiv.communication.SigData

/**
 * The signature of the current unit: one row per symbol (name, kind, type, specification it comes
 * from). The search line filters the rows by name.
 */
class SignaturePanel extends JKivPanel {
  private var entries: Vector[SigData] = Vector()

  private val model = new AbstractTableModel {
    private val cols = Array("Name", "Kind", "Type", "Specification")
    def getRowCount: Int = entries.size
    def getColumnCount: Int = cols.length
    override def getColumnName(c: Int): String = cols(c)
    def getValueAt(r: Int, c: Int): AnyRef = {
      val e = entries(r)
      c match {
        case 0 => e.name
        case 1 => e.kind
        case 2 => e.typ
        case _ => e.spec
      }
    }
  }
  private val table = new JTable(model)
  private val sorter = new TableRowSorter[AbstractTableModel](model)
  table.setRowSorter(sorter)
  table.setFont(GlobalProperties.getFont("KIV"))
  table.setRowHeight(table.getFontMetrics(table.getFont).getHeight + 4)

  /**
   * Pattern.quote makes the typed text match literally, so "(" cannot break the regex, and "(?i)"
   * ignores case. regexFilter matches anywhere in the name, so "add" keeps "addlist". Empty text
   * removes the filter and shows every row.
   */
  val searchPanel = new SearchPanel(text =>
    sorter.setRowFilter(if (text.isEmpty) null else RowFilter.regexFilter[AbstractTableModel, Integer]("(?i)" + java.util.regex.Pattern.quote(text), 0)))

  setLayout(new BorderLayout)
  add(searchPanel, BorderLayout.NORTH)
  add(new JKivScrollPane(table), BorderLayout.CENTER)

  def setSignature(sig: List[SigData]): Unit = {
    entries = sig.toVector
    // Without this event, the table and its sorter would keep the old row count and order.
    model.fireTableDataChanged()
  }
}
