package kiv.gui

/**
 * The layout constants of the proof tree drawing (in pixels, scaled for high resolution screens
 * by Scaling.treescale) and the small arithmetic helpers of the tree painter.
 */
object PaintTreeBasic {

  private def scaled(n: Int): Int = math.round(n * Scaling.treescale)

  /** Diameter of a node. */
  val _node_width_ : Int = scaled(10)
  val _node_height_ : Int = scaled(10)
  /** Minimal horizontal gap between two nodes (one column is node width plus this gap). */
  val _dist_width_ : Int = scaled(20)
  /** Vertical gap between a node and its subtrees (one row is node height plus this gap). */
  val _dist_height_ : Int = scaled(15)
  /** Width of the edges. */
  val _line_width_ : Int = math.max(1, scaled(2))

  /** Bounds of the size of a tree window. */
  val _min_win_width_ : Int = scaled(200)
  val _min_win_height_ : Int = scaled(150)
  val _max_win_width_ : Int = scaled(900)
  val _max_win_height_ : Int = scaled(900)
  /** Number of rows a tree may have before the nodes are drawn smaller. */
  val _max_tree_height_ : Int = 100

  /** Whether the rule names are written next to the nodes. */
  val _textnexttonodes_ : Boolean = true

  /** Integer division rounding down (also for negative numbers): floor(7, 4) = 1, floor(-1, 4) = -1. */
  def floor(a: Int, b: Int): Int = math.floorDiv(a, b)

  /** The pixel coordinate of the left (top) border of column (row) i. */
  def column_x(i: Int, nodewidth: Int, distwidth: Int): Int = distwidth + i * (nodewidth + distwidth)
  def row_y(i: Int, nodeheight: Int, distheight: Int): Int = distheight + i * (nodeheight + distheight)

  /** Window extent for n columns (rows): the nodes plus a gap before each and after the last. */
  def win_extent(n: Int, nodesize: Int, dist: Int): Int = n * (nodesize + dist) + dist

  /** v limited to [lo, hi]. */
  def bound(v: Int, lo: Int, hi: Int): Int = math.max(lo, math.min(hi, v))
}
