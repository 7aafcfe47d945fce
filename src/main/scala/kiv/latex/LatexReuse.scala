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

object LatexReuse {
  import kiv.fileio.Directory
  import kiv.printer.Prettyprint.lformat

  /**
   * Writes the replay information of the proof (what was replayed how: rule, arguments, new and
   * old sequent) as a LaTeX document proofname-replay.tex into the directory; false if the file
   * could not be written.
   */
  def print_replayed_info(proofname: String, replay_info: List[Replayinfo], dir: Directory, sysinfo: Systeminfo): Boolean = {
    val file_name = lformat("~A~A-replay.tex", dir.truename, proofname)
    kiv.gui.DialogFct.write_status(lformat("Saving replay information to ~A.", file_name))
    kiv.util.Basicfuns.orl(
      { kiv.gui.file.overwrite_til_ok(
          lformat("~A{\\bf Replay of ~A}~2%~{~A~}~A", LatexPrint.latex_default_header(), LatexSym.latex(proofname),
                  replay_info.map(_.latex_replay_info(sysinfo)), LatexPrint.latex_default_trailor()),
          file_name)
        true },
      false)
  }
}
