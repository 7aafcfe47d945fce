package kiv.latex

import kiv.kivstate.Systeminfo
import kiv.proofreuse.Replayinfo

trait LatexReuseSysteminfo { this: Systeminfo =>
  def print_replay_info: Boolean = {
    val dir = sysdatas.proofdirectory
    val replay_info = get_heuristic_info("Replay").replayinfos.reverse
    // Nothing to print counts as success.
    if(replay_info.isEmpty) true
    else {
      val ok1=LatexReuse.print_replayed_info(proofname, replay_info, dir, this)
      ok1 }
  }
}

trait LatexReuseReplayinfo { this: Replayinfo =>
  def latex_replay_info[A](sysinfo:A): String = {
    import kiv.printer.Prettyprint.lformat
    // The "~" before the newline makes the format skip that newline and the indentation after it.
    lformat("~A~2%Rule: ~A ~2%Ruleargs: ~A~2%New sequent:~2%~A~2%Old sequent:~2%~A~2%~\n               \\\\_\\\\hrulefill \\\\_~2%",
            replaymessage, replayoldhistory.histrulename, replayoldhistory.histrulearg.latex_rulearg, replaynewseq.latex_seq(true), replayoldseq.latex_seq(true))
  }
}
