package kiv.proofreuse

import kiv.expr.Xov
import kiv.proof.{Goalinfo, Tree, Treepath}
import kiv.spec.Morphism

/**
 * Immutable result record; the morphism and renaming fields may be None.
 */
case class SortGoalsToNodesResult(ginfo: Goalinfo, treetreepath: (Tree, Treepath),continuereplay:Boolean ,optadjustmorphism:Option[Morphism], subtrginfos:List[Goalinfo],optrenaming:Option[(List[Xov],List[Xov])])

/**
 * The replay heuristic: a goal that carries the local heuristic info "Replay" (an old proof tree
 * and the path of the node of the old proof that corresponds to the goal) is proved by applying
 * the rule of that node with its argument again. The new goals get the info for the subtrees of
 * the node, in order. Where the old proof ends (an open premise) or its rule does not apply, the
 * goal loses the info (the failure is recorded in the global "Replay" info, if there is one), so
 * from then on the other heuristics or the user go on with it.
 */
object Replay {
  import kiv.heuristic.{HeuristicSwitch, Lheuinfo, Lreplayheuinfo0}
  import kiv.kivstate.Devinfo
  import kiv.proof.Seq
  import kiv.util.Basicfuns.{fail, orl}

  val replay_name: String = "Replay"

  /** Records a replay event in the global replay info of the proof, if there is one. */
  def record_replayinfo(rtype: String, message: String, seq: Seq, goalinfo: Goalinfo, oldtree: Tree, devinfo: Devinfo): Devinfo = {
    val sysinfo = devinfo.devinfosysinfo
    orl(() => {
      val heuinfo = sysinfo.get_heuristic_info(replay_name)
      if (!heuinfo.replayheuinfop) fail
      val hist = oldtree.comment.comhist
      val rinfo = Replayinfo(rtype, message, seq, goalinfo, oldtree.concl, hist)
      devinfo.set_devinfosysinfo(sysinfo.set_heuristic_info(replay_name, heuinfo.setReplayinfos(rinfo :: heuinfo.replayinfos)))
    }, () => devinfo)
  }

  /** The goal infos of the proof with the replay info of the goal at the path removed or replaced. */
  def update_goal_replayinfos(devinfo: Devinfo, f: Goalinfo => Goalinfo, pred: Goalinfo => Boolean): Devinfo = {
    val unit_info = devinfo.get_unitinfo
    val treeinfo = unit_info.unitinfotreeinfo
    val infos = treeinfo.treeinfoinfos.map(gi => if (pred(gi)) f(gi) else gi)
    devinfo.put_unitinfo(unit_info.copy(unitinfotreeinfo = treeinfo.copy(treeinfoinfos = infos)))
  }

  def h_replay_proof(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Devinfo = {
    val lri: Lheuinfo = goalinfo.get_goal_heuristic_info(replay_name)
    if (!lri.lreplayheuinfop) fail
    val path = goalinfo.goaltreepath
    val atgoal = (gi: Goalinfo) => gi.goaltreepath == path
    val oldtree = lri.lreplaytree.tree_select(lri.lreplaytreepath)
    if (oldtree.seqp || !oldtree.comment.cosicommentp) {
      // the old proof ends here: nothing more to replay on this goal
      // (without the info the heuristic does not apply to the goal any more)
      return update_goal_replayinfos(devinfo, _.remove_goal_heuristic_info(replay_name), atgoal)
    }
    val hist = oldtree.comment.comhist
    val applied: Option[Devinfo] =
      try Some(HeuristicSwitch.heu_switch_apply_and_update(hist.histrulename, Some(hist.histrulearg), None, replay_name,
                                                          None, true, true, seq, goalinfo, devinfo))
      catch { case kiv.util.Failure => None }
    applied match {
      case None =>
        val devinfo1 = record_replayinfo("failure", "The rule " + hist.histrulename + " could not be applied.",
                                         seq, goalinfo, oldtree, devinfo)
        update_goal_replayinfos(devinfo1, _.remove_goal_heuristic_info(replay_name), atgoal)
      case Some(devinfo1) =>
        // the new goals below the goal correspond to the subtrees of the old node, in order
        val nsubs = oldtree.subtr.length
        update_goal_replayinfos(devinfo1, gi => {
          val no = gi.goaltreepath.thetreepath.last
          if (no >= 1 && no <= nsubs)
            gi.set_goal_heuristic_info(replay_name,
              Lreplayheuinfo0(lri.lreplaytree, lri.lreplaytreepath.inc_treepath(no), lri.lreplaygoalinfos,
                              lri.lreplayoptren, lri.lreplayoptmorphism, lri.lreplayalmostequal))
          else gi.remove_goal_heuristic_info(replay_name)
        }, gi => gi.goaltreepath.thetreepath.length == path.thetreepath.length + 1 &&
                 gi.goaltreepath.thetreepath.startsWith(path.thetreepath))
    }
  }
}
