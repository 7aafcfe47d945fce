package kiv.project

/**
 * The library information of the development graph: which units come from which library. It is
 * written beside the development graph as a readable table.
 */
trait LibraryDevgraph {
  self: Devgraph =>

  /** The file (in the project directory) with the table of the library units. */
  def library_info_file_name: String = "library-info"

  /** The rows as a text table: each column as wide as its widest entry, one row a line. */
  def format_table(rows: List[List[String]]): String = {
    val ncols = if (rows.isEmpty) 0 else rows.map(_.length).max
    val widths = (0 until ncols).map(i => rows.map(r => if (i < r.length) r(i).length else 0).max)
    rows.map(r => r.zipWithIndex.map { case (cell, i) =>
      if (i == r.length - 1) cell else cell.padTo(widths(i), ' ')
    }.mkString(" ")).mkString("", "\n", if (rows.isEmpty) "" else "\n")
  }
}
