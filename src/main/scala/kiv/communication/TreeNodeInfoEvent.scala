/*
 * Carries the display state of one proof tree node, identified by treeId, and on apply hands every
 * field to the GUI's treeNodeInfo in a single call.
 */
package kiv.communication

import kiv.proof.History

//Events from KIV to tell the GUI the current state

case class TreeNodeInfoEvent(treeId: Int,
                             prune: Boolean,
                             opthistory: Option[History],
                             switch: Boolean,
                             ginfo: Boolean,
                             valid: Boolean,
                             collapsed: Boolean,
                             collapseable: Boolean,
                             hasComment: Boolean,
                             isEditableComment: Boolean)
  extends
    Event {
  /**
   * Arguments go by position in declaration order; most are Booleans, so swapping two would still
   * compile but send the wrong flags.
   */
  override def apply(GUI: GUIinterface) { GUI treeNodeInfo(treeId, prune, opthistory, switch, ginfo, valid, collapsed, collapseable, hasComment, isEditableComment) }
}
