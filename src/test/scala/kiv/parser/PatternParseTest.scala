package kiv.parser

import kiv.mvmatch._
import kiv.tl._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

// The rules of the temporal calculus are pattern lemmas that their objects parse (Parse.parse_patexpr)
// when they are first used: a pattern the parser rejects makes the rule (or its whole object) throw.
class PatternParseTest {

  @Test
  def temporalCalculusPatternsParse(): Unit = {
    // parsed at class initialization: Lem ($phi <-> ...), CalcDnfCnf (\E, \A, tl-dnf, \W, \X), RGtrythrow
    // ([: vl | R, G, INV, p] (phi; esl), \<: ... \>, [PL phi], try-catch, throw $op, lastexc($op), $Exc(...))
    assertEquals("expand", Lem.lem_expand_lem0.primr_name)
    assertEquals("pex dnf", CalcDnfCnf.ctl_pex_calc_dnf0.primr_name)
    assertEquals("rgbox try false", RGtrythrow.excrg_box_try_false0.primr_name)
    // parsed on first use: interleavings, forall||, let $vdl, exception ITL, skip
    for (rule <- List(Wfpar.par_ilv0, Nfpar.nfpar_nfilv0, RgboxdiaNfpar.rg_box_nfilv0, RGforall.excrg_box_forall_fair0,
                      RGlet.excrg_box_let0, ExcITL.excitl_comp_step_no_lastexc_h0, Seqprogs.prg_skip_dnf_new0))
      assertNotNull(rule.primr_name)
    // the meta-variables of a pattern are those the parameter functions of the rules read (RGbasic)
    Parse.parse_patexpr("[: $vl2 | $Rely, $Guar, $INV, $alpha ||> [PL $Phi0]] ($Phi; $esl)") match {
      case PatRgbox0(vl, rely, guar, inv, PatIparr(_, alpha, _, PatExprprog(phi0)), phi, esl) =>
        assertEquals(List(RGbasic.vl2mv, RGbasic.relymv, RGbasic.guarmv, RGbasic.invmv, RGbasic.alphamv, RGbasic.phi0mv,
                          RGbasic.bigphimv, RGbasic.eslmv), List(vl, rely, guar, inv, alpha, phi0, phi, esl))
      case p => fail("a rely-guarantee box with an interleaving: " + p)
    }
  }
}
