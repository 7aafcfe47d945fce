package kiv.gui

import kiv.kivstate.Systeminfo
import kiv.proof.{Goalinfo, Proofinfo, Tree, Treewininfo}

/**
 * Showing a proof tree in its tree window (mixed into kiv.proof.Tree).
 */
trait PaintTreeTree { self: Tree =>

  private def tree_params: PTParams = PTParams(true, false, false, true)

  private def window_name(sysinfo: Systeminfo): String =
    if (sysinfo.proofname == "") "current proof" else sysinfo.proofname

  /**
   * Draws the tree as the current proof in the tree window of the proof (a new window if there is
   * none) and highlights the current goal. currentp: the tree is the current proof; openp: open the
   * window if it is closed (else it is only updated). The systeminfo with the id of the window.
   * Without a front end nothing is drawn.
   */
  def update_tree_window(infos: List[Goalinfo], sysinfo: Systeminfo, currentp: Boolean, openp: Boolean): Systeminfo =
    if (!DialogFct.interactivep) sysinfo
    else {
      val id = PaintTree.show_tree(this, infos, sysinfo.treewindow, window_name(sysinfo), tree_params,
                                   currentp, sysinfo.currentgoal, !openp, Nil)
      sysinfo.setTreewindow(id)
    }

  /**
   * Like update_tree_window, but when the tree windows are not recycled (option) the window shown
   * so far keeps its tree (it becomes one of the proof windows) and the tree gets a new window.
   */
  def display_tree(infos: List[Goalinfo], sysinfo: Systeminfo, currentp: Boolean, openp: Boolean): Systeminfo =
    if (!DialogFct.interactivep) sysinfo
    else {
      val oldid = sysinfo.treewindow
      val keepold = oldid != 0 && sysinfo.sysoptions.dontrecycletreewindowp
      val sysinfo1 =
        if (!keepold) sysinfo
        else PaintTree.tree_window(oldid) match {
          case Some(w) if w.tree.isInstanceOf[Tree] =>
            val twi = Treewininfo(oldid, true, w.tree.asInstanceOf[Tree], Proofinfo(w.ginfos, Nil), w.name, false, "")
            sysinfo.setProofwindows(twi :: sysinfo.proofwindows.filterNot(_.treewinid == oldid)).setTreewindow(0)
          case _ => sysinfo.setTreewindow(0)
        }
      val sysinfo2 = update_tree_window(infos, sysinfo1, currentp, openp)
      DialogFct.open_treewin(sysinfo2.treewindow)
      sysinfo2
    }

  /**
   * Shows the tree (named name) in the tree window id (0: a new window) unless the window shows it
   * already, and returns the id of the window with the tree path of the node selected there (the
   * highlighted goal; the path of the current goal if none is).
   */
  def get_treepos(id: Int, name: String, infos: List[Goalinfo], sysinfo: Systeminfo): (Int, List[Int]) = {
    val goalpath =
      if (0 < sysinfo.currentgoal && sysinfo.currentgoal <= infos.length) infos(sysinfo.currentgoal - 1).goaltreepath.thetreepath
      else Nil
    PaintTree.tree_window(id) match {
      case Some(w) if w.tree eq this =>
        (id, if (w.support.treepath.isEmpty) goalpath else w.support.treepath)
      case _ =>
        if (!DialogFct.interactivep) (id, goalpath)
        else {
          val rid = PaintTree.show_tree(this, infos, id, name, tree_params, id != 0 && id == sysinfo.treewindow,
                                        sysinfo.currentgoal, false, Nil)
          (rid, goalpath)
        }
    }
  }
}
