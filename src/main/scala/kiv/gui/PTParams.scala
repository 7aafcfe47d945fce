/*
 * Bundles four display flags with mutable tree-layout settings that start from PaintTreeBasic
 * defaults.
 */
package kiv.gui

import scala.collection.immutable.List

import PaintTreeBasic._

case class PTParams(show_lemma_names:Boolean,
                    reverse:Boolean,
                    latex:Boolean,
                    number_nodes:Boolean) extends kiv.util.KivType {
  /**
   * Equality, hashCode and copy use only the four flags, and copy resets these vars to their
   * defaults.
   */
  var relx,rely=0
  var windowsize =(0,0,0,0)
  var windowwidth,windowheight=0
  var nodewidth=_node_width_
  var nodeheight=_node_height_
  var distwidth=_dist_width_
  var distheight=_dist_height_
  var linewidth=_line_width_
  var minwinheight=_min_win_height_
  var minwinwidth=_min_win_width_
  var maxwinheight=_max_win_height_
  var maxwinwidth=_max_win_width_
  var maxtreeheight=_max_tree_height_
  var title=""
  var textnext=_textnexttonodes_
  var saveable=true
  /**
   * Set once from the default constants, so later changes to nodewidth or nodeheight do not move
   * these borders.
   */
  var xmapborder=floor( _node_width_,4)
  var ymapborder=floor( _node_height_,4)
  private val serialVersionUID = 20L
}
