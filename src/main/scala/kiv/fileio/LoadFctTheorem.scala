/*
 * Mixin for Theorem that tidies a theorem after reading: it cuts a leading label up to a colon and
 * anything after a semicolon from the comment, and filters the 'used for' flags by whether the
 * sequent actually qualifies for each role. partition_usedfors does the flag work for both adjust
 * methods. adjust_loaded_lemma_input raises a read error on unknown flags unless no_error is set,
 * while adjust_loaded_theorem also hands back the flags the sequent failed to qualify for.
 */
package kiv.fileio

import kiv.gui.file
import kiv.printer.Prettyprint
import kiv.simplifier.SeqWithFeatures
import kiv.spec.Theorem
import kiv.util.MoreStringFct
import kiv.util.StringFct

trait LoadFctTheorem { this: Theorem =>
  /**
   * With comment "a: b; c", c1 becomes the text after the colon and comm the part of that before
   * the semicolon.
   */
  def adjust_loaded_lemma_input(no_error: Boolean): Theorem = {
    val c = theoremcomment
    //omit : after %
    val p1 = MoreStringFct.string_position(":", c)
    // A position of 0 means no colon, so the comment is kept whole.
    val c1 = if (0 == p1) c else StringFct.substring(c, 1 + p1, 1 + c.length)
    // omit after ;
    val p2 = MoreStringFct.string_position(";", c1)
    val comm = if (0 == p2) c1 else StringFct.substring(c1, 1, p2 - 1)
    val (goodflags, _, illegalflags) = partition_usedfors
    // With no_error set, unknown flags are dropped silently, because only goodflags go into the
    // result.
    if (!illegalflags.isEmpty && !no_error)
      file.fread_error(Prettyprint.lformat("Definition of ~A: Unknown flags ~{~A~^,~} ~\n" +
        "                                     in 'used for' clause.~%I understand the following flags:~2%  ~\n" +
        "                    simplifier rule:       s, ws, as, ss~%~\n" +
        "                    local simplifier rule: ls, lws, las, lss~%~\n" +
        "                    elimination:           e, elim~%~\n" +
        "                    forward:               f, forward~%~\n" +
        "                    local forward:         lf, lforward~%~\n" +
        "                    cut:                   c, cut~%~\n" +
        "                    local cut:             lc, localcut~%\n" +
        "                    temporal rule:         tl~%\n" +
        "                    use in smt solver:     smt~%\n" +
        "                    critical pairs:        cp, criticalpair", theoremname, illegalflags))
    // Flags the sequent did not qualify for are discarded here, not reported.
    Theorem(theoremname, theoremseq, goodflags, comm)
  }

  def adjust_loaded_theorem: Tuple2[Theorem, List[String]] = {
    val c = theoremcomment
    //omit : after %
    val p1 = MoreStringFct.string_position(":", c)
    // Unlike lemma input, the label is cut only when the colon sits within the first two
    // characters; a later colon stays part of the comment.
    val c1 = if (0 == p1 || p1 > 2) c else StringFct.substring(c, 1 + p1, 1 + c.length)
    // omit after ;
    val p2 = MoreStringFct.string_position(";", c1)
    val comm = if (0 == p2) c1 else StringFct.substring(c1, 1, p2 - 1)
    // Unknown flags are ignored here.
    val (goodflags, badflags, _) = partition_usedfors
    (Theorem(theoremname, theoremseq, goodflags, comm), badflags)
  }

  def partition_usedfors: Tuple3[List[String], List[String], List[String]] = {
    val seq = theoremseq
    val (usedfors, illegalflags) = LoadFct.convert_usedfors_to_internal(theoremusedfors)
    val (simp, rew, weak, _) =
      // good_as_simp_rule is evaluated only if some flag is a simplifier feature; otherwise all
      // three simplifier checks are false and its fourth component is never used.
      if (!usedfors.exists(SeqWithFeatures.allsimpfeatures.contains)) (false, false, false, List())
      else seq.good_as_simp_rule
    // Each flag is kept only if the sequent passes the check for its role; "as", for example,
    // needs a simplifier rule for which rew is false.
    val (goodflags, badflags) = usedfors partition ((x:String) => x match {
      case "s" | "ls" => simp
      case "as" | "ss" | "las" | "lss" => simp && !rew
      case "ws" | "lws" => weak
      case "elim" => seq.good_as_elim_rule
      case "forward" | "localforward" => seq.good_as_forward_rule
      case "cut" | "localcut" => seq.good_as_cut_rule
      // Flags with no listed check are always kept.
      case _ => true
    })
    (goodflags, badflags, illegalflags)
  }
}
